// Stand-in for BackgroundDefaultLoader's inner callback: passes the outcome on, then shuts the
// loading executor down.
package app.tasks

import app.loading.MetadataRepoLoaderCallback
import java.util.concurrent.ThreadPoolExecutor

class ForwardingLoadCallback(private val callback: MetadataRepoLoaderCallback, private val executor: ThreadPoolExecutor) : MetadataRepoLoaderCallback() {
    override fun onLoaded(fonts: Any?) {
        try {
            callback.onLoaded(fonts)
        } finally {
            executor.shutdown()
        }
    }

    override fun onLoadFailed(t: Throwable) {
        try {
            callback.onLoadFailed(t)
        } finally {
            executor.shutdown()
        }
    }
}
