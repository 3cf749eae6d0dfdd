package com.mivorio.dev640283.app689867;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track to the shared Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type. The screens hear the result through a
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev640283.app689867.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev640283.app689867.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev640283.app689867.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev640283.app689867.SetRingtoneService.ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev640283.app689867.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev640283.app689867.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item or uri fails inside the try as a RuntimeException and is reported through
        // BROADCAST_ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Any type other than notification or alarm is copied to the Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            File file = copyTrack(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            // This runs last because the default is the MediaStore uri, which exists only after
            // the copy is indexed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent setIntent = new Intent(BROADCAST_RINGTONE_SET);
            // Every category on a broadcast must be in a receiver's filter, so receivers must list
            // CATEGORY_DEFAULT.
            setIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(setIntent);
        } catch (IOException | RuntimeException e) {
            // Missing files, storage or settings permissions refused (SecurityException) and a
            // MediaStore that rejects the row all end here.
            e.printStackTrace();
            Intent errorIntent = new Intent(BROADCAST_ERROR);
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // getMessage() may be null, for example for a NullPointerException.
            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            sendBroadcast(errorIntent);
        }
    }

    /**
     * Copies the track into the public folder for the type, keeping its file name, and replaces
     * a file of that name already there.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is ignored; when the folder is missing, FileOutputStream throws an
        // IOException.
        dir.mkdirs();
        // Tracks with the same file name share one target, so the later copy replaces the earlier
        // one.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // Both streams are closed even when the copy fails, which can leave a partial file.
        try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * Assets are read through the playlist folder, as the screens do; a plain path is a file, an
     * http(s) url is fetched, and any other uri goes through the content resolver.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "music" and uri "a.mp3" the path is "music/a.mp3"; a null or empty
            // folder leaves the uri alone.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(assetPath);
        }
        Uri uri = Uri.parse(item.uri);
        String scheme = uri.getScheme();
        // No scheme means a plain file path.
        if (scheme == null) {
            return new FileInputStream(item.uri);
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return new URL(item.uri).openStream();
        }
        return getContentResolver().openInputStream(uri);
    }

    /**
     * Adds the copied file as a sound of the given type only, and returns its MediaStore uri.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        // The shared folders are on the primary external storage.
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A row left from setting the same file before is dropped, since DATA must be unique.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        String name = file.getName();
        // "Song.MP3" gives "mp3". A name without a dot is used whole, and an unknown extension
        // gives a null MIME type.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Only the flag of the given type is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            // Turning a null insert into an IOException sends it to the error broadcast.
            throw new IOException(getString(R.string.unable_to_add_to_media_store, path));
        }
        return uri;
    }
}
