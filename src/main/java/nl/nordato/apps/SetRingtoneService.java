package nl.nordato.apps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track, a bundled asset
 * or a file fetched by its URL, is copied to the shared folder for that kind of sound and
 * registered with the media store; then RINGTONE_SET, or ERROR, is broadcast.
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
            File file = copyToSharedStorage(item, folder, ringtoneType);
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, register(file, item, ringtoneType));
            broadcast = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast = new Intent(ACTION_ERROR);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * An asset's uri is relative to the playlist folder; any other uri is a URL.
     */
    private File copyToSharedStorage(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directory = ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : ringtoneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
        target.getParentFile().mkdirs();
        String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
        return target;
    }

    private Uri register(File file, AudioItem item, int ringtoneType) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }
        return uri;
    }
}
