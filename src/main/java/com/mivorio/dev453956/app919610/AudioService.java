/*
 * Owns at most one MediaPlayer and one Playlist at a time. onStartCommand turns actions into play,
 * pause, stop and skip calls. play(int, int) either resumes the paused player or releases it and
 * prepares a new one from an asset, a cached download or the item's address, and onPrepared then
 * seeks and starts in the foreground. Every state change goes through setState, which copies the
 * state into the playlist and broadcasts it. A main-thread Handler sends the position each second
 * while playing. The static instance lets playlist managers hand over loaded or expanded playlists
 * from worker threads, and their hooks post to the main thread, where all fields are changed.
 */
package com.mivorio.dev453956.app919610;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist: live streams and remote files by their address, bundled assets
 * from the playlist's asset folder, and the downloaded file when the audio cache has one. The
 * screens start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, bind to it, and follow
 * it through its local broadcasts.
 */
public class AudioService extends Service implements AudioFocusCallback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    // The names are sent in the STATE extra.
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.mivorio.dev453956.app919610.audio.action.";
    private static final String EXTRA = "com.mivorio.dev453956.app919610.extra.";
    private static final String BROADCAST = "com.mivorio.dev453956.app919610.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    // Volume while another app speaks over the playback.
    private static final float DUCK_VOLUME = 0.2f;

    // The running service, for the playlist managers' hooks.
    private static AudioService instance;
    /**
     * Bound to the main looper, so the position task and the playlist hooks run on the same thread
     * as the service callbacks and need no locks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // The screen family that owns the playback: 3 the radio, 2 the podcast episode.
    public int playerType;
    // Index of the current track in the playlist, -1 for none.
    public int currentTrackIndex = -1;

    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean streaming;
    /**
     * A position in ms that onPrepared applies. 0 means no seek.
     */
    private int pendingSeek;
    private boolean autoPlay;
    /**
     * Set only when a focus loss paused playback, so getting focus back resumes only in that case
     * and never after a pause the user chose.
     */
    private boolean pausedByFocusLoss;
    // A PLAY that waits for its playlist to be loaded.
    private Intent pendingPlay;
    private AudioFocusHelper focusHelper;
    private LocalBroadcastManager broadcastManager;
    /**
     * This is null until the binding connects. Until then play ignores the cache and uses the
     * item's address.
     */
    private AudioCacheService audioCacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    private final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            // The task posts itself again only while Playing, so it stops by itself after a pause,
            // a stop or a failure.
            if (state == PlaybackState.Playing) {
                sendPosition();
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this, this);
        // BIND_AUTO_CREATE creates the cache service when it is not running. The connection
        // arrives later, so a play issued right after onCreate can miss the cache.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Notification channels exist from API 26 on, and the foreground notification built in
        // start names this channel.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        final String action = intent != null ? intent.getAction() : null;
        if (playAction().equals(action)) {
            // The player type from earlier is kept when the extra is missing.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // If the service is on playlist "a" and a PLAY names "b", the intent waits for "b" to
            // load. A PLAY with no id, or with "a", plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Sent after a download, perhaps long after its screen closed: the playlist is
                // loaded first, and onPlaylistLoaded plays the track.
                pendingPlay = intent;
                // With no load intent, pendingPlay stays set and waits for some other load of that
                // playlist.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                sendNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
                try {
                    if (loadIntent != null) {
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // The waiting request is dropped, but the title sent above stays shown.
                    pendingPlay = null;
                }
            } else {
                play(intent);
            }
        } else if (pauseAction().equals(action)) {
            pause();
        } else if (stopAction().equals(action)) {
            stop();
        } else if (previousAction().equals(action)) {
            // previous() gives -1 when there is no earlier track, and the action then does
            // nothing. NEXT behaves the same way with advance.
            if (playlist != null && playlist.previous() != -1) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (nextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL) != -1) {
                play(playlist.getCurrentIndex(), 0);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it until a
        // new start arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        mainHandler.removeCallbacks(positionTask);
        unbindService(cacheConnection);
        // The static reference is cleared only while it still points to this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // Called by a playlist manager's worker thread when it has loaded a playlist, null or not.
    static void onPlaylistLoaded(final Playlist loaded) {
        // The hook posts to the main thread so that the playlist and pendingPlay change only
        // there, in line with the other callbacks.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || loaded == null) {
                    return;
                }
                Intent waiting = service.pendingPlay;
                // A waiting PLAY for "b" is played once "b" loads. Playlists with other ids fall
                // through to the auto-play case.
                if (waiting != null && loaded.id.equals(waiting.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                    service.pendingPlay = null;
                    service.setPlaylist(loaded);
                    service.play(waiting);
                } else if (service.autoPlay && loaded.matches(service.playlist) && !service.isPlaying()) {
                    service.setPlaylist(loaded);
                    service.play(loaded.getCurrentIndex(), 0);
                }
            }
        });
    }

    // Called by a playlist manager's worker thread before it publishes the expansion of a playlist.
    // A service that plays that playlist goes on with the expanded one, at the same track.
    static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a playlist that matches the current one replaces it. setPlaylist then keeps
                // the playing track's index.
                if (service != null && expanded != null && expanded.matches(service.playlist)) {
                    service.setPlaylist(expanded);
                }
            }
        });
    }

    public String playAction() {
        return ACTION + "PLAY";
    }

    public String pauseAction() {
        return ACTION + "PAUSE";
    }

    public String stopAction() {
        return ACTION + "STOP";
    }

    public String previousAction() {
        return ACTION + "PREVIOUS";
    }

    public String nextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // Takes the playlist object over; what plays goes on playing.
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            // The new object gets the current state and, unless the index is -1, the playing
            // track's index, so a swapped-in playlist points at what actually plays.
            playlist.playbackState = state;
            if (currentTrackIndex != -1) {
                playlist.setCurrentIndex(currentTrackIndex);
            }
        }
    }

    // Whether a playlist that arrives later starts playing by itself.
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    // True while position and duration are known.
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isPlayingLocalFile() {
        return player != null && !streaming;
    }

    public boolean hasTrack() {
        return playlist != null && playlist.getItem(currentTrackIndex) != null;
    }

    // The current item; the empty item when there is none.
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public String currentTitle() {
        return hasTrack() ? getCurrentItem().title : getString(R.string.no_track);
    }

    // Position in ms, -1 when unknown.
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    // Length in ms, -1 when unknown.
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        // Before preparation the seek is only stored for onPrepared. Once prepared, it is applied
        // and broadcast at once.
        if (isPrepared()) {
            player.seekTo(millis);
            sendPosition();
        } else {
            pendingSeek = millis;
        }
    }

    public Playlist.ShuffleMode shuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    private void play(Intent intent) {
        // TRACK_INDEX falls back to the playlist's current index, or to -1 with no playlist, in
        // which case play(int, int) returns at once.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
        play(index, intent.getIntExtra(EXTRA + "SEEK_TO", 0));
    }

    private void play(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Resuming needs the same index, the Paused state and a live player. No new player is
        // built, and a seekTo of 0 continues from the paused position.
        if (index == currentTrackIndex && state == PlaybackState.Paused && player != null) {
            // The paused track goes on where it stopped, or at the position asked for.
            if (seekTo > 0) {
                player.seekTo(seekTo);
            }
            start();
            return;
        }
        // The old player is released first, so two players never play at once.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // TRACK_CHANGED is sent only for a different index, so replaying the same track after a
        // stop sends none.
        if (currentTrackIndex != index) {
            currentTrackIndex = index;
            broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        }
        focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        // This is stored before prepareAsync, so onPrepared always finds it.
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The cached file is used only when the cache service is bound, reports the URI as
            // downloaded and the file exists (checked below). Otherwise the item's address is
            // used.
            String cached = audioCacheService != null && audioCacheService.isDownloaded(item.uri)
                    ? audioCacheService.getFilePath(item.uri) : null;
            streaming = false;
            if (item.isAsset()) {
                // The asset path is the playlist's folder plus the item's address, so folder
                // "tracks" and address "a.mp3" give "tracks/a.mp3". MediaPlayer lets the caller
                // close the descriptor as soon as setDataSource returns.
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else if (cached != null && new File(cached).isFile()) {
                player.setDataSource(cached);
            } else {
                // Only http and https addresses count as streaming. A local path played from its
                // address does not.
                streaming = item.isRemote();
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast before prepareAsync, so screens can show it before onPrepared
            // or onError arrives.
            setState(PlaybackState.Preparing);
            sendNowPlayingText(item.title);
            player.prepareAsync();
        } catch (IOException e) {
            // IOException from openFd or setDataSource, and runtime errors such as
            // IllegalStateException, all end the same way.
            fail(item);
        } catch (RuntimeException e) {
            fail(item);
        }
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, item.title)));
    }

    private void start() {
        player.start();
        setState(PlaybackState.Playing);
        // The notification is rebuilt on every start, so it shows the current title. A tap opens
        // the playlist's activity with the fromNotification extra.
        startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_notification)
                .setContentTitle(currentTitle())
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent()
                        .setClassName(this, playlist.activityClassName)
                        .putExtra("fromNotification", true), 0))
                .build());
        // Any pending copy is removed before posting, so repeated pauses and resumes keep a single
        // task running.
        mainHandler.removeCallbacks(positionTask);
        mainHandler.postDelayed(positionTask, 1000);
    }

    private void pause() {
        // This acts only while Playing, so a pause during Preparing does nothing and the track
        // still starts when prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // The true argument removes the notification. The service itself stays started.
            stopForeground(true);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendNowPlayingText("");
        focusHelper.abandonFocus();
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Only a positive position is applied. It is then cleared so the next prepare does not
        // reuse it.
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
            pendingSeek = 0;
        }
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // In non-automatic mode every finished track stops playback. In automatic mode, playback
        // stops once advance gives -1.
        if (playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC
                && playlist.advance(Playlist.AdvanceReason.COMPLETED) != -1) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getCurrentItem());
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onFocusGained() {
        // Full volume comes back after any ducking. Playback resumes only when a focus loss paused
        // it.
        if (player != null) {
            player.setVolume(1f, 1f);
            if (pausedByFocusLoss) {
                pausedByFocusLoss = false;
                start();
            }
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        // A loss that allows ducking only lowers the volume to DUCK_VOLUME, a fifth of full. Any
        // other loss pauses playback while Playing.
        if (canDuck) {
            if (player != null) {
                player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            }
        } else if (state == PlaybackState.Playing) {
            // The flag is set before pause so that onFocusGained can tell this pause from one the
            // user chose.
            pausedByFocusLoss = true;
            pause();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Every change broadcasts the state name, the player type and the current item, which is
        // the empty item when there is no track.
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType)
                .putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem()));
    }

    private void sendPosition() {
        // The position is in ms, or -1 when not prepared. The current address comes with it so
        // that receivers can ignore positions of other tracks.
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                .putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition())
                .putExtra(EXTRA + "FILE", getCurrentItem().uri));
    }

    private void sendNowPlayingText(String text) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", text != null ? text : ""));
    }
}
