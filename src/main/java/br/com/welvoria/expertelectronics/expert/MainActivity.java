/*
 * Runs the main control screen for one connected Bluetooth LE audio device, and also holds a local
 * music player that can replace the button grid. onCreate reads the device extras, binds
 * BluetoothLeService, then finds, sizes and wires the views. For any device other than DEMO it
 * starts a two-second poll that requests RSSI and, when enabled, a voltage reading. Replies arrive
 * through the GATT broadcast receiver, which is registered only between onResume and onPause; it
 * updates the signal and battery icons and stores the voltage extremes in shared preferences.
 * Function buttons open other activities with the same extras, the custom-mode spinner writes a
 * mode command after confirmation, onResume and onDestroy report the session to a server through
 * Volley, and the fragment callbacks at the end feed songs, lists and positions to the player
 * controls.
 */
package br.com.welvoria.expertelectronics.expert;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import br.com.welvoria.expertelectronics.expert.Adapter.ViewPagerAdapter;
import br.com.welvoria.expertelectronics.expert.DB.FavoritesOperations;
import br.com.welvoria.expertelectronics.expert.Fragments.AllSongFragment;
import br.com.welvoria.expertelectronics.expert.Fragments.CurrentSongFragment;
import br.com.welvoria.expertelectronics.expert.Fragments.FavSongFragment;
import br.com.welvoria.expertelectronics.expert.Model.SongsList;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three fragment callback interfaces so the song fragments can pass songs, lists
 * and positions to the player, and View.OnClickListener for the player buttons routed in init.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, AllSongFragment.createDataParse,
        FavSongFragment.createDataParsed, CurrentSongFragment.createDataParsed {

    /**
     * Intent extra keys shared with BLEMainActivity and every settings activity opened from here;
     * the received intent is read again with these keys each time a screen is launched.
     */
    public static final String EXTRAS_DEVICE = "DEVICE";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE_CUSTOM = "CUSTOM";

    boolean forceDisconnect = false;

    RelativeLayout mainButtons, mainPlayer;
    LinearLayout topBar, mainMenu;
    TextView topBarText, memoryFree;
    ImageView MainSignalBarImage;
    ImageView MainVoltageImage;
    TextView MainVoltageText;

    int screenHeight, screenWidth;

    /**
     * True until the spinner's first onItemSelected, which the listener swallows because it comes
     * from preselecting the stored mode, not from the user.
     */
    boolean isLoading = true;
    /**
     * Custom mode index kept as text; it stays "0" for DEMO, otherwise comes from the CUSTOM extra
     * and is parsed in setButtonsAndBar to preselect the spinner.
     */
    private String mCustom = "0";
    /**
     * Start from the position held by BLEMainActivity and are replaced in regUserApp by a newer
     * GPS fix that passes its checks.
     */
    double mLatitude, mLongitude;

    //Buttons
    ImageButton routingButton;
    ImageButton gainButton;
    ImageButton crossoverButton;
    ImageButton limiterButton;
    ImageButton delayButton;
    ImageButton eqinButton;
    ImageButton eqchButton;
    ImageButton phaseButton;
    ImageButton mpButton;
    ImageButton phaseEQButton;
    ImageButton spotifyButton;

    Spinner customSpinner;

    ImageButton saveSettings;

    ImageButton RemoteControlButton;

    ImageButton spectrumAnalyzer;

    ImageButton monitorButton;

    /**
     * Null until onServiceConnected runs, and null again after quitDialog, onServiceDisconnected
     * or onDestroy.
     */
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;
    private String mDeviceName;
    private BluetoothDevice mDevice;
    private boolean mConnected = false;

    //BLE Conection Variables
    private boolean mGatRegistred = false;
    /**
     * Period of the poll runnable in milliseconds.
     */
    int rssiReadTime = 2000;
    android.os.Handler mHandler = new android.os.Handler();

    boolean connectedExpert = false;
    /**
     * Set in onResume and setButtonsAndBar and cleared in onPause; the poll only writes voltage
     * requests while it is true, so they stop while the activity is in the background.
     */
    boolean v0State;

    /**
     * Module type shared through a static across activities; the value FSC_BT646 switches both the
     * write calls and the reply parser to that module's format.
     */
    public static String TIPOBLE = "Natural";
    public static int TIPOBLEW = 0;
    public static int TIPOBLER = 1;

    /**
     * Set after a session report with oper 1 is queued, so that onDestroy sends at most one
     * matching oper 0 report.
     */
    boolean serverExpertUpdate = false;
    public static final String Broadcast_PLAY_NEW_AUDIO = "br.com.welvoria.expertelectronics.expert.AudioPlayer.PlayNewAudio";
    /**
     * Shared preferences file that holds the MaxVoltage and MinVoltage keys.
     */
    public static final String PREFS = "Voltage";
    private ImageButton imgBtnPrev;
    private ImageButton imgBtnNext;
    private ImageButton imgbtnReplay;
    private ImageButton imgBtnSetting;

    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    Runnable runnableMusic;

    private SeekBar seekbarController;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    MediaPlayer mediaPlayer;
    android.os.Handler handler;

    /**
     * Index of the playing song in songList; getSong sets it to -1.
     */
    private int currentPosition;
    private ArrayList<SongsList> songList;
    private int allSongLength;
    private SongsList currSong;

    /**
     * True while the music player replaces the main menu; onBackPressed uses it to go back to the
     * menu instead of offering to quit.
     */
    boolean playerSelected = false;

    private DrawerLayout mDrawerLayout;
    private ImageButton imgBtnPlayPause;
    private Menu menu;
    private String searchText = "";
    /**
     * checkFlag turns true once a song is prepared and gates the player buttons; repeatFlag
     * mirrors MediaPlayer looping; playContinueFlag advances to the next song on completion;
     * playlistFlag is set in fullSongList.
     */
    private boolean checkFlag, repeatFlag, playContinueFlag, playlistFlag;
    /**
     * True while the favorites icon shows the outline, meaning the next tap adds the current song.
     */
    private boolean favFlag = true;
    private final int MY_PERMISSION_REQUEST = 100;

    /**
     * Collects FSC_BT646 reply fragments until one whose last line contains 0A ends the message.
     */
    String BLEResponse = "";
    /**
     * Set just before the spinner is reset in code after a declined change, so the resulting
     * onItemSelected is consumed without opening the dialog again.
     */
    boolean changeSpinner = false;

    /**
     * Static switch for the voltage part of the poll, set by setButtonsAndBar from the device
     * name.
     */
    public static boolean readVolt = false;

    /**
     * Pending message passed in from outside through these statics; onResume shows it at most once
     * and then clears all three.
     */
    public static String notificationLang;
    public static String notificationData;
    public static String notification;
    /**
     * True from onCreate or onResume until onPause or onDestroy.
     */
    public static boolean isAppRunning = false;
    /**
     * Hex-text payload that the poll writes through writeFSC_BT646 in place of the raw request
     * bytes.
     */
    String stHexV = "56 3B 0D 0A";
    /**
     * When true the PhaseEQ button is hidden; when false PhaseEQ is shown and the voltage views
     * are hidden instead.
     */
    public static boolean isPX = true;
    /**
     * Set by the receiver on ACTION_GATT_SERVICES_DISCOVERED; the poll sends no voltage request
     * before then.
     */
    public static boolean isServiceDiscovered = false;

    /**
     * Reports free memory inside the current heap in whole megabytes using integer division.
     * Anything under 1 MB, for example 800000 bytes, divides to 0 and shows the low-memory warning
     * instead.
     */
    private void showMemoryFree() {
        final Runtime runtime = Runtime.getRuntime();

        final long freeSize = runtime.freeMemory();
        final int freeSizeInt = (int) (freeSize / (1024 * 1024));

        if (freeSizeInt > 0)
            memoryFree.setText("Memory Free:  " + (freeSizeInt) + "MB");
        else
            memoryFree.setText("WARNING: Memory low");
    }

    /**
     * Poll that re-posts itself on mHandler every rssiReadTime ms, whether or not the service is
     * bound, until removeCallbacks in quitDialog or onDestroy. Each run asks for RSSI. The voltage
     * request is added only when v0State, readVolt and isServiceDiscovered are all true, so it
     * waits for service discovery and pauses while the activity is paused.
     */
    final Runnable runnable = new Runnable() {

        @Override
        public void run() {
            Log.e("MainActivity", "Runnable ativo");
            if (mBluetoothLeService != null) {
                mBluetoothLeService.readDeviceRssi(mDevice);
                Log.e("VOLT 1", String.valueOf(v0State));
                Log.e("VOLT 2", String.valueOf(mBluetoothLeService));
                Log.e("VOLT 3", String.valueOf(isServiceDiscovered));
                if (v0State && readVolt && isServiceDiscovered) {

                    byte[] bytes = "V0;".getBytes();

                    // FSC_BT646 modules take the hex-text payload through their own write call;
                    // all other modules get the raw bytes.
                    if (MainActivity.TIPOBLE.equals("FSC_BT646")) {
                        mBluetoothLeService.writeFSC_BT646(mBluetoothLeService.getmBluetoothCharacteristic(), stHexV);
                    } else {
                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                    }

                }
            }
            // Posting again only at the end keeps a single chain alive; posting the runnable from
            // anywhere else as well would start a second chain running in parallel.
            mHandler.postDelayed(this, rssiReadTime);
        }
    };

    /**
     * Reads characteristic 1 of the third service reported by the GATT service, and only once more
     * than two services are known. The receiver calls it after a Write report whose line starts
     * with V, and the reply comes back as a Read broadcast.
     */
    private void readEValue() {
        if (mBluetoothLeService != null && mBluetoothLeService.getSupportedGattServices().size() > 2) {
            mBluetoothLeService.readCharacteristic(
                    mBluetoothLeService.getSupportedGattServices().get(2).getCharacteristics().get(1));
        }
    }

    /**
     * Registers the GATT receiver and sets mGatRegistred so onDestroy knows whether to unregister.
     * It re-enables the voltage part of the poll and shows any pending notification. For a real
     * device it also queues the oper 1 session report.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.isAppRunning = true;
        v0State = true;
        pgsBar.setVisibility(View.GONE);
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        mGatRegistred = true;

        // The check passes when either language is unknown, when both contain pt, or when the
        // notification language contains enr and the device language does not contain pt. Example:
        // notificationLang pt with device language en fails, so nothing is shown, yet the fields
        // are still cleared below.
        if (notification != null) {
            String localeString = System.getProperty("user.language");
            boolean flag = localeString == null || notificationLang == null || ((notificationLang.contains("pt") && localeString.contains("pt")) ||
                    (notificationLang.contains("enr") && !localeString.contains("pt")));
            if (flag) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialog);
                builder.setTitle("MESSAGE");
                builder.setMessage(notification);
                // Copied into a final local because the button listener runs later, after the
                // static has been cleared.
                final String finalNotificationData = notificationData;
                if (finalNotificationData != null)
                    builder.setPositiveButton("GO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(finalNotificationData));
                            notificationData = null;
                            startActivity(intent);
                        }
                    });

                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                // Once the message is on screen, all notifications of this app are removed from
                // the status bar.
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancelAll();

            }
            // Cleared whether or not the message was shown, so the same message is never offered
            // twice.
            notification = null;
            notificationLang = null;
            notificationData = null;
        }

        if (!mDeviceName.equals("DEMO")) {
            try {
                regUserApp(1, mDeviceAddress);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors onResume. The receiver is unregistered and the flag cleared so onDestroy does not
     * unregister it again, and voltage requests stop while RSSI polling goes on.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGattUpdateReceiver);
        mGatRegistred = false;
        v0State = false;
        MainActivity.isAppRunning = false;
    }

    /**
     * Confirmation dialog opened by back; No only dismisses it. The neutral button ends the
     * session and returns to BLEMainActivity with FLAG_ACTIVITY_CLEAR_TOP, forwarding the name,
     * the address and the String.valueOf text of the device parcelable.
     */
    public void quitDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setIcon(
                android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.close_app);
        builder.setMessage(getString(R.string.close_app_confirm));
        builder.setNegativeButton(R.string.no, null);
        builder.setNeutralButton(R.string.disconect, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                // DEMO never binds to a device, so there is nothing to disconnect. For a real
                // device the poll is removed before the service reference is dropped.
                if (!mDeviceName.equals("DEMO")) {
                    mBluetoothLeService.disconnect();
                    forceDisconnect = true;
                    mHandler.removeCallbacks(runnable);
                    mBluetoothLeService = null;
                }

                Intent i = new Intent(getApplicationContext(), BLEMainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra(EXTRAS_DEVICE, String.valueOf(getIntent().getExtras().getParcelable(EXTRAS_DEVICE)));
                i.putExtra(EXTRAS_DEVICE_NAME, getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
                i.putExtra(EXTRAS_DEVICE_ADDRESS, getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS));
                startActivity(i);
                finish();
            }
        });
        builder.show();
    }

    /**
     * Tears down in a fixed order: stop the poll, disconnect, send the oper 0 report (only if an
     * oper 1 went out), unregister the receiver only if onPause has not done so, then unbind the
     * service bound in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!mDeviceName.equals("DEMO")) {
            mHandler.removeCallbacks(runnable);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.disconnect();
            }
            try {
                regUserApp(0, mDeviceAddress);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException, hence
        // the flag.
        if (mGatRegistred)
            unregisterReceiver(mGattUpdateReceiver);
        Log.e("Destroy", "linha 219");
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
        MainActivity.isAppRunning = false;
    }

    /**
     * Order matters here. getComponents must find the views before getScreenSize and
     * setButtonsAndBar size them. setButtonsAndBar must select the stored custom mode before
     * setButtonsListener, whose spinner listener captures the selected position when it is
     * created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Looked up first because onResume hides it.
        pgsBar = findViewById(R.id.pBar);

        final Intent intent = getIntent();
        mDevice = intent.getParcelableExtra(EXTRAS_DEVICE);
        mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
        mLatitude = BLEMainActivity.mLatitude;
        mLongitude = BLEMainActivity.mLongitude;
        // DEMO keeps mCustom at 0 and skips the rating prompt.
        if (!mDeviceName.equals("DEMO")) {
            mCustom = intent.getStringExtra(EXTRAS_DEVICE_CUSTOM);
            System.out.println("Custom: " + mCustom);
            rateThisApp();
        }
        // BIND_AUTO_CREATE creates the service if needed, but mBluetoothLeService stays null until
        // onServiceConnected runs, so nothing below may use it.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        getComponents();
        getScreenSize();
        setButtonsAndBar();
        setButtonsListener();
        // A delay of 0 runs the first poll on the next pass of the main message loop.
        if (!mDeviceName.equals("DEMO")) {
            mHandler.postDelayed(runnable, 0);
        }
        MainActivity.isAppRunning = true;
        System.out.println("MainActivity Started");

    }


    /**
     * Hands AppRate thresholds of 3 install days and 10 launches, plus a 1-day remind interval,
     * then lets the library decide whether the rating dialog is due. The button callback only logs
     * which button was pressed.
     */
    private void rateThisApp() {
        AppRate.with(this)
                .setInstallDays(3)
                .setLaunchTimes(10)
                .setRemindInterval(1)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                        Log.e("ativando","comandos");
                        Log.d(MainActivity.class.getName(), Integer.toString(which));
                    }
                })
                .monitor();

        AppRate.showRateDialogIfMeetsConditions(this);
    }

    /**
     * Builds a JSON body and POSTs it through the Volley queue of the Handler singleton. op 1,
     * from onResume, adds phone build data, the best known position and a reverse-geocoded
     * address. op 0, from onDestroy, sends only the identity fields, and only after an op 1 went
     * out. Responses and errors are only printed.
     */
    private void regUserApp(int op, String Mac) throws JSONException {
        JSONObject postData = new JSONObject();
        String mDeviceID = "";
        String mManufacture = "";
        String mModel = "";
        String mVersion = "";

        // The MAC address is the unique key; the messaging token and language come from statics on
        // BLEMainActivity.
        postData.put("uniqueID", Mac);
        postData.put("oper", String.valueOf(op));
        postData.put("idFirebase", BLEMainActivity.TokenFirebase);
        postData.put("language", BLEMainActivity.Language);
        JsonObjectRequest jsonObjectRequest;
        if (op == 1) {

            GPSTracker gps = new GPSTracker(MainActivity.this);

            // Check if GPS enabled
            if (gps.canGetLocation()) {

                // Example: a fix of latitude 0 and longitude 0 sums to 0 and is discarded, keeping
                // the previous position.
                Double dbLatitude = gps.getLatitude();
                Double dbLongitude = gps.getLongitude();

                // Keep the new position only when it is valid and has changed
                if ((dbLatitude + dbLongitude) != 0) {
                    if ((dbLatitude != mLatitude) || (dbLongitude != mLongitude)) {
                        mLatitude = gps.getLatitude();
                        mLongitude = gps.getLongitude();
                    }
                }
            }
            gps.stopUsingGPS();

            // Build.ID, manufacturer, model and SDK level describe the phone; the SDK level is
            // sent under the key device.
            mDeviceID = Build.ID;
            mManufacture = Build.MANUFACTURER;
            mModel = Build.MODEL;
            mVersion = String.valueOf(Build.VERSION.SDK_INT);

            String mAddressString = "";
            String mCityString = "";
            String mStateString = "";
            String mCountryString = "";


            // Reverse geocoding is skipped when either coordinate is 0. On an empty result or an
            // IOException the four address strings stay empty and are still sent.
            if ((mLongitude != 0) && (mLatitude != 0)) {
                Geocoder geocoder = new Geocoder(getApplicationContext());
                List<Address> addresses;
                try {
                    addresses = geocoder.getFromLocation(mLatitude, mLongitude, 1);
                    if (addresses.size() > 0) {
                        mCityString = addresses.get(0).getSubAdminArea();
                        mStateString = addresses.get(0).getAdminArea();
                        mCountryString = addresses.get(0).getCountryName();
                        mAddressString = addresses.get(0).getAddressLine(0);
                    }


                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("--------------------------------------------------- GPS IDENTIFICACAO --------------------------------------------------");
            System.out.println(BLEMainActivity.Language);
            postData.put("device", mVersion);
            postData.put("deviceID", mDeviceID);
            postData.put("manufacture", mManufacture);
            postData.put("model", mModel);
            postData.put("app", "app");
            // The version reported to the server is this fixed string.
            postData.put("appVersion", "4.01");
            postData.put("latitude", mLatitude);
            postData.put("longitude", mLongitude);
            postData.put("address", mAddressString);
            postData.put("city", mCityString);
            postData.put("state", mStateString);
            postData.put("country", mCountryString);

            jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://www.vendor.example/app/webroot/api/single_read.php", postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                            System.out.println(response);
                            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    System.out.println("ERROR %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                    System.out.println(error);

                }
            }) {
            };

            Handler.getInstance(this.getApplicationContext()).addToRequestQue(jsonObjectRequest);
            // Arms the matching oper 0 report for onDestroy.
            serverExpertUpdate = true;

        } else if (serverExpertUpdate) {
            // Reached only after an oper 1 in this activity instance, and the flag is cleared
            // right after queueing, so at most one oper 0 follows each oper 1.
            jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://www.vendor.example/app/webroot/api/single_read.php", postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                            System.out.println(response);
                            System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    System.out.println("ERROR %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
                    System.out.println(error);

                }
            }) {
            };

            Handler.getInstance(this.getApplicationContext()).addToRequestQue(jsonObjectRequest);
            serverExpertUpdate = false;
        }
    }

    /**
     * Maps RSSI in dBm to one of five bar images: -50 and above shows 4 bars, down to -70 shows 3,
     * down to -85 shows 2, down to -95 shows 1, and below -95 shows 0. Example: -72 is below -70
     * but not below -85, so connection2 is shown. Text that is not an integer makes parseInt throw
     * NumberFormatException.
     */
    private void setRssiValueAndImage(String rssi) {
        int rssiValue = Integer.parseInt(rssi);
        if (rssiValue >= -50) {
            MainSignalBarImage.setImageResource(R.drawable.connection4);
        } else if ((rssiValue < -50) && (rssiValue >= -70)) {
            MainSignalBarImage.setImageResource(R.drawable.connection3);
        } else if ((rssiValue < -70) && (rssiValue >= -85)) {
            MainSignalBarImage.setImageResource(R.drawable.connection2);
        } else if ((rssiValue < -85) && (rssiValue >= -95)) {
            MainSignalBarImage.setImageResource(R.drawable.connection1);
        } else if (rssiValue < -95) {
            MainSignalBarImage.setImageResource(R.drawable.connection0);
        }
    }

    /**
     * Picks one of four battery images with upper bounds of 10, 11 and 11.5 V, writes the value
     * with a v suffix, then passes it on for min/max tracking. Example: 11.2 is above 11 and at
     * most 11.5, so battery3 is shown and the text reads 11.2v.
     */
    private void setBattery(Float val) {
        if (val <= 10f) {
            MainVoltageImage.setImageResource(R.drawable.battery1);
        } else if ((val > 10f) && (val <= 11f)) {
            MainVoltageImage.setImageResource(R.drawable.battery2);
        } else if ((val > 11f) && (val <= 11.5f)) {
            MainVoltageImage.setImageResource(R.drawable.battery3);
        } else if (val > 11.5f) {
            MainVoltageImage.setImageResource(R.drawable.battery4);
        }
        MainVoltageText.setText(val + "v");
        setMaxMinVoltage(val);
    }

    /**
     * Only readings from 10 to 15 V inclusive are recorded. A stored extreme is only widened,
     * never narrowed. The defaults 0 and 50, as in Limiter, make the first reading both extremes.
     * commit() writes synchronously on the calling thread.
     */
    private void setMaxMinVoltage(Float val) {
        SharedPreferences maxVSPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        Float floatMax = maxVSPreferences.getFloat("MaxVoltage", 0f);

        SharedPreferences minVSPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        Float floatMin = minVSPreferences.getFloat("MinVoltage", 50f);

        // Example: with a stored max of 12.0 and min of 11.0, a reading of 12.6 replaces only the
        // max, while 9.8 is outside the range and changes nothing.
        if ((val <= 15f) && (val >= 10f)) {
            if (val > floatMax) {
                SharedPreferences.Editor maxEditor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
                maxEditor.putFloat("MaxVoltage", val);
                // Apply the edits
                maxEditor.commit();
            }
            if (val < floatMin) {
                SharedPreferences.Editor minEditor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
                minEditor.putFloat("MinVoltage", val);


                minEditor.commit();
            }
        }
    }

    /**
     * Fills mBluetoothLeService once binding completes; if the service cannot initialize
     * Bluetooth, the activity finishes.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e("Service connect", "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only a disconnect of BluetoothLeService itself clears the reference; the poll and
            // readEValue check for null before each use.
            if (componentName.getShortClassName().equals(".BluetoothLeService")) {
                mBluetoothLeService = null;
                Log.e("Service connect", "Bluetooth disconnected");
            }
        }
    };

    /**
     * Dispatches BLE broadcasts by action string. Connect and service discovery set flags, and
     * disconnect returns to BLEMainActivity. Data broadcasts carry text in EXTRA_DATA, which is
     * parsed as RSSI, as an FSC_BT646 message or as a plain read or write report.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i("Action", action);
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
                // Same navigation as the quit dialog: back to BLEMainActivity with the extras
                // forwarded, then this activity finishes.
                Intent i = new Intent(getApplicationContext(), BLEMainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra(EXTRAS_DEVICE, String.valueOf(getIntent().getExtras().getParcelable(EXTRAS_DEVICE)));
                i.putExtra(EXTRAS_DEVICE_NAME, getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
                i.putExtra(EXTRAS_DEVICE_ADDRESS, getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS));
                startActivity(i);
                finish();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                isServiceDiscovered = true;
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                String exData = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");

                if (exData == null) {
                    return;
                }
                // RSSI reports start with r and carry the value after the first colon. Example:
                // r:-72 yields -72 for setRssiValueAndImage.
                if (exData.charAt(0) == 'r') {
                    String rssiData[] = exData.split(":");
                    String rssiValueSt = rssiData[1];
                    setRssiValueAndImage(rssiValueSt);
                } else if (MainActivity.TIPOBLE.equals("FSC_BT646")) {
                    if (exData.contains("Write")) {                         //ignora os dados que contem Write
                        return;
                    }

                    String[] dadoSplit = exData.split("\\r\\n|\\n|\\r");    //extrai os resultados separados por uma quebra de linha na string dadoSplit

                    boolean sendString = false;

                    // A fragment whose last line contains 0A ends the message. Only the first line
                    // of each fragment is appended, so fragments are joined without separators.
                    if (dadoSplit[dadoSplit.length - 1].contains("0A")) {
                        Log.d("FINAL DA RECEP\u00c7\u00c3O", "String fim de linhaEncontrada");
                        sendString = true;
                    }
                    Log.e("endline", String.valueOf(sendString));

                    BLEResponse = BLEResponse + dadoSplit[0];

                    Log.i("String do BLE ", BLEResponse);
                    // The buffer is emptied before parsing, so whatever happens in the parse, the
                    // next message starts from an empty buffer.
                    if (sendString) {
                        String compString[] = BLEResponse.split("\\n");
                        BLEResponse = "";
                        String reply = compString[0].split("\n")[0];
                        Log.e("Resposta 1", reply);
                        // Only the model names listed here have their voltage parsed from this
                        // format.
                        if (mDeviceName.equals("PX 1 PRO") || mDeviceName.equals("X4") || mDeviceName.contains("MXAiR") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PX 8.2") || mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PX 6.2")) {
                            Log.e("DADOS", reply);
                            Log.e("Resposta 2", String.valueOf(reply.indexOf("+LESEND")));
                            // indexOf must be above 0, so the marker cannot start the reply, and
                            // splitting on [ must give at least three parts.
                            if ((reply.indexOf("+LESEND=182,[")) > 0 && reply.split("\\[").length > 2) {
                                for (int i = 0; i < reply.split("\\[").length; i++) {    //Registra cada parte separada por '['
                                    Log.e("Vetor " + i, reply.split("\\[")[i]);
                                }
                                //A tensao vem entre o primeiro par de colchetes
                                String VolTemp = reply.split("\\[")[1].split("\\]")[0];
                                Log.e("Voltagem Auxiliar", VolTemp);
                                // Comma decimal separators are changed to dots before parseFloat.
                                // Example: a bracketed 12,4 becomes 12.4 and then 12.4f for
                                // setBattery.
                                VolTemp = VolTemp.replace(',', '.');

                                Float VolF = Float.parseFloat(VolTemp);
                                MainActivity.this.setBattery(VolF);
                            }

                        }

                    }
                } else {
                    // Plain modules send the payload on the first line and the operation type,
                    // Write or Read, on the second, so the report must contain at least one
                    // newline.
                    String type = exData.split("\n")[1];
                    String line = exData.split("\n")[0];
                    // A Write report for a payload that starts with V triggers readEValue, whose
                    // Read reply comes back through this same branch.
                    if (line.charAt(0) == 'V' && type.equals("Write")) {
                        MainActivity.this.readEValue();
                    } else if (line.charAt(0) == '[' && type.equals("Read") && (mDeviceName.equals("PX 1 PRO") || mDeviceName.equals("X4") || mDeviceName.contains("MXAiR") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PRO6") || mDeviceName.equals("PX 8.2") || mDeviceName.equals("PRO8") || mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PX 6.2")) && line.contains(",")) {
                        // A bracketed Read reply that contains a comma is taken as the voltage for
                        // the listed model names, with the same comma-to-dot conversion as above.
                        String VolTemp = line.split("\\[")[1].split("\\]")[0];
                        VolTemp = VolTemp.replace(',', '.');
                        Float VolF = Float.parseFloat(VolTemp);
                        MainActivity.this.setBattery(VolF);
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_E0_DATA_AVAILABLE".equals(action)) {
                // Reports for this action are only logged.
                Log.e(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"),
                        intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }
    };

    /**
     * Back first leaves the player view; otherwise, unless the activity is already finishing, it
     * asks before quitting.
     */
    @Override
    public void onBackPressed() {
        if (playerSelected) {
            playerSelected = false;
            mainMenu.setVisibility(View.VISIBLE);
            mainPlayer.setVisibility(View.GONE);
        } else if (!isFinishing()) {
            quitDialog();
        }
    }

    /**
     * Finds the main views, hides the player area and the player and Spotify buttons, and shows
     * either the PhaseEQ button or the voltage views depending on isPX. The spinner is filled from
     * the spinnerCustom array resource with a fixed 500 px dropdown width.
     */
    private void getComponents() {
        topBar = findViewById(R.id.TopBarMain);
        mainMenu = findViewById(R.id.mainTable);
        mainPlayer = findViewById(R.id.content_frame);
        mainPlayer.setVisibility(View.GONE);
        topBarText = findViewById(R.id.MainBarText);
        mainButtons = findViewById(R.id.activity_main);
        MainVoltageImage = findViewById(R.id.MainVoltageImage);
        MainVoltageText = findViewById(R.id.MainVoltageText);

        routingButton = findViewById(R.id.RoutingButton);
        gainButton = findViewById(R.id.GainButton);
        crossoverButton = findViewById(R.id.CrossoverButton);
        limiterButton = findViewById(R.id.LimiterButton);
        delayButton = findViewById(R.id.DelayButton);
        eqinButton = findViewById(R.id.EQINButton);
        eqchButton = findViewById(R.id.EQCHButton);
        phaseButton = findViewById(R.id.PhaseButton);
        mpButton = findViewById(R.id.MPButton);
        phaseEQButton = findViewById(R.id.PhaseEQButton);
        spotifyButton = findViewById(R.id.SpotifyButton);
        mpButton.setVisibility(View.GONE);
        spotifyButton.setVisibility(View.GONE);
        Log.e("Modelo PX", String.valueOf(isPX));
        if (isPX) {
            phaseEQButton.setVisibility(View.GONE);
        } else {
            phaseEQButton.setVisibility(View.VISIBLE);
            MainVoltageImage.setVisibility(View.INVISIBLE);
            MainVoltageText.setVisibility(View.INVISIBLE);
        }

        RemoteControlButton = findViewById(R.id.RemoteControl);

        saveSettings = findViewById(R.id.SaveSettingsButton);

        spectrumAnalyzer = findViewById(R.id.SpectrumButton);

        monitorButton = findViewById(R.id.MonitorButton);

        MainSignalBarImage = findViewById(R.id.MainSignalBarImage);

        customSpinner = findViewById(R.id.CustomSpinner);
        ArrayAdapter<CharSequence> adapterSpinner = ArrayAdapter.createFromResource(this,
                R.array.spinnerCustom, android.R.layout.simple_list_item_1);
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_list_item_checked);
        customSpinner.setAdapter(adapterSpinner);
        customSpinner.setDropDownWidth(500);
    }

    /**
     * Attaches the click handlers. Each settings button starts its activity with the four extras
     * of the received intent, the device extra as the String.valueOf text of the parcelable. The
     * player button only swaps the visible views.
     */
    private void setButtonsListener() {
        routingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mConnected)
                    if (!mDeviceName.equals("DEMO")) {
                    }
                // The launched activity gets the CUSTOM value as it was received, not any later
                // spinner choice.
                Intent i = new Intent(getApplicationContext(), Routing.class);
                i.putExtra(EXTRAS_DEVICE, String.valueOf(getIntent().getExtras().getParcelable(EXTRAS_DEVICE)));
                i.putExtra(EXTRAS_DEVICE_NAME, getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
                i.putExtra(EXTRAS_DEVICE_ADDRESS, getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS));
                i.putExtra(EXTRAS_DEVICE_CUSTOM, getIntent().getStringExtra(EXTRAS_DEVICE_CUSTOM));
                startActivity(i);

            }
        });

        gainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mConnected)
                    if (!mDeviceName.equals("DEMO")) {
                    }
                Intent i = new Intent(getApplicationContext(), Gain.class);
                i.putExtra(EXTRAS_DEVICE, String.valueOf(getIntent().getExtras().getParcelable(EXTRAS_DEVICE)));
                i.putExtra(EXTRAS_DEVICE_NAME, getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
                i.putExtra(EXTRAS_DEVICE_ADDRESS, getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS));
                i.putExtra(EXTRAS_DEVICE_CUSTOM, getIntent().getStringExtra(EXTRAS_DEVICE_CUSTOM));
                startActivity(i);
            }
        });

        crossoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mConnected)
                    if (!mDeviceName.equals("DEMO")) {
                    }
                Intent i = new Intent(getApplicationContext(), Crossover.class);
                i.putExtra(EXTRAS_DEVICE, String.valueOf(getIntent().getExtras().getParcelable(EXTRAS_DEVICE)));
                i.putExtra(EXTRAS_DEVICE_NAME, getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
                i.putExtra(EXTRAS_DEVICE_ADDRESS, getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS));
                i.putExtra(EXTRAS_DEVICE_CUSTOM, getIntent().getStringExtra(EXTRAS_DEVICE_CUSTOM));
                startActivity(i);
            }
        });

        limiterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mConnected)
                    if (!mDeviceName.equals("DEMO")) {
                    }
                Intent i = new Intent(getApplicationContext(), Limiter.class);
                i.putExtra(EXTRAS_DEVICE, String.valueOf(getIntent().getExtras().getParcelable(EXTRAS_DEVICE)));
                i.putExtra(EXTRAS_DEVICE_NAME, getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
                i.putExtra(EXTRAS_DEVICE_ADDRESS, getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS));
                i.putExtra(EXTRAS_DEVICE_CUSTOM, getIntent().getStringExtra(EXTRAS_DEVICE_CUSTOM));
                startActivity(i);
            }
        });

        delayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mConnected)
                    if (!mDeviceName.equals("DEMO")) {
                    }
                final String Titulo2 = getIntent().getStringExtra(EXTRAS_DEVICE_NAME);
                Intent i = new Intent(getApplicationContext(), Delay.class);
                i.putExtra(EXTRAS_DEVICE, String.valueOf(getIntent().getExtras().getParcelable(EXTRAS_DEVICE)));
                i.putExtra(EXTRAS_DEVICE_NAME, getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
                i.putExtra(EXTRAS_DEVICE_ADDRESS, getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS));
                i.putExtra(EXTRAS_DEVICE_CUSTOM, getIntent().getStringExtra(EXTRAS_DEVICE_CUSTOM));
                startActivity(i);
            }
        });

        eqinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mConnected)
                    if (!mDeviceName.equals("DEMO")) {
                    }
                Intent i = new Intent(getApplicationContext(), EQIN.class);
                i.putExtra(EXTRAS_DEVICE, String.valueOf(getIntent().getExtras().getParcelable(EXTRAS_DEVICE)));
                i.putExtra(EXTRAS_DEVICE_NAME, getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
                i.putExtra(EXTRAS_DEVICE_ADDRESS, getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS));
                i.putExtra(EXTRAS_DEVICE_CUSTOM, getIntent().getStringExtra(EXTRAS_DEVICE_CUSTOM));
                startActivity(i);
            }
        });

        eqchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mConnected)
                    if (!mDeviceName.equals("DEMO")) {
                    }
                Intent i = new Intent(getApplicationContext(), EQCH.class);
                i.putExtra(EXTRAS_DEVICE, String.valueOf(getIntent().getExtras().getParcelable(EXTRAS_DEVICE)));
                i.putExtra(EXTRAS_DEVICE_NAME, getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
                i.putExtra(EXTRAS_DEVICE_ADDRESS, getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS));
                i.putExtra(EXTRAS_DEVICE_CUSTOM, getIntent().getStringExtra(EXTRAS_DEVICE_CUSTOM));
                startActivity(i);
            }
        });

        phaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mConnected)
                    if (!mDeviceName.equals("DEMO")) {
                    }
                Intent i = new Intent(getApplicationContext(), Phase.class);
                i.putExtra(EXTRAS_DEVICE, String.valueOf(getIntent().getExtras().getParcelable(EXTRAS_DEVICE)));
                i.putExtra(EXTRAS_DEVICE_NAME, getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
                i.putExtra(EXTRAS_DEVICE_ADDRESS, getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS));
                i.putExtra(EXTRAS_DEVICE_CUSTOM, getIntent().getStringExtra(EXTRAS_DEVICE_CUSTOM));
                startActivity(i);
            }
        });

        phaseEQButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mConnected)
                    if (!mDeviceName.equals("DEMO")) {
                    }
                Intent i = new Intent(getApplicationContext(), PhaseEQ.class);
                i.putExtra(EXTRAS_DEVICE, String.valueOf(getIntent().getExtras().getParcelable(EXTRAS_DEVICE)));
                i.putExtra(EXTRAS_DEVICE_NAME, getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
                i.putExtra(EXTRAS_DEVICE_ADDRESS, getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS));
                i.putExtra(EXTRAS_DEVICE_CUSTOM, getIntent().getStringExtra(EXTRAS_DEVICE_CUSTOM));
                startActivity(i);
            }
        });

        mpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the player in place of the menu; back undoes this through playerSelected.
                playerSelected = true;
                mainPlayer.setVisibility(View.VISIBLE);
                mainMenu.setVisibility(View.GONE);
            }
        });

        RemoteControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mConnected)
                    if (!mDeviceName.equals("DEMO")) {
                    }
                Intent i = new Intent(getApplicationContext(), RemoteControl.class);
                i.putExtra(EXTRAS_DEVICE, String.valueOf(getIntent().getExtras().getParcelable(EXTRAS_DEVICE)));
                i.putExtra(EXTRAS_DEVICE_NAME, getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
                i.putExtra(EXTRAS_DEVICE_ADDRESS, getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS));
                i.putExtra(EXTRAS_DEVICE_CUSTOM, getIntent().getStringExtra(EXTRAS_DEVICE_CUSTOM));
                startActivity(i);
            }
        });

        saveSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mConnected)
                    if (!mDeviceName.equals("DEMO")) {
                    }
                Intent i = new Intent(getApplicationContext(), SaveSettings.class);
                i.putExtra(EXTRAS_DEVICE, String.valueOf(getIntent().getExtras().getParcelable(EXTRAS_DEVICE)));
                i.putExtra(EXTRAS_DEVICE_NAME, getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
                i.putExtra(EXTRAS_DEVICE_ADDRESS, getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS));
                i.putExtra(EXTRAS_DEVICE_CUSTOM, getIntent().getStringExtra(EXTRAS_DEVICE_CUSTOM));
                startActivity(i);
            }
        });

        spectrumAnalyzer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mConnected)
                    if (!mDeviceName.equals("DEMO")) {
                    }
                Intent i = new Intent(getApplicationContext(), AnalyzerActivity.class);
                i.putExtra(EXTRAS_DEVICE, String.valueOf(getIntent().getExtras().getParcelable(EXTRAS_DEVICE)));
                i.putExtra(EXTRAS_DEVICE_NAME, getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
                i.putExtra(EXTRAS_DEVICE_ADDRESS, getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS));
                i.putExtra(EXTRAS_DEVICE_CUSTOM, getIntent().getStringExtra(EXTRAS_DEVICE_CUSTOM));
                startActivity(i);
            }
        });

        monitorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mConnected)
                    if (!mDeviceName.equals("DEMO")) {
                    }
                Intent i = new Intent(getApplicationContext(), Monitor.class);
                i.putExtra(EXTRAS_DEVICE, String.valueOf(getIntent().getExtras().getParcelable(EXTRAS_DEVICE)));
                i.putExtra(EXTRAS_DEVICE_NAME, getIntent().getStringExtra(EXTRAS_DEVICE_NAME));
                i.putExtra(EXTRAS_DEVICE_ADDRESS, getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS));
                i.putExtra(EXTRAS_DEVICE_CUSTOM, getIntent().getStringExtra(EXTRAS_DEVICE_CUSTOM));
                startActivity(i);
            }
        });

        // Attached after setButtonsAndBar selected the stored mode, so the first callback is the
        // one that isLoading swallows.
        customSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Captured once when the listener is created, which is the stored mode. A declined
            // change always resets the spinner to this position, not to the last accepted one.
            final int value = customSpinner.getSelectedItemPosition();

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, final int position, long id) {
                if (!mDeviceName.equals("DEMO")) {
                    // The first selection comes from the initial setup, not from the user, even
                    // when it arrives before the service is bound.
                    if (mBluetoothLeService == null) {
                        isLoading = false;
                        return;
                    }
                    if (isLoading) {
                        isLoading = false;
                    } else {
                        // changeSpinner here is the activity field; it is true only for the reset
                        // made in code after a declined change.
                        changeCustomMode(position, value, changeSpinner);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


    }

    /**
     * A user change opens a confirmation dialog. Yes sends the new mode. No sets changeSpinner and
     * restores the spinner to value, and the selection callback that reset produces lands in the
     * else branch, which clears the flag without a dialog.
     */
    private void changeCustomMode(final int position, final int value, final boolean changeSpinner) {
        if (!changeSpinner) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.warning);
            builder.setMessage(getString(R.string.change_custom));
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                    // Must be set before setSelection, because the selection callback it triggers
                    // reads the flag.
                    MainActivity.this.changeSpinner = true;
                    customSpinner.setSelection(value);
                }
            });
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {
                    changeCustom(position);
                }
            });
            builder.create().show();
        } else {
            MainActivity.this.changeSpinner = false;
        }
    }

    /**
     * Builds the mode command as text, with 189 and the position each in brackets. Example:
     * position 2 gives [189][2]. FSC_BT646 modules use the three-argument write with true, and
     * DEMO sends nothing.
     */
    private void changeCustom(int position) {
        String TEXT = "[189][" + position + "]";
        byte[] bytes = TEXT.getBytes();
        if (!mDeviceName.equals("DEMO")) {
            if (!MainActivity.TIPOBLE.equals("FSC_BT646")) {
                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
            } else {
                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes, true);
            }
        }
    }

    /**
     * Sizes the top bar to a tenth of the screen height and each function button to a square a
     * third of it. Example: with a height of 1920 px the bar is 192 px and each button 640 by 640
     * px. It then preselects the stored custom mode and sets the model-dependent views and
     * readVolt.
     */
    private void setButtonsAndBar() {
        topBar.getLayoutParams().height = screenHeight / 10;

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/unispace rg.ttf");
        final String Titulo2 = getIntent().getStringExtra(EXTRAS_DEVICE_NAME);
        topBarText.setText(Titulo2);
        topBarText.setTypeface(font);

        routingButton.getLayoutParams().height = screenHeight / 3;
        routingButton.getLayoutParams().width = screenHeight / 3;


        gainButton.getLayoutParams().height = screenHeight / 3;
        gainButton.getLayoutParams().width = screenHeight / 3;

        crossoverButton.getLayoutParams().height = screenHeight / 3;
        crossoverButton.getLayoutParams().width = screenHeight / 3;

        limiterButton.getLayoutParams().height = screenHeight / 3;
        limiterButton.getLayoutParams().width = screenHeight / 3;

        delayButton.getLayoutParams().height = screenHeight / 3;
        delayButton.getLayoutParams().width = screenHeight / 3;

        eqchButton.getLayoutParams().height = screenHeight / 3;
        eqchButton.getLayoutParams().width = screenHeight / 3;

        eqinButton.getLayoutParams().height = screenHeight / 3;
        eqinButton.getLayoutParams().width = screenHeight / 3;

        phaseButton.getLayoutParams().height = screenHeight / 3;
        phaseButton.getLayoutParams().width = screenHeight / 3;

        mpButton.getLayoutParams().height = screenHeight / 3;
        mpButton.getLayoutParams().width = screenHeight / 3;

        phaseEQButton.getLayoutParams().height = screenHeight / 3;
        phaseEQButton.getLayoutParams().width = screenHeight / 3;

        RemoteControlButton.getLayoutParams().height = screenHeight / 3;
        RemoteControlButton.getLayoutParams().width = screenHeight / 3;

        // mCustom must be a base-10 integer after trimming; for example " 3 " selects position 3.
        // This runs before the spinner listener exists.
        customSpinner.setSelection(Integer.parseInt(mCustom.trim()));
        // Listed models and DEMO keep the voltage display, hide the remote control and enable
        // readVolt for the poll. All other models remove the remote control from the layout
        // entirely, hide the voltage and monitor views and clear readVolt, which is static and
        // would otherwise stay set from an earlier listed model.
        if (mDeviceName.equals("PX 1 PRO") || mDeviceName.equals("X4") || mDeviceName.contains("MXAiR") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PRO6") || mDeviceName.equals("PX 8.2") || mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PRO8") || mDeviceName.equals("DEMO") || mDeviceName.equals("PX 6.2")) {
            RemoteControlButton.setVisibility(View.GONE);
            RemoteControlButton.setEnabled(false);
            readVolt = true;
        } else {
            ViewGroup viewGroup = (ViewGroup) RemoteControlButton.getParent();
            if (viewGroup != null) {

                viewGroup.removeView(RemoteControlButton);
            }
            readVolt = false;
            MainVoltageText.setVisibility(View.INVISIBLE);
            MainVoltageImage.setVisibility(View.INVISIBLE);
            monitorButton.setVisibility(View.INVISIBLE);
            monitorButton.setClickable(false);
        }
        v0State = true;

    }

    /**
     * Stores the display size in pixels for the layout math. It must run before setButtonsAndBar,
     * which would otherwise compute sizes of zero.
     */
    private void getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
    }

    /**
     * Adds three transparent buttons with the routing image, with ids and tags 0 to 2, each as
     * tall as the screen and 100 px narrower than the one before. Example: with a width of 1080 px
     * the widths are 1080, 980 and 880.
     */
    private void setButtonsOnScreen() {
        RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageButton buttons[] = new ImageButton[3];

        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new ImageButton(this);
            buttons[i].setImageResource(R.drawable.routingbutton);
            buttons[i].setLayoutParams(rp2);
            buttons[i].setBackgroundColor(Color.TRANSPARENT);
            buttons[i].setTag(i);
            buttons[i].setId(i);
            buttons[i].getLayoutParams().height = screenHeight;
            buttons[i].getLayoutParams().width = screenWidth - i * 100;
            mainButtons.addView(buttons[i]);
        }
    }

    /**
     * Static because it uses no instance state; onResume registers the receiver for the four
     * actions listed here.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");


        return intentFilter;
    }

    /**
     * Turns each byte of the string's default-charset encoding into two uppercase hex digits, high
     * nibble first. The mask with 0xf0 before the shift keeps negative bytes in the 0 to 15 index
     * range. Example: AB gives 4142.
     */
    public static String str2Hex(String input) {
        char[] ExE = "0123456789ABCDEF".toCharArray();
        StringBuffer hexString = new StringBuffer("");

        byte[] b = input.getBytes();
        for (int i = 0; i < b.length; i++) {
            hexString.append(ExE[(b[i] & 0xf0) >> 4]);
            hexString.append(ExE[b[i] & 0x0f]);
        }
        return hexString.toString();
    }


    //Music Player Code
    private ProgressBar pgsBar;

    /**
     * Binds the player controls, creates the MediaPlayer and its UI handler, installs the toolbar
     * as the action bar and routes the six player buttons to onClick. setPagerLayout runs last
     * because it needs viewPager.
     */
    private void init() {
        imgBtnPrev = findViewById(R.id.img_btn_previous);
        imgBtnNext = findViewById(R.id.img_btn_next);
        imgbtnReplay = findViewById(R.id.img_btn_replay);
        imgBtnSetting = findViewById(R.id.img_btn_setting);

        tvCurrentTime = findViewById(R.id.tv_current_time);
        tvTotalTime = findViewById(R.id.tv_total_time);

        FloatingActionButton fabBtnRefresh = findViewById(R.id.btn_refresh);

        seekbarController = findViewById(R.id.seekbar_controller);

        viewPager = findViewById(R.id.songs_viewpager);

        NavigationView navigationView = findViewById(R.id.nav_view);

        mDrawerLayout = findViewById(R.id.drawer_layout);

        imgBtnPlayPause = findViewById(R.id.img_btn_play);

        Toolbar toolbar = findViewById(R.id.toolbar);

        handler = new android.os.Handler();

        // A single MediaPlayer serves every song; attachMusic resets it before each load.
        mediaPlayer = new MediaPlayer();

        toolbar.setTitleTextColor(getResources().getColor(R.color.text_color));
        setSupportActionBar(toolbar);

        getSupportActionBar();

        imgBtnNext.setOnClickListener(this);
        imgBtnPrev.setOnClickListener(this);
        imgbtnReplay.setOnClickListener(this);
        fabBtnRefresh.setOnClickListener(this);
        imgBtnPlayPause.setOnClickListener(this);
        imgBtnSetting.setOnClickListener(this);
        setPagerLayout();
    }

    /**
     * When storage read permission is missing, it is requested, again when a rationale should be
     * shown, or else a snackbar asks for it. When permission is held, the song pager is built at
     * once; after a request it is built from onRequestPermissionsResult.
     */
    private void grantedPermission() {
        boolean permissionCheck = (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
        if (permissionCheck) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST);
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST);
            } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(mDrawerLayout, "Provide the Storage Permission", Snackbar.LENGTH_LONG).show();
            }
        } else {
            setPagerLayout();
        }
    }

    /**
     * Acts only on this activity's request code with a non-empty, granted first result. It checks
     * the permission again before building the pager, and finishes the activity if that check
     * fails. A denial leaves the screen as it is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
                    setPagerLayout();
                } else {
                    Snackbar.make(mDrawerLayout, R.string.provide_storage, Snackbar.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    /**
     * Creates a new ViewPagerAdapter on every call so the fragments reload their lists; search
     * changes, refresh and adding a favorite call it for that reason. The tabs follow the pager,
     * and tapping a tab moves the pager to that page.
     */
    private void setPagerLayout() {

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), getContentResolver());

        viewPager.setAdapter(viewPagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabLayout = findViewById(R.id.tabs);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Keeps the menu in a field because attachMusic later resets the icon of item 1, so
     * attachMusic needs this to have run. Each search keystroke stores the text and rebuilds the
     * pager, whose fragments can read it back through queryText.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.action_bar_menu, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                searchText = s;
                queryText();
                setPagerLayout();
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home opens the drawer. Favorites acts only once a song is loaded: the first tap copies the
     * current song's title, subtitle and path into the favorites store and rebuilds the pager. The
     * next tap only restores the outline icon and sets favFlag again, with no database call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(Gravity.START);
                break;
            case R.id.menu_favorites:
                if (checkFlag && (mediaPlayer != null)) {
                    if (favFlag) {
                        Toast.makeText(this, "Added to Favorites", Toast.LENGTH_SHORT).show();
                        item.setIcon(R.drawable.ic_favorite_filled);
                        SongsList songsList = new SongsList(songList.get(currentPosition).getTitle(), songList.get(currentPosition).getSubTitle(), songList.get(currentPosition).getPath());
                        FavoritesOperations favoritesOperations = new FavoritesOperations(this);
                        favoritesOperations.addSongFav(songsList);
                        setPagerLayout();
                        favFlag = false;
                    } else {
                        item.setIcon(R.drawable.favorite_icon);
                        favFlag = true;
                    }
                }
                break;
            case R.id.menu_search:
                Toast.makeText(this, "Search", Toast.LENGTH_SHORT).show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Player buttons. Play, next and previous require checkFlag, meaning a song has been prepared.
     * Replay toggles MediaPlayer looping, the settings button toggles auto-advance, and refresh
     * rebuilds the pager.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_btn_play:
                if (checkFlag) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        imgBtnPlayPause.setImageResource(R.drawable.play_icon);

                    } else if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                        imgBtnPlayPause.setImageResource(R.drawable.pause_icon);
                        // Playback started again by hand needs playCycle, because the cycle stops
                        // rescheduling once the player pauses.
                        playCycle();
                    }
                } else {
                    Toast.makeText(this, "Select the Song ..", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.img_btn_next:
                if (checkFlag) {
                    // Example: with 5 songs and currentPosition 4, 5 is not below 5, so the toast
                    // appears and nothing changes.
                    if ((currentPosition + 1) < songList.size()){
                        attachMusic(songList.get(currentPosition + 1).getTitle(), songList.get(currentPosition + 1).getPath());
                        currentPosition++;
                    }else {
                        Toast.makeText(this, "Playlist Ended", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "Select the Song ..", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.img_btn_previous:
                if (checkFlag) {
                    // The threshold is in milliseconds. Beyond 10 ms into the track, previous
                    // moves back one song, or restarts song 0 when already at index 0; at 10 ms or
                    // less it restarts the current song.
                    if (mediaPlayer.getCurrentPosition() > 10) {
                        if (currentPosition - 1 > -1) {
                            attachMusic(songList.get(currentPosition - 1).getTitle(), songList.get(currentPosition - 1).getPath());
                            currentPosition--;
                        } else {
                            attachMusic(songList.get(currentPosition).getTitle(), songList.get(currentPosition).getPath());
                        }
                    } else {
                        attachMusic(songList.get(currentPosition).getTitle(), songList.get(currentPosition).getPath());
                    }
                } else {
                    Toast.makeText(this, "Select a Song . .", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.img_btn_replay:
                if (repeatFlag) {
                    Toast.makeText(this, "Replaying Removed..", Toast.LENGTH_SHORT).show();
                    mediaPlayer.setLooping(false);
                    repeatFlag = false;
                } else {
                    Toast.makeText(this, "Replaying Added..", Toast.LENGTH_SHORT).show();
                    mediaPlayer.setLooping(true);
                    repeatFlag = true;
                }
                break;
            case R.id.btn_refresh:
                Toast.makeText(this, "Refreshing", Toast.LENGTH_SHORT).show();
                setPagerLayout();
                break;
            case R.id.img_btn_setting:
                if (playContinueFlag) {
                    playContinueFlag = false;
                    Toast.makeText(this, "Loop Removed", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Loop Added", Toast.LENGTH_SHORT).show();
                    playContinueFlag = true;
                }
        }
    }

    /*
    Audio Player Code
    */

    private void setControls() {
        // The seek bar range is the duration in milliseconds, so its progress values map straight
        // to seekTo positions.
        seekbarController.setMax(mediaPlayer.getDuration());

        mediaPlayer.start();
        playCycle();

        // From here on play, next, previous and favorites are enabled.
        checkFlag = true;
        if (mediaPlayer.isPlaying()) {
            imgBtnPlayPause.setImageResource(R.drawable.pause_icon);
            tvTotalTime.setText(getTimeFormatted(mediaPlayer.getDuration()));
        }

        seekbarController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags seek; progress set by playCycle arrives with fromUser false and
                // is ignored, so the two never feed back into each other.
                if (b) {
                    mediaPlayer.seekTo(i);
                    tvCurrentTime.setText(getTimeFormatted(i));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Copies the player position into the seek bar and time label, then posts itself again after
     * 100 ms while playing, so the chain ends by itself once playback stops. Each call creates a
     * new runnable, and runnableMusic holds only the latest one. Exceptions, for example from a
     * player without a source, are caught and logged.
     */
    private void playCycle() {
        try {
            seekbarController.setProgress(mediaPlayer.getCurrentPosition());
            tvCurrentTime.setText(getTimeFormatted(mediaPlayer.getCurrentPosition()));

            if (mediaPlayer.isPlaying()) {
                runnableMusic = new Runnable() {
                    @Override
                    public void run() {
                        playCycle();
                    }
                };
                handler.postDelayed(runnableMusic, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats milliseconds as h:m:ss, dropping the hour part when it is zero and padding only the
     * seconds. Example: 3725000 is 1 h, 2 min and 5 s, giving 1:2:05; 65000 gives 1:05.
     */
    private String getTimeFormatted(long milliSeconds) {
        int hours = (int) (milliSeconds / (1000 * 60 * 60));
        int mins = (int) ((milliSeconds % (1000 * 60 * 60)) / (1000 * 60));
        int secs = (int) (((milliSeconds % (1000 * 60 * 60)) % (1000 * 60)) / 1000);
        return (hours > 0 ? hours + ":" : "") + mins + ":" + (secs < 10 ? "0" + secs : "" + secs);
    }

    /**
     * Resets the shared MediaPlayer, loads the file synchronously with prepare and starts it
     * through setControls; a failure is only logged and leaves the player without a source. Title,
     * play icon and favorite state are reset first, and the completion listener is installed in
     * either case. Callers change currentPosition only after this returns.
     */
    private void attachMusic(String title, String path) {
        imgBtnPlayPause.setImageResource(R.drawable.play_icon);
        setTitle(title);
        menu.getItem(1).setIcon(R.drawable.favorite_icon);
        favFlag = true;
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            setControls();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                imgBtnPlayPause.setImageResource(R.drawable.play_icon);
                // With playContinueFlag set, the next song in songList starts on completion; at
                // the last index a toast appears instead.
                if (playContinueFlag) {
                    if (currentPosition + 1 < songList.size()) {
                        attachMusic(songList.get(currentPosition + 1).getTitle(), songList.get(currentPosition + 1).getPath());
                        currentPosition++;
                    } else {
                        Toast.makeText(MainActivity.this, "PlayList Ended", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Fragment callback for a tapped song: shows its name and loads it.
     */
    @Override
    public void onDataPass(String name, String path) {
        Toast.makeText(this, name, Toast.LENGTH_LONG).show();
        attachMusic(name, path);
    }

    /**
     * Total song count from the all-songs fragment, compared in fullSongList.
     */
    @Override
    public void getLength(int allSongLength) {
        this.allSongLength = allSongLength;
    }

    /**
     * Stores the list the song was picked from. A list as long as the full count sets playlistFlag
     * and turns auto-advance off; any shorter list turns auto-advance on. Example: getLength(40)
     * followed by a 40-song list gives playlistFlag true and playContinueFlag false.
     */
    @Override
    public void fullSongList(ArrayList<SongsList> songsLists, int currentPosition) {
        this.songList = songsLists;
        this.currentPosition = currentPosition;
        playlistFlag = songList.size() == allSongLength;
        playContinueFlag = !playlistFlag;
    }

    /**
     * Sets currentPosition to -1 before returning the song stored by currentSong.
     */
    @Override
    public SongsList getSong() {
        currentPosition = -1;
        return currSong;
    }

    @Override
    public boolean getPlaylistFlag() {
        return playlistFlag;
    }

    @Override
    public void currentSong(SongsList songsList) {
        this.currSong = songsList;
    }

    @Override
    public int getPosition() {
        return currentPosition;
    }

    /**
     * Returns the search text in lower case; onQueryTextChange also calls it and discards the
     * result.
     */
    @Override
    public String queryText() {
        return searchText.toLowerCase();
    }

}
