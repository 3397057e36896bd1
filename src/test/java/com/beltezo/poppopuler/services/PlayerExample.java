package com.beltezo.poppopuler.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * The start: does the host's part for ExoPlayerService. It creates and binds the service, plays the
 * tracks given in -Dtracks (paths or URLs, comma separated), presses the notification's buttons and
 * prints what the service reports after each.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void run() throws Exception {
        ServiceController<ExoPlayerService> controller = Robolectric.buildService(ExoPlayerService.class).create();
        ExoPlayerService service = ((ExoPlayerService.PlayerBinder) controller.get().onBind(new Intent())).getService();
        service.play(ExoPlayerServiceTest.playlist(System.getProperty("tracks").split(",")), 0);
        report(service, "play");
        int startId = 0;
        for (String button : new String[]{"next", "prev", "play", "play", "stopforeground"}) {
            controller.withIntent(new Intent(service, ExoPlayerService.class)
                    .setAction("com.lapax.laguthomasaryamalaysia.services." + button)).startCommand(0, ++startId);
            report(service, button);
        }
        controller.destroy();
    }

    /** Waits for the player, lets 400 ms of playing time pass, then prints the service's state. */
    private static void report(ExoPlayerService service, String button) throws InterruptedException {
        ExoPlayerServiceTest.awaitPlayer(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        System.out.printf("%-15s %s  %s  playing=%s  %d/%d ms  error=%s%n", button, service.getTrack().getTitle(),
                service.getTrack().getPath(), service.isPlay(), service.getElapsedTime(), service.getTotalTime(),
                service.getErrorLink());
    }
}
