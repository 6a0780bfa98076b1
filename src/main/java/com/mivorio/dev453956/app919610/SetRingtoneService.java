/*
 * Runs on the IntentService worker thread. It reads the item, the asset folder and a sound type,
 * which defaults to ringtone. copy writes the track into the public directory for that type, and
 * the MediaStore row for that path is replaced. The new row's URI then becomes the default sound
 * for the type. The reply action stays ERROR unless every step succeeds, and it is always sent
 * locally with the default category.
 */
package com.mivorio.dev453956.app919610;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it to the public folder of that
 * sound type, registers it in MediaStore and makes it the default. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev453956.app919610.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A type other than the alarm, notification or ringtone constants goes to the ringtones
        // folder but sets none of the three flags below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Changed only after the default sound has been set, so any earlier failure replies ERROR.
        String action = "ERROR";
        try {
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one of the three flags is true for each of the three known types.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // The table, internal or external, is chosen from the file's path.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // An earlier copy's entry is replaced.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            Uri uri = getContentResolver().insert(table, values);
            if (uri != null) {
                // A null item, or any other runtime exception from these calls, lands in the catch
                // below and leaves ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The reply action is the prefix plus either RINGTONE_SET or ERROR.
        Intent reply = new Intent(PREFIX + action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    // Copies an asset (in the playlist's folder), a file on the device or one on a server.
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The name is the part after the last '/': "tracks/song.mp3" gives "song.mp3", and a uri
        // with no '/' is used whole. The same name overwrites an earlier copy, which fits the
        // delete of the old row above.
        File to = new File(Environment.getExternalStoragePublicDirectory(directory),
                item.uri.substring(item.uri.lastIndexOf('/') + 1));
        // The result of mkdirs is not checked; a directory that cannot be made shows up as a
        // FileNotFoundException from FileOutputStream.
        to.getParentFile().mkdirs();
        // An asset path is prefixed with a non-empty folder, so folder "audio" with uri "a.mp3"
        // opens "audio/a.mp3". A remote item is opened as a URL stream, and anything else as a
        // local file path.
        InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            // Copies 8192-byte blocks until read returns -1 at the end of the input.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return to;
    }
}
