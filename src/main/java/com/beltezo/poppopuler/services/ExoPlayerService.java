/*
 * Plays a list of DataMp3 tracks as an Android service. Activities bind to it through
 * PlayerBinder, and notification buttons reach it through start intents. play, playTrack, prevSong
 * and nextSong each pick a track, swap in the stored record when TrackDal has one for its download
 * path, tear the old player down with stopPlayer, and hand the path to sendTackToPlayer, which
 * builds a player through startExoPlayer and prepares a network or file source. The player's
 * listener keeps the isPlaying, buffering and error flags current and redraws the notification
 * through showNotification, which reads the current track, so a track must be set before any call
 * that reaches it.
 */
package com.beltezo.poppopuler.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.beltezo.poppopuler.R;
import com.beltezo.poppopuler.dals.TrackDal;
import com.beltezo.poppopuler.models.DataMp3;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * The service is its own audio-focus listener, so requestAudioFocus in startExoPlayer and
 * abandonAudioFocus in onDestroy both pass this.
 */
public class ExoPlayerService extends Service implements  AudioManager.OnAudioFocusChangeListener{

    private static final int NOTIFICATION_ID = 7953;
    private final String LOG_TAG = "NotificationService";
    /**
     * The current track, possibly replaced by its database copy. showNotification reads its title,
     * name and path, so it must be non-null whenever a notification is drawn.
     */
    private DataMp3 track;
    /**
     * Position of track inside tracks. It stays null until play or playTrack sets it, and the skip
     * methods wrap it to stay within the list bounds.
     */
    private Integer indexLagu;
    private ArrayList<DataMp3> tracks;
    private WifiManager.WifiLock wifiLock;

    /**
     * Static and public, so other classes can read the playing state without binding. It is
     * written by the control methods and by the player listener, and every instance shares it.
     */
    public static boolean isPlaying;
    /**
     * Set when the player reports an error or preparation throws. It is cleared when a new track
     * is chosen or the player reaches READY, and it keeps the buffering icon from showing in
     * showNotification.
     */
    private boolean isOnerrorLink;
    /**
     * End-of-track mode read in onPlayerStateChanged: 2 restarts the same track, 1 advances with
     * nextSong, and any other value leaves playback stopped.
     */
    private int replaying;

    /**
     * The last path handed to sendTackToPlayer. It is static, so every instance shares it.
     */
    private static String streamURL = "";

    private SimpleExoPlayer exoPlayer;

    private MediaSession mSession;
    private MediaController mController;

    NotificationManager notificationManager;
    Notification notification;
    Intent initIntent;

    /**
     * True from the player's BUFFERING state until READY or an error; showNotification draws a
     * placeholder play button while it is set.
     */
    boolean buffering = false;
    boolean playAfterBuffering = true;
    boolean shuffle;
    boolean repeat;
    /**
     * Reset to 0 on each granted start in startExoPlayer and returned by getBufferingDownload.
     */
    private int buffer;

    private final IBinder mBinder = new PlayerBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * A class used for the Binder connection between Service and Activity
     */
    public class PlayerBinder extends Binder {
        /**
         * Hands bound clients the running service instance so they can call its methods directly;
         * this works only for clients in the same process.
         */
        public ExoPlayerService getService() {
            return ExoPlayerService.this;
        }
    }

    private AudioManager mAudioManager;
    /**
     * Written on audio-focus loss with whether the player was set to play at that moment.
     */
    private boolean shouldResumeAfterInterruption;

