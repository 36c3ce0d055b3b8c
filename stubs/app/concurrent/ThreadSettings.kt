// Stand-in for the thread factory of the libraries' background executors: the priority and StrictMode
// policy each of its threads takes before running its task (MultiTask kind 26).
package app.concurrent

import android.os.StrictMode

class ThreadSettings(@JvmField val priority: Int, @JvmField val threadPolicy: StrictMode.ThreadPolicy?)
