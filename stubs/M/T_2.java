// Stand-in for the camera library's session registry: e is cancelled when the last session in c leaves.
package M;

import java.util.Set;
import kotlinx.coroutines.Job;

public final class T_2 {
    public final Object a = new Object();
    public final Set<I_2> c;
    public Job e;
    public Object d;

    public T_2(Set<I_2> c, Job e, Object d) {
        this.c = c;
        this.e = e;
        this.d = d;
    }
}
