/*
 * Drives ExoPlayerService under Robolectric through its public methods, its onStartCommand
 * actions, phone-state broadcasts and audio focus. Each test checks what the service reports:
 * index, track, playing flag, elapsed and total time, error flag and the posted notification.
 * setUp creates a fresh service, and tests play lists built by playlist(). Calls that load media
 * are followed by awaitPlayer, because loading runs on another thread and its result reaches the
 * service only when the main looper runs its posted work. Elapsed time moves only when a test
 * advances the clock with idleFor, which lets tests assert exact millisecond values.
 */
package com.beltezo.poppopuler.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.beltezo.poppopuler.R;
import com.beltezo.poppopuler.dals.TrackDal;
import com.beltezo.poppopuler.models.DataMp3;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerServiceTest {

    /**
     * Resolved against the working directory, so the tests must run from the module folder;
     * one.mp3 lasts about 1000 ms and two.mp3 about 2000 ms, as the assertions below expect.
     */
    static final String ONE = new File("src/test/resources/one.mp3").getAbsolutePath();
    static final String TWO = new File("src/test/resources/two.mp3").getAbsolutePath();
    /**
     * Prefix of the intent actions onStartCommand takes; press() appends play, prev,
     * startforeground or stopforeground to it.
     */
    private static final String ACTION = "com.lapax.laguthomasaryamalaysia.services.";

    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<ExoPlayerService> controller;
    private ExoPlayerService service;
    private HttpServer server;

    @Before
    public void setUp() {
        // isPlaying is static, so a value left by an earlier test in the same class loader would
        // carry over without this reset.
        ExoPlayerService.isPlaying = false;
        // create() runs onCreate only, so neither onStartCommand nor onBind has been called when a
        // test starts.
        controller = Robolectric.buildService(ExoPlayerService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Only tests that called serve() have a server; stop(0) closes it without delay, which
        // frees its port.
        if (server != null) {
            server.stop(0);
        }
    }

    static ArrayList<DataMp3> playlist(String... paths) {
        ArrayList<DataMp3> tracks = new ArrayList<>();
        for (String path : paths) {
            // Title and name carry the entry's index, so entry 0 is "Title 0" and "Name 0", as the
            // notification test expects. Path and download path are the same string, so an entry
            // is swapped for a saved track only when a database record has that download path.
            tracks.add(new DataMp3("Title " + tracks.size(), "Name " + tracks.size(), path, path));
        }
        return tracks;
    }

    /** Idles the main looper until the player has loaded or failed, for at most five seconds. */
    static void awaitPlayer(ExoPlayerService service) throws InterruptedException {
        // With 10 ms rounds the loop runs at most about 500 times; do-while idles the looper at
        // least once even when nothing is buffering.
        long deadline = System.currentTimeMillis() + 5000;
        do {
            // The sleep lets the loading thread work in real time; it does not move Robolectric's
            // clock, so playback time stays put while waiting.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while (service.getBuffering() && System.currentTimeMillis() < deadline);
    }

    private void play(int index, String... paths) throws InterruptedException {
        service.play(playlist(paths), index);
        awaitPlayer(service);
    }

    /**
     * Calls onStartCommand directly, as a notification button would, with ACTION plus the given
     * suffix, then waits for any load that action started.
     */
    private void press(String action) throws InterruptedException {
        service.onStartCommand(new Intent(context, ExoPlayerService.class).setAction(ACTION + action), 0, 1);
        awaitPlayer(service);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String serve(int status, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // HttpServer treats a length of 0, as for the empty 404 body, as chunked; closing the
            // stream then ends an empty body.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The context at / answers every path, so /track.mp3 only makes the URL end in .mp3.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
    }

    private Notification notification() {
        // Returns null when nothing is posted under id 218; stateForAScreen relies on that.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(218);
    }

    @Test
    public void bindHandsTheRunningService() {
        ExoPlayerService.PlayerBinder binder = (ExoPlayerService.PlayerBinder) service.onBind(new Intent());
        // The binder must return this same instance, which PlayerExample also uses to reach the
        // service.
        assertSame(service, binder.getService());
    }

    @Test
    public void playPlaysTheGivenEntryOfAFileWithItsRealDuration() throws Exception {
        play(1, ONE, TWO);
        assertEquals(TWO, service.getTrack().getPath());
        // The cast unboxes the Integer so that assertEquals compares two numbers.
        assertEquals(1, (int) service.getPosindexlagu());
        assertTrue(service.isPlay());
        assertFalse(service.getErrorLink());
        // The 150 ms delta allows for the small gap between the frame-summed duration and the
        // file's nominal length.
        assertEquals(2000, service.getTotalTime(), 150);
        // Rules out one.mp3's duration: had entry 0 been played, |1000 - 1000| = 0 would fail
        // this.
        assertTrue(Math.abs(service.getTotalTime() - 1000) > 500);
    }

    @Test
    public void playStreamsAUrl() throws Exception {
        // Serves one.mp3's bytes over local HTTP, so a streamed URL must report about 1000 ms like
        // the file.
        play(0, serve(200, Files.readAllBytes(new File(ONE).toPath())));
        assertTrue(service.isPlay());
        assertEquals(1000, service.getTotalTime(), 150);
    }

    @Test
    public void aMissingFilePlaysNothing() throws Exception {
        play(0, "/no/such/track.mp3");
        // Unlike unloadable content, a path that doesn't exist leaves the error flag off; nothing
        // plays and the total stays 0.
        assertFalse(service.isPlay());
        assertFalse(service.getErrorLink());
        assertEquals(0, service.getTotalTime());
    }

    @Test
    public void aDatabaseRecordReplacesThePlaylistEntry() throws Exception {
        TrackDal dal = new TrackDal(context);
        // getWritableDatabase runs onCreate, which makes the table; execSQL commits the record
        // before play is called.
        dal.getWritableDatabase().execSQL("INSERT INTO track (title, name, path, download_path) VALUES (?, ?, ?, ?)",
                new Object[]{"Saved", "Downloaded", TWO, "http://example.invalid/two.mp3"});
        dal.close();
        ArrayList<DataMp3> tracks = playlist(ONE);
        // A .invalid host never resolves, so a total of about 2000 ms proves the saved local file
        // played rather than this URL.
        tracks.add(new DataMp3("Remote", "Stream", "http://example.invalid/two.mp3", "http://example.invalid/two.mp3"));

        service.play(tracks, 0);
        awaitPlayer(service);
        // Entry 0 has no matching record and plays its own path.
        assertEquals(ONE, service.getTrack().getPath());
        service.playTrack(1);
        awaitPlayer(service);
        // The title comes from the record, "Saved", not the playlist's "Remote".
        assertEquals("Saved", service.getTrack().getTitle());
        assertEquals(TWO, service.getTrack().getPath());
        assertTrue(service.isPlay());
        assertEquals(2000, service.getTotalTime(), 150);
    }

    @Test
    public void playTrackPlaysAnotherEntry() throws Exception {
        play(0, ONE, TWO);
        service.playTrack(1);
        awaitPlayer(service);
        assertEquals(1, (int) service.getPosindexlagu());
        assertEquals(TWO, service.getTrack().getPath());
        assertTrue(service.isPlay());
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() throws Exception {
        play(1, ONE, TWO);
        // From the last index of two, next wraps to 0; prev from 0 then wraps back to 1.
        service.nextSong();
        awaitPlayer(service);
        assertEquals(0, (int) service.getPosindexlagu());
        assertEquals(ONE, service.getTrack().getPath());
        assertTrue(service.isPlay());
        service.prevSong();
        awaitPlayer(service);
        assertEquals(1, (int) service.getPosindexlagu());
        assertEquals(TWO, service.getTrack().getPath());
    }

    @Test
    public void shuffleNeverRepeatsTheIndexWithMoreThanTwoTracks() throws Exception {
        // Two entries share a path, so the check compares indexes, not paths.
        play(0, ONE, TWO, ONE);
        service.setShuffle(true);
        for (int i = 0; i < 20; i++) {
            int before = service.getPosindexlagu();
            // No wait for loading here: the index must change at once.
            service.nextSong();
            assertNotEquals(before, (int) service.getPosindexlagu());
        }
    }

    @Test
    public void pauseResumeAndToggle() throws Exception {
        play(0, TWO);
        service.pause();
        assertFalse(service.isPlay());
        int paused = service.getElapsedTime();
        idleFor(500);
        // 500 ms of clock time pass while paused, and elapsed time must not move.
        assertEquals(paused, service.getElapsedTime());
        service.resume();
        assertTrue(service.isPlay());
        // playStop toggles: the first call pauses, the second resumes.
        service.playStop();
        assertFalse(service.isPlay());
        service.playStop();
        assertTrue(service.isPlay());
        idleFor(500);
        // Exact because the clock moved only through idleFor: paused + 500.
        assertEquals(paused + 500, service.getElapsedTime());

        service.play(playlist(ONE), 0);
        // Two toggles sent before the new track finishes loading still leave it not playing once
        // loaded.
        service.playStop();
        service.playStop();
        awaitPlayer(service);
        assertFalse(service.isPlay());
    }

    @Test
    public void seekMovesTheElapsedTime() throws Exception {
        play(0, TWO);
        service.seek(1200);
        assertEquals(1200, service.getElapsedTime());
        idleFor(300);
        // 1200 + 300 = 1500, still short of two.mp3's roughly 2000 ms end.
        assertEquals(1500, service.getElapsedTime());
    }

    @Test
    public void endOfTrackReplaysGoesNextOrStops() throws Exception {
        play(0, ONE, TWO);
        service.setReplaying(2);
        // With replay mode 2, 100 ms past the end of entry 0 it is still entry 0 and playing, so
        // the track restarted instead of moving on.
        idleFor(service.getTotalTime() + 100);
        assertTrue(service.isPlay());
        assertEquals(0, (int) service.getPosindexlagu());
        // The restarted position is pinned exactly at 101 ms.
        assertEquals(101, service.getElapsedTime());

        service.setReplaying(1);
        // From 101 ms, another full duration of one.mp3 passes its end, so mode 1 moves on to
        // entry 1.
        idleFor(service.getTotalTime());
        awaitPlayer(service);
        assertEquals(1, (int) service.getPosindexlagu());
        assertTrue(service.isPlay());

        service.setReplaying(0);
        idleFor(service.getTotalTime() + 100);
        // Mode 0 stops at the end, keeps the index and holds elapsed time at the total.
        assertFalse(service.isPlay());
        assertEquals(1, (int) service.getPosindexlagu());
        assertEquals(service.getTotalTime(), service.getElapsedTime());
    }

    @Test
    public void notificationShowsTheTrackWithControls() throws Exception {
        play(0, ONE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service must have created this channel.
        assertNotNull(manager.getNotificationChannel("com.example.simpleapp"));
        Notification notification = notification();
        assertEquals("Title 0", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Name 0", notification.extras.getString(Notification.EXTRA_TEXT));
        // The order PREV, PLAY, NEXT matters: notificationButtonsReachOnStartCommand picks actions
        // by index.
        assertEquals("PREV", notification.actions[0].title);
        assertEquals("PLAY", notification.actions[1].title);
        assertEquals("NEXT", notification.actions[2].title);
    }

    @Test
    public void theNotificationLayoutsHoldEveryViewTheServiceSets() {
        FrameLayout parent = new FrameLayout(context);
        for (int layout : new int[]{R.layout.status_bar, R.layout.status_bar_expanded}) {
            // Inflates each notification layout, so a view id missing from either layout fails
            // here rather than when a notification is shown.
            android.view.View view = new RemoteViews(context.getPackageName(), layout).apply(context, parent);
            for (int id : new int[]{R.id.status_bar_album_art, R.id.status_bar_play, R.id.status_bar_next,
                    R.id.status_bar_prev, R.id.status_bar_collapse}) {
                assertNotNull(view.findViewById(id));
            }
        }
        // status_bar_icon is required only in the collapsed layout.
        assertNotNull(new RemoteViews(context.getPackageName(), R.layout.status_bar).apply(context, parent)
                .findViewById(R.id.status_bar_icon));
        assertNotNull(Constants.getDefaultAlbumArt(context));
    }

    @Test
    public void notificationButtonsReachOnStartCommand() throws Exception {
        // A null intent and an intent with no action both give START_STICKY, even before any
        // playlist is set.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(context, ExoPlayerService.class), 0, 1));
        play(0, ONE, TWO);
        Notification.Action[] actions = notification().actions;
        // getSavedIntent recovers the intent wrapped in the NEXT button's PendingIntent; the index
        // moves from 0 to 1.
        service.onStartCommand(shadowOf(actions[2].actionIntent).getSavedIntent(), 0, 1);
        awaitPlayer(service);
        assertEquals(1, (int) service.getPosindexlagu());
        // The PLAY button toggles a playing track to paused; no load starts, so no wait is needed.
        service.onStartCommand(shadowOf(actions[1].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(service.isPlay());
        press("play");
        assertTrue(service.isPlay());
        press("prev");
        assertEquals(0, (int) service.getPosindexlagu());
        press("startforeground");
        assertNotNull(notification());

        press("stopforeground");
        assertFalse(service.isPlay());
        // stopforeground also pauses playback and takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        int elapsed = service.getElapsedTime();
        idleFor(300);
        assertEquals(elapsed, service.getElapsedTime());
        // After stopforeground, a toggle does not resume playback.
        service.playStop();
        assertFalse(service.isPlay());
    }

    @Test
    public void phoneCallsPauseAndIdleResumes() throws Exception {
        play(0, TWO);
        for (String state : Arrays.asList(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // resume() before each state, so that each state alone must pause.
            service.resume();
            phoneState(state);
            assertFalse(service.isPlay());
        }
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(service.isPlay());
    }

    private void phoneState(String state) {
        // The service's receiver runs only when the main looper is idled.
        context.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unloadableMediaSetsTheErrorFlag() throws Exception {
        File text = File.createTempFile("not-audio", ".mp3");
        // A file named .mp3 that holds text, with no MP3 frames in it.
        Files.write(text.toPath(), "no frames in here".getBytes());
        // A 404 with an empty body covers the streamed case.
        for (String path : Arrays.asList(text.getPath(), serve(404, new byte[0]))) {
            play(0, path);
            assertTrue(path, service.getErrorLink());
            assertFalse(service.isPlay());
            assertEquals(0, service.getTotalTime());
            // A notification is still posted after a failed load.
            assertNotNull(notification());
        }
    }

    @Test
    public void stateForAScreen() throws Exception {
        play(0, ONE);
        assertFalse(service.getBuffering());
        service.setPlayAfterBuffering(false);
        assertFalse(service.getPlayAfterBuffering());
        // With play-after-buffering off, no notification is shown; turning it on posts one.
        assertNull(notification());
        service.setPlayAfterBuffering(true);
        assertNotNull(notification());
    }

    @Test
    public void audioFocusComesFirstAndDestroyCleansUp() throws Exception {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A refused focus request sets the error flag and leaves nothing loaded.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play(0, ONE);
        assertTrue(service.getErrorLink());
        assertEquals(0, service.getTotalTime());

        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        play(0, ONE);
        // The service itself is the focus listener.
        assertSame(service, shadowOf(audioManager).getLastAudioFocusRequest().listener);
        // A focus loss does not pause playback; the test pins this.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPlay());

        int elapsed = service.getElapsedTime();
        controller.destroy();
        // Destroy must abandon focus, unregister every receiver and freeze elapsed time.
        assertSame(service, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        assertTrue(shadowOf(context).getRegisteredReceivers().isEmpty());
        idleFor(300);
        assertEquals(elapsed, service.getElapsedTime());
    }
}
