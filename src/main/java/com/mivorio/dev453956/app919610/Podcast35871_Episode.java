/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, download or
 * delete it. In onStart the activity binds to a playback service and a download cache service, and
 * in onStop it unbinds both. The connection callbacks reconcile this screen's playlist with the
 * service's playlist and restore the saved listening position. Three local broadcast receivers,
 * registered in onStart, keep the status text, seek bar, play/pause buttons, download progress bar
 * and menu items in step with the services. Playback starts through intents sent to the playback
 * service, carrying the track index, player type 2 and the seek bar position in milliseconds.
 */
package com.mivorio.dev453956.app919610;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev453956.app919610.AudioService.PlaybackState;
import com.mivorio.dev453956.app919610.CacheItem.CacheState;

import java.util.Date;

/**
 * Audio track detail activity
 */
public class Podcast35871_Episode extends MivorioActivity {
    /**
     * Static, so shared by every instance. When false, onPrepareOptionsMenu hides all three
     * download-related items and the context menu offers no download entries.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ActivityNavigationHelper navigationHelper = new MivorioActivity.ActivityNavigationHelper();

	/**
	 * Set by audioServiceConnection and cleared on disconnect and in onStop, so every use must
	 * check it for null first.
	 */
	private AudioService audioService;
    /**
     * serviceBinding is set before bindService so that onStart does not bind a second time while a
     * connection is pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Same bound/binding pair as the playback service fields, but for audioCacheServiceConnection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    /**
     * Flipped on each blinker tick and decides whether the next tick shows or hides the current
     * time text.
     */
    private boolean statusBlinkOn;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * -1 means no track is loaded. Only loadTrack moves it to a real index, and
     * onSaveInstanceState stores it under the key "Track".
     */
    private int trackIndex = -1;
    /**
     * Always true here, so onCreateOptionsMenu keeps the share item and pins it to the toolbar.
     */
    private boolean showShareAction = true;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    /**
     * Replaced in onStart by the user's default play mode, then passed to playWithMode by the play
     * button and context item 15.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Used only to post the delayed status restore after a downloaded file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Overwritten by applyToolbarColor with either the toolbar theme's text color or the swatch
     * title color, then applied to the controls.
     */
    private int tintColor = 0xDFFFFFFF;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Looks the view up lazily, because onStop sets seekBar to null and refreshPlaybackState
     * replaces it. Callers then use the field directly once this returns non-null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A DOWNLOADED or DOWNLOADING item shows that state. Any other, or no cache service at all,
     * shows the caller's fallback, the service's Playing or Stopped.
     */
    private CacheState resolveCacheStatus(String uri, CacheState fallback) {
        CacheState liveState = (audioCacheService != null) ? audioCacheService.getItem(uri) : CacheState.NONE;
        // Worked case: a QUEUED item with fallback PLAYING returns PLAYING, while a DOWNLOADING
        // item with fallback STOPPED returns DOWNLOADING.
        return (liveState == CacheState.DOWNLOADED || liveState == CacheState.DOWNLOADING) ? liveState : fallback;
    }

    /**
     * -1 means take the color from the toolbar theme attribute. If that attribute resolves to 0,
     * tintColor keeps its previous value. The tint then goes on the play and pause images and on
     * five text views, each skipped when absent from the layout.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(tintColor);
        }
        TextView textStatus = findViewById(R.id.status_text);
        if (textStatus != null) {
            textStatus.setTextColor(tintColor);
        }
        TextView timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(tintColor);
        }
        TextView trackView = findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(tintColor);
        }
        TextView dateView = findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(tintColor);
        }
    }

    /**
     * The service is always started with the intent so the command reaches it. The bind happens
     * only once; when already bound, no new onServiceConnected will follow, so the UI is refreshed
     * here instead.
     */
    private void startAndBindService(Intent startIntent) {
        startService(startIntent);

        if (!serviceBound) {
            serviceBinding = true;
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackState();
        }
    }

