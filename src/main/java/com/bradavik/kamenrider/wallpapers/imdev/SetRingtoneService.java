/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, asset folder
 * and sound type from extras, and copies the audio to a public folder chosen by the type. It then
 * inserts the copy into the media store and sets the returned uri as the system default for that
 * type. Every failure ends in the same error broadcast.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the
 * device's shared folder of that kind of sound, registers it with the media store and sets it.
 * Replies with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.bradavik.kamenrider.wallpapers.imdev.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The reply starts as ERROR and is switched only after the copy, the media store insert
        // and the default setting all succeed; a missing item also gets ERROR.
        Intent reply = new Intent(PREFIX + "ERROR");
        if (item != null) {
            try {
                File file = copyToSharedStorage(item, folder, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item, type));
                reply.setAction(PREFIX + "RINGTONE_SET");
            } catch (IOException | RuntimeException e) {
                // Any IOException or RuntimeException, such as a SecurityException or a missing
                // asset, leaves the ERROR action.
                e.printStackTrace();
            }
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        // Type 2 picks the notifications folder and 4 the alarms folder; any other value,
        // including 1, uses the ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // Named by the uri's last path segment, so two tracks with the same file name replace each
        // other's copy.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        // Assets are opened under the folder when one is given, e.g. folder "audio" and uri
        // "a.mp3" give "audio/a.mp3". A remote uri is streamed from its URL. Anything else is a
        // local file, with a file: uri cut to its path.
        if (item.isAsset()) {
            in = getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        // The input is opened before the try but declared as its first resource, so it is closed
        // even when creating the output fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * @return the media store's uri of the file, which is marked as a sound of the type
     */
    private Uri register(File file, AudioItem item, int type) throws IOException {
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Removes any row for the same path first, so setting the same track again doesn't leave
        // duplicate entries.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        // Exactly one of the three flags is true for types 1, 2 and 4; any other type sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(table, values);
        // A null insert becomes an IOException so the caller replies ERROR.
        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }
        return uri;
    }
}
