// Stand-in for the camera library's session registry: e is cancelled when the last session in c leaves.
package M;

import H4.p0_2;
import java.util.Set;

public final class T_2 {
    public final Object a = new Object();
    public final Set<I_2> c;
    public p0_2 e;
    public Object d;

    public T_2(Set<I_2> c, p0_2 e, Object d) {
        this.c = c;
        this.e = e;
        this.d = d;
    }
}
