// Stand-in for the camera library's session registry: job is cancelled when the last session leaves.
package camera.session;

import java.util.Set;
import kotlinx.coroutines.Job;

public final class SessionRegistry {
    public final Object lock = new Object();
    public final Set<Session> sessions;
    public Job job;
    public Object d;

    public SessionRegistry(Set<Session> sessions, Job job, Object d) {
        this.sessions = sessions;
        this.job = job;
        this.d = d;
    }
}
