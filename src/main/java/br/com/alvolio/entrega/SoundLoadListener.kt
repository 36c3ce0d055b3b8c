/*
 * Handles SoundPool load results. A failed load drops the sample's cue mapping. A successful load
 * marks the sample as loaded and may play the request that was waiting on it.
 */
package br.com.alvolio.entrega

import android.media.SoundPool
import android.os.SystemClock
import util.LocationHelper

class SoundLoadListener(private val soundPlayer: SoundPlayer) : SoundPool.OnLoadCompleteListener {
    override fun onLoadComplete(pool: SoundPool, sampleId: Int, status: Int) {
        val sp = soundPlayer
        // The pending request is removed whatever the status, so a failed load also discards it.
        val pending = sp.pendingPlays.remove(sampleId)
        val cueName = sp.soundIds.entries.firstOrNull { it.value == sampleId }?.key
        val loaded = sp.loadedSamples

        if (status != 0) {
            if (cueName != null) sp.soundIds.remove(cueName)
            loaded.remove(sampleId)
            return
        }

        loaded.add(sampleId)
        if (pending == null || cueName == null) return
        // Only requests made within the last 500 ms are played once loaded.
        val isFresh = SystemClock.elapsedRealtime() - pending.requestedAt <= 500L
        val isConditionalPlay = isFresh && (pending.preview || LocationHelper.isSoundEnabled(sp.context, pending.key))
        val shouldPlay = isConditionalPlay && !sp.isSilenced() && !sp.isPlaybackBlocked()

        if (shouldPlay) {
            val effect = SoundPlayer.sounds[pending.key]
            // Nothing plays if the key has no entry in sounds.
            val volume = effect?.volume ?: return
            pool.play(sampleId, volume, volume, 1, 0, 1.0f)
        }
    }
}
