/*
 * Shows and edits per-channel limiter settings (threshold, decay, attack) of a Bluetooth LE
 * device, along with limiter LEDs, battery voltage and signal strength. onCreate reads the device
 * name from the intent, derives the channel count, trims the layout and binds BluetoothLeService.
 * When the service connects, loadGValues starts a chain: the setter for the last channel of each
 * block requests the next block, G then H then I, then N for the devices in the long name list,
 * and loading ends there. There are two transport paths. When TIPOBLE equals "FSC_BT646", whole
 * blocks are requested with reLoadFunction and replies are reassembled from fragments; otherwise
 * each channel is read from its own GATT characteristic through readValue. After loading, a
 * repeating runnable polls RSSI and the V block, while a Timer ends the activity if loading does
 * not finish within timeOut.
 */
package br.com.welvoria.expertelectronics.expert;

import static br.com.welvoria.expertelectronics.expert.MainActivity.TIPOBLE;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity keeps all of its protocol state in fields shared by the broadcast receiver, the
 * click listeners, the polling runnable and the timer task, so every change to one of those fields
 * affects the others.
 */
public class Limiter extends AppCompatActivity {

    /**
     * MainLL holds the channel rows; LLCH5 to LLCH8 and the separators are removed from it in
     * setComponents when the device has only 4 or 6 channels.
     */
    LinearLayout MainLL, LedLL, topBar2, SeparatorCH5, SeparatorCH6, SeparatorCH7, SeparatorCH8;
    /**
     * Each array is sized 8 in onCreate and indexed by channel 0 to 7, even when ChNo is smaller;
     * the listener loops still attach to all 8 entries.
     */
    ImageButton[] TreshouldMinusButtons, TreshouldPlusButtons, DecayMinusButtons, DecayPlusButtons, AttackMinusButtons, AttackPlusButtons;
    /**
     * ledCH has only 4 entries because it holds the labels of LEDs 5 to 8, which are the only LED
     * labels that setComponents may remove.
     */
    TextView[] TreshouldCHValues, AttackCHValues, LimiterCHTexts, ledCH;
    /**
     * Decay values use EditText so the user can type a value; the boxes are enabled only when auto
     * mode is switched off, and the editor-action listener validates what is typed.
     */
    EditText[] DecayCHValues;
    ImageView[] ledImages, AttackImages, DecayImages;
    ProgressDialog progress;
    LinearLayout LLCH5, LLCH6, LLCH7, LLCH8, AutoLL;
    ImageButton AutoButton;
    TextView LimiterCHBarText, LimiterVoltageText;
    ImageView LimiterVoltageImage, LimiterSignalBarImage;

    /**
     * Per-channel values from the N block, filled by setHPFValue; setAutoAttack divides 500 by
     * them, and DEMO mode fills every entry with 500 so that the quotient is 1.
     */
    int[] HPF;
    /**
     * Attack ladder for devices outside the long name list; getAttackStep moves one index per
     * button press, so a value of 2 becomes 4 on Plus and 1 on Minus.
     */
    float[] AttackStep = new float[]{0.3f, 0.5f, 1, 2, 4, 8, 16, 45};
    /**
     * Set to 1 and 200 only for the long device-name list in setComponents; for other names both
     * keep the default 0.
     */
    float AttackMin, AttackMax;
    /**
     * ChNo is the channel count (4, 6 or 8) from getChNumber. Each setter compares a channel index
     * against ChNo - 1 to detect the last channel of a block.
     */
    int TreshouldMin, TreshouldMax, TreshouldStep, DecayMin, DecayMax, DecayStep, screenHeight, screenWidth, ChNo = 0;
    /**
     * isLoading stays true until the final block is applied, and both the timeout task and the
     * receiver's error path check it. When autoLimiter is true, threshold edits also recompute
     * attack and decay and send the 113 command instead of 103.
     */
    boolean isLoading = true, autoLimiter = true;
    /**
     * Delay in milliseconds between runs of the polling runnable.
     */
    int rssiReadTime = 4000;
    Handler mHandler = new Handler(), mHandlerLed = new Handler();
    /**
     * A single Timer that serves only the loading timeout; it is cancelled when loading completes
     * and again in onDestroy, and a cancelled java.util.Timer accepts no further tasks.
     */
    Timer timer = new Timer();

    /**
     * Set to this in getComponents; the receiver uses it to finish the screen and to show the
     * error toast.
     */
    Activity activity;

    /**
     * Keys of the launching intent's extras; onCreate reads the name and the address.
     */
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE = "DEVICE";
    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Assigned when the bound service connects and set to null when it disconnects; the polling
     * runnable and the load and read helpers check for null before they use it.
     */
    private BluetoothLeService mBluetoothLeService;
    private boolean mConnected = false;
    /**
     * Taken from BLEMainActivity.DeviceSelected in onCreate and passed to readDeviceRssi on every
     * poll.
     */
    private BluetoothDevice mDevice;

    /**
     * Per-block loading flags for the FSC_BT646 path. Each is set true when its block is requested
     * and false once a reply of matching size is applied; while any flag is true, RSSI reports
     * trigger a resend of lastCommand.
     */
    boolean isLoadingG = false, isLoadingH = false, isLoadingI = false, isLoadingV = false, isLoadingN = false;
    /**
     * lastCommand is the request that retries resend. lastUpdate names the pending user edit, or
     * holds "" when there is none, and updateCommand1 and updateCommand2 hold its channel index
     * and value as strings; setUpdateConfirm applies them when the device answers OK.
     */
    String lastCommand, updateCommand1, updateCommand2 = "", lastUpdate;
    /**
     * timeOut is the loading deadline in milliseconds. countRSI counts RSSI reports since the last
     * watchdog resend.
     */
    int timeOut = 50000, countRSI = 0;
    /**
     * Buffer that collects reply fragments on the FSC_BT646 path until a fragment carries the end
     * marker; it is cleared after each complete reply.
     */
    String BLEResponse = "";

    /**
     * Name of the SharedPreferences file in which setMaxMinVoltage keeps the highest and lowest
     * voltages seen.
     */
    public static final String PREFS = "Voltage";

