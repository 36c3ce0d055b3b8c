package br.com.alvolio.entrega

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.SystemClock
import util.LocationHelper
import java.util.concurrent.ConcurrentHashMap

/**
 * Plays the app's short sound effects by name. Each sample is loaded into the SoundPool once; a
 * play asked before its sample has loaded is kept in pendingPlays and SoundLoadListener plays it
 * when the load completes.
 */
class SoundPlayer(val context: Context) {
    /** Sound name -> SoundPool sample id, for every sample loaded or loading. */
    val soundIds = ConcurrentHashMap<String, Int>()
    val loadedSamples: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    val pendingPlays = ConcurrentHashMap<Int, PendingEffect>()

    val pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(3)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
        .also { it.setOnLoadCompleteListener(SoundLoadListener(this)) }

    private val audioManager = context.getSystemService(AudioManager::class.java)

    /** The ringer is on silent or vibrate. */
    fun isSilenced(): Boolean = audioManager != null && audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL

    /** A call is going on. */
    fun isPlaybackBlocked(): Boolean =
        audioManager != null && (audioManager.mode == AudioManager.MODE_IN_CALL || audioManager.mode == AudioManager.MODE_IN_COMMUNICATION)

    fun play(name: String) {
        val som = sounds[name] ?: return
        if (isSilenced() || isPlaybackBlocked() || !LocationHelper.isSoundEnabled(context, name)) return
        val sampleId = soundIds[name]
        if (sampleId != null && sampleId in loadedSamples) {
            pool.play(sampleId, som.volume, som.volume, 1, if (som.loop) -1 else 0, 1.0f)
            return
        }
        val loading = sampleId ?: pool.load(context, som.resId, 1).also { soundIds[name] = it }
        pendingPlays[loading] = PendingEffect(name, false, SystemClock.elapsedRealtime())
    }

    companion object {
        val sounds: Map<String, Som> = mapOf(
            "sucesso" to Som(R.raw.sucesso, 0.8f, false, "sucesso"),
            "erro" to Som(R.raw.erro, 0.9f, false, "erro"),
            "alerta" to Som(R.raw.alerta, 1.0f, false, "alerta"),
        )
    }
}