    /**
     * Registered for PHONE_STATE in onCreate and unregistered in onDestroy, so it lives exactly as
     * long as the service.
     */
    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // IDLE means no call is active and playback resumes; ringing or an ongoing call pauses
            // it.
            if (action.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                resume();
            }else{
                pause();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts with no player; startExoPlayer creates one lazily on the first track.
        exoPlayer =null;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android 8+ drops a notification whose channel does not exist; showNotification posts on this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("com.example.simpleapp", "Player",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        initIntent = new Intent("com.lapax.laguthomasaryamalaysia.services.init");
        IntentFilter filter = new IntentFilter();
        // Must stay paired with the unregisterReceiver in onDestroy, or that call throws for a
        // receiver that was never registered.
        filter.addAction("android.intent.action.PHONE_STATE");
        registerReceiver(phoneStateReceiver, filter);

    }

    /**
     * Opens and closes the file up front; the media source reads it again from the given URI. The
     * factory hands back this same data source on every call. If opening fails the error is only
     * logged and the source is still built, so the load reports it.
     */
    private MediaSource prepareExoPlayerFromFileUri(Uri uri) {
        DataSpec dataSpec = new DataSpec(uri);
        final FileDataSource fileDataSource = new FileDataSource();
        try {
            fileDataSource.open(dataSpec);
            fileDataSource.close();
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }

        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return fileDataSource;
            }
        };
        // No handler and no listener are passed, so load events from this source are not reported
        // anywhere.
        return new ExtractorMediaSource(uri, factory, new DefaultExtractorsFactory(), null,
                null);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initMediaSessions() {

        // Created once per service from onStartCommand on Lollipop and later. The controller built
        // on its token is what onStartCommand uses to forward button presses to the callback
        // below.
        mSession = new MediaSession(getApplicationContext(), "Player Session");
        mController = new MediaController(getApplicationContext(), mSession.getSessionToken());
        mSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
            }

            @Override
            public void onPause() {
                super.onPause();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void showNotification() {
        // The collapsed and expanded custom layouts. They are only attached to a notification on
        // the pre-O path further down.
        RemoteViews smallView = new RemoteViews(this.getPackageName(), R.layout.status_bar);
        RemoteViews expandedView = new RemoteViews(this.getPackageName(), R.layout.status_bar_expanded);
        smallView.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);
        smallView.setViewVisibility(R.id.status_bar_album_art, View.GONE);
        expandedView.setImageViewBitmap(R.id.status_bar_album_art, Constants.getDefaultAlbumArt(this));

        Intent notificationIntent = new Intent(this, ExoPlayerService.class);
        notificationIntent.setAction("com.lapax.laguthomasaryamalaysia.services.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        // Every PendingIntent uses request code 0, but each intent has its own action, so the
        // system keeps them apart instead of merging them. Each press comes back through
        // onStartCommand.
        Intent previousIntent = new Intent(this, ExoPlayerService.class);
        previousIntent.setAction("com.lapax.laguthomasaryamalaysia.services.prev");
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        Intent playIntent = new Intent(this, ExoPlayerService.class);
        playIntent.setAction("com.lapax.laguthomasaryamalaysia.services.play");
        PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Intent nextIntent = new Intent(this, ExoPlayerService.class);
        nextIntent.setAction("com.lapax.laguthomasaryamalaysia.services.next");
        PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);

        Intent closeIntent = new Intent(this, ExoPlayerService.class);
        closeIntent.setAction("com.lapax.laguthomasaryamalaysia.services.stopforeground");
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                closeIntent, 0);



        // The same four buttons are wired on both layouts so they work whether the notification is
        // collapsed or expanded.
        smallView.setOnClickPendingIntent(R.id.status_bar_play,
                pplayIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);

        smallView.setOnClickPendingIntent(R.id.status_bar_next,
                pnextIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);

        smallView.setOnClickPendingIntent(R.id.status_bar_prev,
                ppreviousIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);

        smallView.setOnClickPendingIntent(R.id.status_bar_collapse,
                pcloseIntent);
        expandedView.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

        // Chooses the play button image. Buffering without an error gives the white circle. With a
        // live player that is not buffering, the image follows isPlaying: false shows play, true
        // shows pause. With no player and no buffering, the layout's own image stays.
        if (buffering && !getErrorLink()) {
            smallView.setImageViewResource(R.id.status_bar_play, R.drawable.circle_bg_white);
            expandedView.setImageViewResource(R.id.status_bar_play, R.drawable.circle_bg_white);
        } else {
            if (exoPlayer != null && buffering == false) {
                if (isPlaying == false) {
                    smallView.setImageViewResource(R.id.status_bar_play, R.drawable.apollo_holo_dark_play);
                    expandedView.setImageViewResource(R.id.status_bar_play, R.drawable.apollo_holo_dark_play);
                } else {
                    smallView.setImageViewResource(R.id.status_bar_play, R.drawable.apollo_holo_dark_pause);
                    expandedView.setImageViewResource(R.id.status_bar_play, R.drawable.apollo_holo_dark_pause);
                }
            }
        }