    /**
     * Sends data with the extra true argument and records it first as lastCommand, so the watchdog
     * in the receiver and the malformed-reply branch can resend exactly this request later.
     */
    private void reLoadFunction(String data) {
        lastCommand = data;
        byte[] bytes = data.getBytes();
        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes, true);
    }

    /**
     * Chooses a battery icon from four bands: up to 10, above 10 up to 11, above 11 up to 11.5,
     * and above 11.5. A reading of 11.2 therefore shows battery3. It then writes the label and
     * updates the stored extremes.
     */
    private void setBattery(Float Voltage) {
        if (Voltage <= 10) {
            LimiterVoltageImage.setImageResource(R.drawable.battery1);
        } else if (Voltage > 10 && Voltage <= 11) {
            LimiterVoltageImage.setImageResource(R.drawable.battery2);
        } else if (Voltage > 11 && Voltage <= 11.5) {
            LimiterVoltageImage.setImageResource(R.drawable.battery3);
        } else if (Voltage > 11.5) {
            LimiterVoltageImage.setImageResource(R.drawable.battery4);
        }
        LimiterVoltageText.setText(Voltage + "v");
        setMaxMinVoltage(Voltage);
    }

    /**
     * Keeps a running maximum and minimum in preferences. The defaults 0 and 50 make the first
     * reading, for example 12.4, replace both. commit() writes synchronously on the calling
     * thread.
     */
    private void setMaxMinVoltage(Float Voltage) {
        SharedPreferences pref = getSharedPreferences(PREFS,MODE_PRIVATE);
        Float MaxVoltage = pref.getFloat("MaxVoltage",0f);
        Float MinVoltage = pref.getFloat("MinVoltage",50f);
        if (Voltage > MaxVoltage) {
            SharedPreferences.Editor prefEditor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
            prefEditor.putFloat("MaxVoltage", Voltage);
            prefEditor.commit();
        }
        if (Voltage < MinVoltage) {
            SharedPreferences.Editor prefEditor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
            prefEditor.putFloat("MinVoltage", Voltage);
            prefEditor.commit();
        }
    }

    /**
     * Polling loop started by setAttackValue or setHPFValue once loading finishes. Each run
     * requests RSSI and then the V block. It reposts itself every rssiReadTime even while the
     * service is null, so it only stops when onDestroy removes its callbacks.
     */
    final Runnable runnable = new Runnable() {
        public void run() {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.readDeviceRssi(mDevice);
                Log.e("LIMITER", "RUNNABLE ATIVO");
                // The non-FSC path writes "V0;" directly. The FSC path sends "V;" through
                // reLoadFunction so that it becomes lastCommand and can be retried.
                String data = "V0;";
                byte[] bytes = data.getBytes();
                if (TIPOBLE.equals("FSC_BT646")) {
                    reLoadFunction("V;");
                } else {
                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                }
            }
            mHandler.postDelayed(this, rssiReadTime);
        }
    };

    /**
     * Receives the service's broadcasts and handles them on the main thread. Data notifications
     * are split into RSSI reports, write echoes, OK confirmations and block replies, and each kind
     * drives the loading chain or the UI.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                // The connection flags only update mConnected; loading and polling do not read it.
                mConnected = true;
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                String data = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");

                // A data broadcast without the extra is ignored, which also protects the charAt(0)
                // check below. An empty string would still fail at charAt(0).
                if (data == null) {
                    return;
                }

                // RSSI reports begin with 'r', and the value is taken from the second
                // ':'-separated field, so the report must contain a colon.
                if (data.charAt(0) == 'r') {
                    countRSI++;
                    String[] rssiSeparate = data.split(":");
                    setRssiValueAndImage(rssiSeparate[1]);

                    // On the FSC path, RSSI reports double as a retry clock. Once more than one
                    // report has arrived while any block is still loading, the counter resets and
                    // the last request goes out again, which gives roughly one resend every two
                    // poll periods.
                    if (TIPOBLE.equals("FSC_BT646") && countRSI > 1
                            && (isLoadingG || isLoadingH || isLoadingI || isLoadingV || isLoadingN)) {
                        countRSI = 0;
                        reLoadFunction(lastCommand);
                    } else if (TIPOBLE.equals("FSC_BT646") && !lastUpdate.equals("")) {
                        if (lastUpdate.equals("DecayCHValues")) {
                            int chNo = Integer.parseInt(updateCommand1);
                            DecayCHValues[chNo].setText(updateCommand2);
                        }
                    }
                    return;
                } else {
                    // Every non-RSSI message must contain at least one newline, because the second
                    // line is read as the operation type ("Write" or "Read") for the non-FSC path;
                    // a message without one throws here.
                    boolean isWrite = data.contains("Write");
                    String[] BleOperation = data.split("\n");
                    String operationType = BleOperation[1];
                    if (TIPOBLE.equals("FSC_BT646")) {
                        // Write echoes of the five block requests become lastCommand, so a retry
                        // targets the request that was actually written last.
                        if (isWrite && data.length() > 1) {
                            String writeCommand = data.substring(0, 2);
                            if (writeCommand.equals("H;")) {
                                lastCommand = writeCommand;
                            } else if (writeCommand.equals("G;")) {
                                lastCommand = writeCommand;
                            } else if (writeCommand.equals("I;")) {
                                lastCommand = writeCommand;
                            } else if (writeCommand.equals("V;")) {
                                lastCommand = writeCommand;
                            } else if (writeCommand.equals("N;")) {
                                lastCommand = writeCommand;
                            }
                        }
                        if (!isWrite) {
                            // Any non-write message that contains OK counts as confirmation of the
                            // pending edit, and nothing else in it is parsed.
                            if (data.contains("OK")) {
                                setUpdateConfirm();
                                return;
                            } else {
                                // else responsavel pelo tratamento
                                String[] separado = data.split("\\r\\n|\\n|\\r");
                                Log.e("Resposta do BLE sem tratamento", data);
                                Log.e("Resposta do BLE linha HEX", separado[separado.length - 1]);

                                boolean endLine = false;

                                // The text 0A in the last line marks the end of a reply; until it
                                // arrives, fragments keep accumulating in BLEResponse.
                                if (separado[separado.length - 1].contains("0A")) {
                                    endLine = true;
                                    Log.d("FINAL DA RECEPÇÃO", "String fim de linhaEncontrada");
                                }
                                Log.e("endline", String.valueOf(endLine));

                                BLEResponse += separado[0];
                                Log.i("String do BLE ", BLEResponse);
                                if (endLine) {
                                    // Only the first line of the assembled buffer is treated as
                                    // the reply, and the buffer is emptied before parsing so the
                                    // next reply starts fresh.
                                    String[] novo_separado = BLEResponse.split("\\n");
                                    String novaResp = novo_separado[0];
                                    BLEResponse = "";
                                    System.out.println("DADOS RECUPERADOS: " + novaResp);
                                    Log.e("RESPOSTA VERIFICADA", novaResp);

                                    // A reply must contain "=182," and "][", and its trimmed tail
                                    // after "=182," must end with "!]"; otherwise the last request
                                    // is resent. For a tail "[103][-3!-6!0!0!]", title becomes
                                    // "103" and commands becomes "-3!-6!0!0!", which splits into 4
                                    // values because split drops the trailing empty piece.
                                    if (novaResp.contains("=182,") && novaResp.contains("][")) {
                                        String numberstring = novaResp.substring(novaResp.indexOf("=182,") + 5).trim();
                                        if (!numberstring.substring(numberstring.length() - 2).equals("!]")) {
                                            reLoadFunction(lastCommand);
                                            return;
                                        }
                                        String title = numberstring.split("\\[")[1].split("\\]")[0];
                                        String commands = numberstring.split("\\[")[2].split("\\]")[0];
                                        int command_size = commands.split("!").length;

                                        // The V reply is recognised by lastCommand, not by its
                                        // title. Its title is the voltage with a comma decimal,
                                        // and its values are LED states; a count different from
                                        // ChNo causes the block to be requested again.
                                        if (lastCommand.equals("V;")) {
                                            if (command_size != ChNo) {
                                                reLoadFunction("V;");
                                                return;
                                            }
                                            for (int i = 0; i < ChNo; i++) {
                                                // On this path setLimiterLedNormal only sets the
                                                // image, because its chained read is skipped for
                                                // FSC_BT646.
                                                setLimiterLedNormal(i, Integer.parseInt(commands.split("!")[i]));
                                            }
                                            setBattery(Float.parseFloat(title.replace(',', '.')));
                                            isLoadingV = false;
                                            return;
                                        }

                                        // Blocks are recognised by title. A value count that
                                        // differs from ChNo resends that block's request.
                                        // Otherwise each channel's setter runs, and the setter for
                                        // the last index requests the next block: threshold leads
                                        // to H, decay to I, and attack to N or the end of loading.
                                        if (title.equals("103")) {
                                            if (command_size != ChNo) {
                                                reLoadFunction("G;");
                                                return;
                                            }

                                            for (int i = 0; i < ChNo; i++) {
                                                setTreshoulValue(i, Integer.parseInt(commands.split("!")[i]));
                                            }
                                            isLoadingG = false;
                                            return;
                                        }

                                        if (title.equals("104")) {
                                            if (command_size != ChNo) {
                                                reLoadFunction("H;");
                                                return;
                                            }

                                            for (int i = 0; i < ChNo; i++) {
                                                setDecayValue(i, Integer.parseInt(commands.split("!")[i]));
                                            }

                                            isLoadingH = false;
                                            return;
                                        }

                                        if (title.equals("102")) {
                                            if (command_size != ChNo) {
                                                reLoadFunction("I;");
                                                return;
                                            }
                                            for (int i = 0; i < ChNo; i++) {
                                                setAttackValue(i, commands.split("!")[i]);
                                            }
                                            isLoadingI = false;
                                            return;
                                        }
                                        if (title.equals("21")) {
                                            if (command_size != ChNo) {
                                                reLoadFunction("N;");
                                                return;
                                            }
                                            for (int i = 0; i < ChNo; i++) {
                                                setHPFValue(i, Integer.parseInt(commands.split("!")[i]));
                                            }
                                            isLoadingN = false;
                                            // HPF is the last block. Polling starts only after all
                                            // values are loaded: setHPFValue starts it for the last
                                            // channel.
                                            return;
                                        }
                                    } else {
                                        // A complete reply that lacks the expected markers causes
                                        // the last request to be sent again.
                                        reLoadFunction(lastCommand);
                                    }
                                }
                            }
                        }
                    } else {
                        // BleOperation already came from splitting on newlines, so element 0 here
                        // is the same first line of the message.
                        String[] SeparateBleOperation = BleOperation[0].split("\n");
                        // On the non-FSC path, the echo of any block request starts per-channel
                        // reading at characteristic 1. Channel c is read from characteristic c +
                        // 1, and each setter reads characteristic c + 2 for the next channel.
                        if (SeparateBleOperation[0].charAt(0) == 'G' && operationType.equals("Write")) {
                            readValue(1);
                        } else if (SeparateBleOperation[0].charAt(0) == 'H' && operationType.equals("Write")) {
                            readValue(1);
                        } else if (SeparateBleOperation[0].charAt(0) == 'I' && operationType.equals("Write")) {
                            readValue(1);
                        } else if (SeparateBleOperation[0].charAt(0) == 'V' && operationType.equals("Write")) {
                            readValue(1);
                        } else if (SeparateBleOperation[0].charAt(0) == 'N' && operationType.equals("Write")) {
                            readValue(1);
                        } else if (SeparateBleOperation[0].charAt(0) == '[' && operationType.equals("Read")) {
                            // For the long name list, a read reply that contains a comma is the
                            // voltage and LED report. Each character of the second bracket is one
                            // LED digit, so "1010" turns on LEDs 0 and 2. setLimiterLed does not
                            // chain further reads.
                            if ((mDeviceName.equals("PX 1 PRO") || mDeviceName.contains("MXAiR") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PRO6") || mDeviceName.equals("PX 8.2")|| mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PRO8") || mDeviceName.equals("PX 6.2")||mDeviceName.equals("X4")) && SeparateBleOperation[0].contains(",")) {
                                String title = SeparateBleOperation[0].split("\\[")[1].split("\\]")[0];
                                String commands = SeparateBleOperation[0].split("\\[")[2].split("\\]")[0];
                                for (int i = 0; i < commands.length(); i++) {
                                    setLimiterLed(i, Integer.parseInt(commands.charAt(i) + ""));
                                }
                                setBattery(Float.parseFloat(title.replace(',', '.')));
                                return;
                            }
                            // Other read replies hold one value per channel in brackets. For
                            // "[103][2][-6]", splitting on "]" gives "[103", "[2", "[-6", so
                            // channel is 2 and the value is -6. Replies titled "2" carry their
                            // value in the fourth bracket instead of the third.
                            String title = SeparateBleOperation[0].split("\\[")[1].split("\\]")[0];
                            String commands;
                            if (title.equals("2")) {
                                commands = SeparateBleOperation[0].split("\\]")[3].split("\\[")[1];
                            } else {
                                commands = SeparateBleOperation[0].split("\\]")[2].split("\\[")[1];
                            }
                            String channel = SeparateBleOperation[0].split("\\]")[1].split("\\[")[1];
                            if (title.equals("103")) {
                                setTreshoulValue(Integer.parseInt(channel), Integer.parseInt(commands));
                            } else if (title.equals("104")) {
                                setDecayValue(Integer.parseInt(channel), Integer.parseInt(commands));
                            } else if (title.equals("102")) {
                                setAttackValue(Integer.parseInt(channel), commands);
                            } else if (title.equals("77")) {
                                setLimiterLedNormal(Integer.parseInt(channel), Integer.parseInt(commands));
                            } else if (title.equals("2")) {
                                setHPFValue(Integer.parseInt(channel), Integer.parseInt(commands));
                            }
                        } else {
                            // Any other message that arrives while loading is still in progress
                            // ends the screen with an error toast. The toast is posted after
                            // finish() and still uses the finishing activity as its context.
                            if (isLoading) {
                                Log.e("EQIN", "Error loading data");
                                activity.finish();
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(activity, "Error loading values:\nTry again.\nReset " + mDeviceName + " if the error insist", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                }

            } else if ("com.example.bluetooth.le.ACTION_E0_DATA_AVAILABLE".equals(action)) {
                // This action only logs its payload, using it as both the tag and the message.
                Log.e(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"), intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }
    };

    /**
     * Binding completes asynchronously on the main thread after onCreate, so progress already
     * exists when loadGValues runs here. On the FSC path, cleanLE is called on the characteristic
     * before the first block request.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            // If initialize fails, the screen closes before any request is sent.
            if (!mBluetoothLeService.initialize()) {
                Log.e("Service connect", "Unable to initialize Bluetooth");
                finish();
                return;
            }
            if (mBluetoothLeService != null) {
                if (TIPOBLE.equals("FSC_BT646")) {
                    mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                }
                loadGValues();
            } else {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the polling runnable and the load helpers skip their
            // writes until the service is bound again.
            mBluetoothLeService = null;
            Log.e("Service connect", "Bluetooth disconnected");
        }
    };

    /**
     * Registers the four actions that the receiver above acts on.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Guarded so that onDestroy can call it whether the dialog was never created, has already been
     * dismissed, or is still showing.
     */
    private void dismissProgressDialog() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * DEMO mode never binds the service, so it also skips the receiver; onDestroy applies the same
     * DEMO test when it unregisters.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!mDeviceName.equals("DEMO")) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    }

    /**
     * Leaving the foreground finishes the activity, so onResume registers the receiver only once
     * per instance and onDestroy releases everything.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    /**
     * Stops the timeout timer and the polling loop, then unregisters the receiver and unbinds the
     * service; the last three steps are skipped for DEMO, which never set them up.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        timer.cancel();
        if (!mDeviceName.equals("DEMO")) {
            mHandler.removeCallbacks(runnable);
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_limiter);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TreshouldMinusButtons = new ImageButton[8];
        TreshouldPlusButtons = new ImageButton[8];
        DecayMinusButtons = new ImageButton[8];
        DecayPlusButtons = new ImageButton[8];
        AttackMinusButtons = new ImageButton[8];
        AttackPlusButtons = new ImageButton[8];
        AttackImages = new ImageView[8];
        DecayImages = new ImageView[8];
        LimiterCHTexts = new TextView[8];
        TreshouldCHValues = new TextView[8];
        DecayCHValues = new EditText[8];
        AttackCHValues = new TextView[8];
        ledImages = new ImageView[8];
        // Only the labels of LEDs 5 to 8 are looked up, because those are the only LED labels that
        // may be removed.
        ledCH = new TextView[4];
        HPF = new int[8];
        mDevice = BLEMainActivity.DeviceSelected;
        Intent intent = getIntent();
        mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
        // Initialised to "" so the equals checks in the receiver and in setUpdateConfirm never run
        // on null.
        lastUpdate = "";

        // DEMO mode never binds, so no values load and setDemoMode fills the screen instead.
        if (!mDeviceName.equals("DEMO")) {
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        }

        ChNo = getChNumber();
        getScreenSize();
        getComponents();
        setComponents();
        setButtonsListener();
        if (mDeviceName.equals("DEMO")) {
            setDemoMode();
        }
        // Must be set before loadGValues schedules the timer, which happens only after the service
        // connects.
        if (TIPOBLE.equals("FSC_BT646")) {
            timeOut = 50000;
        }
    }

    /**
     * Fills all 8 rows with fixed sample values, including rows that setComponents has removed.
     */
    private void setDemoMode() {
        for (int a = 0; a < TreshouldCHValues.length; a++) {
            TreshouldCHValues[a].setText("0");
            DecayCHValues[a].setText("12");
            AttackCHValues[a].setText("0");
        }
    }

    /**
     * Maps RSSI in dBm to five icons: -50 and above gives four bars, -51 to -70 three, -71 to -85
     * two, -86 to -95 one, and below -95 none; for example, -72 shows connection2. Text that is
     * not a number throws NumberFormatException.
     */
    private void setRssiValueAndImage(String rssi) {
        int intrssi = Integer.parseInt(rssi);
        if (intrssi >= -50) {
            LimiterSignalBarImage.setImageResource(R.drawable.connection4);
        } else if (intrssi < -50 && intrssi >= -70) {
            LimiterSignalBarImage.setImageResource(R.drawable.connection3);
        } else if (intrssi < -70 && intrssi >= -85) {
            LimiterSignalBarImage.setImageResource(R.drawable.connection2);
        } else if (intrssi < -85 && intrssi >= -95) {
            LimiterSignalBarImage.setImageResource(R.drawable.connection1);
        } else if (intrssi < -95) {
            LimiterSignalBarImage.setImageResource(R.drawable.connection0);
        }
    }

    /**
     * Names outside the listed sets, DEMO included, get the default of 8 channels.
     */
    private int getChNumber() {
        int channels = 8;
        if (mDeviceName.equals("PX 1") || mDeviceName.equals("PX 1 PRO") || mDeviceName.equals("X4") || mDeviceName.contains("MXAiR")) {
            channels = 4;
        } else if (mDeviceName.equals("PX 2") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PRO6") || mDeviceName.equals("PX 6.2")) {
            channels = 6;
        } else if (mDeviceName.equals("PX 8.2")|| mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PRO8")) {
            channels = 8;
        }
        return channels;
    }

    /**
     * Shows the blocking dialog, starts the timeout, and sends the first block request. More than
     * two GATT services are required because readValue reads service index 2. With fewer services,
     * or a null list, the screen closes at once.
     */
    private void loadGValues() {
        progress.setTitle(R.string.load_value);
        progress.setMessage(getString(R.string.please_wait));
        progress.setCancelable(false);
        progress.show();
        setLoadTimer();
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.getSupportedGattServices() != null) {
                if (mBluetoothLeService.getSupportedGattServices().size() > 2) {
                    if (TIPOBLE.equals("FSC_BT646")) {
                        Log.e("FSC", "Acionado");
                        // The flag is set before the request so that the RSSI watchdog can resend
                        // "G;" if no usable reply arrives.
                        isLoadingG = true;
                        reLoadFunction("G;");

                    } else {
                        String data = "G0;";
                        byte[] bytes = data.getBytes();
                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                    }
                } else {
                    progress.dismiss();
                    Toast.makeText(this, "Error loading values:\nTry again", Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                progress.dismiss();
                Toast.makeText(this, "Error loading values:\nTry again", Toast.LENGTH_LONG).show();
                finish();
            }

        }
    }


    /**
     * Called by setTreshoulValue after the last threshold. It mirrors loadGValues without the
     * dialog or timer, which are already running.
     */
    private void loadHValues() {
        String data = "H0;";
        byte[] bytes = data.getBytes();
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.getSupportedGattServices().size() > 2) {
                if (TIPOBLE.equals("FSC_BT646")) {
                    isLoadingH = true;
                    reLoadFunction("H;");
                } else {
                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                }
            }
        }
    }

    /**
     * Called by setDecayValue after the last decay value, and follows the same pattern as
     * loadHValues.
     */
    private void loadIValues() {
        String data = "I0;";
        byte[] bytes = data.getBytes();
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.getSupportedGattServices().size() > 2) {
                if (TIPOBLE.equals("FSC_BT646")) {
                    isLoadingI = true;
                    reLoadFunction("I;");
                } else {
                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                }
            }
        }
    }

    /**
     * Called by setAttackValue after the last attack value, only for the long device-name list;
     * setHPFValue then completes loading.
     */
    private void loadNValues() {
        String data = "N0;";
        byte[] bytes = data.getBytes();
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.getSupportedGattServices().size() > 2) {
                if (TIPOBLE.equals("FSC_BT646")) {
                    isLoadingN = true;
                    reLoadFunction("N;");
                } else {
                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                }
            }
        }
    }

    /**
     * The height is used only to size the top bar to one tenth of the screen.
     */
    private void getScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
    }

    private void getComponents() {
        topBar2 = findViewById(R.id.TopBarLimiter);
        LimiterCHBarText = findViewById(R.id.LimiterCHBarText);
        LimiterVoltageText = findViewById(R.id.LimiterVoltageText);
        LimiterVoltageImage = findViewById(R.id.LimiterVoltageImage);
        // The voltage widgets are hidden when MainActivity.isPX is false; setComponents may hide
        // them again for other names.
        if(!MainActivity.isPX){
            LimiterVoltageImage.setVisibility(View.INVISIBLE);
            LimiterVoltageText.setVisibility(View.INVISIBLE);
        }
        TreshouldMinusButtons[0] = findViewById(R.id.CH1TreshouldMinus);
        TreshouldMinusButtons[1] = findViewById(R.id.CH2TreshouldMinus);
        TreshouldMinusButtons[2] = findViewById(R.id.CH3TreshouldMinus);
        TreshouldMinusButtons[3] = findViewById(R.id.CH4TreshouldMinus);
        TreshouldMinusButtons[4] = findViewById(R.id.CH5TreshouldMinus);
        TreshouldMinusButtons[5] = findViewById(R.id.CH6TreshouldMinus);
        TreshouldMinusButtons[6] = findViewById(R.id.CH7TreshouldMinus);
        TreshouldMinusButtons[7] = findViewById(R.id.CH8TreshouldMinus);

        TreshouldPlusButtons[0] = findViewById(R.id.CH1TreshouldPlus);
        TreshouldPlusButtons[1] = findViewById(R.id.CH2TreshouldPlus);
        TreshouldPlusButtons[2] = findViewById(R.id.CH3TreshouldPlus);
        TreshouldPlusButtons[3] = findViewById(R.id.CH4TreshouldPlus);
        TreshouldPlusButtons[4] = findViewById(R.id.CH5TreshouldPlus);
        TreshouldPlusButtons[5] = findViewById(R.id.CH6TreshouldPlus);
        TreshouldPlusButtons[6] = findViewById(R.id.CH7TreshouldPlus);
        TreshouldPlusButtons[7] = findViewById(R.id.CH8TreshouldPlus);

        DecayMinusButtons[0] = findViewById(R.id.CH1DecayMinus);
        DecayMinusButtons[1] = findViewById(R.id.CH2DecayMinus);
        DecayMinusButtons[2] = findViewById(R.id.CH3DecayMinus);
        DecayMinusButtons[3] = findViewById(R.id.CH4DecayMinus);
        DecayMinusButtons[4] = findViewById(R.id.CH5DecayMinus);
        DecayMinusButtons[5] = findViewById(R.id.CH6DecayMinus);
        DecayMinusButtons[6] = findViewById(R.id.CH7DecayMinus);
        DecayMinusButtons[7] = findViewById(R.id.CH8DecayMinus);

        DecayPlusButtons[0] = findViewById(R.id.CH1DecayPlus);
        DecayPlusButtons[1] = findViewById(R.id.CH2DecayPlus);
        DecayPlusButtons[2] = findViewById(R.id.CH3DecayPlus);
        DecayPlusButtons[3] = findViewById(R.id.CH4DecayPlus);
        DecayPlusButtons[4] = findViewById(R.id.CH5DecayPlus);
        DecayPlusButtons[5] = findViewById(R.id.CH6DecayPlus);
        DecayPlusButtons[6] = findViewById(R.id.CH7DecayPlus);
        DecayPlusButtons[7] = findViewById(R.id.CH8DecayPlus);

        AttackMinusButtons[0] = findViewById(R.id.CH1AttackMinus);
        AttackMinusButtons[1] = findViewById(R.id.CH2AttackMinus);
        AttackMinusButtons[2] = findViewById(R.id.CH3AttackMinus);
        AttackMinusButtons[3] = findViewById(R.id.CH4AttackMinus);
        AttackMinusButtons[4] = findViewById(R.id.CH5AttackMinus);
        AttackMinusButtons[5] = findViewById(R.id.CH6AttackMinus);
        AttackMinusButtons[6] = findViewById(R.id.CH7AttackMinus);
        AttackMinusButtons[7] = findViewById(R.id.CH8AttackMinus);

        AttackPlusButtons[0] = findViewById(R.id.CH1AttackPlus);
        AttackPlusButtons[1] = findViewById(R.id.CH2AttackPlus);
        AttackPlusButtons[2] = findViewById(R.id.CH3AttackPlus);
        AttackPlusButtons[3] = findViewById(R.id.CH4AttackPlus);
        AttackPlusButtons[4] = findViewById(R.id.CH5AttackPlus);
        AttackPlusButtons[5] = findViewById(R.id.CH6AttackPlus);
        AttackPlusButtons[6] = findViewById(R.id.CH7AttackPlus);
        AttackPlusButtons[7] = findViewById(R.id.CH8AttackPlus);

        TreshouldCHValues[0] = findViewById(R.id.CH1TreshouldValue);
        TreshouldCHValues[1] = findViewById(R.id.CH2TreshouldValue);
        TreshouldCHValues[2] = findViewById(R.id.CH3TreshouldValue);
        TreshouldCHValues[3] = findViewById(R.id.CH4TreshouldValue);
        TreshouldCHValues[4] = findViewById(R.id.CH5TreshouldValue);
        TreshouldCHValues[5] = findViewById(R.id.CH6TreshouldValue);
        TreshouldCHValues[6] = findViewById(R.id.CH7TreshouldValue);
        TreshouldCHValues[7] = findViewById(R.id.CH8TreshouldValue);

        DecayCHValues[0] = findViewById(R.id.CH1DecayValue);
        DecayCHValues[1] = findViewById(R.id.CH2DecayValue);
        DecayCHValues[2] = findViewById(R.id.CH3DecayValue);
        DecayCHValues[3] = findViewById(R.id.CH4DecayValue);
        DecayCHValues[4] = findViewById(R.id.CH5DecayValue);
        DecayCHValues[5] = findViewById(R.id.CH6DecayValue);
        DecayCHValues[6] = findViewById(R.id.CH7DecayValue);
        DecayCHValues[7] = findViewById(R.id.CH8DecayValue);

        AttackCHValues[0] = findViewById(R.id.CH1AttackValue);
        AttackCHValues[1] = findViewById(R.id.CH2AttackValue);
        AttackCHValues[2] = findViewById(R.id.CH3AttackValue);
        AttackCHValues[3] = findViewById(R.id.CH4AttackValue);
        AttackCHValues[4] = findViewById(R.id.CH5AttackValue);
        AttackCHValues[5] = findViewById(R.id.CH6AttackValue);
        AttackCHValues[6] = findViewById(R.id.CH7AttackValue);
        AttackCHValues[7] = findViewById(R.id.CH8AttackValue);

        LimiterCHTexts[0] = findViewById(R.id.CH1LimiterText);
        LimiterCHTexts[1] = findViewById(R.id.CH2LimiterText);
        LimiterCHTexts[2] = findViewById(R.id.CH3LimiterText);
        LimiterCHTexts[3] = findViewById(R.id.CH4LimiterText);
        LimiterCHTexts[4] = findViewById(R.id.CH5LimiterText);
        LimiterCHTexts[5] = findViewById(R.id.CH6LimiterText);
        LimiterCHTexts[6] = findViewById(R.id.CH7LimiterText);
        LimiterCHTexts[7] = findViewById(R.id.CH8LimiterText);

        ledImages[0] = findViewById(R.id.led1);
        ledImages[1] = findViewById(R.id.led2);
        ledImages[2] = findViewById(R.id.led3);
        ledImages[3] = findViewById(R.id.led4);
        ledImages[4] = findViewById(R.id.led5);
        ledImages[5] = findViewById(R.id.led6);
        ledImages[6] = findViewById(R.id.led7);
        ledImages[7] = findViewById(R.id.led8);

        LLCH5 = findViewById(R.id.LimiterLLCH5);
        LLCH6 = findViewById(R.id.LimiterLLCH6);
        LLCH7 = findViewById(R.id.LimiterLLCH7);
        LLCH8 = findViewById(R.id.LimiterLLCH8);

        SeparatorCH5 = findViewById(R.id.LimiterSeparatorCH5);
        SeparatorCH6 = findViewById(R.id.LimiterSeparatorCH6);
        SeparatorCH7 = findViewById(R.id.LimiterSeparatorCH7);
        SeparatorCH8 = findViewById(R.id.LimiterSeparatorCH8);

        ledCH[0] = findViewById(R.id.CH5LedLimiterText);
        ledCH[1] = findViewById(R.id.CH6LedLimiterText);
        ledCH[2] = findViewById(R.id.CH7LedLimiterText);
        ledCH[3] = findViewById(R.id.CH8LedLimiterText);

        MainLL = findViewById(R.id.LimiterMainLL);
        LedLL = findViewById(R.id.LedLimiter);

        AttackImages[0] = findViewById(R.id.CH1BoxAttack);
        AttackImages[1] = findViewById(R.id.CH2BoxAttack);
        AttackImages[2] = findViewById(R.id.CH3BoxAttack);
        AttackImages[3] = findViewById(R.id.CH4BoxAttack);
        AttackImages[4] = findViewById(R.id.CH5BoxAttack);
        AttackImages[5] = findViewById(R.id.CH6BoxAttack);
        AttackImages[6] = findViewById(R.id.CH7BoxAttack);
        AttackImages[7] = findViewById(R.id.CH8BoxAttack);

        DecayImages[0] = findViewById(R.id.CH1BoxDecay);
        DecayImages[1] = findViewById(R.id.CH2BoxDecay);
        DecayImages[2] = findViewById(R.id.CH3BoxDecay);
        DecayImages[3] = findViewById(R.id.CH4BoxDecay);
        DecayImages[4] = findViewById(R.id.CH5BoxDecay);
        DecayImages[5] = findViewById(R.id.CH6BoxDecay);
        DecayImages[6] = findViewById(R.id.CH7BoxDecay);
        DecayImages[7] = findViewById(R.id.CH8BoxDecay);

        AutoLL = findViewById(R.id.AutoLL);
        AutoButton = findViewById(R.id.auto);

        LimiterSignalBarImage = findViewById(R.id.LimiterSignalBarImage);

        // Stored here so the broadcast receiver can reach the activity through the activity field.
        activity = this;
    }

    /**
     * Any value other than 1 turns the LED off. Unlike setLimiterLedNormal, this version never
     * chains a read.
     */
    private void setLimiterLed(int ledNo, int isOn) {
        if (isOn == 1) {
            ledImages[ledNo].setImageResource(R.drawable.ledon);
        } else {
            ledImages[ledNo].setImageResource(R.drawable.ledoff);
        }
    }

    /**
     * On the non-FSC path, each LED value triggers the read of the next channel's characteristic,
     * ledNo + 2, until the last channel, so LED values arrive one by one.
     */
    private void setLimiterLedNormal(int ledNo, int isOn) {
        if (isOn == 1) {
            ledImages[ledNo].setImageResource(R.drawable.ledon);
        } else {
            ledImages[ledNo].setImageResource(R.drawable.ledoff);
        }
        if (ledNo < ChNo - 1 && !TIPOBLE.equals("FSC_BT646")) {
            readValue(ledNo + 2);
        }
    }

    /**
     * The parameter ChNo is a channel index and shadows the channel-count field, which is why the
     * count is read as this.ChNo. With 4 channels, index 3 starts the H block on both transport
     * paths.
     */
    private void setTreshoulValue(int ChNo, int Value) {
        TreshouldCHValues[ChNo].setText(Integer.toString(Value));
        if (ChNo < this.ChNo - 1 && !TIPOBLE.equals("FSC_BT646")) {
            readValue(ChNo + 2);
        }
        if (ChNo == this.ChNo - 1) {
            loadHValues();
        }
    }

    private void setDecayValue(int ChNo, int Value) {
        DecayCHValues[ChNo].setText(Integer.toString(Value));
        if (ChNo < this.ChNo - 1 && !TIPOBLE.equals("FSC_BT646")) {
            readValue(ChNo + 2);
        }
        if (ChNo == this.ChNo - 1) {
            loadIValues();
        }
    }

    /**
     * On the last channel, the two names without the N block finish loading: they close the
     * dialog, stop the timer and start polling. The long name list loads the N block instead, and
     * for other names neither branch runs.
     */
    private void setAttackValue(int ChNo, String Value) {
        AttackCHValues[ChNo].setText(Value);
        if (ChNo < this.ChNo - 1 && !TIPOBLE.equals("FSC_BT646")) {
            readValue(ChNo + 2);
        }
        if (ChNo == this.ChNo - 1) {
            if (mDeviceName.equals("PX 1") || mDeviceName.equals("PX 2")) {
                progress.dismiss();
                isLoading = false;
                timer.cancel();
                timer.purge();
                mHandler.postDelayed(runnable, 0);
            } else if (mDeviceName.equals("PX 1 PRO")||mDeviceName.equals("X4")|| mDeviceName.contains("MXAiR") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PRO6") || mDeviceName.equals("PX 8.2")|| mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PRO8") || mDeviceName.equals("PX 6.2")) {
                loadNValues();
            }
        }
    }

    /**
     * The last channel's value completes loading. The dialog is closed, isLoading is cleared so
     * the timeout task does nothing, the timer is cancelled, and polling starts immediately.
     */
    private void setHPFValue(int ChNo, int Value) {
        HPF[ChNo] = Value;
        if (ChNo < this.ChNo - 1 && !TIPOBLE.equals("FSC_BT646")) {
            readValue(ChNo + 2);
        }
        if (ChNo == this.ChNo - 1) {
            progress.dismiss();
            isLoading = false;
            timer.cancel();
            timer.purge();
            mHandler.postDelayed(runnable, 0);
        }
    }

    /**
     * Used only on the non-FSC path. It reads characteristic charNo of the third GATT service, so
     * the service list must have more than two entries and that service must have more than charNo
     * characteristics.
     */
    private void readValue(int charNo) {
        if (mBluetoothLeService != null) {
            if (TIPOBLE.equals("FSC_BT646")) {
                return;
            }
            if (mBluetoothLeService.getSupportedGattServices().size() > 2) {
                BluetoothGattService mBluetoothSerialPortService = mBluetoothLeService.getSupportedGattServices().get(2);
                BluetoothGattCharacteristic mBluetoothRX = mBluetoothSerialPortService.getCharacteristics().get(charNo);
                mBluetoothLeService.readCharacteristic(mBluetoothRX);
            }
        }
    }

    /**
     * Runs once after timeOut milliseconds on the Timer's own thread. If loading has not finished,
     * it closes the dialog and the screen and posts the toast to the UI thread.
     */
    private void setLoadTimer() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isLoading) {
                    progress.dismiss();
                    finish();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Limiter.this, "Error loading values:\nGet closer to " + mDeviceName + " device and try again", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, timeOut);
    }

    /**
     * Sets the default limits first: threshold -24 to 0 in steps of 1, and decay 6 to 12 in steps
     * of 3, so decay takes the values 6, 9 and 12. The long name list then widens these limits.
     * The method also trims the layout to ChNo channels and sets up auto mode.
     */
    private void setComponents() {
        topBar2.getLayoutParams().height = screenHeight / 10;
        Typeface vt = Typeface.createFromAsset(this.getAssets(), "fonts/unispace rg.ttf");
        TreshouldStep = 1;
        TreshouldMax = 0;
        TreshouldMin = -24;
        DecayStep = 3;
        DecayMax = 12;
        DecayMin = 6;
        LimiterCHBarText.setTypeface(vt);
        // Fonts are applied to all 8 rows before any are removed, so the loop never depends on
        // ChNo.
        for (int a = 0; a <= 7; a++) {
            TreshouldCHValues[a].setTypeface(vt);
            DecayCHValues[a].setTypeface(vt);
            AttackCHValues[a].setTypeface(vt);
            LimiterCHTexts[a].setTypeface(vt);
        }
        // For 4 channels, the rows and separators of channels 5 to 8 and their LEDs and labels are
        // removed, and the decay boxes are locked as well.
        if (ChNo == 4) {
            for (EditText t : DecayCHValues) {
                t.setEnabled(false);
                t.setFocusable(false);
            }
            MainLL.removeView(LLCH5);
            MainLL.removeView(LLCH6);
            MainLL.removeView(LLCH7);
            MainLL.removeView(LLCH8);
            MainLL.removeView(SeparatorCH5);
            MainLL.removeView(SeparatorCH6);
            MainLL.removeView(SeparatorCH7);
            MainLL.removeView(SeparatorCH8);
            ViewGroup parent = (ViewGroup) ledImages[4].getParent();
            if (parent != null) {
                parent.removeView(ledImages[4]);
                parent.removeView(ledImages[5]);
                parent.removeView(ledImages[6]);
                parent.removeView(ledImages[7]);
                parent.removeView(ledCH[0]);
                parent.removeView(ledCH[1]);
                parent.removeView(ledCH[2]);
                parent.removeView(ledCH[3]);
            }
            // After LEDs 5 to 8 are removed, LED 4 gets a 20 px right margin.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ledImages[3].getLayoutParams();
            params.setMargins(0, 0, 20, 0);
            ledImages[3].setLayoutParams(params);
        } else if (ChNo == 6) {
            MainLL.removeView(LLCH7);
            MainLL.removeView(LLCH8);
            MainLL.removeView(SeparatorCH7);
            MainLL.removeView(SeparatorCH8);
            // Both channel counts assume that all LEDs share the parent of LED 5; with 6 channels,
            // only LEDs 7 and 8 and their labels go.
            ViewGroup parent = (ViewGroup) ledImages[4].getParent();
            if (parent != null) {
                parent.removeView(ledImages[6]);
                parent.removeView(ledImages[7]);
                parent.removeView(ledCH[2]);
                parent.removeView(ledCH[3]);
            }
        }
        // The two names without auto mode lose the auto control entirely.
        if (mDeviceName.equals("PX 1") || mDeviceName.equals("PX 2")) {
            LedLL.removeView(AutoLL);
        }

        progress = new ProgressDialog(this);
        // This list includes DEMO, so the demo starts in auto mode with the attack and decay
        // steppers hidden. The limit list further down excludes DEMO, so the demo keeps the
        // default limits.
        if (mDeviceName.equals("PX 1 PRO")||mDeviceName.equals("X4")|| mDeviceName.contains("MXAiR") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PRO6") || mDeviceName.equals("DEMO") || mDeviceName.equals("PX 8.2")|| mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PRO8") || mDeviceName.equals("PX 6.2")) {
            // The tag string, not the image, records the toggle state, and the AutoButton listener
            // compares against it.
            AutoButton.setTag("R.drawable.autoon");
            for (ImageButton i : AttackPlusButtons) {
                i.setVisibility(View.INVISIBLE);
            }
            for (ImageButton i : AttackMinusButtons) {
                i.setVisibility(View.INVISIBLE);
            }
            for (ImageButton i : DecayMinusButtons) {
                i.setVisibility(View.INVISIBLE);
            }
            for (ImageButton i : DecayPlusButtons) {
                i.setVisibility(View.INVISIBLE);
            }
            for (ImageView i : AttackImages) {
                i.setImageResource(R.drawable.boxattackoff);
            }
            for (ImageView i : DecayImages) {
                i.setImageResource(R.drawable.boxdecayoff);
            }
            for (EditText t : DecayCHValues) {
                t.setEnabled(false);
                t.setFocusable(false);
            }
        } else {
            LimiterVoltageText.setVisibility(View.INVISIBLE);
            LimiterVoltageImage.setVisibility(View.INVISIBLE);
        }

        // DEMO gets HPF 500 so that auto attack computes 500 / 500 = 1 before clamping.
        if (mDeviceName.equals("DEMO")) {
            for (int d = 0; d < HPF.length; d++) {
                HPF[d] = 500;
            }
        }

        // The long name list allows threshold -36 to 6, or -54 for a subset of names, decay 1 to
        // 990 and attack 1 to 200; every other name runs without auto mode.
        if (mDeviceName.equals("PX 1 PRO")||mDeviceName.equals("X4")|| mDeviceName.contains("MXAiR") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PRO6") || mDeviceName.equals("PX 8.2")|| mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PRO8") || mDeviceName.equals("PX 6.2")) {
            TreshouldMax = 6;
            TreshouldMin = -36;
            if(mDeviceName.contains("MXAiR") || mDeviceName.equals("PRO6") || mDeviceName.equals("PRO8")) {
                TreshouldMin = -54;
            }

            DecayMax = 990;
            DecayMin = 1;
            AttackMax = 200;
            AttackMin = 1;
        } else {
            autoLimiter = false;
        }
    }

    /**
     * Called when an OK reply arrives on the FSC path. It writes the confirmed value into the
     * right box and then clears lastUpdate. A pending typed decay edit ("DecayCHValues") has no
     * branch here and is only cleared.
     */
    private void setUpdateConfirm() {
        Log.e("UPDATECONFIRM",lastUpdate);
        if (lastUpdate.equals("TreshouldMinus") || lastUpdate.equals("TreshouldPlus")) {
            int chNo = Integer.parseInt(updateCommand1);
            int newValue = Integer.parseInt(updateCommand2);
            TreshouldCHValues[chNo].setText("" + newValue);
        } else if (lastUpdate.equals("DecayMinus") || lastUpdate.equals("DecayPlus")) {
            int chNo = Integer.parseInt(updateCommand1);
            int newValue = Integer.parseInt(updateCommand2);
            DecayCHValues[chNo].setText("" + newValue);
        } else if (lastUpdate.equals("AttackMinus") || lastUpdate.equals("AttackPlus")) {
            int chNo = Integer.parseInt(updateCommand1);
            int newValue = Integer.parseInt(updateCommand2);

            AttackCHValues[chNo].setText("" + newValue);
        }
        lastUpdate = "";
    }

    private void setButtonsListener() {
        AutoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching auto off shows the attack and decay steppers and makes the decay boxes
                // editable; switching it on reverses this. The tag keeps the state for the next
                // press.
                if (AutoButton.getTag().equals("R.drawable.autoon")) {
                    AutoButton.setImageResource(R.drawable.autooff);
                    AutoButton.setTag("R.drawable.autooff");
                    autoLimiter = false;
                    for (ImageButton i : AttackMinusButtons) {
                        i.setVisibility(View.VISIBLE);
                    }
                    for (ImageButton i : AttackPlusButtons) {
                        i.setVisibility(View.VISIBLE);
                    }
                    for (ImageButton i : DecayMinusButtons) {
                        i.setVisibility(View.VISIBLE);
                    }
                    for (ImageButton i : DecayPlusButtons) {
                        i.setVisibility(View.VISIBLE);
                    }
                    for (ImageView i : AttackImages) {
                        i.setImageResource(R.drawable.boxattack);
                    }
                    for (ImageView i : DecayImages) {
                        i.setImageResource(R.drawable.boxdecay);
                    }
                    for (EditText t : DecayCHValues) {
                        t.setEnabled(true);
                        t.setFocusableInTouchMode(true);
                    }
                } else {
                    AutoButton.setImageResource(R.drawable.autoon);
                    AutoButton.setTag("R.drawable.autoon");
                    autoLimiter = true;
                    for (ImageButton i : AttackPlusButtons) {
                        i.setVisibility(View.INVISIBLE);
                    }
                    for (ImageButton i : AttackMinusButtons) {
                        i.setVisibility(View.INVISIBLE);
                    }
                    for (ImageButton i : DecayMinusButtons) {
                        i.setVisibility(View.INVISIBLE);
                    }
                    for (ImageButton i : DecayPlusButtons) {
                        i.setVisibility(View.INVISIBLE);
                    }
                    for (ImageView i : AttackImages) {
                        i.setImageResource(R.drawable.boxattackoff);
                    }
                    for (ImageView i : DecayImages) {
                        i.setImageResource(R.drawable.boxdecayoff);
                    }
                    for (EditText t : DecayCHValues) {
                        t.setEnabled(false);
                        t.setFocusable(false);
                    }
                }
            }
        });
        // The threshold listeners are attached to all 8 rows; rows removed from the layout simply
        // never receive clicks.
        for (int cc = 0; cc < TreshouldCHValues.length; cc++) {
            final int tch = cc;
            TreshouldMinusButtons[cc].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty box, such as before the first load, is ignored, which keeps
                    // parseInt from failing.
                    if (TreshouldCHValues[tch].getText().toString().equals("")) {
                        return;
                    }
                    int treshoulValue = Integer.parseInt(TreshouldCHValues[tch].getText().toString());
                    treshoulValue -= TreshouldStep;
                    // A step beyond the limits is dropped silently. With the default range -24 to
                    // 0, Minus at -24 would give -25 and does nothing.
                    if (treshoulValue < TreshouldMin || treshoulValue > TreshouldMax) {
                        return;
                    }
                    // The non-FSC path updates the box at once, while the FSC path waits for the
                    // device's OK, which setUpdateConfirm applies from lastUpdate and
                    // updateCommand1/2.
                    if (!TIPOBLE.equals("FSC_BT646")) {
                        TreshouldCHValues[tch].setText("" + treshoulValue);
                    }
                    lastUpdate = "TreshouldMinus";
                    updateCommand1 = String.valueOf(tch);
                    updateCommand2 = String.valueOf(treshoulValue);

                    // In auto mode the channel's attack and decay are recomputed only on screen,
                    // and a single [113][channel][value] command carries the threshold, for
                    // example "[113][2][-7]"; manual mode sends [103] with the same layout.
                    if (autoLimiter) {
                        setAutoAttack(tch);
                        setAutoDecay(tch);
                        if (!mDeviceName.equals("DEMO")) {
                            String data = "[113][" + tch + "][" + treshoulValue + "]";
                            byte[] bytes = data.getBytes();
                            if (!TIPOBLE.equals("FSC_BT646")) {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                            } else {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes, true);
                            }
                        }
                    } else {
                        if (!mDeviceName.equals("DEMO")) {
                            String data = "[103][" + tch + "][" + treshoulValue + "]";
                            byte[] bytes = data.getBytes();
                            if (!TIPOBLE.equals("FSC_BT646")) {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                            } else {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes, true);
                            }
                        }
                    }
                }
            });
        }
        // Mirrors the Minus listener with a positive step; with the default range, Plus at 0 would
        // give 1 and is ignored.
        for (int cc = 0; cc < TreshouldCHValues.length; cc++) {
            final int tch = cc;
            TreshouldPlusButtons[cc].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (TreshouldCHValues[tch].getText().toString().equals("")) {
                        return;
                    }
                    int treshoulValue = Integer.parseInt(TreshouldCHValues[tch].getText().toString());
                    treshoulValue += TreshouldStep;
                    if (treshoulValue < TreshouldMin || treshoulValue > TreshouldMax) {
                        return;
                    }
                    if (!TIPOBLE.equals("FSC_BT646")) {
                        TreshouldCHValues[tch].setText("" + treshoulValue);
                    }
                    lastUpdate = "TreshouldPlus";
                    updateCommand1 = String.valueOf(tch);
                    updateCommand2 = String.valueOf(treshoulValue);

                    if (autoLimiter) {
                        setAutoAttack(tch);
                        setAutoDecay(tch);
                        if (!mDeviceName.equals("DEMO")) {
                            String data = "[113][" + tch + "][" + treshoulValue + "]";
                            byte[] bytes = data.getBytes();
                            if (!TIPOBLE.equals("FSC_BT646")) {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                            } else {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes, true);
                            }
                        }
                    } else {
                        if (!mDeviceName.equals("DEMO")) {
                            String data = "[103][" + tch + "][" + treshoulValue + "]";
                            byte[] bytes = data.getBytes();
                            if (!TIPOBLE.equals("FSC_BT646")) {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                            } else {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes, true);
                            }
                        }
                    }
                }
            });
        }
        // Decay uses DecayStep 3 in both ranges, so with 6 to 12, Minus moves 12 to 9, and 6 to 3,
        // which is out of range and ignored.
        for (int cc = 0; cc < DecayCHValues.length; cc++) {
            final int dch = cc;
            DecayMinusButtons[cc].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DecayCHValues[dch].getText().toString().equals("")) {
                        return;
                    }
                    int decayValue = Integer.parseInt(DecayCHValues[dch].getText().toString());
                    decayValue -= DecayStep;
                    if (decayValue < DecayMin || decayValue > DecayMax) {
                        return;
                    }
                    if (!TIPOBLE.equals("FSC_BT646")) {
                        DecayCHValues[dch].setText("" + decayValue);
                    }
                    lastUpdate = "DecayMinus";
                    updateCommand1 = String.valueOf(dch);
                    updateCommand2 = String.valueOf(decayValue);
                    if (!mDeviceName.equals("DEMO")) {
                        // Decay changes go out as [104][channel][value] whatever the auto mode.
                        String data = "[104][" + dch + "][" + decayValue + "]";
                        byte[] bytes = data.getBytes();
                        if (!TIPOBLE.equals("FSC_BT646")) {
                            mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                        } else {
                            mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes, true);
                        }
                    }
                }
            });
        }
        for (int cc = 0; cc < DecayCHValues.length; cc++) {
            final int dch = cc;
            // Mirrors the decay Minus listener with a positive step; with the default range, Plus
            // at 12 would give 15 and is ignored.
            DecayPlusButtons[cc].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DecayCHValues[dch].getText().toString().equals("")) {
                        return;
                    }
                    int decayValue = Integer.parseInt(DecayCHValues[dch].getText().toString());
                    decayValue += DecayStep;
                    if (decayValue < DecayMin || decayValue > DecayMax) {
                        return;
                    }

                    if (!TIPOBLE.equals("FSC_BT646")) {
                        DecayCHValues[dch].setText("" + decayValue);
                    }
                    lastUpdate = "DecayPlus";
                    updateCommand1 = String.valueOf(dch);
                    updateCommand2 = String.valueOf(decayValue);
                    if (!mDeviceName.equals("DEMO")) {
                        String data = "[104][" + dch + "][" + decayValue + "]";
                        byte[] bytes = data.getBytes();
                        if (!TIPOBLE.equals("FSC_BT646")) {
                            mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                        } else {
                            mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes, true);
                        }
                    }
                }
            });
        }
        // Touching a decay box saves its current text in updateCommand2 before editing, and the
        // RSSI branch later writes that text back while the typed edit is pending. Returning false
        // lets the EditText handle the touch normally.
        for (int c = 0; c < DecayCHValues.length; c++) {
            final int i = c;
            DecayCHValues[c].setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Log.e("DECAY", "ONCLICK");
                    updateCommand2 = DecayCHValues[i].getText().toString();
                    return false;
                }
            });

            DecayCHValues[c].setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // An empty box becomes "0" so the parse below succeeds; "0" is then clamped up
                    // to DecayMin when Done or Next is pressed.
                    if (DecayCHValues[i].getText().toString().equals("")) {
                        DecayCHValues[i].setText("0");
                    }
                    lastUpdate = "DecayCHValues";
                    updateCommand1 = String.valueOf(i);
                    int cValue = Integer.parseInt(DecayCHValues[i].getText().toString());
                    // Only Done and Next send a value. With the range 1 to 990, typing 1200 shows
                    // the toast, sets the box to 990 and sends [104][i][990]; values in range are
                    // sent as typed.
                    if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_NEXT) {
                        if (cValue > DecayMax) {
                            Toast.makeText(Limiter.this, "Enter a value between " + DecayMin + " and " + DecayMax + ".", Toast.LENGTH_SHORT).show();
                            DecayCHValues[i].setText("" + DecayMax);
                            if (!mDeviceName.equals("DEMO")) {
                                String data = "[104][" + i + "][" + DecayMax + "]";
                                byte[] bytes = data.getBytes();
                                if (!TIPOBLE.equals("FSC_BT646")) {
                                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                                } else {
                                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes, true);
                                }
                            }
                        } else if (cValue < DecayMin) {
                            Toast.makeText(Limiter.this, "Enter a value between " + DecayMin + " and " + DecayMax + ".", Toast.LENGTH_SHORT).show();
                            DecayCHValues[i].setText("" + DecayMin);

                            if (!mDeviceName.equals("DEMO")) {
                                String data = "[104][" + i + "][" + DecayMin + "]";
                                byte[] bytes = data.getBytes();
                                if (!TIPOBLE.equals("FSC_BT646")) {
                                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                                } else {
                                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes, true);
                                }
                            }
                        } else {
                            if (!mDeviceName.equals("DEMO")) {
                                String data = "[104][" + i + "][" + cValue + "]";
                                byte[] bytes = data.getBytes();
                                if (!TIPOBLE.equals("FSC_BT646")) {
                                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                                } else {
                                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes, true);
                                }
                            }
                        }
                    }
                    // Returning false leaves the default editor-action handling in place.
                    return false;
                }
            });
        }
        // Attack listeners take two routes: the long name list steps continuously between
        // AttackMin and AttackMax through getAttackStepPro, while other devices step along the
        // AttackStep ladder.
        for (int cc = 0; cc < AttackCHValues.length; cc++) {
            final int acc = cc;
            AttackMinusButtons[cc].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AttackCHValues[acc].getText().toString().equals("")) {
                        return;
                    }
                    float newAttack = 0;
                    lastUpdate = "AttackMinus";
                    updateCommand1 = String.valueOf(acc);
                    if (mDeviceName.equals("PX 1 PRO")|| mDeviceName.equals("X4") || mDeviceName.contains("MXAiR") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PRO6") || mDeviceName.equals("PX 8.2")|| mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PRO8") || mDeviceName.equals("PX 6.2")) {
                        newAttack = getAttackStepPro("Minus", Float.parseFloat(AttackCHValues[acc].getText().toString()));
                        // The pending value is stored cast to int, so setUpdateConfirm shows whole
                        // numbers only.
                        updateCommand2 = String.valueOf((int) newAttack);
                        if (newAttack < AttackMin || newAttack > AttackMax) {
                            return;
                        }

                        String data;
                        // Values of 1 or more are sent as integers and values below 1 as Java
                        // float text; for example, 2.0 is sent as "2".
                        if (newAttack >= 1) {
                            if (!TIPOBLE.equals("FSC_BT646")) {
                                AttackCHValues[acc].setText("" + (int) newAttack);
                            }
                            data = "[102][" + acc + "][" + (int) newAttack + "]";
                        } else {
                            if (!TIPOBLE.equals("FSC_BT646")) {
                                AttackCHValues[acc].setText("" + newAttack);
                            }
                            data = "[102][" + acc + "][" + newAttack + "]";
                        }
                        if (!mDeviceName.equals("DEMO")) {
                            byte[] bytes = data.getBytes();
                            if (!TIPOBLE.equals("FSC_BT646")) {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                            } else {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes, true);
                            }
                        }
                    } else {
                        // Devices outside the long name list step along the ladder, with its first
                        // and last entries as bounds.
                        newAttack = getAttackStep("Minus", Float.parseFloat(AttackCHValues[acc].getText().toString()));
                        updateCommand2 = String.valueOf((int) newAttack);
                        if (newAttack < AttackStep[0] || newAttack > AttackStep[AttackStep.length - 1]) {
                            return;
                        }

                        String data;
                        if (newAttack >= 1) {
                            if (!TIPOBLE.equals("FSC_BT646")) {
                                AttackCHValues[acc].setText("" + (int) newAttack);
                            }
                            data = "[102][" + acc + "][" + (int) newAttack + "]";
                        } else {
                            // Fractional ladder values are sent with a comma decimal, "0,5" or
                            // "0,3", while the box shows the dot form from Float.toString.
                            String Aval = "";
                            if (newAttack == 0.5f) {
                                Aval = "0,5";
                            } else if (newAttack == 0.3f) {
                                Aval = "0,3";
                            }
                            if (!TIPOBLE.equals("FSC_BT646")) {
                                AttackCHValues[acc].setText("" + newAttack);
                            }
                            data = "[102][" + acc + "][" + Aval + "]";
                        }
                        if (!mDeviceName.equals("DEMO")) {
                            byte[] bytes = data.getBytes();
                            if (!TIPOBLE.equals("FSC_BT646")) {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                            } else {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes, true);
                            }
                        }
                    }
                }
            });
        }
        for (int cc = 0; cc < AttackCHValues.length; cc++) {
            final int acc = cc;
            // Mirrors the attack Minus listener in both routes, stepping up through
            // getAttackStepPro or to the next ladder entry.
            AttackPlusButtons[cc].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AttackCHValues[acc].getText().toString().equals("")) {
                        return;
                    }
                    float newAttack = 0;
                    lastUpdate = "AttackPlus";
                    updateCommand1 = String.valueOf(acc);
                    if (mDeviceName.equals("PX 1 PRO")||mDeviceName.equals("X4")|| mDeviceName.contains("MXAiR") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PRO6") || mDeviceName.equals("PX 8.2")|| mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PRO8") || mDeviceName.equals("PX 6.2")) {
                        newAttack = getAttackStepPro("Plus", Float.parseFloat(AttackCHValues[acc].getText().toString()));
                        updateCommand2 = String.valueOf((int) newAttack);
                        if (newAttack < AttackMin || newAttack > AttackMax) {
                            return;
                        }

                        String data;
                        if (newAttack >= 1) {
                            if (!TIPOBLE.equals("FSC_BT646")) {
                                AttackCHValues[acc].setText("" + (int) newAttack);
                            }
                            data = "[102][" + acc + "][" + (int) newAttack + "]";
                        } else {
                            if (!TIPOBLE.equals("FSC_BT646")) {
                                AttackCHValues[acc].setText("" + newAttack);
                            }
                            data = "[102][" + acc + "][" + newAttack + "]";
                        }
                        if (!mDeviceName.equals("DEMO")) {
                            byte[] bytes = data.getBytes();
                            if (!TIPOBLE.equals("FSC_BT646")) {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                            } else {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes, true);
                            }
                        }
                    } else {
                        newAttack = getAttackStep("Plus", Float.parseFloat(AttackCHValues[acc].getText().toString()));
                        updateCommand2 = String.valueOf((int) newAttack);
                        if (newAttack < AttackStep[0] || newAttack > AttackStep[AttackStep.length - 1]) {
                            return;
                        }

                        String data;
                        if (newAttack >= 1) {
                            if (!TIPOBLE.equals("FSC_BT646")) {
                                AttackCHValues[acc].setText("" + (int) newAttack);
                            }
                            data = "[102][" + acc + "][" + (int) newAttack + "]";
                        } else {
                            String Aval = "";
                            if (newAttack == 0.5f) {
                                Aval = "0,5";
                            } else if (newAttack == 0.3f) {
                                Aval = "0,3";
                            }
                            if (!TIPOBLE.equals("FSC_BT646")) {
                                AttackCHValues[acc].setText("" + newAttack);
                            }
                            data = "[102][" + acc + "][" + Aval + "]";
                        }
                        if (!mDeviceName.equals("DEMO")) {
                            byte[] bytes = data.getBytes();
                            if (!TIPOBLE.equals("FSC_BT646")) {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes);
                            } else {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), bytes, true);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets every channel's attack to the integer quotient 500 / HPF; HPF 80 gives 6.
     */
    private void setAutoAttack() {
        for (int a = 0; a < ChNo; a++) {
            int attackToSet = 500 / HPF[a];
            AttackCHValues[a].setText("" + attackToSet);
        }
    }

    /**
     * Sets every channel's decay to 16 times its attack text, which must parse as an integer.
     */
    private void setAutoDecay() {
        for (int a = 0; a < ChNo; a++) {
            int decayToSet = Integer.parseInt(AttackCHValues[a].getText().toString()) * 16;
            DecayCHValues[a].setText("" + decayToSet);
        }
    }

    /**
     * Derives a channel's attack from 500 / HPF, clamped to AttackMin and AttackMax and then cut
     * to three characters. With the limits 1 to 200: HPF 80 gives 6.25, shown as 6; HPF 3 gives
     * 166.66, shown as 166; HPF 2 gives 250, clamped to 200; HPF 1000 gives 0.5, clamped to 1.
     */
    private void setAutoAttack(int channel) {
        float toSet = 500f / HPF[channel];
        if (toSet < AttackMin) {
            toSet = AttackMin;
        } else if (toSet > AttackMax) {
            toSet = AttackMax;
        }
        float attackToSet;

        // Values are cut to their first three characters before being shown
        if (toSet < 1) {
            // For values below 1, the cut keeps "0.d", so 0.3333 becomes 0.3.
            String result = "" + toSet;
            if (result.length() > 3) {
                result = "" + result.charAt(0) + result.charAt(1) + result.charAt(2);
            }
            attackToSet = Float.parseFloat(result);
            AttackCHValues[channel].setText("" + attackToSet);
        } else {
            String result = "" + (int) toSet;
            if (result.length() > 3) {
                result = "" + result.charAt(0) + result.charAt(1) + result.charAt(2);
            }
            attackToSet = Float.parseFloat(result);
            AttackCHValues[channel].setText("" + (int) attackToSet);
        }
    }

    /**
     * Decay is 16 times the displayed attack, truncated to int, clamped to the decay limits, and
     * then its last digit is replaced by 0 when it has two or more digits. Attack 6 gives 96,
     * shown as 90; attack 166 gives 2656, clamped to 990; attack 1 gives 16, shown as 10.
     */
    private void setAutoDecay(int channel) {
        int decayToSet = (int) (Float.parseFloat(AttackCHValues[channel].getText().toString()) * 16);
        if (decayToSet < DecayMin) {
            decayToSet = DecayMin;
        } else if (decayToSet > DecayMax) {
            decayToSet = DecayMax;
        }
        String result = "" + decayToSet;
        if (result.length() >= 2) {
            result = result.substring(0, result.length() - 1);
            result += "0";
        }
        DecayCHValues[channel].setText("" + result);
    }

    /**
     * Finds the exact ladder entry equal to chValue, then returns the next entry for Plus or the
     * previous entry for Minus. At either end the same value comes back, so the caller resends it.
     * A value not on the ladder yields AttackStep[0], 0.3.
     */
    private float getAttackStep(String buttonSelected, float chValue) {
        int returnedIndex = 0;
        // Plus at the top entry, 45, returns at once, before the loop.
        if (chValue == AttackStep[AttackStep.length - 1] && buttonSelected.equals("Plus")) {
            return chValue;
        }
        for (int a = 0; a < AttackStep.length; a++) {
            if (AttackStep[a] == chValue) {
                if (a < AttackStep.length - 1 && buttonSelected.equals("Plus")) {
                    return AttackStep[a + 1];
                } else {
                    if (a > 0 && buttonSelected.equals("Minus")) {
                        return AttackStep[a - 1];
                    }
                }
                // Reached only when no step applies at this index, so that index becomes the
                // result.
                returnedIndex = a;
            }
        }
        return AttackStep[returnedIndex];
    }

    /**
     * For Plus, values below 1 grow by 0.1 and are cut to three characters (0.5 becomes 0.6),
     * values from 1 up to 10 grow by 1, and from 10 on by 2, so 10 becomes 12. Results above
     * AttackMax are rejected by the caller.
     */
    private float getAttackStepPro(String button, float chValue) {
        float newValue = 0;
        if (button.equals("Plus")) {
            if (chValue < 1) {
                newValue = chValue + 0.1f;
                String result = "" + newValue;
                if (result.length() > 3) {
                    result = "" + result.charAt(0) + result.charAt(1) + result.charAt(2);
                }
                newValue = Float.parseFloat(result);
            } else if (chValue >= 1 && chValue < 10) {
                newValue = chValue + 1;
            } else {
                newValue = chValue + 2;
            }
        } else if (button.equals("Minus")) {
            // Minus clamps at the limits first, then steps down by 1 up to 10 and by 2 above it,
            // so 12 becomes 10 and 10 becomes 9.
            if (chValue <= AttackMin) {
                newValue = AttackMin;
            } else if (chValue >= AttackMax) {
                newValue = AttackMax;
            } else if (chValue <= 1 && chValue > AttackMin) {
                newValue = chValue - 0.09f;
                String result = "" + newValue;
                if (result.length() > 3) {
                    result = "" + result.charAt(0) + result.charAt(1) + result.charAt(2);
                }
                newValue = Float.parseFloat(result);
            } else if (chValue > 1 && chValue <= 10) {
                newValue = chValue - 1;
            } else {
                newValue = chValue - 2;
            }
        }
        return newValue;
    }

}
