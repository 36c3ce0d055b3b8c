/*
 * Frees the media player once playback ends, swallowing any error from release.
 */
package br.com.alvolio.entrega

import android.media.MediaPlayer

class ChegadaCompletionListener(
    val activity: ChegadaActivity,
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        runCatching { mp.release() }
    }
}
