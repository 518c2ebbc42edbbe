// Stand-in for the camera library's image capture: c runs the user callback d, which may be null.
package L;

import A.W_2;
import java.util.concurrent.Executor;

public final class f_2 {
    public final Executor c;
    public final W_2 d;

    public f_2(Executor c, W_2 d) {
        this.c = c;
        this.d = d;
    }
}
