/*
 * Holds a static list of three segment names, built once when the class loads. The abstract class
 * carries only static state. Its static block also builds two maps from activity classes to screen
 * classes.
 */
package br.com.alvolio.entrega;

import java.util.List;

import kotlin.Pair;

public abstract class AppConstants {

    /**
     * This is a raw List, so callers get elements as Object. It holds the three strings in the
     * order given.
     */
    public static final List segments;

    static {
        // Assigned inside the static block, so the list exists before any code can read segments.
        List list = kotlin.collections.CollectionsKt.listOf(new String[]{"logistica", "vendas", "leiloes"});
        segments = list;
        // Activity-to-screen maps are built here but not kept.
        kotlin.collections.MapsKt.mapOf(new Pair(OfflineLauncherActivity.class, OfflineLauncherAlt.class), new Pair(OpeningActivity.class, OpeningScreenAlt.class), new Pair(PairingActivity.class, PairingScreenAlt.class), new Pair(MainActivity.class, MainScreenAlt.class), new Pair(ClosingActivity.class, ClosingScreenAlt.class), new Pair(NotificationPermissionActivity.class, NotificationAlt.class), new Pair(MobileActionActivity.class, MobileActionAlt.class));
        kotlin.collections.MapsKt.mapOf(new Pair(OfflineLauncherActivity.class, OfflineLauncherBase.class), new Pair(OpeningActivity.class, OpeningScreenBase.class), new Pair(PairingActivity.class, PairingScreenBase.class), new Pair(MainActivity.class, MainScreenBase.class), new Pair(ClosingActivity.class, ClosingScreenBase.class), new Pair(NotificationPermissionActivity.class, NotificationBase.class), new Pair(MobileActionActivity.class, MobileActionBase.class));
    }
}
