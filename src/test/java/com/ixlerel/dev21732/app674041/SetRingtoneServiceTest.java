/*
 * Runs SetRingtoneService under Robolectric and checks the local broadcasts it sends. Each test
 * builds the service from an intent that carries an audio item, a folder and a ringtone type. It
 * runs the handler on the test thread, then idles the main looper so a receiver records each
 * broadcast's action name. One test checks that a bundled asset is copied into the media store
 * under the folder for each sound type and becomes that type's system default. The other checks
 * that a file that cannot be read gives a single error broadcast.
 */
package com.ixlerel.dev21732.app674041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Shared prefix of the service's action and extra names; the receiver strips it, so recorded
     * actions read as bare suffixes such as RINGTONE_SET.
     */
    private static final String P = "com.ixlerel.dev21732.app674041.SetRingtoneService.";
    /**
     * Asset folder passed with the item; the first test also opens the asset under this path to
     * learn the size the copy must have.
     */
    private static final String FOLDER = "Audioplayer_1613007531_13961c0b5f/playlist_2";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Suffixes of the broadcasts heard during one test, in arrival order; tests compare its
     * toString form.
     */
    private final List<String> received = new ArrayList<>();
    private BroadcastReceiver receiver;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A broadcast matches only if each of its categories is in the filter, so adding
        // CATEGORY_DEFAULT lets intents that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, an action of P + "ERROR" is recorded as "ERROR".
                received.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static singleton: this test's receiver must not hear the next one
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Handles one intent synchronously: create() then handleIntent() does the work on this thread,
     * so the broadcasts are queued before the idle.
     */
    private void run(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", FOLDER)
                .putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Idling the main looper delivers the queued local broadcasts, so received is complete
        // when run returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesDefaultSoundOfEachType() throws IOException {
        // The three arrays are parallel: index i pairs a ringtone type with the settings key it
        // should update and the public directory its copy should land in.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        AudioItem item = new AudioItem("Beep", null, "beep_short.ogg", AudioItem.Type.ASSET);
        // The asset stream's available() serves as the expected byte length of the copy.
        int size = app.getAssets().open(FOLDER + "/beep_short.ogg").available();
        for (int i = 0; i < types.length; i++) {
            run(item, types[i]);
            // The setting holds a content URI of the inserted media row; the same URI is queried
            // for its path and opened to read the copy.
            Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), settings[i]));
            try (Cursor row = app.getContentResolver().query(uri,
                    new String[] {MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null);
                 InputStream copy = app.getContentResolver().openInputStream(uri)) {
                assertTrue(row.moveToFirst());
                // A RELATIVE_PATH beginning with the type's directory shows that the copy went to
                // that type's folder.
                assertTrue(row.getString(0).startsWith(folders[i]));
                assertEquals(size, copy.available());
            }
        }
        // Three runs give three success broadcasts and no error.
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", received.toString());
    }

    @Test
    public void unreadableItemGivesError() {
        // An absolute path that does not exist, given as type FILE, so the service cannot open it.
        run(new AudioItem("Gone", null, "/no/such/file.ogg", AudioItem.Type.FILE), RingtoneManager.TYPE_RINGTONE);
        assertEquals("[ERROR]", received.toString());
    }
}
