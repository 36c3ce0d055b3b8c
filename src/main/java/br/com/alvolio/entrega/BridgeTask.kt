/*
 * A Runnable that runs the bridge's pending action in mode 0 and calls devolverFocoDeAudio in any
 * other mode.
 */
package br.com.alvolio.entrega

class BridgeTask(
    private val bridge: NativeAppBridge,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> NativeAppBridge.runPendingAction(bridge)
            else -> bridge.devolverFocoDeAudio()
        }
    }
}
