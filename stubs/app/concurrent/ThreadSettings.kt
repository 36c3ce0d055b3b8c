// Stand-in for the thread factory of the libraries' background executors: each thread first takes the
// priority and StrictMode policy, then runs its task (MultiTask kind 26).
package app.concurrent

import android.os.StrictMode
import app.dispatch.MultiTask
import java.util.concurrent.ThreadFactory

class ThreadSettings(@JvmField val priority: Int, @JvmField val threadPolicy: StrictMode.ThreadPolicy?) : ThreadFactory {
    override fun newThread(r: Runnable): Thread = Thread(MultiTask(this, 26, r))
}
