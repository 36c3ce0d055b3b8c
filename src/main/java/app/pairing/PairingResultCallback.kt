package app.pairing

/**
 * The callback that DispatchTask kinds 2 and 3 invoke on the UI thread, with the pairing screen's
 * request result (a JSONObject) or its error (a Throwable).
 */
fun interface PairingResultCallback {
    fun invoke(value: Any?)
}