    /**
     * Runs when the playback service connects. It decides whose playlist wins, this screen's or
     * the service's, and then brings the seek bar, buttons and menu up to date.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. If that reference yields null, the
            // method returns with serviceBound still false, and onStop still unbinds because
            // serviceBinding stays true.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            if (audioService == null) {
                return;
            }
            serviceBound = true;
            refreshPlaybackState();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // With a non-empty service playlist there are three cases. If it matches, the
                // service's copy is adopted. If it differs and the service is neither preparing,
                // playing nor paused, this playlist replaces it. If it differs and something is
                // active, the service is left alone. An empty or missing service playlist is
                // simply replaced.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        // Keep using the service's playlist when it matches this one.
                        playlist = servicePlaylist;
                    } else if ((servicePlaylist.playbackState != PlaybackState.Preparing) &&
                            (servicePlaylist.playbackState != PlaybackState.Playing) &&
                            (servicePlaylist.playbackState != PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Forces onPrepareOptionsMenu to run again, so the go-to-current-track and
                // download items reflect the newly reconciled playlist.
                supportInvalidateOptionsMenu();

                // Restarts the paused blink when the service is paused on the very item shown
                // here, for example after returning to the screen while paused.
                if ((audioService != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.getState() == PlaybackState.Paused)) {
                    AudioItem mediaItem = playlist.getCurrentItem();
                    if ((mediaItem != null) && (mediaItem.matches(audioService.getCurrentItem()))) {
                        startStatusBlink();
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist only when
                // it is non-empty, the player type is 2, and the recorded activity class name
                // equals this class's name or is contained in it. It then loads the service's
                // current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                    String className = Podcast35871_Episode.this.getClass().getName();
                    if ((audioService.getPlayerType() == 2) &&
                        (className.equals(servicePlaylist.activityClassName) ||
                            className.contains(servicePlaylist.activityName))) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Clears only the playback service state; serviceBinding is left as is, and onStop resets
        // it.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Runs when the cache service connects. It selects the cache files, then updates status, saved
     * position and menu items for the shown episode.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // The cache is switched before the merge is requested, on every connect. onStart
                // repeats the same pair when the service is already bound.
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.requestMerge("Podcast35871_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);

                        // When the service is already on this episode, refreshPlaybackState shows
                        // the live position, so the saved position is restored only for an episode
                        // the service is not on.
                        boolean selectedEpisodeIsCurrent = (audioService != null) &&
                                playlist.matches(audioService.getPlaylist()) &&
                                (audioService.currentTrackIndex == trackIndex);
                        if (!selectedEpisodeIsCurrent) {
                            restoreSavedProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * STOPPED and READY both blank the status line; every other state shows its own label. The
     * view is looked up lazily because onStop sets it to null.
     */
    private void setStatusText(CacheState status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText == null) {
            return;
        }
        if ((status == CacheState.STOPPED) || (status == CacheState.READY)) {
            statusText.setText("");
        } else {
            statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Chooses how to play the shown track, in this order: a local file or asset plays directly; a
     * live stream or non-remote item does nothing; without the cache service a toast appears; a
     * downloaded item plays from cache; STREAM mode streams; any other mode downloads with
     * autoplay when a download can start.
     */
    private void playWithMode(PlayerType playerType) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isSelectable(trackIndex)) {
            return;
        }
        // The playlist and autoplay flag are handed to the service before any play intent, so the
        // intent's track index refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }
        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null) {
            return;
        }
        // Local files and assets need no cache service, which is why this branch comes before the
        // cache service null check.
        if (currentItem.isLocalFile() || currentItem.isAsset()) {
            Intent modeIntent = new Intent("com.mivorio.dev453956.app919610.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            modeIntent.putExtra("com.mivorio.dev453956.app919610.extra.TRACK_INDEX", trackIndex);
            modeIntent.putExtra("com.mivorio.dev453956.app919610.extra.PLAYER_TYPE", 2);
            // The seek bar position, in milliseconds, becomes the start position and is also saved
            // as the item's index in the cache, e.g. a bar at 90000 sends SEEK_TO 90000.
            int seekPosition = getSeekPosition();
            modeIntent.putExtra("com.mivorio.dev453956.app919610.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setIndex(currentItem.uri, seekPosition);
            }
            setStatusText(CacheState.PLAYING);
            startAndBindService(modeIntent);
            return;
        }
        // Live streams and items that are neither local, asset nor remote get no playback here at
        // all.
        if (currentItem.kind.isLiveStream() || (!currentItem.isRemote())) {
            return;
        }
        // Everything below needs the cache service, for isDownloaded, setIndex and download.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioCacheService.isDownloaded(currentItem.uri)) {
            Intent modeIntent = new Intent("com.mivorio.dev453956.app919610.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            modeIntent.putExtra("com.mivorio.dev453956.app919610.extra.TRACK_INDEX", trackIndex);
            modeIntent.putExtra("com.mivorio.dev453956.app919610.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            modeIntent.putExtra("com.mivorio.dev453956.app919610.extra.SEEK_TO", seekPosition);
            audioCacheService.setIndex(currentItem.uri, seekPosition);
            // STREAMING is shown only when the service is already on this URI and streaming;
            // otherwise the cached copy is reported as PLAYING.
            boolean sameTrackPlaying = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri);
            CacheState selectedStatus = (sameTrackPlaying && audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING;
            setStatusText(selectedStatus);
            startAndBindService(modeIntent);
            return;
        }
        if (playerType == PlayerType.STREAM) {
            Intent modeIntent = new Intent("com.mivorio.dev453956.app919610.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            modeIntent.putExtra("com.mivorio.dev453956.app919610.extra.TRACK_INDEX", trackIndex);
            modeIntent.putExtra("com.mivorio.dev453956.app919610.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            modeIntent.putExtra("com.mivorio.dev453956.app919610.extra.SEEK_TO", seekPosition);
            audioCacheService.setIndex(currentItem.uri, seekPosition);
            // The reverse of the downloaded case: PLAYING only when the service is already playing
            // this URI from a local file, STREAMING otherwise.
            boolean sameTrackPlaying = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri);
            CacheState selectedStatus = (sameTrackPlaying && audioService.isPlayingLocalFile()) ? CacheState.PLAYING : CacheState.STREAMING;
            setStatusText(selectedStatus);
            startAndBindService(modeIntent);
            return;
        }
        // No download starts for an item that is queued, downloading, downloaded or playing, so a
        // repeated tap does not queue it twice.
        if (!canStartDownload(currentItem.uri)) {
            return;
        }
        String currentUri = currentItem.uri;
        // An empty or null URI cannot be downloaded, so the method returns silently.
        if ((currentUri == null) || (currentUri.length() <= 0)) {
            return;
        }
        // The position is saved before downloading, so playback after the download starts where
        // the seek bar was.
        if (CachePolicy.isStorageAvailable()) {
            audioCacheService.setIndex(currentItem.uri, getSeekPosition());
            // Autoplay on, where the menu's plain download passes false: the play intent starts
            // this episode once it is downloaded.
            PendingIntent playIntent = Podcast35871.createPlayIntent(this, playlist, trackIndex, currentItem.title, IdGenerator.next());
            boolean downloadStarted = audioCacheService.download(currentUri, false, true, playIntent);
            if (!downloadStarted) {
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * true shows the pause button and hides play, and makes a tap anywhere on the buttons
     * container pause; false does the opposite. Views are looked up lazily and skipped when
     * missing.
     */
    private void updatePlayPauseButtons(boolean playPauseButtonIsPlayingState) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            if (playPauseButtonIsPlayingState) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            playButton.setVisibility(playPauseButtonIsPlayingState ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playPauseButtonIsPlayingState ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Without the cache service nothing can be downloaded. Otherwise any state except QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING allows a new download.
     */
    private boolean canStartDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getItem(uri);
        return (status != CacheState.QUEUED) &&
                (status != CacheState.DOWNLOADING) &&
                (status != CacheState.DOWNLOADED) &&
                (status != CacheState.PLAYING);
    }

    /**
     * Reads playbackMode at click time, so a preference change picked up in onStart applies to the
     * next tap.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playWithMode(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pausing only has an effect when the service is on this very track; see pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35871_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

   	/**
   	 * Stays -1 until onCreate searches the parent class list. loadTrack passes it to
   	 * ActivityTitles.getTitle.
   	 */
   	int parentClassIndex = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper shared by all instances, passing the fixed key
        // "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shows the episode at index. An index with no item returns before trackIndex changes, so the
     * previous episode stays shown. Otherwise it fills title, position indicator, date and
     * description, then syncs cache status, seek bar, menus and play state with the services.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null) {
            return;
        }
        trackIndex = index;

        String title = audioItem.title;
        String content = audioItem.description;

        String dateString = "";
        // A date that parses is shown relative to now, at minute resolution with abbreviated units
        // and month. A date that does not parse is shown as the raw pubDate string, and a missing
        // date hides the date view.
        if ((audioItem.pubDate != null) && (audioItem.pubDate.length() > 0)) {
            Date parsedDate = DateParser.parse(audioItem.pubDate);
            Date currentDate = new Date();
            if (parsedDate != null) {
                dateString = DateUtils.getRelativeTimeSpanString(
                        parsedDate.getTime(),
                        currentDate.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateString = audioItem.pubDate;
            }
        }
        TextView titleView = findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }
        TextView trackView = findViewById(R.id.track_text);
        String trackIndicatorText = "";
        if ((trackIndex != -1) && (playlist != null)) {
            // Indices are zero-based, so trackIndex 2 in a 10-item playlist formats as x_of_y with
            // 3 and 10.
            trackIndicatorText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackView != null) {
                trackView.setText(trackIndicatorText);
                trackView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        }
        TextView dateView = findViewById(R.id.date_text);
        if ((dateString != null) && (dateString.length() > 0)) {
            if (dateView != null) {
                dateView.setText(dateString);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }
        TextView contentView = findViewById(R.id.description_text);
        if (contentView != null) {
            contentView.setText((content != null) ? content : getString(R.string.no_description));
        }

        // The artist string is the empty literal here, so the length check fails and the heading,
        // divider line and text are all hidden.
        String artist = "";
        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // The download progress bar stays visible only while the cache reports DOWNLOADING for
        // this URI; any other state hides it.
        updateCacheStatus(audioItem.uri);
        CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(audioItem.uri) : CacheState.NONE;
        boolean isDownloading = (cacheState == CacheState.DOWNLOADING);
        if (!isDownloading) {
            hideDownloadProgress();
        }

        // The saved position is restored in milliseconds, and the bar's maximum uses the same
        // unit: a duration of 1800 seconds sets max 1800000 and a total text from
        // formatSeconds(1800).
        restoreSavedProgress(audioItem.uri);
        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration*1000);
            }
        }

        updateGotoCurrentTrackItem();
        updateMenuItems();

        // Mirrors the service's current state onto this episode, with the same per-state handling
        // as the STATE_CHANGED broadcast in AudioServiceReceiver.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing) {
                refreshPlaybackState();
                stopStatusBlink();
                CacheState statusToShow = resolveCacheStatus(getCurrentUri(), CacheState.PLAYING);
                setStatusText(statusToShow);
            } else if (state == PlaybackState.Paused) {
                startStatusBlink();
                setStatusText(CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                stopStatusBlink();
                CacheState statusToShow = resolveCacheStatus(getCurrentUri(), CacheState.STOPPED);
                setStatusText(statusToShow);
            } else if (state == PlaybackState.Preparing) {
                stopStatusBlink();
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if ((currentTrack != null) &&
                        currentTrack.isRemote() &&
                        ((audioCacheService == null) || (!audioCacheService.isDownloaded(currentTrack.uri)))) {
                        // "Buffering" appears only for a remote track that is not downloaded, or
                        // when the cache service is unavailable to say otherwise.
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityTitles.getTitle(this, parentClassIndex)).append(")");
    }

    /**
     * True only when the service holds a matching playlist and is on the shown index.
     * isPlaylistActive below drops the index check.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist()) &&
                (audioService.currentTrackIndex == trackIndex);
    }

    private boolean isPlaylistActive() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Null or empty names never match, so an empty URI from getCurrentUri never counts as the
     * current file.
     */
    private boolean isCurrentFile(String fileName) {
        return (fileName != null) &&
                (fileName.length() > 0) &&
                (fileName.equals(getCurrentUri()));
    }

    /**
     * A pending download is one that is queued or in progress; without the cache service nothing
     * is pending.
     */
    private boolean isDownloadPending(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheState cacheStatus = audioCacheService.getItem(uri);
        return (cacheStatus == CacheState.QUEUED) ||
                (cacheStatus == CacheState.DOWNLOADING);
    }

    /**
     * The cache status is set to PAUSED before the PAUSE intent goes out, so the stored state is
     * already PAUSED when the service acts.
     */
    private void pausePlayback() {
        if (isCurrentTrackActive()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.mivorio.dev453956.app919610.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Without the cache service the status text is left unchanged.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheState cacheStatus = audioCacheService.getItem(uri);
            setStatusText(cacheStatus);
        }
    }

    /**
     * Shows free text, such as buffering or download progress, instead of a CacheState label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Only a positive saved position moves the bar; with 0 or nothing saved the bar keeps whatever
     * it showed.
     */
    private void restoreSavedProgress(String uri) {
        if (audioCacheService == null) {
            return;
        }

        int savedPosition = audioCacheService.getIndex(uri);
        if ((savedPosition > 0) && (getSeekBar() != null)) {
            seekBar.setProgress(savedPosition);
            setCurrentTimeText(TimeFormatter.formatMillis(savedPosition));
        }
    }

    /**
     * Returns the empty string when there is no playlist or no item at trackIndex; isCurrentFile
     * and the receivers rely on that never matching a real URI.
     */
    private String getCurrentUri() {
        String currentUri = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                currentUri = audioItem.uri;
            }
        }
        return currentUri;
    }

    /**
     * Falls back to 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The time text is reset even when the seek bar is missing.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String totalTime) {
        if (timeTotalText == null) {
            timeTotalText = findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(currentTime);
        }
    }

    /**
     * The item is shown when the service is bound, a track is loaded, the service holds this
     * playlist, and the playlist's current index differs from the shown track. The menu is
     * invalidated only when visibility actually changes.
     */
    private void updateGotoCurrentTrackItem() {
        if (gotoCurrentTrackItem == null) {
            return;
        }

        boolean shouldBeVisible = audioService != null &&
                trackIndex != -1 &&
                isPlaylistActive() &&
                !((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
        boolean isVisibleCurrently = gotoCurrentTrackItem.isVisible();
        if (isVisibleCurrently != shouldBeVisible) {
            gotoCurrentTrackItem.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Same visibility rules as onPrepareOptionsMenu, except that cancel is shown here only for
     * DOWNLOADING, not QUEUED. The menu is invalidated once, and only if at least one item
     * changed. Without the cache service or a playlist, all three items are hidden.
     */
    private void updateMenuItems() {
        boolean invalidateOptionsMenu = false;
        if ((audioCacheService != null) &&
                (playlist != null)) {
            String currentUri = getCurrentUri();

            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadableItem = (audioItem != null) && audioItem.isRemote();
            boolean hasLocalFile = (audioCacheService != null) && audioCacheService.isDownloaded(currentUri);
            boolean showDownload = downloadableItem && (!hasLocalFile);

            if (downloadItem != null) {
                boolean currentVisibility = downloadItem.isVisible();
                boolean newVisibility = showDownload && canStartDownload(currentUri);

                if (currentVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisibility = cancelDownloadItem.isVisible();
                boolean newVisibility = showDownload &&
                        (audioCacheService != null) &&
                        (audioCacheService.getItem(currentUri) == CacheState.DOWNLOADING);

                if (currentVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    invalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisibility = deleteItem.isVisible();
                boolean newVisibility = downloadableItem && hasLocalFile;

                if (currentVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    invalidateOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidateOptionsMenu = true;
                }
            }
        }
        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Updates the bar once a second while the service plays this episode. It stops rescheduling
     * itself as soon as the service is no longer playing, so a pause ends the loop until
     * refreshPlaybackState posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if ((seekBar != null) &&
                    (audioService != null) &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlayingThisEpisode = isPlaylistActive() &&
                        (audioService.currentTrackIndex == trackIndex);

                if (isPlayingThisEpisode) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The seek bar is always looked up again, because onStop clears the field. Without the bar or
     * the service, nothing happens; the connection callback calls this again once the service
     * arrives.
     */
    private void refreshPlaybackState() {
        seekBar = findViewById(R.id.seekbar);
        if ((seekBar == null) || (audioService == null)) {
            return;
        }
        boolean isPlayingThisEpisode = isPlaylistActive() &&
                (audioService.currentTrackIndex == trackIndex);

        // A prepared service on this episode gives the live duration and position in milliseconds.
        // Otherwise the position saved in the cache is shown, and 0 is shown when nothing is
        // saved.
        if (audioService.isPrepared() && isPlayingThisEpisode) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getCurrentPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTimeText(TimeFormatter.formatMillis(duration));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem selectedItem = (playlist != null) ?
                    playlist.getItem(trackIndex) :
                    null;
            if ((audioCacheService != null) &&
                    (selectedItem != null)) {
                int savedPosition = audioCacheService.getIndex(selectedItem.uri);
                if (savedPosition > 0) {
                    seekBar.setProgress(savedPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(savedPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // The listener is installed again on every refresh, replacing the previous one on the same
        // view.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Only user drags count. The service seeks only when it is on this track, while the
            // time text and the saved cache index update in either case, so a drag on an idle
            // episode sets where it will later start.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    boolean currentTrackActive = isPlaylistActive() &&
                            (audioService.currentTrackIndex == trackIndex);

                    if (currentTrackActive) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setIndex(getCurrentUri(), progress);
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The pause button shows only when the service is playing this exact track; playing
        // another track leaves the play button visible.
        boolean playPauseButtonIsPlayingState = audioService.isPlaying() &&
                ((playlist != null) &&
                (playlist.matches(audioService.getPlaylist())) &&
                (audioService.currentTrackIndex == trackIndex));
        updatePlayPauseButtons(playPauseButtonIsPlayingState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Plain wiring of views, listeners and context menus happens here; the services are bound
		// later, in onStart.
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast35871_activity_title);

        ViewStub controlsViewStub = findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            // The stub is filled with the episode controls layout. If inflation yields nothing,
            // the stub is hidden.
            controlsViewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated controls keep the id set in their own layout
            // instead of taking a new one.
            controlsViewStub.setInflatedId(View.NO_ID);
            View controlsView = controlsViewStub.inflate();
            if (controlsView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }
        // Play, pause and the buttons container each get a context menu, so a long press offers
        // stream, download and the other actions.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Finds the first entry of the parent class list that, prefixed with the package name and
        // a dot, equals the fixed parent class name. The labeled break leaves both loops at once,
        // and the index stays -1 when nothing matches.
        if (parentClassIndex == -1) {
            // Position of this activity within the parent class list, or -1.
            int foundIndex = -1;

            int parentListIds[] = { R.array.activity_000_classes };
            list_found:
            for (int parentListId : parentListIds) {
                String parentClassNames[] = getResources().getStringArray(parentListId);
                String packagePrefix = getPackageName() + ".";
                for (int n = 0; n < parentClassNames.length; n++) {
                    if ("com.mivorio.dev453956.app919610.Podcast35871".equals(packagePrefix + parentClassNames[n])) {
                        foundIndex = n;
                        break list_found;
                    }
                }
            }
            parentClassIndex = foundIndex;
        }

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing, though onSaveInstanceState always
            // writes it.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }

		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();

			if (intent != null) {
				// A missing TRACK_INDEX extra gives -1, which loadTrack ignores because getItem
				// returns no item.
				int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast35871_PlaylistManager.getCurrentPlaylist();
                loadTrack(requestedIndex);
			}
		}

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Applies the toolbar theme's text color first; onToolbarSwatchReady may apply a swatch
        // color later.
        applyToolbarColor(-1);
    }

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Restored in onCreate from the same key, "Track".
        savedInstanceState.putInt("Track", trackIndex);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept in fields so updateMenuItems and updateGotoCurrentTrackItem can
        // change their visibility without waiting for onPrepareOptionsMenu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId()) {
		// Loads the playlist's current track in place. A toast explains the case where there is no
		// playlist or no current track.
		case R.id.goto_current_track:
            int currentTrack = -1;
            if (playlist != null) {
                currentTrack = playlist.getCurrentIndex();
                if (currentTrack != -1) {
                    loadTrack(currentTrack);
                    return true;
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            }
		// When the cache service is bound, the download goes through it directly. Otherwise an
		// intent starts the service with the URI and AUTOPLAY false.
		case R.id.download:
            if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentUri(), false);
                return true;
            }
            intent = new Intent("com.mivorio.dev453956.app919610.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev453956.app919610.extra.FROM_URI", getCurrentUri());
            intent.putExtra("com.mivorio.dev453956.app919610.extra.AUTOPLAY", false);
            startService(intent);
			return true;
		case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentUri());
            }
			return true;
		case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteDownload(getCurrentUri());
                return true;
            }
            intent = new Intent("com.mivorio.dev453956.app919610.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev453956.app919610.extra.FROM_URI", getCurrentUri());
            startService(intent);
            return true;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            return (true);
        // Builds the shared text as the title, an optional parenthesised group of artist, album
        // and formatted date, then a space and the URI. For example, title "Ep 1", artist "A" and
        // album "B" with no date gives "Ep 1 (A, B) " plus the URI.
        case R.id.share: {
            String nowPlaying = "";

            String title = getTitle().toString();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    String songTitle = audioItem.title;
                    String artist = audioItem.artist;
                    String album = audioItem.album;
                    String releaseDate = audioItem.pubDate;
                    boolean hasArtist = (artist != null) && (artist.length() > 0);
                    boolean hasAlbum = (album != null) && (album.length() > 0);
                    boolean hasReleaseDate = (releaseDate != null) && (releaseDate.length() > 0);

                    // When the only detail is a date that fails to parse, the result still gets
                    // empty parentheses, as in "Ep 1 () ".
                    if (hasArtist || hasAlbum || hasReleaseDate) {
                        songTitle = songTitle + " (";
                        if (hasArtist) {
                            songTitle = songTitle + artist;
                            if (hasAlbum) {
                                songTitle = songTitle + ", " + album;
                            }
                            if (hasReleaseDate) {
                                Date date = DateParser.parse(releaseDate);
                                if (date != null) {
                                    songTitle = songTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasAlbum) {
                            songTitle = songTitle + album;
                            if (hasReleaseDate) {
                                Date date = DateParser.parse(releaseDate);
                                if (date != null) {
                                    songTitle = songTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasReleaseDate) {
                            Date date = DateParser.parse(releaseDate);
                            if (date != null) {
                                songTitle = songTitle + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }

                        songTitle = songTitle + ")";
                    }

                    songTitle = songTitle + " ";

                    String url = audioItem.uri;
                    nowPlaying = songTitle + url;
                }

                // With a playlist, the activity title is always replaced, even by an empty string
                // when no item exists at trackIndex.
                title = nowPlaying;
            }

            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
            startActivity(intent);
            return true;
        }
		// STOP is sent only when the service holds this playlist, whichever of its tracks is
		// playing.
		case R.id.stop:
            if (isPlaylistActive()) {
                intent = new Intent("com.mivorio.dev453956.app919610.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
			return true;
        // Seeks the service to 0 and clears the saved index of the playlist's current item, which
        // may differ from the shown track. The seek bar resets only when the shown track is the
        // active one.
        case R.id.rewind:
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if ((audioCacheService != null) && (playlist != null)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setIndex(currentItem.uri, 0);
                    }
                }
                if ((getSeekBar() != null) && isCurrentTrackActive()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shown only when the service holds this playlist and its current index is set and differs
        // from the shown track.
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isTracklistEqual = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isTracklistEqual && (currentIndex != -1) && (currentIndex != trackIndex));
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Download shows for a remote item not yet downloaded and startable, cancel for one queued
        // or downloading, and delete for a remote item already downloaded.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            String currentUri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean downloadableItem = (audioItem != null) && audioItem.isRemote();
            boolean hasLocalFile = (audioCacheService != null) && audioCacheService.isDownloaded(currentUri);
            boolean showDownload = downloadableItem && (!hasLocalFile);

            if (downloadItem != null) {
                downloadItem.setVisible(showDownload && canStartDownload(currentUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showDownload && isDownloadPending(currentUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(downloadableItem && hasLocalFile);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        // Without the cache service or a playlist, the menu keeps just its header title.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null) {
            return;
        }
        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        boolean downloadableItem = (audioItem != null) && audioItem.isRemote();
        boolean hasLocalFile = (audioCacheService != null) && audioCacheService.isDownloaded(getCurrentUri());
        // Items that are not remote, or are already downloaded, get play, pause and stop. Remote
        // items not yet downloaded get download, stream, pause and stop instead.
        if (!downloadableItem || hasLocalFile) {
            if (audioService != null) {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Without a service, isCurrentTrackActive is false, so this condition holds and
                // play is always offered.
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
        } else {
            if (downloadsEnabled && canStartDownload(getCurrentUri())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isDownloadPending(getCurrentUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            CacheState cacheStatus = audioCacheService.getItem(getCurrentUri());
            // Stream is offered only while the item is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean showStream = (audioCacheService != null) &&
                    (cacheStatus != CacheState.STREAMING) &&
                    (cacheStatus != CacheState.DOWNLOADING) &&
                    (cacheStatus != CacheState.DOWNLOADED) &&
                    (cacheStatus != CacheState.PLAYING) &&
                    (cacheStatus != CacheState.PAUSED);
            if (showStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind and delete are added in both branches; delete appears here for any downloaded
        // item.
        if ((seekBar != null) && (seekBar.getProgress() > 0))
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        if (audioCacheService.isDownloaded(getCurrentUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an item only when its id is not present yet, so ids such as 16 and 17 never appear
     * twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resourceId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, resourceId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // Cases that break fall through to the analytics title call and return true; the others
        // return directly.
        switch (item.getItemId()) {
            case 15: // play
                playWithMode(playbackMode);
                break;
            // Starts a download with autoplay and a pending intent that plays this episode once
            // the download completes. Without the bound service, the same request goes out as a
            // DOWNLOAD intent with AUTOPLAY true.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = IdGenerator.next();
                        PendingIntent playIntent = Podcast35871.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentUri(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev453956.app919610.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app919610.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev453956.app919610.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev453956.app919610.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12: // download
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                    return true;
                }
                intent = new Intent("com.mivorio.dev453956.app919610.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev453956.app919610.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.mivorio.dev453956.app919610.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            // Streams regardless of the preferred play mode.
            case 14: // stream
                playWithMode(PlayerType.STREAM);
                break;
            case 16: // pause
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev453956.app919610.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setIndex(currentItem.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 19: // delete downloaded file
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentUri());
                    return true;
                }
                intent = new Intent("com.mivorio.dev453956.app919610.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev453956.app919610.extra.FROM_URI", getCurrentUri());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
        // -1 means no swatch color, so the controls and header keep their backgrounds; the title
        // text color is still applied, and there -1 means the theme color.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout header = findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

	@Override
	protected void onNewIntent(Intent intent) {
        // This local variable shadows the field; the field only changes through loadTrack.
        int trackIndex;

        if (intent != null) {
            setIntent(intent);

            // A null playlist from the manager keeps the current one.
            Playlist intentPlaylist = Podcast35871_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }
            trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
	}

    @Override
	protected void onStart() {
		// Order here: choose the playlist, show a track, read the play mode preference, bind both
		// services, register receivers, then refresh the playback state.
		super.onStart();

        if (playlist == null) {
            playlist = Podcast35871_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A track already shown, for example after a stop and restart, wins over the
            // TRACK_INDEX extra of the launch intent.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedIndex != -1) {
                        loadTrack(requestedIndex);
                    }
                }
            }
        }
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The playback service is only bound here, with player type 2; it is started later by
		// startAndBindService when something is played.
		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev453956.app919610.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev453956.app919610.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            // The cache service is both started and bound, with BIND_IMPORTANT added to the
            // binding.
            Intent cacheStartIntent = new Intent("com.mivorio.dev453956.app919610.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheStartIntent);
            bindService(cacheStartIntent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && (audioCacheService != null)) {
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.requestMerge("Podcast35871_cache.dat");
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so each start registers one fresh receiver.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev453956.app919610.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev453956.app919610.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev453956.app919610.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev453956.app919610.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev453956.app919610.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        audioIntentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.mivorio.dev453956.app919610.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderIntentFilter.addAction("com.mivorio.dev453956.app919610.FileDownloader.broadcast.PROGRESS");
            fileDownloaderIntentFilter.addAction("com.mivorio.dev453956.app919610.FileDownloader.broadcast.CANCELLED");
            fileDownloaderIntentFilter.addAction("com.mivorio.dev453956.app919610.FileDownloader.broadcast.ERROR");
            fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver,
                        fileDownloaderIntentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheIntentFilter = new IntentFilter("com.mivorio.dev453956.app919610.AudioCache.broadcast.DOWNLOADED");
            audioCacheIntentFilter.addAction("com.mivorio.dev453956.app919610.AudioCache.broadcast.LOADED");
            audioCacheIntentFilter.addAction("com.mivorio.dev453956.app919610.AudioCache.broadcast.DOWNLOADING");
            audioCacheIntentFilter.addAction("com.mivorio.dev453956.app919610.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheIntentFilter.addAction("com.mivorio.dev453956.app919610.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheIntentFilter.addAction("com.mivorio.dev453956.app919610.AudioCache.broadcast.DELETED");
            audioCacheIntentFilter.addAction("com.mivorio.dev453956.app919610.AudioCache.broadcast.CANCELLED");
            audioCacheIntentFilter.addAction("com.mivorio.dev453956.app919610.AudioCache.broadcast.ERROR");
            audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver,
                        audioCacheIntentFilter);
            }
        }

        // On a first start the service is usually not yet connected, so this returns early and
        // onServiceConnected refreshes again.
        refreshPlaybackState();
	}

	@Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save is requested before unbinding, while the cache service reference is still set.
        AudioCacheService.requestSave(this, audioCacheService);

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The cached views are dropped so they are looked up again on the next start.
        statusText = null;
        seekBar = null;
    }

	@Override
    protected void onDestroy() {
        // Stops the blink runner so it does not keep ticking after the activity is gone.
        statusBlinker.stop();
        super.onDestroy();
	}

    @Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        // Loads the ad again into the same content layout used in onCreate.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    // Blinks the current position text while playback is paused.
    private PeriodicRunner statusBlinker = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the text when statusBlinkOn is true and hides it otherwise, then
            // flips the flag, so the text alternates. With no text view, the ticks do nothing.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility((statusBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = ! statusBlinkOn;
            }
        }
    });

    /**
     * Started while playback of this track is paused, from loadTrack, the service connection and
     * the state broadcast.
     */
    private void startStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    private void stopStatusBlink() {
        // Visibility is forced back to VISIBLE, so the time text never stays hidden after stopping
        // mid-blink. When the text view is missing, the runner is not stopped here.
        if ((statusBlinker != null) && (timeCurrentText != null)) {
            statusBlinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reacts to playback service broadcasts: state changes, position updates, track changes and
     * errors. Each one is filtered so it only affects the episode shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app919610.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app919610.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev453956.app919610.extra.CURRENT_ITEM");

                // Only follow the state if the broadcast is about the track shown here.
                boolean updateStateAndPlayPauseButtons = (playerType == 2) &&
                        (playlist != null) &&
                        (currentItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                            currentItem.matches(playlist.getCurrentItem());
                if (!updateStateAndPlayPauseButtons) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopStatusBlink();
                    return;
                }

                // Each state then gets the same handling as in loadTrack: live position when
                // playing, blink when paused, reset when stopped, and buffering text while a
                // remote, non-downloaded track prepares.
                boolean isPlaying = PlaybackState.valueOf(state) == PlaybackState.Playing;
                updatePlayPauseButtons(isPlaying);

                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                    refreshPlaybackState();
                    stopStatusBlink();
                    CacheState statusToShow = resolveCacheStatus(getCurrentUri(), CacheState.PLAYING);
                    setStatusText(statusToShow);
                } else if (PlaybackState.valueOf(state) == PlaybackState.Paused) {
                    startStatusBlink();
                    setStatusText(CacheState.PAUSED);
                } else if (PlaybackState.valueOf(state) == PlaybackState.Stopped) {
                    resetSeekBar();
                    stopStatusBlink();
                    CacheState statusToShow = resolveCacheStatus(getCurrentUri(), CacheState.STOPPED);
                    setStatusText(statusToShow);
                } else if (PlaybackState.valueOf(state) == PlaybackState.Preparing) {
                    stopStatusBlink();
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(trackIndex);
                        if ((currentTrack != null) &&
                                currentTrack.isRemote() &&
                                ((audioCacheService == null) ||
                                        (!audioCacheService.isDownloaded(currentTrack.uri)))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }

                // Playing can move the service's current index, which changes whether
                // go-to-current-track should show.
                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                    updateGotoCurrentTrackItem();
                }
            } else if ("com.mivorio.dev453956.app919610.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.FILE");
                int seekPosition = 0;
                // Only positions for the shown URI move the bar, and each one is also saved as the
                // cache index so reopening the episode resumes there.
                if (isCurrentFile(fileName)) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev453956.app919610.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setIndex(fileName, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev453956.app919610.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now playing text.
            } else if ("com.mivorio.dev453956.app919610.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service when it moves to another track of the playlist shown here.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev453956.app919610.extra.TRACK_INDEX", -1);
                // Ignored when the index equals the shown one or the service holds another
                // playlist.
                if ((newTrackIndex != trackIndex) && isPlaylistActive()) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev453956.app919610.broadcast.ERROR".equals(action)) {
                // The error label shows only while the playback service is bound.
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Registered in onStart and set to null in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Shows download progress, cancellation and errors for the shown URI only; broadcasts for
     * other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app919610.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("com.mivorio.dev453956.app919610.extra.PROGRESS_BYTES", 0);
                    long progressTotal = intent.getLongExtra("com.mivorio.dev453956.app919610.extra.TOTAL_BYTES", 0);
                    // With a known total, the bar shows bytes so far: 500 of 1000 gives max 1000,
                    // progress 500 and visible, and at 1000 of 1000 it hides. With an unknown
                    // total, only the byte count text is shown.
                    if (progressTotal > 0) {
                        setStatusMessage(TimeFormatter.formatDownloadProgress(context, progress, progressTotal, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progressInt = TimeFormatter.toInt(progress);
                        int progressTotalInt = TimeFormatter.toInt(progressTotal);

                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(progressTotalInt);
                            downloadProgress.setProgress(progressInt);
                            if ((progressInt < progressTotalInt)) {
                                downloadProgress.setVisibility(View.VISIBLE);
                            } else {
                                downloadProgress.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatDownloadedBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Refreshes download, cancel and delete visibility as the download state moves
                    // along.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app919610.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheState.CANCELLED);

                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app919610.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts about loaded cache files, downloads, deletions,
     * cancellations, errors and status changes for the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app919610.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.FILENAME");
                // A load of either of the two cache files this screen uses can change what is
                // known as downloaded, so the menu items are recomputed.
                if ((fileName != null) &&
                        (fileName.equals("audio_cache.dat") ||
                                (fileName.equals("Podcast35871_cache.dat")))) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app919610.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app919610.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev453956.app919610.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusText(CacheState.DOWNLOADED);
                    if ((audioCacheService != null) && (playlist != null)) {
                        // -1 marks that no playback service is bound; then only the status is
                        // stored and the saved position is kept.
                        int seekPosition = -1;
                        if (audioService != null) {
                            seekPosition = audioService.getCurrentPosition();
                        }
                        if (seekPosition != -1) {
                            audioCacheService.setIndexAndStatus(fromUri, seekPosition, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app919610.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The "deleted" message stays for 4500 ms, after which the status falls back
                    // to playing, paused or the cache's state for the current URI, and the menus
                    // are refreshed.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getItem(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getItem(getCurrentUri()));
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast35871_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev453956.app919610.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.FROM_URI");
                // Same handling as the file downloader's CANCELLED, but without hiding the
                // progress bar.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheState.CANCELLED);

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app919610.AudioCache.broadcast.ERROR".equals(action)) {
                // The cache service sends the episode's URL in the FILE extra.
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.FILE");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app919610.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The status arrives as the name of a CacheState constant and is turned back into
                // the constant with valueOf.
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.FILE");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.STATUS");
                    if (status != null) {
                        CacheState cacheStatus = CacheState.valueOf(status);
                        setStatusText(cacheStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and set to null in onStop, like the other two receivers.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
}
