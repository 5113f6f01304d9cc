/*
 * Scans for BLE advertisements and, when a new packet ID arrives, matches the packet's 4-digit
 * code against a table of 8-byte records cached from a file on external storage. The code is then
 * sent as a 16-byte log file to a FlashAir host over HTTP, or a sound is played, or both,
 * depending on two checkboxes. The register button writes or updates the record for the current
 * code. The scan callback, the button and the upload task all share the cached table `mNinshiki`,
 * the last packet ID `send_id` and the text shown in the `scan_code` view, which later steps read
 * back as their input.
 */
package com.example.qbocan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.blescan.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class MainActivity extends Activity {
    private Context mCon;
    public static final String NINSHI_FOLDER = "/voice/Ninshiki/";
    /**
     * Registration table file, read from and written to under `m_DataFolder + NINSHI_FOLDER`.
     */
    private static final String file_name = "qboscan.dat";
    /**
     * Delay in milliseconds before the scan starts; the scan itself is not time-limited and runs
     * until `onDestroy`.
     */
    private static final long SCAN_PERIOD = 1000;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;

    private static final String VOICE_FOLDER = "/voice/";
    private static final String VOICE_FILE = "NF01.wav";

    private static String REMOTE_FILENAME = "REMOTE.LOG";
    private static String REMOTE_FOLDERNAME = "ADDON";
    private static String FLASHAIR_NAME = "flashair";
    /**
     * Length of the payload built by `SendFlashAir`; uploads longer than this get result code 2 in
     * `UploadLogFile`.
     */
    private static int REMOTE_SIZE = 16;
    /**
     * Divisor and dividend in the voice fields of `SendFlashAir`: 2000 / 1000 = 2 per voice unit,
     * and 1000 / 40 = 25.
     */
    private static short REMOTE_INTERVAL = 1000;
    private static String UPLOAD_URL = "http://flashair/upload.cgi";
    private static String UPLOAD_CGI = "/upload.cgi";
    public static String m_DataFolder = null;
    /**
     * Packet ID of the last advertisement acted on, so repeats of the same ID trigger the send or
     * sound only once.
     */
    private int send_id = 0;
    /**
     * Cached registration table: 8 bytes per record, with bytes 0-3 holding the scan code
     * characters, byte 5 the voice time and bytes 6-7 the number, big-endian. It stays null until
     * `ReadNinshiki` succeeds.
     */
    private byte[] mNinshiki = null;

    private MediaPlayer m_Player = null;

    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mCon = this;

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mHandler = new Handler();

        // スキャンしたデバイス情報を取得するためのコールバック
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {
                // In BLE advertising data, byte 0 is the length of the first AD structure and byte
                // 1 its type, where 0xFF means manufacturer specific data. This accepts only a
                // 6-byte structure: the type plus payload bytes 2 to 6.
                if (scanRecord[0] == 0x06 && scanRecord[1] == (byte)0xFF) {
                    Log.d("BLEScan","LeScan");
                    // Bytes 3-4 form an unsigned big-endian packet count; for example 0x01, 0x2C
                    // gives 1*256+44 = "300".
                    String msg = String.format("%d", (scanRecord[3] & 0xFF) * 0x100 + (scanRecord[4] & 0xFF));
                    TextView ScanCount = (TextView) findViewById(R.id.scan_count);
                    ScanCount.setText(msg);
                    // Bytes 5-6 become the 4-digit hex code, e.g. 0x12, 0x34 → "1234".
                    // `RemoteSend` and `PlaySound` read this text back from the view.
                    msg = String.format("%02X%02X", scanRecord[5],scanRecord[6]);
                    TextView ScanCode = (TextView) findViewById(R.id.scan_code);
                    ScanCode.setText(msg);
                    // Acts only when the packet ID differs from the last one, so a device
                    // repeating the same advertisement does not resend or replay.
                    if (send_id != scanRecord[3] * 0x100 + scanRecord[4]) {
                        send_id = scanRecord[3] * 0x100 + scanRecord[4];
                        //スキャナッチェックの場合送信
                        CheckBox checkRemote = (CheckBox) findViewById(R.id.remote_check);
                        if (checkRemote.isChecked()) {
                            RemoteSend();
                        }
                        //音声チェックの場合送信
                        CheckBox checkVoice = (CheckBox) findViewById(R.id.sound_check);
                        if (checkVoice.isChecked()) {
                            PlaySound();
                        }
                    }
                }
            }
        };

        // 登録ボタン
        Button RegButton = (Button) findViewById(R.id.reg_button);
        RegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemoteRegister();
            }
        });

        CheckBox remote = (CheckBox) findViewById(R.id.remote_check);
        // Shows or hides the registration widgets with the remote checkbox; INVISIBLE keeps their
        // layout space.
        remote.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int show_hide = View.VISIBLE;
                if (!isChecked) {
                    show_hide = View.INVISIBLE;
                }
                TextView text = (TextView) findViewById(R.id.remote_text);
                text.setVisibility(show_hide);
                text = (TextView) findViewById(R.id.remote_code);
                text.setVisibility(show_hide);
                Button button = (Button) findViewById(R.id.reg_button);
                button.setVisibility(show_hide);
                CheckBox check = (CheckBox) findViewById(R.id.voice_check);
                check.setVisibility(show_hide);
                text = (TextView) findViewById(R.id.time_text);
                text.setVisibility(show_hide);
                text = (TextView) findViewById(R.id.voice_time);
                text.setVisibility(show_hide);
            }
        });

        // Must be set before any scan result arrives, since both the file and sound paths are
        // built from it.
        m_DataFolder = getVoicePath();
        Log.d("BLEScan","scan start");

        // Starts the LE scan `SCAN_PERIOD` ms after creation, using `mHandler` so `onDestroy` can
        // cancel it if it has not run yet.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }, SCAN_PERIOD);

    }

    @Override
    public void onDestroy() {
        if ( m_Player != null ) {
            if (m_Player.isPlaying()) {
                m_Player.stop();
            }
            m_Player.release();
        }

        Log.d("BLEScan","stop");
        // Drops the pending scan start so it cannot run after the scan is stopped on the next
        // line.
        mHandler.removeCallbacksAndMessages(null);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        super.onDestroy();
    }

    //認識コード読み込み
    private int ReadNinshiki() {

        // Stays 0 when the file is missing or unreadable, so callers treat that case as an empty
        // table.
        int len = 0;

        try {
            File file = new File(m_DataFolder + NINSHI_FOLDER, file_name);
            FileInputStream is = new FileInputStream(file);
            // The whole file is read in one call, with `available()` taken as its size. A
            // successful read replaces `mNinshiki`; if opening fails, the previous table is kept.
            len = is.available();
            mNinshiki = new byte[len];
            is.read(mNinshiki);
            is.close();
        } catch (FileNotFoundException error) {
            Toast.makeText(mCon, "受信コードが登録されていません", Toast.LENGTH_LONG).show();
        } catch (IOException error) {
            Toast.makeText(mCon, "登録ファイルの読み込みに失敗しました",Toast.LENGTH_LONG).show();
        }
        return len;
    }

    //簡易無線へデータ送信
    private boolean RemoteSend() {
        TextView text = (TextView) findViewById(R.id.scan_code);
        String scan_data = text.getText().toString();
        int len;
        int i;
        int ninshiki;
        int voice;

        // The table is loaded from the file only on first use; later calls reuse the cache.
        if ( mNinshiki == null) {
            len = ReadNinshiki();
        } else {
            len = mNinshiki.length;
        }

        // Linear search in 8-byte steps, comparing the first four characters of the scan code with
        // bytes 0-3 of each record. When nothing is loaded, `len` is 0 and the loop is skipped.
        for ( i = 0; i < len; i+=8 ) {
            if ( scan_data.charAt(0) == (char)mNinshiki[i] &&
                    scan_data.charAt(1) == (char)mNinshiki[i + 1] &&
                    scan_data.charAt(2) == (char)mNinshiki[i + 2] &&
                    scan_data.charAt(3) == (char)mNinshiki[i + 3] ) {
                break;
            }
        }
        // No matching record: clears the shown number and returns false without uploading.
        if ( i >= len) {
            TextView remote_code = (TextView) findViewById(R.id.remote_code);
            remote_code.setText("");
            Toast.makeText(mCon, "受信コードが登録されていません", Toast.LENGTH_LONG).show();
            return false;
        }
        // Big-endian number from bytes 6-7, e.g. 0x01, 0x2C → 300; byte 5 is the voice time, where
        // 0 means no voice.
        ninshiki = ((mNinshiki[i+6] & 0xFF ) << 8) | (mNinshiki[i + 7] & 0xFF );
        voice = mNinshiki[i+5] & 0xFF;
        TextView remote_code = (TextView) findViewById(R.id.remote_code);
        remote_code.setText(String.valueOf(ninshiki));
        if ( voice > 0 ) {
            TextView time_data = (TextView) findViewById(R.id.voice_time);
            time_data.setText(String.valueOf(voice));
        }
        CheckBox check_voice = (CheckBox) findViewById(R.id.voice_check);
        check_voice.setChecked(voice > 0);

        // Returns whatever `UploadLogFile` returns once the payload has been built.
        return SendFlashAir(ninshiki, voice);
    }

    //認識コード登録
    private boolean RemoteRegister() {
        TextView remote_code = (TextView) findViewById(R.id.remote_code);
        String ninshi = remote_code.getText().toString();
        TextView text = (TextView) findViewById(R.id.scan_code);
        String scan_data = text.getText().toString();
        int no;
        int time = 0;
        int len;
        int i;

        // Validates in order: a scanned code, a number of 1 or more, and, if the voice box is
        // checked, a time of 1 or more. An unchecked voice box leaves the time at 0.
        if ( scan_data.equals("") ) {
            Toast.makeText(mCon, "受信コードが取得されていません", Toast.LENGTH_LONG).show();
            return false;
        }

    //登録ボタンを押す時に、音声設定の有無で、時間の入力をチェック
        if ( ninshi.equals("") ) {
            Toast.makeText(mCon, "認識語番号が入力されていません", Toast.LENGTH_LONG).show();
            return false;
        }
        no = Integer.parseInt(ninshi);
        if ( no < 1 ) {
            Toast.makeText(mCon, "認識語番号が間違っています", Toast.LENGTH_LONG).show();
            return false;
        }
        CheckBox voice = (CheckBox) findViewById(R.id.voice_check);
        if ( voice.isChecked() ) {
            TextView time_data = (TextView) findViewById(R.id.voice_time);
            String time_text = time_data.getText().toString();
            if ( time_text.equals("") ) {
                Toast.makeText(mCon, "音声再生時間が入力されていません", Toast.LENGTH_LONG).show();
                return false;
            }
            time = Integer.parseInt(time_text);
            if (time < 1) {
                Toast.makeText(mCon, "音声再生時間が間違っています", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        if ( mNinshiki == null) {
            len = ReadNinshiki();
        } else {
            len = mNinshiki.length;
        }
        for ( i = 0; i < len; i+=8 ) {
            if ( scan_data.charAt(0) == (char)mNinshiki[i] &&
                    scan_data.charAt(1) == (char)mNinshiki[i + 1] &&
                    scan_data.charAt(2) == (char)mNinshiki[i + 2] &&
                    scan_data.charAt(3) == (char)mNinshiki[i + 3] ) {
                break;
            }
        }
        // Updates an existing record for this code in memory; the whole table is rewritten below
        // either way.
        if ( i < len ) {
            // Only the low 8 bits of the time and 16 bits of the number are kept; e.g. no = 300
            // stores 0x01, 0x2C.
            mNinshiki[i+5] = (byte)(time);
            mNinshiki[i+6] = (byte)((no & 0xFF00) >> 8);
            mNinshiki[i+7] = (byte)(no & 0xFF);
        }

        try {
            File file = new File(m_DataFolder + NINSHI_FOLDER, file_name);
            FileOutputStream os = new FileOutputStream(file);
            // The guard covers a missing table, where `mNinshiki` is null and `len` is 0.
            if ( len > 0 ) {
                os.write(mNinshiki);
            }
            // A new code is appended after the existing records as an 8-byte record, with byte 4
            // left zero.
            if ( i >= len ) {
                byte[] data = new byte[8];
                for (int j = 0; j < 4; j++) {
                    data[j] = (byte) scan_data.charAt(j);
                }
                data[5] = (byte)(time);
                data[6] = (byte)((no & 0xFF00) >> 8);
                data[7] = (byte)(no & 0xFF);
                os.write(data);
            }
            os.close();
        } catch (IOException error) {
            Toast.makeText(mCon, "登録ファイルの書き込みに失敗しました",Toast.LENGTH_LONG).show();
            return false;
        }

        // Reloads the file so the cache includes the appended record; updates were already made in
        // place.
        if ( i >= len ) {
            ReadNinshiki();
        }
        Toast.makeText(mCon, "認識語番号を登録しました", Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Builds the 16-byte payload: bytes 0-1 are a header and bytes 2-3 the number, little-endian
     * (300 → 0x2C, 0x01). For voice = 3, byte 0 becomes 0xFF, bytes 4-5 get (2000/1000)*3 = 6,
     * bytes 6-7 get 1000/40 = 25, and bytes 8-9 get 0xFF. Bytes 10-15 stay zero.
     */
    private boolean SendFlashAir(int ninshi, int voice) {

        byte[] data = new byte[REMOTE_SIZE];
        data[0] = (byte)0xFE;
        data[1] = (byte)0xFF;
        data[2] = (byte)(ninshi % 0x100);
        data[3] = (byte)(ninshi / 0x100);

        if ( voice > 0 ) {
            data[0] = (byte)0xFF;
            short value = (short)((2000 / REMOTE_INTERVAL) * voice);
            data[4] = (byte)(value % 0x100);
            data[5] = (byte)(value / 0x100);
            value = (short)(REMOTE_INTERVAL / 40);
            data[6] = (byte)(value % 0x100);
            data[7] = (byte)(value / 0x100);
            data[8] = (byte)(0xFF);
            data[9] = (byte)(0xFF);
        }
        return UploadLogFile(FLASHAIR_NAME,REMOTE_FILENAME,data);
    }

    /**
     * Always returns true as soon as the task is queued; a failure shows up only as the toast in
     * `onPostExecute`.
     */
    private boolean UploadLogFile( String hostname, String filename, byte[] data ) {

        new AsyncTask<byte[], Void, Integer>() {
            @Override
            protected Integer doInBackground(byte[] ... data) {
                // The task receives two arrays: `data[0]` holds the file name bytes and `data[1]`
                // the payload.
                String url = "http://" + hostname + UPLOAD_CGI;
                String param = "?WRITEPROTECT=OFF" + "&UPDIR=/" + REMOTE_FOLDERNAME;
                // First request: upload.cgi with WRITEPROTECT=OFF and UPDIR=/ADDON. It must answer
                // "SUCCESS" (any case) before the file upload is attempted.
                String rtnStr = FlashAirRequest.getString(url + param);
                if (!rtnStr.toUpperCase(Locale.getDefault()).equals("SUCCESS")) {
                    return -1;
                }
                else if (!FlashAirRequest.upload(url, new String(data[0]), data[1])) {
                    return -2;
                }
                else if ( data[1].length > REMOTE_SIZE ) {
                    return 2;
                }
                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Only the negative codes, -1 for a failed first request and -2 for a failed
                // upload, produce a toast; 1 and 2 are silent.
                if (result < 0) {
                    Toast.makeText(mCon, "Flash Airと接続できません。\nWi-Fi設定を確認してください", Toast.LENGTH_LONG).show();
                }
            }
        }.execute(filename.getBytes(), data);

        return true;
    }

    //音声再生
    private void PlaySound() {

        TextView text = (TextView) findViewById(R.id.scan_code);
        String strScan = text.getText().toString();
        // Hex scan code minus one, e.g. "0105" → 261 - 1 = 260.
        int index = Integer.parseInt(strScan, 16 ) - 1;

        String fname;
        if ( m_Player == null ) {
            m_Player = new MediaPlayer();       // MediaPlayer作成
        }
        // データソースの設定
        fname = m_DataFolder + VOICE_FOLDER + "D2313005254" + String.format("%d",(( index & 0x03F0) >> 7) + 44) + "/" + "DS" + String.format("%03d",index & 0x007F) + ".MP3";
        try {
            m_Player.reset();
            m_Player.setDataSource(fname);
            m_Player.prepare();
            m_Player.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the last 41 characters of each app-specific external files directory and returns the
     * first resulting root that contains `NINSHI_FOLDER + VOICE_FILE`. Paths of 40 characters or
     * fewer are skipped, and if no root matches, the primary external storage path is used.
     */
    private String getVoicePath(){
        File[] files = getExternalFilesDirs(null);
        for (File file : files) {
            int length = file.getAbsolutePath().length();
            if (length > 40) {
                File newfile = new File(file.getAbsolutePath().substring(0, length - 41) + NINSHI_FOLDER + VOICE_FILE);

                if (newfile.exists()) {
                    return file.getAbsolutePath().substring(0, length - 41);
                }
            }
        }
        return Environment.getExternalStorageDirectory().getPath();
    }

}
