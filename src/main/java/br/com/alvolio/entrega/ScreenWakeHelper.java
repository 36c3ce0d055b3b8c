package br.com.alvolio.entrega;

/**
 * Static helpers that let the arrival and alarm activities show over the lock screen and turn the
 * screen on. They use the Activity setShowWhenLocked and setTurnScreenOn methods, which exist from
 * API level 27.
 */
public abstract class ScreenWakeHelper {
    public static void showWhenLockedArrival(ChegadaActivity chegadaActivity) {
        chegadaActivity.setShowWhenLocked(true);
    }

    public static void showWhenLockedAlarm(MissaoAlarmeActivity missaoAlarmeActivity) {
        missaoAlarmeActivity.setShowWhenLocked(true);
    }

    public static void turnScreenOnArrival(ChegadaActivity chegadaActivity) {
        chegadaActivity.setTurnScreenOn(true);
    }

    public static void turnScreenOnAlarm(MissaoAlarmeActivity missaoAlarmeActivity) {
        missaoAlarmeActivity.setTurnScreenOn(true);
    }
}
