/*
 * Runs playlist work as queued background requests: loading a playlist file, expanding the
 * in-memory playlist from string-array resources, and saving it back to a file. Each request
 * handled in onHandleIntent records its progress through updateStatus. That method writes the
 * status to a field and also to private shared preferences, so the static is...() helpers can
 * check progress with only a context. Results go out as local broadcasts with filename, playlist
 * id or status extras. Loaded or expanded playlists also go to AudioService and are kept in the
 * static currentPlaylist. A CANCEL request is acted on in onStartCommand by flagging the running
 * loader or expander, and onDestroy does the same for unfinished work.
 */
package com.mivorio.dev453956.app919610;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast35871_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors; LOAD and EXPAND replace it on success,
     * while EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status this instance set; updateStatus mirrors it into preferences, and error
     * broadcasts send it as their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field so onStartCommand and onDestroy can flag a load or save that is running on
     * the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    public Podcast35871_PlaylistManager() {
        super("Podcast35871_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of zero, which loadPlaylist treats as no age limit,
     * so the file is read however old it is.
     */
    static Intent newLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev453956.app919610.Podcast35871.PlaylistManager.action.LOAD", null, context, Podcast35871_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Opens the file, checks its age and reads it only when it is fresh enough. Returns null when
     * the file is stale or missing, on an I/O error, or when the loader reports cancellation or an
     * error after opening. In those last two cases the status stays at whatever the caller set.
     */
    private Playlist loadPlaylist(final String filename, final long maximumAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (playlistLoader != null) {
            // Taken before opening, so the file's age is measured against the time of the request.
            final long now = System.currentTimeMillis();
            try {
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    final long deltaMsecs = now - playlistLoader.lastModified;
                    // With a one-day limit (86,400,000 ms), a file modified two hours ago gives
                    // deltaMsecs 7,200,000 and is read. A file modified 25 hours ago is STALE. A
                    // negative delta, where the modification time is later than now, also counts
                    // as stale.
                    if (maximumAgeMillisecs <= 0 || (deltaMsecs >= 0 && deltaMsecs <= maximumAgeMillisecs)) {
                        result = playlistLoader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load before onHandleIntent sends its
                        // broadcast.
                        AudioService.onPlaylistLoaded(result); // note that "result" can still be "null"!!
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before its superclass IOException, so a missing file is
                // reported as NOT_FOUND and not as ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status stored by updateStatus, so any component with a context can check progress
     * without reaching a service instance. Returns UNKNOWN when nothing is stored yet. A stored
     * string that is not a PlaylistStatus name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev453956.app919610.Podcast35871.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev453956.app919610.Podcast35871.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Podcast35871_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves through a loader that wraps the playlist. A null playlist, a null or empty filename,
     * or an IOException each end in ERROR_SAVING and an ERROR broadcast carrying the filename.
     * Success sends PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        boolean success = false;
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (success) {
            updateStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev453956.app919610.Podcast35871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call right after this sees the new value, and
     * the field and the preference stay in step.
     */
    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app919610.Podcast35871.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers first set the failing status with
     * updateStatus, as every caller here does.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // send broadcast: error loading / expanding / saving
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev453956.app919610.Podcast35871.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status and not an instance, so they work from any context while
     * the service runs elsewhere.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast sent later finds this
        // manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so a save that is under way is not marked
        // cancelled; the expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev453956.app919610.Podcast35871.PlaylistManager.action.LOAD".equals(action)) {
                // load playlist
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is one day; newLoadIntent always supplies 0.
                final long maxAgeMsecs = intent.getLongExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if loadPlaylist returned a playlist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // send broadcast: playlist loaded
                        if (playlist != null) {
                            Intent intentOut = new Intent();
                            intentOut.setAction("com.mivorio.dev453956.app919610.Podcast35871.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist already see the new playlist.
                            currentPlaylist = playlist;
                            intentOut.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.FILENAME", filename);
                            intentOut.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intentOut);
                        }
                    } else {
                        // send broadcast: error loading / not found
                        Intent intentOut = new Intent();
                        intentOut.setAction("com.mivorio.dev453956.app919610.Podcast35871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist last set: NOT_FOUND, STALE or
                        // ERROR_LOADING, or FRESH when read returned null.
                        intentOut.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.STATUS", status.name());
                        intentOut.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intentOut);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev453956.app919610.Podcast35871.PlaylistManager.action.EXPAND".equals(action)) {
                // expand playlist (in-place)
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // get remote and local data resIds
                final Playlist originalPlaylist = currentPlaylist;
                String playlistId = null;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    // The resource ids default to zero. All four must name string-array resources,
                    // or getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this check, so SAVE_AFTER_EXPANDING can still
                    // apply; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (originalPlaylist != null) {
                        // create expanded playlist object
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander takes the original id and displaySetId, and below its
                            // address and image fields, so the expanded playlist keeps the
                            // original's identity.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.displaySetId);
                            if (playlistExpander != null) {
                                final String[] fileArray = res.getStringArray(filesResId);
                                final String[] titleArray = res.getStringArray(titlesResId);
                                final String[] descriptionArray = res.getStringArray(descriptionsResId);
                                final String[] trackTypeArray = res.getStringArray(trackTypesResId);
                                playlistExpander.baseAddress = originalPlaylist.baseAddress;
                                playlistExpander.imageAddress = originalPlaylist.imageAddress;
                                playlistExpander.imageWidth = originalPlaylist.imageWidth;
                                playlistExpander.imageHeight = originalPlaylist.imageHeight;
                                expandedPlaylist = playlistExpander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                            }
                        }
                    }
                    // Checked after expand, so a cancel that arrives during expansion wins over a
                    // playlist that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // AudioService is updated before currentPlaylist is swapped and the
                            // broadcast is sent.
                            updateStatus(PlaylistStatus.EXPANDED);
                            // update media player
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // send broadcast: playlist expanded
                            if (expandedPlaylist != null) {
                                Intent intentOut = new Intent();
                                intentOut.setAction("com.mivorio.dev453956.app919610.Podcast35871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                                // swap in expanded playlist
                                currentPlaylist = expandedPlaylist;
                                intentOut.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(intentOut);
                            }
                            // The save runs inside the same request after PLAYLIST_EXPANDED is
                            // sent, moving the status on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                // save playlist to a file with the given filename.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev453956.app919610.Podcast35871.PlaylistManager.action.SAVE".equals(action)) {
                // save current playlist to a file with the given filename.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev453956.app919610.Podcast35871.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand() - see below
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so CANCEL takes effect while the worker is
            // still busy instead of waiting in the queue. super still queues the intent, and
            // onHandleIntent ignores it.
            if ("com.mivorio.dev453956.app919610.Podcast35871.PlaylistManager.action.CANCEL".equals(action)) {
                // cancel loading or expanding playlist
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels any expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
