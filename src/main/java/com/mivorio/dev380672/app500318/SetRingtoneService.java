/*
 * Handles one intent at a time: it reads the track, folder and sound-type extras, lets setSound do
 * the work and always sends exactly one local broadcast, ERROR unless setSound returned true.
 * setSound maps the type to a public directory and a MediaStore flag column, then streams the
 * asset or web source into a file there. It replaces any MediaStore row for that path with a new
 * one and points the system default of that type at the new row.
 */
package com.mivorio.dev380672.app500318;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a playlist track to the shared Ringtones, Notifications or Alarms directory, registers
 * the copy in MediaStore as a sound of that type and makes it the default sound of that type.
 * The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev380672.app500318.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev380672.app500318.SetRingtoneService.AUDIO_FOLDER");
        // -1 when the extra is missing; it matches no RingtoneManager type, so setSound returns
        // false and ERROR is sent.
        int type = intent.getIntExtra("com.mivorio.dev380672.app500318.SetRingtoneService.RINGTONE_TYPE", -1);

        // Starts as ERROR, so every path that does not reach the assignment below, including a
        // null item, reports failure.
        String action = "com.mivorio.dev380672.app500318.SetRingtoneService.ERROR";
        try {
            if ((audioItem != null) && setSound(audioItem, folder, type)) {
                action = "com.mivorio.dev380672.app500318.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // Unreadable tracks, refused inserts and refused settings writes all end in ERROR.
            e.printStackTrace();
        }

        Intent result = new Intent(action);
        // A receiver's filter must include the default category to match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem audioItem, String folder, int type) throws IOException {
        String directoryName;
        String isTypeColumn;
        // Only the three single RingtoneManager types are handled; any other value returns false
        // before a stream is opened or a file is written.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryName = Environment.DIRECTORY_RINGTONES;
                isTypeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryName = Environment.DIRECTORY_NOTIFICATIONS;
                isTypeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryName = Environment.DIRECTORY_ALARMS;
                isTypeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }

        // Asset tracks live inside the playlist folder when one is set, as Audio73519 opens them.
        InputStream in;
        if (audioItem.isAsset()) {
            // For example, folder "tracks" and uri "bell.mp3" open tracks/bell.mp3, while a null
            // or empty folder opens the uri as it stands.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + audioItem.uri : audioItem.uri;
            in = getAssets().open(assetPath);
        } else if (audioItem.hasWebLink()) {
            in = new URL(audioItem.uri).openStream();
        } else {
            return false;
        }

        // The copy takes the source's last path segment as its name, so a file of that name
        // already in the directory is overwritten.
        String fileName = Uri.parse(audioItem.uri).getLastPathSegment();
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        // The result of mkdirs is not checked; a directory that cannot be made surfaces as an
        // IOException from the FileOutputStream.
        directory.mkdirs();
        File outFile = new File(directory, fileName);
        // The nested finally blocks close the output before the input, and close each one even
        // when the copy fails partway.
        try {
            OutputStream out = new FileOutputStream(outFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = outFile.getAbsolutePath();
        String title = audioItem.title != null && audioItem.title.length() > 0 ? audioItem.title : fileName;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Falls back to audio/mpeg when MimeTypeMap does not know the extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // All four flags are written false first, so the new row is marked as exactly one sound
        // type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        values.put(isTypeColumn, true);

        // A copy set before has a row for the same path already, which would refuse the insert.
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri soundUri = resolver.insert(contentUri, values);
        // A refused insert returns null and ends in ERROR without changing the default sound.
        if (soundUri == null) return false;

        // Writing the default needs the permission to change system settings; without it the
        // SecurityException is caught in onHandleIntent.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }
}
