package nl.nordato.apps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track, a bundled asset
 * or a file fetched by its URL, is registered with the media store in the shared folder for that
 * kind of sound and copied there; then RINGTONE_SET, or ERROR, is broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "nl.nordato.apps.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "nl.nordato.apps.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "nl.nordato.apps.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "nl.nordato.apps.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "nl.nordato.apps.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, store(item, folder, ringtoneType));
            broadcast = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent(ACTION_ERROR);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Registers the track with the media store, in the shared folder for that kind of sound, and
     * writes it there. From Android 10 on the media store places the file, which apps may not
     * name; before that the entry names the file. An asset's uri is relative to the playlist
     * folder; any other uri is a URL.
     */
    private Uri store(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directory = ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : ringtoneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            target.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
             OutputStream out = getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
        return uri;
    }
}
