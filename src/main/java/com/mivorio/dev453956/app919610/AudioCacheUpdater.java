/*
 * Marks one entry of a stored AudioCacheMap as downloaded and writes the map back off the main
 * thread, reporting SAVED, CANCELLED or ERROR through local broadcasts that carry the request's
 * extras. A SET_DOWNLOADED intent must name the map file, the entry key and the downloaded path.
 * The map is loaded, the key's file name, downloaded flag and status are set, and the map is saved
 * again. The load and the save each get a fresh cancel signal, which a CANCEL intent toggles from
 * onStartCommand before it stops the service. As in AudioCacheSaver, start commands are counted in
 * queued so that the foreground notification on API 26 and later is held until the queued intents
 * are handled.
 */
package com.mivorio.dev453956.app919610;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheUpdater extends IntentService {
  private LocalBroadcastManager broadcaster;
  private volatile Toggleable cancelSignal;
  /**
   * These values match AudioCacheSaver, so both services post under one notification id and one
   * channel.
   */
  private static int notificationId = R.id.audio_cache_save_notification;
  private static String channelId = "audio_cache";
  private boolean foreground;
  // Intents passed to onStartCommand and not yet handled.
  private final AtomicInteger queued = new AtomicInteger();

  /**
   * Sent when a load or a save finished with its signal toggled; the copied extras let a receiver
   * match the broadcast to its request.
   */
  private void sendCancelledBroadcast(Intent intent) {
    Intent newIntent = new Intent();
    newIntent.setAction("com.mivorio.dev453956.app919610.AudioCacheUpdater.broadcast.CANCELLED");
    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      newIntent.putExtras(intent.getExtras());
    }
    this.broadcaster.sendBroadcast(newIntent);
  }

  /**
   * Sent for a missing or empty extra and for a load or save that threw an IOException.
   */
  private void sendErrorBroadcast(Intent intent) {
    Intent newIntent = new Intent();
    newIntent.setAction("com.mivorio.dev453956.app919610.AudioCacheUpdater.broadcast.ERROR");
    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      newIntent.putExtras(intent.getExtras());
    }
    this.broadcaster.sendBroadcast(newIntent);
  }

  public void onCreate() {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
    NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel notificationChannel = new NotificationChannel(channelId, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
  }

  public void onDestroy() {
    // Lets a load or save still running on the worker thread see the cancellation; a signal
    // already toggled by CANCEL is left set.
    if (this.cancelSignal != null && !this.cancelSignal.isActive()) {
      this.cancelSignal.toggle();
      this.cancelSignal = null;
    }
    if (this.foreground) {
      this.stopForeground(true);
      this.foreground = false;
    }
    super.onDestroy();
  }

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev453956.app919610.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.AUDIO_CACHE_FILENAME");
        // The three extras are checked in turn, and the first one that is null or empty ends the
        // request with a single ERROR broadcast.
        if (filename == null || filename.length() == 0) {
          this.sendErrorBroadcast(intent);
        } else {
          String key = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.KEY");
          if (key == null || key.length() == 0) {
            this.sendErrorBroadcast(intent);
          } else {
            String url = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.PATH");
            if (url == null || url.length() == 0) {
              this.sendErrorBroadcast(intent);
            } else {
              AudioCacheMap cache = new AudioCacheMap();
              // The worker keeps its own reference, as onDestroy clears the field.
              Toggleable signal = new CancelSignalImpl();
              this.cancelSignal = signal;
              // The FileNotFoundException catch has to come before the IOException one because it
              // is a subclass of it.
              try {
                cache.load(this, filename, signal);
                // A load that returns with its signal toggled is not followed by a save, so a
                // cancelled request never writes the map.
                if (signal.isActive()) {
                  this.sendCancelledBroadcast(intent);
                  this.cancelSignal = null;
                  filename = null;
                } else {
                  this.cancelSignal = null;
                }
              } catch (FileNotFoundException ex) {
                // no stored map yet: continue with an empty one
              } catch (IOException ex) {
                ex.printStackTrace();
                this.sendErrorBroadcast(intent);
                this.cancelSignal = null;
                filename = null;
              }
              // filename is cleared when loading was cancelled or failed
              if (filename != null) {
                // File.getName keeps only the last path segment, so the path
                // "/data/audio/track1.mp3" stores "track1.mp3" under the key; building the File
                // does not check that the path exists.
                cache.setFileName(key, new File(url).getName());
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                if (filename != null && filename.length() > 0) {
                  // The save gets a new signal because the load's signal has already been checked;
                  // a CANCEL that arrives from now on toggles this one.
                  signal = new CancelSignalImpl();
                  this.cancelSignal = signal;
                  try {
                    cache.save(this, filename, signal);
                    // This is the same check as after the load: if the signal was toggled by the
                    // time save returns, CANCELLED is sent instead of SAVED.
                    if (signal.isActive()) {
                      this.sendCancelledBroadcast(intent);
                      filename = null;
                    } else {
                      this.cancelSignal = null;
                      Intent newIntent = new Intent();
                      newIntent.setAction("com.mivorio.dev453956.app919610.AudioCacheUpdater.broadcast.SAVED");
                      newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      if (intent != null) {
                        newIntent.putExtras(intent.getExtras());
                      }
                      this.broadcaster.sendBroadcast(newIntent);
                      filename = null;
                    }
                  } catch (IOException ex) {
                    ex.printStackTrace();
                    this.sendErrorBroadcast(intent);
                  }
                } else {
                  this.sendErrorBroadcast(intent);
                }
              }
            }
          }
        }
      } else if ("com.mivorio.dev453956.app919610.AudioCacheUpdater.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
    // Removes the notification once no handled intent is left queued; onStartCommand brings the
    // service back to the foreground for a later one.
    if (this.queued.decrementAndGet() == 0 && this.foreground) {
      this.stopForeground(true);
      this.foreground = false;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Counted first, even for a null intent, because onHandleIntent decrements once for every
    // intent it is given; for example, two SET_DOWNLOADED intents give 2, and the notification
    // stays until both are handled.
    this.queued.incrementAndGet();
    if (intent != null) {
      if (Build.VERSION.SDK_INT >= 26) {
        Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
            .setContentTitle(this.getString(R.string.audio_notification_saving))
            .setContentText("")
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(R.drawable.ic_save_white_24dp)
            .setShowWhen(false)
            .build();
        this.foreground = true;
        this.startForeground(notificationId, notification);
      }

      String action = intent.getAction();
      if (action != null && action.equals("com.mivorio.dev453956.app919610.AudioCacheUpdater.action.CANCEL")) {
        if (this.cancelSignal != null) {
          // Toggled on the main thread so that the load or save under way on the worker sees it
          // without waiting for this CANCEL to be dequeued.
          this.cancelSignal.toggle();
        }
        this.foreground = false;
        this.stopForeground(true);
        // stopSelf() with no start id ends the service even while SET_DOWNLOADED intents are still
        // queued, and those are then not handled.
        this.stopSelf();
      }
    }
    // The IntentService base enqueues the intent, CANCEL included, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
