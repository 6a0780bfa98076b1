/*
 * Shows one playlist of audio tracks as a list with play, pause and stop controls, and drives
 * playback through the bound AudioService. The playlist is either built at once from resource
 * arrays or loaded or expanded by Radio253425_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. The `playlist` field is the shared state: service
 * callbacks, receivers and menu actions each replace or update it and then push it into the
 * service. AudioServiceReceiver follows playback changes and keeps the controls and time display
 * in step. onStart must run before any of this works, because it binds the service and registers
 * the receivers; onStop undoes both and saves the playlist.
 */
package com.mivorio.dev453956.app919610;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so all user actions on the list and the controls
 * arrive at methods of this class.
 */
public class Radio253425 extends MivorioActivity
      implements View.OnClickListener,
                 PlaylistAdapter.OnItemContextMenuListener,
                 PlaylistAdapter.OnItemClickListener
{
   /**
    * Managed dialog ids passed to showDialog. The progress dialog (3) is shown while details are
    * fetched, and the track info dialog (2) shows the result once the fetch ends.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * Request codes 1 to 3 serve both as runtime-permission request codes and as the pending action
    * stored in pendingRequestCode. handlePermissionAndSet and onRequestPermissionsResult switch on
    * them to pick the ringtone type.
    */
   private static final int REQUEST_WRITE_RINGTONE = 1;
   private static final int REQUEST_WRITE_NOTIFICATION = 2;
   private static final int REQUEST_WRITE_ALARM = 3;
   /**
    * Kept apart from codes 1 to 3 so that the settings screen's activity result can be told apart
    * in onActivityResult.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;

   /**
    * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. The list scroll position
    * goes to the activity's own getPreferences file instead.
    */
   private static final String AUDIO_ACTIVITY_PREFERENCES = "com.mivorio.dev453956.app919610.AudioActivity";

   private static boolean enabledByDefault = true;
   /**
    * Static helper shared by every instance; isParentReachable asks it about the parent screen.
    */
   private static MivorioActivity.ActivityNavigationHelper navigationHelper = new MivorioActivity.ActivityNavigationHelper();

   /**
    * Last toolbar swatch colour received, used as the background of the music controls.
    */
   private int swatchColor;
   /**
    * Title text last passed to setTrackTitle. It is saved across recreation and compared against
    * the no_track string to decide whether a stopped player should clear the title.
    */
   private String statusText;
   /**
    * Set only in onServiceConnected and cleared in onDestroy, so it is null until the first bind
    * completes; every use checks it first.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheBound;
   /**
    * Set when cacheServiceConnection connects. While it is null, the download and delete actions
    * start AudioCacheService with an intent instead of calling it directly.
    */
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Background reconciliation of cache states; onStop cancels it.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Inflated in onCreateDialog, then read by onPrepareDialog to fill the fields and by
    * onSaveInstanceState to read the scroll offset.
    */
   private View trackInfoView;

   /**
    * The trackInfo* fields hold the text of the track info dialog. They are filled by
    * showTrackInfo or InfoCallback, shown by onPrepareDialog, and carried through the
    * saved-instance bundle.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose details are being fetched. It is saved as a parcelable, and its presence on
    * restore makes onCreate treat track info as pending.
    */
   AudioItem pendingItem;
   /**
    * The running details fetch. It is cancelled on destroy or when the progress dialog is
    * cancelled, and set back to null when a result arrives.
    */
   BaseInfoTask infoTask;
   /**
    * Compared by isNewUrl to skip a details request for this stream URL. Being volatile, a write
    * from any thread is seen by the next read.
    */
   volatile String lastBadUrl;

   /**
    * True when the resource arrays describe a playlist that must be loaded or expanded by the
    * playlist manager. It decides whether onStop saves and whether onRestart reloads.
    */
   private boolean playlistExpandable;
   // set when the first track should start once the audio service is connected
   private boolean autoPlayPending;
   /**
    * Set when a non-configuration instance is handed over and reset on every pause.
    */
   private boolean retainingInstance;

   /**
    * Both are created in onCreate. playTrackAt and the receivers use recyclerView without a null
    * check, so they rely on onCreate having run.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh action item. It is null when the menu has not been built yet or when refresh is
    * not offered.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records that the refresh spinner should be turning. If the menu item does not exist yet,
    * onCreateOptionsMenu starts the spinner once it does.
    */
   private boolean refreshSpinning;
   /**
    * Whether the refresh action stays in the options menu. It is set when the playlist is
    * expandable.
    */
   private boolean refreshNeeded;
   boolean showingTrackInfo;

   /**
    * This screen's playlist. When the service already holds a matching playlist, the service's
    * object replaces this one, so both share a single instance and its current index.
    */
   private Playlist playlist;

   /**
    * Cleared when the cache service disconnects.
    */
   private CacheLookup pendingLoader;

   /**
    * The playback views below are looked up lazily by findViewById. onStop clears trackTitleView
    * and seekBar, so the next use finds them again.
    */
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * A value of -1 means the application name resource has not been looked up yet; onCreate
    * resolves it through AppInfoHelper.
    */
   int appNameId = -1;
   // Pending permission request
   private int pendingRequestCode = -1;
   /**
    * Track index waiting on a permission grant. It is stored with pendingRequestCode and reset to
    * -1 on grant, refusal or cancel.
    */
   private int pendingTrackIndex = -1;
   /**
    * Replaced in onStart with the default play mode from PodcastPreferences.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * A single reused Toast, so that quick repeated toggles replace the shown text instead of
    * queueing new toasts.
    */
   private Toast toast = null;
   /**
    * Default tint for the control icons and texts until applyThemeColors works out the theme
    * colour.
    */
   private int primaryColor = 0xDFFFFFFF;
   private int accentTint = 0xDFFFFFFF;

   /**
    * serviceBound is true between onServiceConnected and unbind or disconnect. serviceBinding is
    * true from bindService until onStop, which keeps onStart and playTrackAt from binding twice.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;

   /**
    * Feature switches that decide both which context menu entries buildTrackContextMenu adds and
    * whether onContextItemSelected acts on them.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   private boolean blinkState = false;

   /**
    * Created while the activity is being constructed on the main thread, so runnables posted to it
    * from the info callbacks run on the UI thread.
    */
   private final Handler handler = new Handler();

   /**
    * Display rotation read in onCreate.
    */
   private int rotation = -1;
   /**
    * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start. It is
    * -1 when absent and is reset to -1 once used, so that it plays at most once.
    */
   private int autoPlayTrack = -1;

   /**
    * Receives the AudioService binding. On connect it syncs the controls, reconciles this screen's
    * playlist with the service's playlist and then runs any pending auto-play.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The binder exposes the service through serviceReference. get() can yield null, which
         // the later checks on audioService allow for.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;
         refreshPlaybackUi();
         // A service that is already paused on this playlist gets the blinking time display
         // straight away, as if a Paused broadcast had arrived.
         if ((audioService != null) && isPlayingThisPlaylist()
               && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinker != null) {
               blinker.start();
            }
         }

         // An empty service takes this playlist. A service holding a matching playlist keeps it,
         // and this screen adopts the service's object so that both show one current index. A
         // service holding some other playlist is left alone.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               // playerType 3 and setAutoPlay(false) are applied before every hand-off to the
               // service in this class, and the same 3 is sent as PLAYER_TYPE in the intents.
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            } else if (playlist.matches(servicePlaylist)) {
               playlist = servicePlaylist;
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }

            // An explicit auto-play track wins over the generic start-from-0 request. Both are
            // cleared afterwards so that a later reconnect does not start playback again.
            if (autoPlayTrack >= 0) {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrackAt(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // Once connected, the service is pointed at the shared "audio_cache.dat" cache and then
         // asked to merge "Radio253425_cache.dat", in that order.
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;

         audioCacheService.switchCache("audio_cache.dat");
         audioCacheService.requestMerge("Radio253425_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         // The pending lookup is dropped because it cannot finish without the service.
         pendingLoader = null;
      }
   };

   // Blinks the elapsed time while playback is paused
   private PeriodicRunner blinker = new PeriodicRunner(new Runnable() {
      @Override
      public void run() {
         // Each tick swaps the view between visible and invisible. Blinking stops when a
         // Preparing, Stopped or Playing broadcast stops the runner and shows the view again.
         if (timeCurrentView != null) {
            timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            blinkState = !blinkState;
         }
      }
   });

   /**
    * Updates the seek bar and time text once a second. It posts itself again only while the
    * service reports playing, so pause or stop ends the loop without explicit removal.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int seekPosition = audioService.getCurrentPosition();
               // A position of -1 means the service has no position yet, so the display shows
               // "0:00" instead of a formatted time.
               if (seekPosition != -1) {
                  seekBar.setProgress(seekPosition);
                  setTimeText(TimeFormatter.formatMillis(seekPosition));
               } else {
                  seekBar.setProgress(seekPosition);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            } else {
               int seekPosition = audioService.getCurrentPosition();
               if (seekPosition != -1) {
                  setTimeText(TimeFormatter.formatMillis(seekPosition));
               } else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  timeCurrentView.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };

   /**
    * Builds the lowercase analytics event name "radio_event".
    */
   private static String eventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Loaded and expanded playlists always get RepeatMode.OFF here, whatever REPEAT_MODE the
    * preferences hold.
    */
   private static Playlist.RepeatMode getPlaylistRepeat() {
      return Playlist.RepeatMode.OFF;
   }

   /**
    * Inflates the options menu, keeps share pinned to the action bar with its icon, and keeps
    * refresh only when refreshNeeded is set.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      final MenuInflater optionsMenuInflater = getMenuInflater();
      optionsMenuInflater.inflate(R.menu.radio_list_options_menu, menu);

      if (shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // If a spin was requested before the menu existed, refreshSpinning is still true, so the
      // spinner is started now that the refresh item has been found.
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshSpinning) {
            refreshSpinnerShown();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(optionsMenuInflater, menu, false);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      switch (menuItem.getItemId()) {
         // The repeat choices are handled only when a playlist exists; without one the item goes
         // to the superclass.
         case R.id.repeat_mode_off: {
            boolean handled = false;
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            return (handled || super.onOptionsItemSelected(menuItem));
         }

         case R.id.repeat_mode_all: {
            boolean handled = false;
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            return (handled || super.onOptionsItemSelected(menuItem));
         }

         case R.id.repeat_mode_single: {
            boolean handled = false;
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            return (handled || super.onOptionsItemSelected(menuItem));
         }

         // Shuffle is set even without a playlist, since setShuffleMode also updates the service's
         // playlist and the preferences. The superclass still decides the return value.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            return super.onOptionsItemSelected(menuItem);

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            return super.onOptionsItemSelected(menuItem);

         // Scrolls the list to the current track. A current index of -1 means no current track,
         // which is reported with a toast.
         case R.id.goto_current_track:
            if (playlist != null && playlist.getCurrentIndex() != -1) {
               if (layoutManager != null) {
                  layoutManager.scrollToPosition(playlist.getCurrentIndex());
               }
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            return true;

         // Stopping goes through an intent to the service's stop action rather than a direct call,
         // so the service handles it in onStartCommand like the other control actions.
         case R.id.stop: {
            if (audioService != null) {
               Intent stopIntent = new Intent(
                     audioService.stopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            return true;
         }

         // The scroll position and state are saved first, so the list reopens at the same rows
         // after the manager rebuilds and saves the playlist.
         case R.id.refresh:
            savePlaylistState();
            requestPlaylistExpand();

            eventName();
            getActivityTitleForAnalytics();
            return true;

         // Share text falls back in three steps: first the service's current title (unless it is
         // the no_track placeholder) plus the item URI when the item has details; then a
         // description of this playlist's current item; then "listening to" with the application
         // name.
         case R.id.share: {
            String musicText = "";
            if (audioService != null && audioService.hasTrack()) {
               final String title = audioService.currentTitle();
               if (title != null && title.length() > 0
                     && !title.equals(getString(R.string.no_track)))
               {
                  musicText = getString(R.string.listening_to, title);
               }
               final AudioItem item = audioService.getCurrentItem();
               if (item != null && item.hasDetails()) {
                  if (musicText.length() > 0) {
                     musicText += " ";
                  }
                  musicText += item.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               musicText = describeItem(playlist.getCurrentItem());
            }

            if (musicText.length() == 0) {
               musicText = getString(R.string.listening_to,
                     AppInfoHelper.appName(this, appNameId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, musicText);
            startActivity(intent);
            return true;
         }

         default:
            return super.onOptionsItemSelected(menuItem);
      }
   }

   /**
    * Each context menu item's id is the track index and its group id selects the action, matching
    * the groups added in buildTrackContextMenu. Groups 11 to 19 cover download, queue, playback
    * and cache actions.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      final int trackIndex = menuItem.getItemId();
      if (trackIndex != -1) {
         switch (menuItem.getGroupId()) {
            case 1:
               // Setting a sound needs two grants in order: the system write-settings permission,
               // and then external storage through handlePermissionAndSet.
               if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                     handlePermissionAndSet(REQUEST_WRITE_RINGTONE, trackIndex);
                  } else {
                     handleWriteSettingsPermission(REQUEST_WRITE_RINGTONE, trackIndex);
                  }
               }
               break;

            case 2:
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     handlePermissionAndSet(REQUEST_WRITE_NOTIFICATION, trackIndex);
                  } else {
                     handleWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION, trackIndex);
                  }
               }
               break;

            case 3:
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     handlePermissionAndSet(REQUEST_WRITE_ALARM, trackIndex);
                  } else {
                     handleWriteSettingsPermission(REQUEST_WRITE_ALARM, trackIndex);
                  }
               }
               break;

            case 4:
               if (shareEnabled) {
                  Intent intent = null;
                  if (playlist != null) {
                     final AudioItem item = playlist.getItem(trackIndex);
                     if (item != null) {
                        String musicText = describeItem(item);
                        if (musicText.length() == 0) {
                           musicText = getString(R.string.listening_to,
                                 AppInfoHelper.appName(this, appNameId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, musicText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG)
                              .show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;

            // Only the item is recorded here. The fetch itself starts in onPrepareDialog when the
            // progress dialog is shown.
            case 6: // Show the track details dialog
               if (playlist != null) {
                  AudioItem trackInfoItem = playlist.getItem(trackIndex);
                  if (trackInfoItem != null) {
                     trackInfoItem.kind.isLiveStream();
                     pendingItem = trackInfoItem;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;

            // Downloads the track and plays it when done. The AudioService play intent, with track
            // index, playlist id, manager prefix, title and a playlist-reload PendingIntent, is
            // wrapped in a PendingIntent that the cache service fires on completion. Live streams
            // and unplayable items are skipped.
            case 11: // Download and play
               if (playlist != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null && item.isPlayable() && !item.kind.isLiveStream()) {
                     // Each PendingIntent gets a fresh request code from IdGenerator, so the
                     // system does not merge it with an earlier one built from an equal intent.
                     int requestCode = IdGenerator.next();

                     final Playlist currentPlaylist = playlist;
                     final String title = item.title;
                     final Intent playIntent = new Intent("com.mivorio.dev453956.app919610.audio.action.PLAY", null,
                           this, AudioService.class);
                     playIntent.putExtra("com.mivorio.dev453956.app919610.extra.TRACK_INDEX", trackIndex);
                     playIntent.putExtra("com.mivorio.dev453956.app919610.extra.PLAYER_TYPE", 3);
                     if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev453956.app919610.extra.PLAYLIST_ID",
                              currentPlaylist.id);
                     }
                     playIntent.putExtra("com.mivorio.dev453956.app919610.extra.PLAYLIST_MANAGER_PREFIX",
                           Radio253425_PlaylistManager.getActionPrefix());
                     if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev453956.app919610.extra.TITLE", title);
                     }

                     final Intent playlistLoadIntent =
                           Radio253425_PlaylistManager.createLoadIntent(this, "Radio253425_playlist.json");
                     playIntent.putExtra("com.mivorio.dev453956.app919610.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                     final PendingIntent onCompletionIntent =
                           PendingIntent.getService(this, requestCode, playIntent, 0);
                     // A null PendingIntent means the play intent could not be wrapped, so no
                     // download is started and an error toast is shown.
                     if (onCompletionIntent != null) {
                        if (audioCacheService != null) {
                           audioCacheService.download(item.uri, false, true, onCompletionIntent);
                        } else {
                           // There is no service connection, so start the download directly
                           Intent cacheIntent = new Intent("com.mivorio.dev453956.app919610.AudioCache.action.DOWNLOAD", null,
                                 getApplicationContext(), AudioCacheService.class);
                           cacheIntent.putExtra("com.mivorio.dev453956.app919610.extra.FROM_URI", item.uri);
                           cacheIntent.putExtra("com.mivorio.dev453956.app919610.extra.AUTOPLAY", true);
                           cacheIntent.putExtra("com.mivorio.dev453956.app919610.extra.AUTOPLAY_INTENT",
                                 onCompletionIntent);
                           startService(cacheIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                     } else {
                        Toast.makeText(this,
                              R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;

            // Plain download without auto-play; the intent path sends AUTOPLAY false to say the
            // same.
            case 12: // Download
               if (playlist != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null && item.isPlayable() && !item.kind.isLiveStream()) {
                     if (audioCacheService != null) {
                        audioCacheService.startDownload(item.uri, false);
                     } else {
                        // There is no service connection, so start the download directly
                        Intent cacheIntent = new Intent("com.mivorio.dev453956.app919610.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev453956.app919610.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.mivorio.dev453956.app919610.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                     }
                  }
               }
               break;

            // Cancelling the queue entry needs the connected cache service; without it nothing
            // happens.
            case 13: // Remove from the download queue
               if (playlist != null && audioCacheService != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null) {
                     audioCacheService.cancelDownload(item.uri);
                  }
               }
               break;

            case 14:
            case 15:
               playTrackAt(trackIndex);
               eventName();
               getActivityTitleForAnalytics();
               break;

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track, so they never affect some other playlist.
            case 16:
               if (audioService != null && playlist != null
                     && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent pauseIntent = new Intent(
                        audioService.pauseAction(), null, this, audioService.getClass());
                  startService(pauseIntent);
               }
               break;

            case 17:
               if (audioService != null && playlist != null
                     && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent stopIntent = new Intent(
                        audioService.stopAction(), null, this, audioService.getClass());
                  startService(stopIntent);
               }
               break;

            // For the service's current track, playback seeks to 0 and the cached position is
            // reset too. For any other track, only the cached position is reset, which needs the
            // cache service. The list is redrawn only if something was reset.
            case 18: // Reset the playback position
               if (audioService != null && playlist != null) {
                  boolean reset = false;
                  if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);

                     if (audioCacheService != null) {
                        audioCacheService.setIndex(playlist.uriAt(trackIndex), 0);
                     }
                     reset = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setIndex(playlist.uriAt(trackIndex), 0);
                     reset = true;
                  }
                  if (reset) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;

            // Deletes the cached file for the row's URI, by direct call when connected and by
            // intent otherwise.
            case 19: // Remove the cached file
               if (playlist != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteDownload(item.uri);
                     } else {
                        // There is no service connection, so start the deletion directly
                        Intent cacheIntent = new Intent("com.mivorio.dev453956.app919610.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev453956.app919610.extra.FROM_URI", item.uri);
                        startService(cacheIntent);
                     }
                  }
               }
               break;

            default:
               return super.onContextItemSelected(menuItem);
         }
      } else {
         return super.onContextItemSelected(menuItem);
      }
      // Every handled group returns true, even when a feature switch stopped the action.
      return true;
   }

   /**
    * False when the cache service is not connected or the path is null or empty; otherwise true
    * when a file exists at the path the cache service gives for it.
    */
   private boolean isCachedFile(String uri) {
      return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
   }

   /**
    * The pending code and index are stored first because the permission callbacks carry only the
    * request code. A rationale dialog may come before the system prompt. The grant result arrives
    * in onRequestPermissionsResult. If storage is already granted, the sound is set at once and
    * the pending state is cleared.
    */
   private void handlePermissionAndSet(int requestCode, int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(
                                    Radio253425.this,
                                    new String[] {
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingRequestCode
                              );
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                              // canceled
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        // canceled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                     }
                  }
            );
         } else {
            ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
         }
      } else {
         // We already have permission
         switch (requestCode) {
            case REQUEST_WRITE_RINGTONE:
               setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_WRITE_NOTIFICATION:
               setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_WRITE_ALARM:
               setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }

         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Checks in order that external storage is mounted, that a playlist exists, that the index is
    * selectable, that the item is not a live stream, and that a ringtone is only set on a
    * phone-capable device. It then hands item, folder and type to SetRingtoneService; each failure
    * shows its own toast.
    */
   private void setTrackAs(int trackIndex, int type) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            final AudioItem item = playlist.isSelectable(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
               if (item.kind.isLiveStream()) {
                  Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                  return;
               }
               if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev453956.app919610.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.mivorio.dev453956.app919610.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.mivorio.dev453956.app919610.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
            Toast.LENGTH_LONG).show();
   }

   /**
    * Before API 23 (M) write-settings access is granted at install time, so only newer devices
    * check Settings.System.canWrite.
    */
   private boolean canWriteSettings() {
      boolean hasWriteSettings = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         hasWriteSettings = Settings.System.canWrite(this);
      }
      return hasWriteSettings;
   }

   /**
    * Opens the system screen for this package. The result comes back through onActivityResult()
    * with REQUEST_WRITE_SETTINGS.
    */
   private void handleWriteSettingsPermission(final int requestCode, final int trackIndex) {
      // The pending pair is stored so that onActivityResult can resume the storage step after the
      // settings screen returns.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this
                        // application's write-settings switch.
                        intent.setData(Uri.parse("package:com.mivorio.dev453956.app919610"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                     }
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // canceled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // canceled
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            }
      );
   }

   /**
    * The result code from the settings screen is not used; the permission is checked again
    * directly. If it is granted, the stored request resumes at the storage step, which may prompt
    * again. If not, the pending state is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
               handlePermissionAndSet(pendingRequestCode, pendingTrackIndex);
            }
         } else {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Each sound type uses the stored pendingTrackIndex. The pending state is cleared afterwards
    * for every request code, including those passed on to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
         String permissions[], int[] grantResults)
   {
      switch (requestCode) {
         case REQUEST_WRITE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case REQUEST_WRITE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case REQUEST_WRITE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE marks a device with no voice
    * radio, on which ringtones are refused.
    */
   private boolean isPhoneDevice() {
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Only the three RingtoneManager types used by this class are valid; any other value throws
    * IllegalArgumentException.
    */
   private String ringtoneTypeName(int type) {
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
   }

   /**
    * Both buttons share one listener that tells them apart by `which`. Back or an outside tap goes
    * to the cancel listener instead, so both paths must reset the pending state.
    */
   private void showConfirmDialog(String message,
         DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * Creates the adapter on first use or gives the existing one the current playlist, then scrolls
    * to the saved "listIndex" (default 0). Pending auto-play runs only if the service is
    * preparing, or paused on a different playlist. autoPlayPending is cleared after either
    * request, and the method returns early when neither is pending.
    */
   private void refreshPlaylistView() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist);
         recyclerView.setAdapter(playlistAdapter);
      } else {
         PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(playlist);
         }
      }

      final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
         final int listIndex = preferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
               playTrackAt(autoPlayTrack);
            }
            // The explicit track is dropped even when the service's state meant it was not played.
            autoPlayTrack = -1;
         } else if (autoPlayPending) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
               playTrackAt(0);
            }
         } else {
            return;
         }

         autoPlayPending = false;
      }
   }

   private SharedPreferences getPrefs() {
      return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
   }

   /**
    * The mode of this screen's playlist, else of the service's, else SEQUENTIAL.
    */
   private Playlist.ShuffleMode getPlaylistOrder() {
      Playlist.ShuffleMode result = null;
      if (result == null) {
         if (playlist != null) {
            return playlist.shuffleMode;
         }
         if (audioService != null) {
            return audioService.shuffleMode();
         }
         result = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return result;
   }

   /**
    * The mode is set on this playlist and on the service's playlist, which may be the same object,
    * and its name is persisted under PLAYLIST_MODE. Menu calls pass a null toast, so only the
    * shuffle button shows feedback.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
      if (serviceList != null) {
         serviceList.shuffleMode = mode;
      }

      final SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         final SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toast != null && toast.length() > 0) {
         showToast(toast);
      }
   }

   /**
    * The repeat mode goes to the service through its setter, to this playlist as a field, and to
    * preferences as REPEAT_MODE. A toast is shown only when text is passed.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      final SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         final SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toast != null && toast.length() > 0) {
         showToast(toast);
      }
   }

   /**
    * When the service holds a playlist that differs from this one and does not match newPlaylist,
    * the service is left untouched. Otherwise the service's current track is carried into
    * newPlaylist, its playback state is copied, and the list is installed. Example: the service
    * list's index 4 no longer holds the service's current item, which is found at index 2 of
    * newPlaylist, so newPlaylist.setCurrentIndex(2) runs.
    */
   private void setPlaylistIntoService(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         final Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkConsistency();
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.matches(newPlaylist)) {
                  return;
               }
               // Carry the service's current track over into the new playlist
               int index = servicePlaylist.getCurrentIndex();
               // The stored index is trusted only if the item there is still the service's current
               // item. Otherwise the item is searched in newPlaylist, first as an item and then by
               // URI, and the result is -1 when nothing is found.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  final AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     index = newPlaylist.indexOf(item);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(item.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               // An index of -1 or one out of range is not selectable, so newPlaylist keeps its
               // own current index.
               if (newPlaylist.isSelectable(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
    * intent starts, since the intent carries only the file name.
    */
   private void savePlaylist() {
      Intent playlistIntent = new Intent(
            "com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.action.SAVE", null,
            this, Radio253425_PlaylistManager.class);
      playlistIntent.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.FILENAME",
            "Radio253425_playlist.json");
      Radio253425_PlaylistManager.setCurrentPlaylist(this.playlist);
      startService(playlistIntent);
   }

   /**
    * Stores the first fully visible row, the playback state name and the current index in the
    * activity's preferences. No fully visible row (-1), for example with an empty list, is stored
    * as 0.
    */
   private void savePlaylistState() {
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }

         final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Builds an empty template playlist with this screen's key, modes and id, and publishes it as
    * the manager's current playlist. It then asks the manager to expand the resource arrays into
    * it and save the result. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the refresh
    * spinner turns until then.
    */
   private void requestPlaylistExpand() {
      Intent playlistIntent = new Intent(
            "com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio253425_PlaylistManager.class);
      Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
      playlistExpander.playlistKey = "Radio253425/radio_playlist_919610_453956_253425";

      playlistExpander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
      playlistExpander.shuffleMode = getPlaylistOrder();
      playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
      playlistExpander.playlistId = getClass().getName();

      Radio253425_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
      playlistIntent.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio253425_track_files);
      playlistIntent.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio253425_track_titles);
      playlistIntent.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio253425_track_descriptions);
      playlistIntent.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio253425_track_types);
      playlistIntent.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.FILENAME",
            "Radio253425_playlist.json");
      playlistIntent.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(playlistIntent);
      refreshSpinnerShown();
   }

   /**
    * Asks the manager to load the saved playlist file if it is no older than the given age.
    * onCreate passes 24 × 60 × 60 × 1000 = 86,400,000 ms. A PLAYLIST_NOT_LOADED reply leads to an
    * expand.
    */
   private void startPlaylistLoad(long ageLimitMilliseconds) {
      Intent playlistIntent = new Intent(
            "com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.action.LOAD", null,
            this, Radio253425_PlaylistManager.class);

      playlistIntent.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.FILENAME",
            "Radio253425_playlist.json");
      playlistIntent.putExtra("com.mivorio.dev453956.app919610.PlaylistManager.extra.MAX_AGE_MILLISECS",
            ageLimitMilliseconds);
      startService(playlistIntent);
   }

   @Override
   public void onTrackSelected(int trackIndex) {
      // Negative indexes, such as a row no longer in the adapter, are ignored.
      if (trackIndex < 0) {
         return;
      }
      playTrackAt(trackIndex);
      eventName();
      getActivityTitleForAnalytics();
   }

   /**
    * True only when the service holds a playlist matching this one; this says nothing about
    * whether audio is playing.
    */
   private boolean isPlayingThisPlaylist() {
      return audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist());
   }

   /**
    * Marks the track current, then looks the item up through the adapter's playlist; nothing is
    * sent when the item is missing or the service is not connected. trackTitleView is reset so
    * that refreshPlaybackUi, which sets the title only when that view is null, shows the new
    * title. The play intent is also used to bind if no binding exists yet.
    */
   private void playTrackAt(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      final AudioItem item = adapter != null
            ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null)
            : null;

      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev453956.app919610.extra.TRACK_INDEX", trackIndex);
         startService(intent);
         trackTitleView = null;
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * Works only when the service holds this playlist. It sets the title, shows the position or
    * "0:00", starts the one-second progress loop while playing, and sets which of play or pause is
    * visible.
    */
   private void refreshPlaybackUi() {
      if (audioService != null && isPlayingThisPlaylist()) {
         if (audioService.hasTrack()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.currentTitle());
            }
            final int seekPos = audioService.getCurrentPosition();
            setTimeText(seekPos != -1 ? TimeFormatter.formatMillis(seekPos) : "0:00");

            if (audioService.isPlaying() && timeCurrentView != null) {
               timeCurrentView.postDelayed(progressRunnable, 1000);
            }
         } else {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Exactly one of play and pause is shown. Pause appears only while the service is playing this
    * playlist.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showing = (playing && isPlayingThisPlaylist());

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showing) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showing) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * The view is found on first use and cached; if the layout has no such view, the text is
    * dropped.
    */
   private void setTimeText(String text) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(text);
      }
   }

   /**
    * The title is always kept in statusText, even when the view is missing, so it survives
    * recreation and feeds the Stopped handling.
    */
   private void setTrackTitle(String title) {
      statusText = title;

      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   /**
    * May be called off the main thread by a fetch callback, so all dialog work is posted to
    * handler. A genre is added below the title after a blank line. Stats that are null, or are the
    * ListenerStats.empty() object, give no listener block. Artist, album and year are left empty
    * because stream stats do not carry them.
    */
   void showTrackInfo(final AudioItem item, final ListenerStats stats) {
      infoTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               if (stats != null && stats != ListenerStats.empty()) {
                  final String eol = System.getProperty("line.separator");
                  trackInfoTitle = stats.getGenre().length() > 0 ?
                        item.title + eol + eol + stats.getGenre() : item.title;
                  trackInfoShoutcast =
                        getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                        + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + eol
                        + getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol
                        + getString(R.string.metadata_max_listeners, stats.maxListeners) + eol
                        + getString(R.string.metadata_bitrate, stats.bitrate);
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }

               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewUrl(item.uri);
            }
         });
      }
   }

   /**
    * The fetch has ended and its result is about to be shown, so nothing is pending any more.
    */
   void saveRecentInfo() {
      infoTask = null;
      pendingItem = null;
   }

   // A newly shown track-info dialog starts at its top.
   void prepareTrackInfoTabs() {
      trackInfoScrollY = 0;
   }

   // The track-info dialog shows no picture, so there is no art to load.
   void loadTrackArt() {
   }

   /**
    * Sets up the screen in a fixed order. The control layout is inflated into its stub before the
    * buttons are looked up, since they live in it. Saved state is restored, auto-play is decided,
    * and the playlist is either requested from the manager or built at once from resources.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio253425_activity_title);

      ViewStub inflaterStub = (ViewStub) findViewById(R.id.music_controls);
      if (inflaterStub != null) {
         inflaterStub.setLayoutResource(R.layout.radio_controls);
         // With NO_ID the inflated layout keeps the id from its own root instead of receiving the
         // stub's id.
         inflaterStub.setInflatedId(View.NO_ID);
         View radioControlsView = inflaterStub.inflate();
         if (radioControlsView == null) {
            inflaterStub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         this.playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      if (stopButton == null) {
         this.stopButton = (ImageButton) findViewById(R.id.stop);
      }
      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameId == -1) {
         appNameId = AppInfoHelper.appNameId(this);
      }

      boolean trackInfoPending = false;
      // The saved keys match those written in onSaveInstanceState. A saved pendingItem also counts
      // as pending track info.
      if (savedInstanceState != null) {
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         lastBadUrl = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

         if (pendingItem != null) {
            trackInfoPending = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      boolean shouldAutoPlay = true;
      final Intent intent = getIntent();
      if (intent != null) {
         // The auto-play track is read only on a fresh start, so recreation after rotation does
         // not play it again. Launches from the notification turn off the start-from-0 auto-play.
         autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         shouldAutoPlay = !intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = (savedInstanceState == null && shouldAutoPlay);
      // If the manager is already loading or expanding, no new request is started and its
      // broadcast will deliver the playlist. Only the expandable flag is recomputed (on a fresh
      // start) and the spinner shown while expanding.
      if (!Radio253425_PlaylistManager.isLoadingOrExpanding(this)) {

         playlistExpandable = Playlist.isExpandable(this, R.array.Radio253425_track_types,
               R.array.Radio253425_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;

            // The playlist file is accepted if it is at most a day old, or at any age (0) when the
            // track info dialog was showing or pending.
            startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L);
         } else {
            // A playlist that needs no expansion is built straight from the four resource arrays,
            // with the same key, modes and id as requestPlaylistExpand, and shown at once.
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.playlistKey = "Radio253425/radio_playlist_919610_453956_253425";
            Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                  R.array.Radio253425_track_files,
                  R.array.Radio253425_track_titles,
                  R.array.Radio253425_track_descriptions,
                  R.array.Radio253425_track_types);
            resourceExpander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
            resourceExpander.shuffleMode = getPlaylistOrder();
            resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
            resourceExpander.playlistId = getClass().getName();
            playlist = resourceExpander.build();
            refreshPlaylistView();
         }
      } else {
         if (savedInstanceState == null) {
            // Get this state again in case the activity was killed
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio253425_track_types,
                  R.array.Radio253425_track_files);
            refreshNeeded = playlistExpandable;
         }
         if (Radio253425_PlaylistManager.isExpanding(this)) {
            refreshSpinnerShown();
         }
      }

      // listen for music volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // Passing -1 makes applyThemeColors take the colour from the toolbar theme.
      applyThemeColors(-1);
   }

   // Receives state changes from the audio service
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Every broadcast is ignored unless the service holds this playlist, so broadcasts from
         // another playlist's playback never change this screen. The STATE extra must be a
         // PlaybackState name, or valueOf throws.
         final String action = intent.getAction();
         if (!isPlayingThisPlaylist()) {
            return;
         }

         if ("com.mivorio.dev453956.app919610.broadcast.STATE_CHANGED".equals(action)) {
            final String stateName = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.STATE");
            intent.getIntExtra("com.mivorio.dev453956.app919610.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(stateName)) {
               // Preparing shows the pause button, stops any blinking and resets the position
               // display to zero.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.currentTitle());
                  }
                  updatePlayPauseButtons(true);
                  if (blinker != null && timeCurrentView != null) {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;

               // Stopped resets the position and controls and clears the title, unless it already
               // shows the no_track placeholder.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  updatePlayPauseButtons(false);

                  if (blinker != null && timeCurrentView != null) {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }

                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  if (blinker != null && timeCurrentView != null) {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  break;

               // Paused starts the blinking time display; the next Playing, Preparing or Stopped
               // broadcast stops it.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;

               default:
                  break;
            }

            // Rows are redrawn after every state change so that each row's playback indicator
            // follows the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev453956.app919610.broadcast.POSITION_CHANGED".equals(action)) {
            // The position comes from the broadcast extra, with 0 when absent, and is formatted
            // for the time text whether or not a seek bar exists.
            if (seekBar != null) {
               final int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app919610.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setTimeText(TimeFormatter.formatMillis(seekPosition));
            } else {
               final int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app919610.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.formatMillis(seekPosition));
            }
         } else if ("com.mivorio.dev453956.app919610.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.NOW_PLAYING_TEXT");
            // An empty text becomes the no_track placeholder. A non-empty text that arrives after
            // the service stopped is blanked, unless the title already shows the placeholder.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else {
               // Once playback has stopped, clear the title instead of showing stale text
               if (audioService != null
                     && audioService.getState() == AudioService.PlaybackState.Stopped
                     && statusText != null
                     && !statusText.equals(getString(R.string.no_track)))
               {
                  text = "";
               }
            }
            setTrackTitle(text);
         } else if (!"com.mivorio.dev453956.app919610.broadcast.TRACK_CHANGED".equals(action)
               && "com.mivorio.dev453956.app919610.broadcast.ERROR".equals(action)) {
            final String text = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.ERROR_MESSAGE");
            if (text != null) {
               setTrackTitle(text);
            }
         }
      }
   }

   /**
    * Receives playlist manager results. For a loaded or expanded playlist it adopts the manager's
    * list with OFF repeat and the current shuffle mode, syncs it into the service, and refreshes
    * the list.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Whether the service should take the new list is decided before `playlist` is
            // replaced: the service must be empty or hold a list matching the old one.
            boolean serviceTakesPlaylist = false;
            if (audioService != null) {
               Playlist currentPlaylist = audioService.getPlaylist();
               if (currentPlaylist == null || currentPlaylist.matches(playlist)) {
                  serviceTakesPlaylist = true;
               }
            }

            Playlist.RepeatMode repeatMode = getPlaylistRepeat();
            // getPlaylistOrder is read while `playlist` is still the old list, so the new list
            // inherits the shuffle mode shown until now.
            Playlist.ShuffleMode playlistMode = getPlaylistOrder();
            final Playlist loadedPlaylist = Radio253425_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playlistMode;

               setPlaylistIntoService(playlist);

               refreshPlaylistView();
               // A loaded playlist is saved again through the manager after being shown.
               savePlaylist();

               if (serviceTakesPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               refreshPlaybackUi();

               // If the service is paused on this playlist, the time display starts blinking, as
               // onServiceConnected does.
               if (audioService != null && isPlayingThisPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }
         } else if ("com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Expand the playlist if it failed to load
            requestPlaylistExpand();
         } else if ("com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean serviceTakesPlaylist = false;
            if (audioService != null) {
               Playlist currentPlaylist = audioService.getPlaylist();
               if (currentPlaylist == null || currentPlaylist.matches(playlist)) {
                  serviceTakesPlaylist = true;
               }
            }

            Playlist.RepeatMode repeatMode = getPlaylistRepeat();
            Playlist.ShuffleMode playlistMode = getPlaylistOrder();
            final Playlist expandedPlaylist = Radio253425_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playlistMode;
               setPlaylistIntoService(playlist);
               refreshPlaylistView();
               if (serviceTakesPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            hideRefreshSpinner();
         } else if (!"com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusString = intent.getStringExtra(
                  "com.mivorio.dev453956.app919610.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // The STATUS extra must be a PlaylistStatus name, or valueOf throws. Only an expand
               // failure needs the spinner stopped.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                     break;
                  case ERROR_EXPANDING:
                     hideRefreshSpinner();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if (!"com.mivorio.dev453956.app919610.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev453956.app919610.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Entries are added only for a selectable index. Each entry's item id is the track index and
    * its group id is the action read by onContextItemSelected. The ringtone entry also requires a
    * phone-capable device, and track info requires the item itself.
    */
   @Override
   public void buildTrackContextMenu(ContextMenu menu, int trackIndex) {
      final boolean hasItem = playlist != null
            ? playlist.isSelectable(trackIndex)
            : false;
      if (hasItem) {
         final AudioItem item = playlist.getItem(trackIndex);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Binds the audio service with the START action unless a binding exists or is under way, then
    * registers three local receivers. Their null checks keep each one registered once, and onStop
    * unregisters and clears them.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getDefaultPlayMode(this);

      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("com.mivorio.dev453956.app919610.audio.action.START", null, this,
               AudioService.class);
         intent.putExtra("com.mivorio.dev453956.app919610.extra.PLAYER_TYPE", 3);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app919610.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev453956.app919610.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev453956.app919610.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev453956.app919610.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev453956.app919610.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      if (setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app919610.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev453956.app919610.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter(
               "com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev453956.app919610.Radio253425.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      refreshPlaybackUi();
   }

   /**
    * Saves the playlist only if it is expandable and the manager is not already saving or
    * expanding. It then cancels the cache sync, unbinds if bound or still binding, unregisters the
    * receivers, and drops cached views so the next start finds fresh ones.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (playlistExpandable && !Radio253425_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound || serviceBinding) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;

      hideRefreshSpinner();
   }

   /**
    * The details fetch is cancelled and the blinker stopped so that neither calls back into a
    * destroyed activity.
    */
   @Override
   protected void onDestroy() {
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
      blinker.stop();
      super.onDestroy();
   }

   /**
    * A swatch of -1 means none was found, so the background is left as it was while the text
    * colour is still applied.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor) {
      if (swatchColor != -1) {
         this.swatchColor = swatchColor;

         LinearLayout layout;
         if ((layout = (LinearLayout) findViewById(R.id.music_controls)) != null) {
            layout.setBackgroundColor(this.swatchColor);
         }
      }

      applyThemeColors(textColor);
   }

   /**
    * A hint of -1 takes the text colour from the toolbar theme, if the theme sets one; otherwise
    * the hint is used. accentTint blends the toolbar theme with that colour. Play, pause and stop
    * icons are tinted with primaryColor, and the title and time texts are coloured with it.
    */
   private void applyThemeColors(int primaryHint) {
      if (primaryHint == -1) {
         final int primaryAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if (primaryAttr != 0) {
            primaryHint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, primaryAttr));
            primaryColor = primaryHint;
         }
      } else {
         primaryColor = primaryHint;
      }

      accentTint = primaryColor;
      final int accentAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (accentAttr != 0) {
         accentTint = ThemeUtils.blendColor(ThemeUtils.getThemedContext(this, accentAttr), primaryColor);
      }

      ImageView imageView;
      if ((imageView = (ImageView) findViewById(R.id.play)) != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      if ((imageView = (ImageView) findViewById(R.id.pause)) != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView;
      if ((textView = (TextView) findViewById(R.id.track_title)) != null) {
         textView.setTextColor(primaryColor);
      }
      if ((textView = (TextView) findViewById(R.id.time_current)) != null) {
         textView.setTextColor(primaryColor);
      }

      if ((imageView = (ImageView) findViewById(R.id.stop)) != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         final int viewId = view.getId();
         if (viewId == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;

               Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
               // Play resumes this playlist at its current index, or at 0 without a playlist,
               // after installing the playlist in the service.
               intent.putExtra("com.mivorio.dev453956.app919610.extra.TRACK_INDEX",
                     playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev453956.app919610.extra.PLAYER_TYPE", 3);

               startService(intent);

               eventName();
               getActivityTitleForAnalytics();
            }
         } else if (viewId == R.id.pause) {
            if (audioService != null) {
               Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }
         } else if (viewId == R.id.stop) {
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
         } else if (viewId == R.id.prev) {
            // Previous and next go through the service only while it holds this playlist.
            // Otherwise the current index moves locally and the list is redrawn.
            if (isPlayingThisPlaylist()) {
               Intent advanceIntent = new Intent(audioService.previousAction(), null, this, audioService.getClass());
               startService(advanceIntent);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
               Intent advanceIntent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
               startService(advanceIntent);
            } else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (viewId == R.id.indicator_shuffle) {
            // Toggles shuffle from the effective mode given by getPlaylistOrder and confirms the
            // new mode with a toast.
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (viewId == R.id.indicator_repeat) {
            final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
            // The mode to cycle from is taken from this playlist first, then from the service's
            // playlist, then the OFF default.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode
                  : serviceList != null ? serviceList.repeatMode : getPlaylistRepeat();
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the current mode.
            switch (mode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;

               default:
                  break;
            }
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // The info dialog's view is inflated fresh on each creation and kept in trackInfoView. OK
      // and cancel both clear showingTrackInfo, so it is not restored after rotation.
      switch (id) {
         case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                     }
                  }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  }).create();

         case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and forgets the item, so a late
            // result is not shown.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            return progressDialog;
         }

         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case DIALOG_TRACK_INFO:
            // Filled only while showingTrackInfo is set. Each section's heading, divider and text
            // are shown only when its field is non-empty and hidden otherwise, so empty metadata
            // leaves no blank rows.
            if (showingTrackInfo && trackInfoView != null) {
               TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (titleText != null) {
                  titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
               }

               final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               final View artistLine = trackInfoView.findViewById(R.id.artist_line);
               final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (artistText != null) {
                     artistText.setText(trackInfoArtist);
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

               final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               final View albumLine = trackInfoView.findViewById(R.id.album_line);
               final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (albumText != null) {
                     albumText.setText(trackInfoAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (albumText != null) {
                     albumText.setVisibility(View.GONE);
                  }
               }

               final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               final View yearLine = trackInfoView.findViewById(R.id.year_line);
               final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (yearText != null) {
                     yearText.setText(trackInfoYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (yearText != null) {
                     yearText.setVisibility(View.GONE);
                  }
               }

               final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastText != null) {
                     shoutcastText.setText(trackInfoShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (shoutcastText != null) {
                     shoutcastText.setVisibility(View.GONE);
                  }
               }

               final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (descriptionText != null) {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);

                     // The scroll is restored in a posted runnable because the description text
                     // must be laid out before the saved offset can be reached.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (descriptionText != null) {
                     descriptionText.setVisibility(View.GONE);
                  }
               }
            }
            break;

         case DIALOG_GETTING_TRACK_INFO: {
            final AudioItem item = pendingItem;
            // Picks the fetch by item type. A live stream gets an HTML status request, unless its
            // URL is the recorded bad one, in which case basic info is shown. An asset is read
            // through an asset file descriptor. Any other item is read by path. With no pending
            // item, an error runnable closes the progress dialog.
            if (item != null) {
               if (item.kind.isLiveStream()) {
                  if (isNewUrl(item.uri)) {
                     pendingItem = item;

                     final HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new TrackInfoListener(this, item));
                     infoTask = htmlTask;
                     htmlTask.execute(new String[] { item.uri });
                  } else {
                     showTrackInfo(item, ListenerStats.empty());
                  }
               } else {
                  pendingItem = item;

                  final TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);
                  if (item.isAsset()) {
                     final AssetInfoTask assetTask = new AssetInfoTask(callback);
                     infoTask = assetTask;
                     try {
                        final String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set. Folder "tracks"
                        // with URI "a.mp3" opens "tracks/a.mp3"; an empty or null folder opens
                        // "a.mp3".
                        final String assetUri = folder != null && !"".equals(folder)
                              ? folder + "/" + item.uri : item.uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetUri) });
                     } catch (IOException ex) {
                        ex.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new TrackInfoFallbackTask(this, item));
                        }
                     }
                  } else {
                     final FileInfoTask fileTask = new FileInfoTask(callback);
                     infoTask = fileTask;
                     fileTask.execute(new String[] { item.uri });
                  }
               }
            } else if (handler != null) {
               handler.post(new TrackInfoErrorTask(this));
            }
            break;
         }

         default:
            break;
      }
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Every pause stores the list position and playback state, so it survives even if the
      // process is killed later.
      savePlaylistState();
      retainingInstance = false;
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the activity is being recreated for a configuration change.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists are refreshed on restart. An EXPANDED status asks for a new
      // expand, a SAVED status reloads the file at most a day old, and any other status does
      // nothing.
      if (playlistExpandable) {
         AdLoader.refresh();
         final PlaylistStatus status = Radio253425_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            requestPlaylistExpand();
         } else if (status == PlaylistStatus.SAVED) {
            long ageLimitMilliseconds = 24 * 60 * 60 * 1000;
            startPlaylistLoad(ageLimitMilliseconds);
         }
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }

      outState.putString("LastBad7Html", lastBadUrl);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live view only while the info dialog is showing;
      // otherwise the saved bundle gets no offset and onCreate restores 0.
      if (showingTrackInfo && trackInfoView != null) {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Passes HTML stream stats back to the host activity. If the host is finishing, it only closes
    * the progress dialog and forgets the item instead of opening a new dialog.
    */
   private static class HtmlInfoCallback
         implements HtmlTrackInfoTask.OnTrackInfoListener
   {
      private Radio253425 host;
      private final AudioItem item;

      HtmlInfoCallback(Radio253425 host, AudioItem item) {
         this.host = host;
         this.item = item;
      }

      public void onTrackInfoFound(final ListenerStats stats) {
         if (host != null) {
            Radio253425 _host = host;
            if (_host.isFinishing()) {
               _host.removeDialog(DIALOG_GETTING_TRACK_INFO);
               _host.pendingItem = null;
            } else {
               _host.showTrackInfo(item, stats);
            }
         }
      }
   }

   /**
    * Passes file metadata back to the host. It clears the fetch state and closes the progress
    * dialog before checking whether the host is finishing, so nothing is left pending either way.
    * An empty title falls back to the item's title, and the stream section is left empty.
    */
   private static class InfoCallback
         implements BaseInfoTask.OnTrackInfoListener
   {
      private Radio253425 host;
      private final AudioItem item;

      InfoCallback(Radio253425 host, AudioItem item) {
         this.host = host;
         this.item = item;
      }

      public void onTrackInfoFound(MediaMetadataRetriever retriever) {
         Radio253425 _host = host;
         if (_host == null) {
            return;
         }

         _host.infoTask = null;
         _host.pendingItem = null;
         _host.removeDialog(DIALOG_GETTING_TRACK_INFO);
         if (_host.isFinishing()) {
            return;
         }

         String trackTitle = null;
         String trackAlbum = null;
         String trackArtist = null;
         String trackYear = null;
         if (retriever != null) {
            trackTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            trackAlbum = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackYear = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
         }

         _host.trackInfoTitle = trackTitle != null && trackTitle.length() > 0 ? trackTitle : item.title;
         _host.trackInfoAlbum = trackAlbum;
         _host.trackInfoArtist = trackArtist;
         _host.trackInfoYear = trackYear;
         _host.trackInfoShoutcast = "";
         _host.trackInfoDescription = item.description;
         _host.trackInfoScrollY = 0;
         _host.showingTrackInfo = true;
         _host.showDialog(DIALOG_TRACK_INFO);
      }
   }

   // Shows the basic track details when the asset could not be opened
   private static class AssetFailedRunnable implements Runnable {
      private Radio253425 host;
      private AudioItem item;

      AssetFailedRunnable(Radio253425 host, AudioItem item) {
         this.host = host;
         this.item = item;
      }

      @Override
      public void run() {
         // Shows the item with empty listener stats, which makes showTrackInfo use the plain title
         // and no stream section.
         Radio253425 _host = host;
         if (_host != null) {
            _host.showTrackInfo(item, ListenerStats.empty());
         }
      }
   }

   /**
    * Used when no item was pending; it only closes the progress dialog.
    */
   private static class NoItemRunnable implements Runnable {
      private Radio253425 host;

      NoItemRunnable(Radio253425 host) {
         this.host = host;
      }

      @Override
      public void run() {
         Radio253425 _host = host;
         if (_host != null) {
            _host.removeDialog(DIALOG_GETTING_TRACK_INFO);
         }
      }
   }


   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio253425_activity_title);
   }

   /**
    * If the refresh item exists, its action view is expanded at once. Otherwise the spin is only
    * recorded for onCreateOptionsMenu to start when the menu is built.
    */
   private void refreshSpinnerShown() {
      boolean starting = true;
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         starting = false;
      }
      refreshSpinning = starting;
   }

   /**
    * The flag is cleared even without a menu item, so a later menu build does not start a stale
    * spinner.
    */
   private void hideRefreshSpinner() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshSpinning = false;
   }

   /**
    * Builds "title (album, artist, year)" from whichever parts are non-empty, adds the URI when
    * the item has details, and uses the URI alone when there is no title. Example: title "Song",
    * album "Live", artist "Band" gives "Song (Live, Band)". The result is always wrapped in the
    * listening_to string, so a null item still yields non-empty text.
    */
   private String describeItem(AudioItem item) {
      String musicText = "";
      if (item != null) {
         String text = item.title;
         if (text != null && text.length() > 0) {
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasAlbum || hasArtist || hasYear) {
               text += " (";
               if (hasAlbum) {
                  text += album;
                  if (hasArtist) {
                     text += ", " + artist;
                  }
                  if (hasYear) {
                     text += ", " + year;
                  }
               } else if (hasArtist) {
                  text += artist;
                  if (hasYear) {
                     text += ", " + year;
                  }
               } else if (hasYear) {
                  text += year;
               }
               text += ")";
            }

            musicText = item.hasDetails() ? (text.length() > 0 ? text + " " : text) + item.uri : text;
         } else {
            final String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               musicText = item.uri;
            }
         }
      }

      return getString(R.string.listening_to, musicText);
   }

   private void showToast(String text) {
      // Empty text is ignored. The one reused Toast has its text replaced before showing.
      if (text != null && text.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   @Override
   protected boolean isParentReachable() {
      // Reachability of the parent screen is decided by the shared helper with the "material" key.
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources()
            .getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   // Brings the cache state of each playlist item in line with the services
   final class CacheSyncTask extends AsyncTask {

      /**
       * Must be set before execute, since doInBackground reads the host's playlist and services
       * with no null check on host.
       */
      Radio253425 host;

      /**
       * Runs off the main thread and returns whether any row's cache state changed. Pinned entries
       * whose file is missing, or that the policy no longer lets be kept, are marked not
       * downloaded. DOWNLOADED entries are confirmed or reset to NONE. With the service connected,
       * queued items may start downloading, and stale PLAYING or STREAMING marks are set to
       * STOPPED.
       */
      @Override
      protected final Object doInBackground(Object... params) {
         final Playlist hostPlaylist = host.playlist;
         boolean uiDirty = false;

         if (hostPlaylist != null && host.audioCacheService != null) {
            final boolean canKeepCache = CachePolicy.canKeepCache();
            final boolean canDownloadInBackground = CachePolicy.canDownloadInBackground();

            if (host.audioService != null) {
               final boolean isPlaylistPlaying = host.playlist.matches(host.audioService.getPlaylist());
               final AudioItem currentItem =
                     isPlaylistPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();
               // The loop checks isCancelled on every item, so onStop's cancel(true) ends the pass
               // early.
               for (int i = 0, n = host.playlist.size(); i < n && !isCancelled(); ++i) {
                  AudioItem item = host.playlist.getItem(i);
                  if (item != null) {
                     final String uri = item.uri;
                     final boolean isCurrentItem = item.matches(currentItem);
                     if (host.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                        if (cacheItem.pinned) {
                           if (!canKeepCache || !host.isCachedFile(cacheItem.filePath)) {
                              host.audioCacheService.setDownloaded(uri, false);
                              uiDirty = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (canKeepCache && host.isCachedFile(cacheItem.filePath)) {
                              host.audioCacheService.setDownloaded(uri, true);
                           } else {
                              host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           uiDirty = true;
                        }

                        final CacheItem.CacheState cacheState = cacheItem.state;
                        if (canDownloadInBackground && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isPlayable() && !item.kind.isLiveStream()) {
                              host.audioCacheService.startDownload(item.uri, false);
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING
                              || cacheState == CacheItem.CacheState.STREAMING)
                              && (!isPlaylistPlaying || !isCurrentItem)) {
                           host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           uiDirty = true;
                        }
                     }

                     // Reflect the service's playback state on the current track
                     if (isPlaylistPlaying && isCurrentItem) {
                        if (host.audioService.isPlaying()) {
                           if (host.audioService.isStreaming()) {
                              host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                           }
                           uiDirty = true;
                        } else if (host.audioService.isPaused()) {
                           host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           uiDirty = true;
                        }
                     }
                  }
               }
            } else {
               // Without the audio service, only the pinned and downloaded checks run, since
               // nothing is known about playback.
               for (int i = 0, n = host.playlist.size(); i < n && !isCancelled(); ++i) {
                  AudioItem item = host.playlist.getItem(i);
                  if (item != null) {
                     final String uri = item.uri;
                     if (host.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
                        if (cacheItem.pinned) {
                           if (!canKeepCache || !host.isCachedFile(cacheItem.filePath)) {
                              host.audioCacheService.setDownloaded(uri, false);
                              uiDirty = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (canKeepCache && host.isCachedFile(cacheItem.filePath)) {
                              host.audioCacheService.setDownloaded(uri, true);
                           } else {
                              host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           uiDirty = true;
                        }
                     }
                  }
               }
            }
         }

         return new Boolean(uiDirty);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         final Boolean uiDirty = (Boolean) result;
         if (!isCancelled() && uiDirty && host.recyclerView != null) {
            RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   // Track info is only requested for a stream URL that has not failed before
   private boolean isNewUrl(String url) {
      return url != null && !url.equals(lastBadUrl);
   }
}