        // On O and later the notification is built on the channel created in onCreate, with
        // standard actions; the custom layouts and the play or pause choice above are not used
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.example.simpleapp")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(Constants.getDefaultAlbumArt(this))
                    .setContentTitle(track.getTitle())
                    .setContentText(track.getName())
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(pendingIntent);
            notificationBuilder.addAction(R.drawable.apollo_holo_dark_prev, "PREV" , ppreviousIntent);
            notificationBuilder.addAction(R.drawable.apollo_holo_dark_play, "PLAY", pplayIntent);
            notificationBuilder.addAction(R.drawable.apollo_holo_dark_next, "NEXT", pnextIntent);

            // Posted under id 218, the same id cancelNotification removes.
            notificationManager.notify(218, notificationBuilder.build());

        } else {
            // Before O the custom layouts are attached directly and the service is promoted to the
            // foreground under id 111.
            Notification.Builder builder = new Notification.Builder(this);
            notification = builder.build();
            notification.contentView = smallView;
            notification.bigContentView = expandedView;
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.icon = R.drawable.ic_launcher;
            notification.contentIntent = pendingIntent;

            startForeground(111, notification);

        }
        Log.d("debugging", track.getPath());
    }

    /**
     * Removes the foreground notification along with the foreground state, and on O and later the
     * notification posted under id 218.
     */
    public void cancelNotification() {
        stopForeground(true);
        notificationManager.cancel(218);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void setPlayAfterBuffering(boolean playAfterBuffering) {
        // Turning the flag off removes the notification, and turning it on draws it again. The
        // flag itself is stored only after that.
        if (playAfterBuffering == false) {
            cancelNotification();
        } else {
            showNotification();
        }
        this.playAfterBuffering = playAfterBuffering;
    }

    // ======GETTERS & SETTERS START========
    public int getTotalTime() {
        // Player duration in milliseconds narrowed to int, or 0 when no player exists.
        if(exoPlayer !=null){
            return  (int) exoPlayer.getDuration();
        }
        return 0;
    }

    public boolean getErrorLink(){
        return isOnerrorLink;
    }

    public boolean getPlayAfterBuffering() {
        return playAfterBuffering;
    }

    public void setBuffering(boolean buffering) {
        this.buffering = buffering;
    }

    public boolean getBuffering() {
        return buffering;
    }

    public int getBufferingDownload() {
        return buffer;
    }

    public boolean getRepeat(){
        return repeat;
    }
    public boolean getShuffle(){
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * Sets the end-of-track mode described at the replaying field: 2 repeats, 1 advances.
     */
    public void setReplaying(int replaying) {
        this.replaying = replaying;
    }

    public int getElapsedTime() {
        // Playback position in milliseconds narrowed to int, or 0 with no player.
        if(exoPlayer!=null) {
            return (int) exoPlayer.getCurrentPosition();
        }
        return 0;
    }

    public DataMp3 getTrack(){
        return track;
    }

    public boolean isPlay(){
        if(isPlaying){
            return true;
        }else{
            return  false;
        }
    }

    public Boolean isBuffering() {
        return buffering;
    }

    public Integer getPosindexlagu() {
        return indexLagu;
    }


    // ======GETTERS & SETTERS END========

    // ======PLAYER METHOD STARTS========
    public void startExoPlayer() {

        // Requests permanent music focus first. When it is refused, nothing else happens: no Wi-Fi
        // lock is taken and no player is built, so exoPlayer stays as it was.
        mAudioManager = (AudioManager) getSystemService(
                Context.AUDIO_SERVICE);

        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A full Wi-Fi lock keeps streaming alive while the screen is off. It is released by
            // stopPlayer, by pausing through playStop and by the stop-foreground action.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifiLock");
            wifiLock.acquire();

            buffer = 0;

            // An existing player is reused as is; only a missing one is built and given the
            // listener below.
            if (exoPlayer == null) {
                // 1. Create a default TrackSelector
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
                TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

                // 2. Create a default LoadControl
                LoadControl loadControl = new DefaultLoadControl();

                // 3. Create the player
                exoPlayer = ExoPlayerFactory.newSimpleInstance(this,trackSelector,loadControl);

                ExoPlayer.EventListener eventListener = new ExoPlayer.EventListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onTimelineChanged(Timeline timeline,  Object manifest) {
                        isPlaying=false;
                        Log.d("LOG", "onTimelineChanged()");
                        showNotification();
                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                    }

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onLoadingChanged(boolean isLoading) {

                    }

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        // When a track ends, the replaying mode decides what follows, and the
                        // notification is then redrawn in the stopped state. For example, with
                        // replaying 1 the listener calls nextSong, which releases this player and
                        // starts the next track on a new one.
                        if (playbackState == ExoPlayer.STATE_ENDED) {
                            isPlaying = false;
                            if(replaying == 2){
                                isOnerrorLink = false;
                                // Seeks to 1 ms, next to the start, and plays the same track
                                // again.
                                exoPlayer.seekTo(1);
                                exoPlayer.setPlayWhenReady(true);

                            }else if(replaying == 1){
                                nextSong();
                            }
                            showNotification();
                            // called when media source is loaded, not playing stage yet(need to download and load decoders)
                        } else if (playbackState == ExoPlayer.STATE_BUFFERING) {
                            // While loading or rebuffering, the track counts as not playing and
                            // the button shows the buffering placeholder.
                            isPlaying = false;
                            buffering = true;

                            showNotification();
                            // called when ready (decoders and others are ready); playing runs only with playWhenReady
                        } else if (playbackState == ExoPlayer.STATE_READY) {
                            // READY plays only when playWhenReady is set, so a paused but loaded
                            // track reports false here.
                            isPlaying = playWhenReady;
                            buffering = false;
                            isOnerrorLink = false;
                            showNotification();
                        }
                    }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                    }

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onPlayerError(ExoPlaybackException e) {
                        e.printStackTrace();
                        // The player is released and dropped so the next sendTackToPlayer builds and
                        // prepares a new instance.
                        isOnerrorLink = true;
                        buffering = false;
                        exoPlayer.release();
                        exoPlayer = null;
                        isPlaying = false;
                        showNotification();
                        stopSelf();
                    }

                    @Override
                    public void onPositionDiscontinuity(int reason) {

                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                    }

                    @Override
                    public void onRepeatModeChanged(int i) {

                    }

                    @Override
                    public void onSeekProcessed() {

                    }

                };

                // The listener is added only once, when the player is created, so rebuilt players
                // each get their own single listener.
                exoPlayer.addListener(eventListener);
            }


        }

    }



    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void stopPlayer() {
        // Stops and releases the player and drops the reference, so the next sendTackToPlayer sees
        // no player and prepares a new one.
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.seekTo(1);
            isPlaying = false;
            exoPlayer.release();
            exoPlayer =null;
        }
        if(wifiLock !=null){
            if(wifiLock.isHeld()){
                wifiLock.release();
            }
        }
        // stopSelf ends the started state before the redraw. With the player now null, the play
        // button keeps its layout image unless buffering is still set, and before O
        // showNotification calls startForeground again.
        stopSelf();
        showNotification();
    }

    /**
     * Acts only when a player exists and is playing. It removes the notification instead of
     * redrawing it, and the Wi-Fi lock stays held.
     */
    public void pause() {
        try {
            if (exoPlayer != null) {
                if (isPlaying) {
                    exoPlayer.setPlayWhenReady(false);
                    isPlaying = false;
                    cancelNotification();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }
    /**
     * Replaces the playlist and starts the track at indexLagu, which must be within tracks or get
     * throws.
     */
    public void play(ArrayList<DataMp3> tracks,Integer indexLagu) {
        this.indexLagu = indexLagu;
        this.tracks = tracks;
        isOnerrorLink = false;
        track = tracks.get(this.indexLagu);
        TrackDal trackDal = new TrackDal(this);
        trackDal.getConnect();
        // When the database holds a record with the same download path, that record replaces the
        // list entry, and its path is what gets played.
        if(trackDal.checkExistTrackByDownloadPath(track.getDownloadPath())){
            track = trackDal.getTrackByDownloadPath(track.getDownloadPath());
        }
        trackDal.close();
        // Stopping first leaves exoPlayer null, which is what makes sendTackToPlayer prepare the
        // new source instead of just resuming.
        stopPlayer();


        streamURL = track.getPath();
        sendTackToPlayer(streamURL);
        
    }
    /**
     * Toggles between pause and play on the existing player and redraws the notification. Pausing
     * here also releases the Wi-Fi lock, unlike pause. With no player it does nothing.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void playStop() {
        if (exoPlayer != null) {
            if (isPlaying) {
                exoPlayer.setPlayWhenReady(false);
                isPlaying = false;

                if(wifiLock !=null){
                    if(wifiLock.isHeld()){
                        wifiLock.release();
                    }
                }
            } else {
                exoPlayer.setPlayWhenReady(true);
                isPlaying = true;
            }
            showNotification();
        
        }

    }
    /**
     * Like play but keeps the current list, so play must have set tracks first.
     */
    public void playTrack(Integer indexLagu) {
        this.indexLagu = indexLagu;
        isOnerrorLink = false;
        track = tracks.get(this.indexLagu);

        TrackDal trackDal = new TrackDal(this);
        trackDal.getConnect();
        if(trackDal.checkExistTrackByDownloadPath(track.getDownloadPath())){
            track = trackDal.getTrackByDownloadPath(track.getDownloadPath());
        }
        trackDal.close();

        stopPlayer();
        streamURL = track.getPath();

        sendTackToPlayer(streamURL);

    }
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void prevSong() {
        stopPlayer();
        isOnerrorLink = false;
        // Steps back one and wraps from the first track to the last; for example, index 0 in a
        // 5-track list becomes 4.
        indexLagu = indexLagu - 1;

        if (indexLagu < 0) {
            indexLagu = tracks.size() - 1;
        }
        track = tracks.get(indexLagu);
        TrackDal trackDal = new TrackDal(this);
        trackDal.getConnect();
        if(trackDal.checkExistTrackByDownloadPath(track.getDownloadPath())){
            track = trackDal.getTrackByDownloadPath(track.getDownloadPath());
        }
        trackDal.close();

        streamURL = track.getPath();
        sendTackToPlayer(streamURL);

    }
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void nextSong() {
        stopPlayer();
        // Shuffle draws random indexes until one differs from the current index, but only for
        // lists longer than two. For example, with current index 2 of 5, a draw of 2 is rerolled.
        // With one or two tracks the first draw is kept, even if it repeats the current track.
        if (shuffle) {
            Random rand = new Random();
            int nextIndex = 0;
            do {
                nextIndex = rand.nextInt(tracks.size());

            }
            while (nextIndex == indexLagu && tracks.size() > 2);

            indexLagu = nextIndex;

        } else {
            // In order, it steps forward and wraps past the end; for example, index 4 in a 5-track
            // list becomes 0.
            indexLagu = indexLagu + 1;
            isOnerrorLink = false;
            if (indexLagu >= tracks.size()) {
                indexLagu = 0;
            }
        }

        track = tracks.get(indexLagu);
        TrackDal trackDal = new TrackDal(this);
        trackDal.getConnect();
        if(trackDal.checkExistTrackByDownloadPath(track.getDownloadPath())){
            track = trackDal.getTrackByDownloadPath(track.getDownloadPath());
        }
        trackDal.close();

        streamURL = track.getPath();
        sendTackToPlayer(streamURL);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void resume() {
        try {
            // isPlaying is not set here. It follows from the READY state the player reports once
            // playWhenReady changes.
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(true);
                showNotification();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Builds the media session on the first start command; later commands reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (mSession == null) {
                initMediaSessions();
            }

        }

        // A sticky restart brings a null intent, and a plain start has no action: nothing to press.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }
        if (intent.getAction().equals("com.lapax.laguthomasaryamalaysia.services.startforeground")) {
            showNotification();
        } else if (intent.getAction().equals(
                "com.lapax.laguthomasaryamalaysia.services.prev")) {
            Log.i(LOG_TAG, "Clicked Previous");
            prevSong();
        } else if (intent.getAction().equals("com.lapax.laguthomasaryamalaysia.services.play")) {
            Log.i(LOG_TAG, "Clicked Play");
            playStop();

        } else if (intent.getAction().equals(
                "com.lapax.laguthomasaryamalaysia.services.next")) {
            Log.i(LOG_TAG, "Clicked Next");
            nextSong();
        } else if (intent.getAction().equals(
                "com.lapax.laguthomasaryamalaysia.services.stopforeground")) {
            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            // Same teardown as stopPlayer, but it removes the foreground notification instead of
            // redrawing it.
            if (exoPlayer != null) {
                exoPlayer.stop();
                exoPlayer.seekTo(1);
                isPlaying = false;
                exoPlayer.release();
                exoPlayer = null;
            }

            if(wifiLock !=null){
                if(wifiLock.isHeld()){
                    wifiLock.release();
                }
            }
            stopForeground(true);
            stopSelf();


        }


        // The intent and its action are known to be non-null here because of the early return
        // above. Each button action is also forwarded to the media session through its controller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!intent.getAction().equals("com.lapax.laguthomasaryamalaysia.services.startforeground")) {

                if (intent.getAction().equals(
                        "com.lapax.laguthomasaryamalaysia.services.prev")) {

                    mController.getTransportControls().skipToPrevious();

                } else if (intent.getAction().equals("com.lapax.laguthomasaryamalaysia.services.play")) {

                    mController.getTransportControls().play();

                } else if (intent.getAction().equals(
                        "com.lapax.laguthomasaryamalaysia.services.next")) {

                    mController.getTransportControls().skipToNext();
                } else if (intent.getAction().equals(
                        "com.lapax.laguthomasaryamalaysia.services.stopforeground")) {

                    NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // Cancels the notification under NOTIFICATION_ID, which is separate from the
                    // ids 111 and 218 used when showing it.
                    notificationManager.cancel(
                            NOTIFICATION_ID);

                }
            }

        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Releases the session but leaves mSession set, so onStartCommand will not build a new
            // one for this instance.
            if(mSession!=null) {
                mSession.release();
            }
        }

        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // mAudioManager is set only once startExoPlayer has run, so focus is abandoned only if it
        // was requested.
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }

        if(exoPlayer !=null) {
            exoPlayer.release();
        }
        // Pairs with the registration in onCreate.
        unregisterReceiver(phoneStateReceiver);
        Log.i("DESTROY SERVICE","destroy");


    }

    public void seek(int seekPosition) {
        // Position is in milliseconds and requires a live player.
        exoPlayer.seekTo(seekPosition);

    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public   void sendTackToPlayer(String url){
        // Records whether a player existed before startExoPlayer might create one. Only a newly
        // created player gets a new media source; an existing one just resumes.
        boolean isNullplayer = true;
        if(exoPlayer!=null){
            isNullplayer = false;
        }
        startExoPlayer();

        Log.d("texxxnya", url);

        if (isNullplayer == true) {
            try {
                // Strings URLUtil accepts as a URL are read through the default data source
                // factory with a bandwidth meter; anything else is treated as a file path.
                if (URLUtil.isValidUrl(url)) {
                    Log.d("texxxnyasssss",url);
                    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                            Util.getUserAgent(this, "GeekBoyApp"), bandwidthMeter);
                    ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                    MediaSource audioSource = new ExtractorMediaSource(Uri.parse(url), dataSourceFactory, extractorsFactory, null,
                            null);
                    // If startExoPlayer was refused focus, no player exists here, and the
                    // resulting exception takes the catch path below.
                    exoPlayer.prepare(audioSource);
                    exoPlayer.setPlayWhenReady(true);
                } else {
                    File newFile = new File(url);
                    if (newFile.exists()) {
                        Log.d("texxxnyasssss","play from file");

                        exoPlayer.prepare(prepareExoPlayerFromFileUri(Uri.parse(url)));
                        exoPlayer.setPlayWhenReady(true);
                    }else{
                        // A missing file is only logged; the player stays created but unprepared,
                        // and no error flag is set.
                        Log.d("texxxnyasssss","not found file");
                    }


                }

            } catch (Exception e) {
                // Any failure while preparing marks the error link, drops the player reference and
                // stops the service after redrawing the notification.
                e.printStackTrace();
                showNotification();
                exoPlayer =null;
                isOnerrorLink = true;
                this.stopSelf();
            }
        } else {
            // An existing player keeps its current source and simply resumes.
            exoPlayer.setPlayWhenReady(true);
        }


    }

    // ======PLAYER METHOD ENDS========

    @Override
    public void onAudioFocusChange(int focusChange) {

        // Audio-focus loss codes are zero or negative and gain codes are positive, so this branch
        // covers permanent loss, transient loss and ducking alike.
        if (focusChange <=0) {
            //focus loss
            try {
                // Only remembers whether the player was set to play when focus went away; playback
                // itself is left unchanged here.
                shouldResumeAfterInterruption = exoPlayer != null && exoPlayer.getPlayWhenReady();

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
