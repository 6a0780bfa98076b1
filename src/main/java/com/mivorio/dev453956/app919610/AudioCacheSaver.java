/*
 * Saves a registered AudioCacheMap to its file on a background worker and reports the outcome
 * through local broadcasts. Each start command is counted in queued and, on API 26 and later, puts
 * the service in the foreground with a saving notification. onHandleIntent then runs the saves one
 * intent at a time and drops the notification when the count reaches zero. A CANCEL intent toggles
 * the running save's signal at once from onStartCommand and stops the service, while onDestroy
 * toggles any signal still untoggled. SAVED, CANCELLED and ERROR broadcasts carry the request's
 * extras, so a receiver can tell which save they answer.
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

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheSaver extends IntentService {
  private LocalBroadcastManager broadcaster;
  private volatile Toggleable cancelSignal;
  private boolean foreground;
  // Intents passed to onStartCommand and not yet handled.
  private final AtomicInteger queued = new AtomicInteger();
  /**
   * AudioCacheUpdater uses the same value, so both services post under one notification id.
   */
  private static int notificationId = R.id.audio_cache_save_notification;
  /**
   * AudioCacheUpdater uses the same channel id; creating a channel whose id already exists does
   * not add a second one.
   */
  private static String channelId = "audio_cache";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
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
    // Lets a save still running on the worker thread see the cancellation; a signal already
    // toggled by CANCEL is left set.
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

  /**
   * Runs on the IntentService worker thread, one intent at a time, while onStartCommand and
   * onDestroy run on the main thread; because cancelSignal is volatile, a signal stored here is
   * visible to them.
   */
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.mivorio.dev453956.app919610.extra.FILENAME");
    AudioCacheMap cache = AudioCacheService.getCache(filename);
    // Apart from a CANCEL, a missing filename or no map registered for it gives an ERROR
    // broadcast and nothing is saved.
    if ("com.mivorio.dev453956.app919610.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
      // cancelling is handled in onStartCommand
    } else if (cache != null && filename != null && filename.length() > 0) {
      // The worker keeps its own reference, as onDestroy clears the field.
      Toggleable signal = new CancelSignalImpl();
      this.cancelSignal = signal;
      try {
        cache.save(this, filename, signal);
        // The result counts as cancelled when the signal was toggled by the time save returned,
        // whether by CANCEL or by onDestroy; otherwise the save counts as done.
        if (!signal.isActive()) {
          Intent newIntent = new Intent();
          newIntent.setAction("com.mivorio.dev453956.app919610.AudioCacheSaver.broadcast.SAVED");
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);
          if (intent != null) {
            newIntent.putExtras(intent.getExtras());
          }
          this.broadcaster.sendBroadcast(newIntent);
        } else {
          Intent newIntent = new Intent();
          newIntent.setAction("com.mivorio.dev453956.app919610.AudioCacheSaver.broadcast.CANCELLED");
          newIntent.addCategory(Intent.CATEGORY_DEFAULT);
          if (intent != null) {
            newIntent.putExtras(intent.getExtras());
          }
          this.broadcaster.sendBroadcast(newIntent);
        }
      } catch (IOException ex) {
        ex.printStackTrace();

        Intent newIntent = new Intent();
        newIntent.setAction("com.mivorio.dev453956.app919610.AudioCacheSaver.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
          newIntent.putExtras(intent.getExtras());
        }
        this.broadcaster.sendBroadcast(newIntent);
      }
    } else {
      Intent newIntent = new Intent();
      newIntent.setAction("com.mivorio.dev453956.app919610.AudioCacheSaver.broadcast.ERROR");
      newIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) {
        newIntent.putExtras(intent.getExtras());
      }
      this.broadcaster.sendBroadcast(newIntent);
    }
    // An intent already queued behind this one keeps the service in the foreground.
    if (this.queued.decrementAndGet() == 0 && this.foreground) {
      this.stopForeground(true);
      this.foreground = false;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Counted first, even for a null intent, because onHandleIntent decrements once for each
    // intent it is given; for example, two queued saves give 2, and the notification stays until
    // the second save finishes.
    this.queued.incrementAndGet();
    if (intent != null) {
      if (Build.VERSION.SDK_INT >= 26) {
        // Rebuilt for every start command; posting again under the same notificationId replaces
        // the earlier notice instead of adding one.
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
      // Toggled here on the main thread so that the save in progress sees it at once, instead of
      // after the CANCEL intent reaches the worker queue behind it.
      if (action != null && action.equals("com.mivorio.dev453956.app919610.AudioCacheSaver.action.CANCEL")) {
        if (this.cancelSignal != null) {
          this.cancelSignal.toggle();
        }
        this.stopForeground(true);
        this.foreground = false;
        // stopSelf() with no start id stops the service even while intents are still queued, so
        // saves waiting behind this one are not run.
        this.stopSelf();
      }
    }
    // The IntentService base enqueues the intent, CANCEL included, for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
