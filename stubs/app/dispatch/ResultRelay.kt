// Stand-in for the minified holder ComponentActivity posts a synchronous activity result through:
// ResultDispatchTask kind 0 hands the request code and result to its target.
package app.dispatch

import java.io.Serializable

class ResultRelay(@JvmField val target: Target) {
    fun interface Target {
        fun deliver(requestCode: Int, result: Serializable?)
    }
}
