/*
 * Stands in for the system when tests need started services to actually run. deliver drains the
 * application's recorded service starts, sending the playlist manager's to runManager and the
 * player's to the caller's AudioService controller. runManager creates and starts one manager,
 * runs its worker looper dry, then destroys it. Tests call deliver after any step that starts
 * services.
 */
package com.mivorio.dev380672.app500318;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: Robolectric records the services the app starts, and these run
 * them as the system would.
 */
final class HostPart {
    private HostPart() {
    }

    /** Runs one recorded start of the playlist manager, its worker's work included. */
    static void runManager(Intent intent) {
        ServiceController<Audio73519_PlaylistManager> manager =
                Robolectric.buildService(Audio73519_PlaylistManager.class, intent).create().startCommand(0, 1);
        // The manager queues its work on its own looper, read here from the private mServiceLooper
        // field, so idling only the main looper would leave that work unrun.
        shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
        manager.destroy();
    }

    /** Hands each started service intent to the manager or to the player, until none is left. */
    static void deliver(Application app, ServiceController<AudioService> player) {
        // Thirty rounds bounds the loop in case handled starts keep queuing new ones; idling first
        // lets posted work record its starts.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String cls = next.getComponent().getClassName();
            if (cls.equals(Audio73519_PlaylistManager.class.getName())) {
                runManager(next);
            } else if (cls.equals(AudioService.class.getName())) {
                player.withIntent(next).startCommand(0, 1);
            }
        }
    }
}
