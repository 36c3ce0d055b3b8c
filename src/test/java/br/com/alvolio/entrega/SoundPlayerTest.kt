/*
 * Checks SoundPlayer's deferred playback with Robolectric's SoundPool shadow. A play() for a
 * sample that is not loaded yet is held until notifyResourceLoaded reports it, and plays() counts
 * the playbacks for each raw resource. The player and its shadow are fields, so each test starts
 * with no sample loaded.
 */
package br.com.alvolio.entrega

import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SoundPlayerTest {
    private val player = SoundPlayer(RuntimeEnvironment.getApplication())
    private val pool = shadowOf(player.pool)

    private fun plays(resId: Int) = pool.getResourcePlaybacks(resId).size

    @Test
    fun playBeforeLoadPlaysOnceWhenLoaded() {
        player.play("sucesso")
        assertEquals(0, plays(R.raw.sucesso))
        pool.notifyResourceLoaded(R.raw.sucesso, true)
        assertEquals(1, plays(R.raw.sucesso))
        // Loaded now: the next play goes straight out.
        player.play("sucesso")
        assertEquals(2, plays(R.raw.sucesso))
    }

    @Test
    fun staleRequestAndFailedLoadPlayNothing() {
        player.play("alerta")
        // Reporting the load 501 ms after the request makes the request stale, so it plays
        // nothing.
        ShadowSystemClock.advanceBy(Duration.ofMillis(501))
        pool.notifyResourceLoaded(R.raw.alerta, true)
        assertEquals(0, plays(R.raw.alerta))

        player.play("erro")
        pool.notifyResourceLoaded(R.raw.erro, false)
        // A failed load plays nothing and drops the id, so the next play starts a new load.
        assertEquals(0, plays(R.raw.erro))
        // The failed sample is dropped, so the next play loads it again.
        assertFalse(player.soundIds.containsKey("erro"))
        player.play("erro")
        pool.notifyResourceLoaded(R.raw.erro, true)
        assertEquals(1, plays(R.raw.erro))
    }

    @Test
    fun silencedPlaysNothing() {
        player.play("sucesso")
        // The ringer is silenced before the load completes. Both the held request and the direct
        // play after it are then suppressed.
        RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_SILENT
        pool.notifyResourceLoaded(R.raw.sucesso, true)
        player.play("sucesso")
        assertEquals(0, plays(R.raw.sucesso))
    }
}
