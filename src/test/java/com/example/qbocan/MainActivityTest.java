/*
 * Robolectric tests that drive MainActivity through faked BLE advertisements, widget clicks and a
 * loopback FlashAir server. setUp builds the card server first and points the HTTP proxy at it, so
 * every upload the activity makes reaches the card folder; only then is the activity built.
 * Helpers replay advertisement records into the adapter's scan callbacks and fill the registration
 * form, and tests check toasts, the registration file, files stored on the card and the captured
 * MediaPlayer shadow. tearDown stops the server and clears the proxy settings so no later test
 * sends to a closed port.
 */
package com.example.qbocan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.blescan.R;

import flashair.FlashAirCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Views that must be visible while remote_check is checked and invisible otherwise.
     */
    private static final int[] REMOTE_VIEWS = {R.id.remote_text, R.id.remote_code, R.id.reg_button,
            R.id.voice_check, R.id.time_text, R.id.voice_time};
    private FlashAirCard card;
    private File cardFolder;
    private File registered;
    private ShadowMediaPlayer player;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Uptime taken just before the activity is built, so a test can idle to an exact offset from
     * creation.
     */
    private long created;

    @Before
    public void setUp() throws IOException {
        // The activity writes its registrations to qboscan.dat here; the folders are made first so
        // that file can be created.
        File ninshiki = new File(Environment.getExternalStorageDirectory(), "voice/Ninshiki");
        ninshiki.mkdirs();
        registered = new File(ninshiki, "qboscan.dat");
        cardFolder = Files.createTempDirectory("flashair").toFile();
        card = new FlashAirCard(cardFolder);
        // All plain HTTP from the activity goes to the card server's loopback port, whatever host
        // it names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(card.port()));
        // The upload task runs where it is started, so its result is posted before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Keeps the shadow of the most recent MediaPlayer created, so tests can read its data
        // source and state; it stays null until the activity creates one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        created = SystemClock.uptimeMillis();
        // setup() takes the activity through create, start, resume and visible, which schedules
        // its delayed scan start.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        card.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Advances the main looper's clock, running every task that falls due in that time.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idling one second first ensures the delayed scan has registered its callback; each callback
     * then gets the record with a null device and RSSI -60, and idle(0) runs whatever the
     * callbacks posted.
     */
    private void scan(byte... record) {
        idle(1000);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks()) {
            callback.onLeScan(null, -60, record);
        }
        idle(0);
    }

    /**
     * Builds a record of length 6, type 0xFF, a zero byte, then counter and code big-endian:
     * advertise(0x0102, 0x12AB) sends 06 FF 00 01 02 12 AB and shows count 258 and code 12AB.
     */
    private void advertise(int counter, int code) {
        scan((byte) 0x06, (byte) 0xFF, (byte) 0x00, (byte) (counter >> 8), (byte) counter,
                (byte) (code >> 8), (byte) code);
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    /**
     * A null time unchecks voice_check and clears the time field.
     */
    private void register(String number, String time) {
        ((CheckBox) view(R.id.remote_check)).setChecked(true);
        view(R.id.remote_code).setText(number);
        ((CheckBox) view(R.id.voice_check)).setChecked(time != null);
        view(R.id.voice_time).setText(time == null ? "" : time);
        view(R.id.reg_button).performClick();
    }

    /**
     * Fields are cleared afterwards so a test can see whether the activity refills them from the
     * record.
     */
    private void register1234As300() {
        advertise(1, 0x1234);
        register("300", "5");
        view(R.id.remote_code).setText("");
        view(R.id.voice_time).setText("");
        ((CheckBox) view(R.id.voice_check)).setChecked(false);
    }

    private String play0123() {
        String path = Environment.getExternalStorageDirectory().getPath() + "/voice/D231300525446/DS034.MP3";
        // Media info with a 1000 ms duration lets the shadow player accept this path as a data
        // source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((CheckBox) view(R.id.sound_check)).setChecked(true);
        advertise(1, 0x0123);
        return path;
    }

    @Test
    public void launchShowsScreenAndStartsScanAfterOneSecond() {
        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        assertEquals("", view(R.id.scan_code).getText().toString());
        assertEquals(Environment.getExternalStorageDirectory().getPath(), MainActivity.m_DataFolder);
        // At 999 ms after creation no scan has started; one more millisecond starts it.
        idle(created + 999 - SystemClock.uptimeMillis());
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        idle(1);
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
    }

    @Test
    public void advertisementShowsCounterAndCodeAndOthersAreIgnored() {
        advertise(0x0102, 0x12AB);
        assertEquals("258", view(R.id.scan_count).getText().toString());
        assertEquals("12AB", view(R.id.scan_code).getText().toString());
        // The first record has length 5 and the second type 0xFE, so neither may change the shown
        // values.
        scan((byte) 0x05, (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x07, (byte) 0x56, (byte) 0x78);
        scan((byte) 0x06, (byte) 0xFE, (byte) 0x00, (byte) 0x00, (byte) 0x07, (byte) 0x56, (byte) 0x78);
        assertEquals("258", view(R.id.scan_count).getText().toString());
        assertEquals("12AB", view(R.id.scan_code).getText().toString());
    }

    @Test
    public void remoteCheckShowsAndHidesRegistrationViews() {
        CheckBox remote = (CheckBox) view(R.id.remote_check);
        for (boolean checked : new boolean[] {true, false}) {
            remote.setChecked(checked);
            for (int id : REMOTE_VIEWS) {
                assertEquals(checked ? View.VISIBLE : View.INVISIBLE, activity.findViewById(id).getVisibility());
            }
        }
    }

    @Test
    public void registerWritesRecordAndUpdatesItInPlace() throws IOException {
        advertise(1, 0x1234);
        register("300", "5");
        assertEquals("認識語番号を登録しました", ShadowToast.getTextOfLatestToast());
        // A record is 8 bytes: the code as four ASCII characters, the time 5 as 00 05, then number
        // 300 as 01 2C, both big-endian.
        assertArrayEquals(new byte[] {'1', '2', '3', '4', 0, 5, 0x01, 0x2C}, Files.readAllBytes(registered.toPath()));
        register("301", null);
        advertise(2, 0x5678);
        register("7", null);
        // Re-registering 1234 rewrote its record in place (time 0, 301 as 01 2D); 5678 was
        // appended with number 7.
        assertArrayEquals(new byte[] {'1', '2', '3', '4', 0, 0, 0x01, 0x2D, '5', '6', '7', '8', 0, 0, 0, 7},
                Files.readAllBytes(registered.toPath()));
    }

    @Test
    public void registerChecksShowTheirToastAndWriteNothing() {
        // Each case trips one check, with a code received only after the first; after every case a
        // code is advertised, so later cases fail on the form alone.
        String[][] cases = {{"300", "5", "受信コードが取得されていません"}, {"", null, "認識語番号が入力されていません"},
                {"0", null, "認識語番号が間違っています"}, {"3", "", "音声再生時間が入力されていません"},
                {"3", "0", "音声再生時間が間違っています"}};
        for (String[] check : cases) {
            register(check[0], check[1]);
            assertEquals(check[2], ShadowToast.getTextOfLatestToast());
            advertise(1, 0x1234);
        }
        assertFalse(registered.exists());
    }

    @Test
    public void newCounterSendsRegisteredNumberToCard() throws IOException {
        register1234As300();
        // The counter changing from 1 to 2 for a registered code triggers the upload and refills
        // the form from the record.
        advertise(2, 0x1234);
        assertEquals("認識語番号を登録しました", ShadowToast.getTextOfLatestToast());
        assertEquals("300", view(R.id.remote_code).getText().toString());
        assertEquals("5", view(R.id.voice_time).getText().toString());
        assertTrue(((CheckBox) view(R.id.voice_check)).isChecked());
        // Number 300 appears little-endian as 2C 01; the ADDON folder shows where the activity set
        // the card's upload folder.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF, 0x2C, 0x01, 0x0A, 0x00, 0x19, 0x00, (byte) 0xFF,
                (byte) 0xFF, 0, 0, 0, 0, 0, 0}, Files.readAllBytes(new File(cardFolder, "ADDON/REMOTE.LOG").toPath()));
    }

    @Test
    public void unregisteredCodeIsNotSent() {
        register1234As300();
        // Code 5678 has no record, so nothing is sent and ADDON is never made.
        advertise(2, 0x5678);
        assertEquals("受信コードが登録されていません", ShadowToast.getTextOfLatestToast());
        assertEquals("", view(R.id.remote_code).getText().toString());
        assertFalse(new File(cardFolder, "ADDON").exists());
    }

    @Test
    public void unreachableCardShowsToast() {
        register1234As300();
        // With the server stopped, the proxied connection fails before the upload.
        card.stop();
        advertise(2, 0x1234);
        assertEquals("Flash Airと接続できません。\nWi-Fi設定を確認してください", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newCounterPlaysFileChosenFromCode() {
        String path = play0123();
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // The counter stays at 1, so this advertisement must not replace the playing file.
        advertise(1, 0x0001);
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
    }

    @Test
    public void closeReleasesPlayerAndStopsScan() {
        // An activity closed before its scan starts must not start it later.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        play0123();
        controller.destroy();
        // END is the state the shadow reaches after release.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }
}
