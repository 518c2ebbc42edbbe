// Stand-in for the camera library's picture taking: executor runs the user callback, which may be null.
package camera.capture;

import java.util.concurrent.Executor;

public final class TakePicture {
    public final Executor executor;
    public final SavedCallback callback;

    public TakePicture(Executor executor, SavedCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }
}
