/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. A LOAD reads a playlist file through
 * Playlist.PlaylistLoader and, if it is fresh enough, makes it the static currentPlaylist. An
 * EXPAND builds a new playlist from currentPlaylist plus four string-array resources and may then
 * save it, while a SAVE writes currentPlaylist to a file. Stage changes go through setStatus,
 * which keeps the volatile status field and a SharedPreferences copy in step, so the static
 * helpers can report progress without a service instance. CANCEL is acted on in onStartCommand on
 * the main thread, by raising the cancelled flag and cancelling the live loader or expander while
 * a worker-thread request is still running.
 */
package com.mivorio.dev453956.app919610;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio253425_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and BROADCAST_ constant begins with the string getActionPrefix returns; the
     * EXTRA_ keys use a different prefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev453956.app919610.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev453956.app919610.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev453956.app919610.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app919610.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev453956.app919610.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev453956.app919610.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev453956.app919610.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev453956.app919610.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app919610.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev453956.app919610.Radio253425.PlaylistManager";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; this is the age limit a LOAD intent gets when it
     * carries no max-age extra.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * These are volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent replaces them on the worker thread. playlistLoader is also reused for saving,
     * so it holds whichever load or save ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL and never cleared here, so every later LOAD or EXPAND that this
     * instance handles ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is shared
     * with callers of the static accessors; EXPAND and SAVE both work from it.
     */
    private static Playlist currentPlaylist;

    public Radio253425_PlaylistManager() {
        super("Radio253425_PlaylistManager");
    }
    
    public static String getActionPrefix() {
    	return "com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.";
    }

    /**
     * The max age of 0 is treated by loadPlaylist as no age limit, so the file is read however old
     * it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio253425_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, then reads it only if the age of its lastModified time passes the limit. The
     * status set here (FRESH, STALE, NOT_FOUND, ERROR_LOADING) tells the caller why null came
     * back. If open leaves the loader cancelled or in error, no status is set here, and the
     * caller's LOADING stands.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist newPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
            	long now = System.currentTimeMillis();
            	playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !
                playlistLoader.hasError()) {
	            	long age = now - playlistLoader.lastModified;
	                // A limit of 0 or less accepts any age; otherwise the age must lie in
	                // 0..limit. Example: with a limit of 86,400,000 and a file modified 2 h
	                // earlier, age = 7,200,000, so the file is read. A lastModified in the future
	                // gives a negative age, which means STALE.
	                if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
	                	newPlaylist = playlistLoader.read(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    // AudioService hears of the playlist before onHandleIntent publishes it as
	                    // currentPlaylist and broadcasts it.
	                    AudioService.onPlaylistLoaded(newPlaylist);
	                } else {
	                    setStatus(PlaylistStatus.STALE);
	                }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }
    
    static final String KEYPLAYLISTSTATUS = "STATUS";
    /**
     * Reads the persisted status, so it works from any component without a service instance, and
     * returns UNKNOWN when nothing is stored yet. The stored string must be a PlaylistStatus name,
     * as setStatus writes it, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
     		   Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEYPLAYLISTSTATUS)) {
            status = PlaylistStatus.valueOf(
           		 prefs.getString(KEYPLAYLISTSTATUS, PlaylistStatus.UNKNOWN.name())
                );
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist newValue) {
        currentPlaylist = newValue;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers answer from the persisted status, so they reflect the last stage setStatus
     * wrote, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
       super.onCreate();
       // Created once per service instance; every broadcast below goes through it, so the
       // broadcasts stay inside the app's process.
       localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A pending or running load is flagged cancelled,
        // and a pending or running expander is cancelled, before the service goes away.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
           (playlistLoader.isPending() || playlistLoader.isRunning())) {
           playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null &&
           (playlistExpander.isPending() || playlistExpander.isRunning())){
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one queued intent after another; status reads
        // LOADING, EXPANDING or SAVING while a request runs.
        if (intent != null) {
            Playlist newPlaylist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always sets 0
                // instead.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation takes precedence over a result. The flag counts, and so does
                    // the loader, or an expander left over from an earlier EXPAND in this
                    // instance.
                    if (cancelled || (
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                        	Intent localIntent = new Intent();
                        	localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load that was not
                            // cancelled.
                            currentPlaylist = newPlaylist;
                        	localIntent.putExtra(EXTRA_FILENAME, filename);
                        	localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        	localBroadcastManager.sendBroadcast(localIntent);
                         }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
                        // or LOADING when open ended in error or cancellation.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(localIntent);
                   }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is copied into a local so the base stays fixed for this request even
                // if setCurrentPlaylist runs meanwhile. With no base, the request fails with
                // ERROR_EXPANDING.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                	String basePlaylistId = basePlaylist.id;
                    // The four resource ids default to 0, which names no resource, so the sender
                    // must supply all four for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename that is not empty. A null
                    // filename passes this test and then fails in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes id and title from the base, and the lines below
                            // copy description, image, author and category, so all of these are
                            // set before expand and build run.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = basePlaylist.description;
		                        playlistExpander.imageUrl = basePlaylist.imageUrl;
		                        playlistExpander.author = basePlaylist.author;
		                        playlistExpander.category = basePlaylist.category;
                                newPlaylist = playlistExpander.expand(files, titles, descriptions,trackTypes).build();
                            }
                        }
                    }
                    // The expander is checked again here because a CANCEL can arrive on the main
                    // thread while expand is running.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                   } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // swapped for it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                        	Intent localIntent = new Intent();
                        	localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                         }
                        if (saveAfterExpanding) {
                            // Saves the new playlist, which is already currentPlaylist by now,
                            // after the EXPANDED broadcast has gone out.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static currentPlaylist; if none is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING. Otherwise it writes
     * through a new PlaylistLoader held in playlistLoader, which onDestroy leaves running because
     * status is SAVING. It broadcasts SAVED, or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
            	Intent localIntent = new Intent();
            	localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	localIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(localIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory status and persists its name. commit writes to storage before
     * returning, so the stage is stored before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
        		Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(KEYPLAYLISTSTATUS, newStatus.name());
        		editor.commit();
        	}
        }
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status name, which tells receivers which stage
     * failed and how (for example CANCELLED_LOADING or ERROR_SAVING). The filename and playlist id
     * are added only when not null.
     */
    private void broadcastError(String filename, String baseId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
       	   localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (baseId != null) {
       	   localIntent.putExtra(EXTRA_PLAYLIST_ID, baseId);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
