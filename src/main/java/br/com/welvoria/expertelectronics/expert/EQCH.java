/*
 * Loads and edits a three-band equalizer (frequency, Q and gain for bands F1 to F3) on each
 * channel of a connected Bluetooth LE device, and draws the selected channel's band gains on a
 * line chart. Once BluetoothLeService is bound, a load chain requests Q values (variable 201),
 * then frequencies (203), then gains (202). Each value that comes back passes through setBValue,
 * setCValue or setDValue, which store it and send the next request until the last gain clears
 * isLoading. mGattUpdateReceiver speaks two protocols: per-value read-backs, or, when
 * MainActivity.TIPOBLE selects the alternate module, bulk replies assembled from fragments, with
 * edits confirmed by "OK" or rolled back on RSSI ticks. Touch, button and text edits send
 * "[var][channel][Fn][value]" commands.
 */
package br.com.welvoria.expertelectronics.expert;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state lives in plain fields shared by the UI listeners and mGattUpdateReceiver. The
 * activity finishes itself in onPause, so each instance covers one visible session. A device name
 * of "DEMO" skips service binding, receiver registration and every write.
 */
public class EQCH extends AppCompatActivity {
    LinearLayout topBar;
    TextView topBarText;
    /**
     * getComponents takes these axis handles from chart; yrAxis is the right axis, which
     * setChartData hides.
     */
    LineChart chart; XAxis xAxis; YAxis yAxis; YAxis yrAxis;
    EditText frequencyEditText;
    TextView frequencyText;
    EditText qFactorEditText;
    TextView qFactorText;
    ImageButton frequencyPlus, frequencyMinus, qFactoPlus, qFactorMinus;
    Spinner EQCHSpinner;
    ImageView EQCHSignalBarImage;
    /**
     * Channel count from getChNumber (4, 6 or 8). It must be set before setComponents sizes every
     * per-channel array to it, and it bounds the channel indexes accepted from device replies.
     */
    int ChNo = 0;

    /**
     * This one Timer holds every load-timeout task that setLoadTimer schedules. It is cancelled
     * when the last gain arrives and again in onDestroy, and a cancelled Timer accepts no new
     * tasks.
     */
    Timer t = new Timer();

    /**
     * Delay between RSSI reads in the runnable below: 5 * 60 * 1000 = 300000 ms, which is five
     * minutes.
     */
    int rssiReadTime = 5 * 60 * 1000;
    android.os.Handler mHandler = new android.os.Handler();

    private String mDeviceName,  mDeviceAddress;
    private boolean mConnected = false;

    /**
     * True from creation until setDValue stores the last channel's last gain. While it is true,
     * the load timer may close the screen, setDValue accepts values, and the text fields do not
     * store in-range entries.
     */
    boolean isLoading = true;
    private BluetoothLeService mBluetoothLeService;
    private BluetoothDevice mDevice;

    int screenWidth;
    int screenHeight;

    Activity activity;

    /**
     * Two-character bulk load command ("B;", "C;" or "D;") taken from the device's echo on the
     * alternate path. reLoadFunction resends it after errors or stalled loads, and it is emptied
     * once a complete bulk reply has been parsed.
     */
    String lastCommand = "";
    /**
     * Tag naming the pending alternate-path edit, such as "chart", "frequencyPlus" or
     * "qFactorEditText". setUpdateConfirm applies it on "OK", and setUpdateNotConfirm rolls some
     * tags back.
     */
    String lastUpdate = "";
    /**
     * Field or gain text captured before an edit. The plus/minus commands are built from it, and
     * rollback restores it.
     */
    String updateCommand = "";
    String updateCommand2 = "";
    /**
     * Collects alternate-path notification fragments until an end marker arrives.
     */
    String BLEResponse = "";
    /**
     * Load timeout in milliseconds; onCreate lowers it to 10500 on the alternate path.
     */
    int timeOut = 25000;
    /**
     * Counts RSSI reports since the last retry or rollback; neither happens until two reports have
     * arrived.
     */
    int countRSI = 0;


    /**
     * Channel index, taken from the 0-based spinner position. It indexes every per-channel array
     * and goes into outgoing commands.
     */
    int selectedChannel;
    /**
     * Band being edited, 1 to 3. It matches the F1 to F3 in commands and picks which of the three
     * arrays receives a value.
     */
    int selectedFrequency;
    /**
     * Chart entry that drags move; the plus/minus buttons return early while it is null.
     */
    Entry selectedValue;

    // Y Axis max positive gain
    int maxDB;

    /**
     * Frequency limits in hertz for typed entries; setComponents sets them to 20 and 20000.
     */
    int freqMax;
    int freqMin;

    /**
     * Q limits, 0.6 and 9.9, applied to typed entries and to the Q buttons.
     */
    Float qMax;
    Float qMin;

    /**
     * Per-band arrays indexed by channel, holding Q, frequency and gain for F1, F2 and F3; each is
     * ChNo long.
     */
    float[] qValuesF1;
    float[] qValuesF2;
    float[] qValuesF3;

    float[] freqValuesF1;
    float[] freqValuesF2;
    float[] freqValuesF3;

    float[] gainValuesF1;
    float[] gainValuesF2;
    float[] gainValuesF3;
    /**
     * Chart points for the three bands; setDValue and the spinner move their heights. For the
     * four-channel names only freqEntry1 is assigned.
     */
    Entry freqEntry1;
    Entry freqEntry2;
    Entry freqEntry3;

    /**
     * Load dialog, built in setComponents and shown by loadBValues.
     */
    ProgressDialog progress;

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE = "DEVICE";

    /**
     * Counts alternate-path writes; cleanLE runs only before the first one.
     */
    int sendLE = 0;

    // Load new Q, Level or Frequency value flag
    boolean isLoadingB = false;
    /**
     * Each flag is set when its bulk request is sent and cleared when a complete reply for that
     * variable is parsed. While any flag is set, RSSI ticks resend lastCommand.
     */
    boolean isLoadingC = false;
    boolean isLoadingD = false;

    //reload command when Android doesnt accept last command.
    private void reLoadFunction(String commandLD){
        // An empty command sends nothing, so a retry after lastCommand has been cleared does
        // nothing.
        if(commandLD.equals("")) return;
        byte[] commandFinal = commandLD.getBytes();
        // Uses the three-argument write, the same call every alternate-path write in this class
        // makes.
        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandFinal, true);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Starts the load chain at channel 0 once the service is bound and initialized; a
            // failed initialize closes the screen instead. The callback arrives on the main thread
            // after onCreate has returned, so progress and the arrays already exist.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e("Service connect", "Unable to initialize Bluetooth");
                finish();
                return;
            }
            if (mBluetoothLeService != null) {
                loadBValues(0);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            Log.e("Service connect", "Bluetooth disconnected");

        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the service's broadcast action strings. Connection changes only update
            // mConnected; data notifications carry their text under EXTRA_DATA.
            String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                String response = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                // A data broadcast without text is ignored.
                if(response == null) return;

                // Text starting with 'r' is an RSSI report of the form "r...:value", and the part
                // after the first colon is the signal in dBm. On the default path handling stops
                // once the image is updated.
                if(response.charAt(0) == 'r'){
                    countRSI++;
                    String rssiString = response.split(":")[1];
                    setRssiValueAndImage(rssiString);
                    if(!MainActivity.TIPOBLE.equals("FSC_BT646")){
                        return;
                    }

                    // Alternate path only: on the second report after a reset, a pending bulk load
                    // is retried by resending lastCommand; otherwise an edit that got no "OK" is
                    // rolled back. For example, the first report leaves countRSI at 1 and does
                    // nothing; the second raises it to 2, acts and resets it to 0.
                    if(MainActivity.TIPOBLE.equals("FSC_BT646") && countRSI > 1 && (isLoadingB || isLoadingC || isLoadingD)){
                        countRSI = 0;
                        reLoadFunction(lastCommand);
                    }else if (MainActivity.TIPOBLE.equals("FSC_BT646") && !lastUpdate.equals("") && countRSI > 1) {
                        countRSI = 0;
                        setUpdateNotConfirm();
                    }
                }else{
                    if(!MainActivity.TIPOBLE.equals("FSC_BT646")) {
                        // Default path: a notification is two lines, the payload followed by
                        // "Write" for an acknowledged write or "Read" for a characteristic read.
                        String type = response.split("\n")[1];
                        String actionStr = response.split("\n")[0];

                        // A write ack whose payload has '0' to '7' at index 1 triggers a read of
                        // characteristic 1. Load payloads such as "B3;" match here, and so do
                        // payloads beginning "[2".
                        if (actionStr.charAt(1) == '0' && type.equals("Write")) {
                            readValue(1);
                        } else if (actionStr.charAt(1) == '1' && type.equals("Write")) {
                            readValue(1);
                        } else if (actionStr.charAt(1) == '2' && type.equals("Write")) {
                            readValue(1);
                        } else if (actionStr.charAt(1) == '3' && type.equals("Write")) {
                            readValue(1);
                        } else if (actionStr.charAt(1) == '4' && type.equals("Write")) {
                            readValue(1);
                        } else if (actionStr.charAt(1) == '5' && type.equals("Write")) {
                            readValue(1);
                        } else if (actionStr.charAt(1) == '6' && type.equals("Write")) {
                            readValue(1);
                        } else if (actionStr.charAt(1) == '7' && type.equals("Write")) {
                            readValue(1);
                        } else if (actionStr.charAt(0) == '[' && type.equals("Read")) {
                            // Read-back payload "[VAR][channel][Fn][value]". For
                            // "[201][2][F1][1,5]", VAR is "201", CH is "F1", VALUE is "1,5",
                            // channel is "2", and the band is CH's second character, 1.
                            Log.e("EQCH", actionStr);
                            String VAR = actionStr.split("\\]")[0].split("\\[")[1];
                            // A VAR containing a comma is not a single-value reply and is dropped.
                            if (VAR.contains(",")) return;
                            String CH = actionStr.split("\\]")[2].split("\\[")[1];
                            String VALUE = actionStr.split("\\[")[4].split("\\]")[0];

                            //TRATAMENTO PARA SEPARAÇÃO DE , POR . QUANDO FOR POSSIVEL

                            if (VALUE.length() >= 2) {
                                // Only a comma in second position becomes a point, so "1,5" parses
                                // as 1.5 while "12,5" is left unchanged.
                                if (VALUE.charAt(1) == ',') {
                                    VALUE = VALUE.replace(',', '.');
                                }
                            }

                            String channel = actionStr.split("\\]")[1].split("\\[")[1];
                            int channelInt = Integer.parseInt(channel);

                            // Replies for channels outside 0..ChNo-1, or for other variables, are
                            // ignored. 201 goes to setBValue (Q), 203 to setCValue (frequency) and
                            // 202 to setDValue (gain); each setter also chains the next request.
                            if (channelInt >= 0 && channelInt <= ChNo - 1 && VAR.equals("201")) {
                                setBValue(channelInt, Float.parseFloat(VALUE), Integer.parseInt("" + CH.charAt(1)));
                            } else if (channelInt >= 0 && channelInt <= ChNo - 1 && VAR.equals("203")) {
                                setCValue(channelInt, Float.parseFloat(VALUE), Integer.parseInt("" + CH.charAt(1)));
                            } else if (channelInt >= 0 && channelInt <= ChNo - 1 && VAR.equals("202")) {
                                setDValue(channelInt, Float.parseFloat(VALUE), Integer.parseInt("" + CH.charAt(1)));
                            }
                        } else if (isLoading) {
                            // During loading, any other notification closes the screen, including
                            // a write ack with another character at index 1. The toast naming the
                            // device is posted to the UI thread.
                            Log.e("EQCH", "Error loading data");
                            activity.finish();
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast toast = Toast.makeText(activity, "Error loading values:\nTry again.\nReset " + mDeviceName + " if the error insist", Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            });
                        }
                    }else{
                        // Alternate path: "Write" marks the device's echo of a command this screen
                        // sent, and the text before the first newline is that command.
                        boolean endline = false;
                        boolean write = response.contains("Write");
                        String commandIs = response.split("\n")[0];

                        // Catch last command
                        if(write && commandIs.length() > 1){
                            // An echo of a bulk load request records which request to resend on
                            // retry; echoes of edit commands leave lastCommand alone.
                            String lastCom = commandIs.substring(0, 2);
                            if(lastCom.equals("B;")){
                                lastCommand = lastCom;
                            }else if(lastCom.equals("C;")){
                                lastCommand = lastCom;
                            }else if(lastCom.equals("D;")){
                                lastCommand = lastCom;
                            }
                        }

                        // confirm command - OK
                        if(!write && commandIs.contains("OK")){
                            // A non-echo containing "OK" confirms the pending edit. Echoes stop
                            // here, so only device data reaches the assembly below.
                            setUpdateConfirm();
                            return;
                        }else if(write){
                            return;
                        }

                        // Get end of line character from BLE and split response
                        String[] endLineResponse = response.split("\\r\\n|\\n|\\r");
                        // Splits the fragment on any line ending. The last piece is checked for
                        // the text "0A" to detect the end of a reply, and only the first piece is
                        // appended to BLEResponse. For a payload line followed by a line "0A", the
                        // payload is appended and endline becomes true; a fragment with no line
                        // break is appended whole.
                        Log.e("Resposta do BLE sem tratamento", response);
                        Log.e("Resposta do BLE linha HEX", endLineResponse[endLineResponse.length-1]);

                        // Get End of line "0A"
                        if(endLineResponse[endLineResponse.length-1].contains("0A")){
                            Log.d("FINAL DA RECEPÇÃO", "String fim de linhaEncontrada");
                            endline = true;
                        }
                        Log.e("endline",String.valueOf(endline));
                        // Build a string of BLE
                        BLEResponse += endLineResponse[0];
                        Log.i("String do BLE ", BLEResponse);

                        if (endline) {
                            // At the end of a reply, keeps the text up to the first newline and
                            // empties the buffer before parsing, so a failed parse carries no
                            // stale text into the next reply.
                            String finalResponse = BLEResponse.split("\\n")[0];
                            BLEResponse = "";

                            // A full bulk reply carries the prefix "AT+LESEND=182," and at least
                            // one "]["; the payload starts 14 characters past the prefix position,
                            // which is the prefix's length.
                            if (finalResponse.contains("AT+LESEND=182,") && finalResponse.contains("][")) {
                                String commandNotTrim = finalResponse.substring(finalResponse.indexOf("AT+LESEND=182,") + 14);
                                String command = commandNotTrim.trim();
                                // A payload ending in "!]" is complete; any other ending resends
                                // the pending load request.
                                String trueOrNot = command.substring(command.length() - 2);

                                if (trueOrNot.equals("!]")) {
                                    // Payload form "[VAR][ch0!ch1!...!]": VAR sits between the
                                    // first brackets, and values is everything up to the next "]".
                                    // Channel segments are separated by "!", and bands within a
                                    // segment by ";". With values "1,5;2;3!...", channel 0 yields
                                    // 1.5, 2 and 3 for bands 1 to 3.
                                    String[] commandValues = command.split("\\[");
                                    String VAR = commandValues[1].split("\\]")[0];
                                    String values = commandValues[2].split("\\]")[0];
                                    if (VAR.equals("201")) {//Q Values
                                        isLoadingB = false;
                                    } else if (VAR.equals("203")) {//Freq Values
                                        isLoadingC = false;
                                    } else if (VAR.equals("202")) {//Gain Values
                                        isLoadingD = false;
                                    }

                                    // Reads one segment per channel, so the reply must hold at
                                    // least ChNo segments. The setters skip per-channel requests
                                    // on this path; on the last channel they send the next bulk
                                    // request, B then C then D.
                                    for(int ch = 0; ch < ChNo; ch++) {
                                        Log.e("Canal " + ch, values.split("!")[ch]);
                                        String valuesPerChannel = values.split("!")[ch];
                                        int valuesLength = valuesPerChannel.split(";").length;

                                        for (int i = 0; i < valuesLength; i++) {
                                            String value = valuesPerChannel.split(";")[i];
                                            //DECIMAL TRATATMENT
                                            if (value.length() >= 2) {
                                                // Same single-digit comma handling as in the
                                                // read-back branch.
                                                if (value.charAt(1) == ',') {
                                                    value = value.replace(',', '.');
                                                }
                                            }
                                            Log.d("F" + (i + 1), value);

                                            if (VAR.equals("201")) {
                                                setBValue(ch, Float.parseFloat(value), i + 1);
                                            } else if (VAR.equals("203")) {
                                                setCValue(ch, Float.parseFloat(value), i + 1);
                                            } else if (VAR.equals("202")) {
                                                setDValue(ch, Float.parseFloat(value), i + 1);
                                            }
                                        }
                                    }

                                    // Clears the retry target once the reply is used. The request
                                    // sent inside the loop above sets it again only when its echo
                                    // arrives, in a later broadcast.
                                    lastCommand = "";

                                } else {
                                    Log.e("Erro de leitura", trueOrNot);
                                    reLoadFunction(lastCommand);
                                }
                            }else if(!write){
                                // If response is different for confirm the command needs to run again.
                                reLoadFunction(lastCommand);
                            }
                        }
                        Log.e("Final", "linha 240");

                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_E0_DATA_AVAILABLE".equals(action)) {
                // This extra text is only logged, serving as both tag and message.
                String commandE0 = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                Log.e(commandE0, intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }
    };

    /**
     * Stores a Q reply and advances the load chain. Channel 0 band 1 also fills the Q field,
     * because that is what the screen shows first. For the first name list the next channel is
     * requested, and after the last one frequencies start at channel 0. For the second list, bands
     * 2 and 3 are read before the chain moves to the next channel. On the alternate path only the
     * final step to loadCValues runs. Names in neither list stop the chain, which leaves the timer
     * to end the load.
     */
    private void setBValue(int ch, float value, int freq){
        if(ch == 0){
            if(freq == 1){
                qFactorEditText.setText(""+value);
            }
        }

        if(freq == 1){
            qValuesF1[ch] = value;
        }else if(freq == 2){
            qValuesF2[ch] = value;
        }else if(freq == 3){
            qValuesF3[ch] = value;
        }

        if(mDeviceName.equals("PX 1") || mDeviceName.equals("PX 1 PRO") || mDeviceName.equals("X4")|| mDeviceName.contains("MXAiR")){
            if(ch + 1 < ChNo){
                if(!MainActivity.TIPOBLE.equals("FSC_BT646"))
                    loadBValues(ch + 1);
            }else if(ch + 1 >= ChNo){
                loadCValues(0);
            }
        }else if(mDeviceName.equals("PX 2") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PRO6") || mDeviceName.equals("PX 8.2") || mDeviceName.equals("PRO8") || mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PX 6.2")) {
            // Default-path trace with 6 channels: a band-1 reply for channel 0 reads
            // characteristic 2, band 2 reads characteristic 3, and band 3 calls loadBValues(1).
            // After channel 5's band 3, loadCValues(0) starts the frequency pass.
            if (freq >= 3) {
                if (ch + 1 < ChNo) {
                    if(!MainActivity.TIPOBLE.equals("FSC_BT646"))
                        loadBValues(ch + 1);
                } else if (ch + 1 >= ChNo) {
                    loadCValues(0);
                }
            } else {
                if(!MainActivity.TIPOBLE.equals("FSC_BT646"))
                    readValue(freq + 1);
            }
        }
    }

    /**
     * Same chain as setBValue, for frequencies. The field shows the value cut to whole hertz, and
     * after the last channel loadDValues(0) requests gains.
     */
    private void setCValue(int ch, float value, int freq){
        if(ch == 0){
            if(freq == 1){
                frequencyEditText.setText(""+(int)value);
            }
        }

        if(freq == 1){
            freqValuesF1[ch] = value;
        }else if(freq == 2){
            freqValuesF2[ch] = value;
        }else if(freq == 3){
            freqValuesF3[ch] = value;
        }

        if(mDeviceName.equals("PX 1") || mDeviceName.equals("PX 1 PRO") || mDeviceName.equals("X4")|| mDeviceName.contains("MXAiR")){
            if(ch + 1 < ChNo){
                if(!MainActivity.TIPOBLE.equals("FSC_BT646"))
                    loadCValues(ch + 1);
            }else if(ch + 1 >= ChNo){
                loadDValues(0);
            }
        }else if(mDeviceName.equals("PX 2") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PRO6") || mDeviceName.equals("PX 8.2") || mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PRO8") || mDeviceName.equals("PX 6.2")) {
            if (freq >= 3) {
                if (ch + 1 < ChNo) {
                    if(!MainActivity.TIPOBLE.equals("FSC_BT646"))
                        loadCValues(ch + 1);
                } else if (ch + 1 >= ChNo) {
                    loadDValues(0);
                }
            } else {
                if(!MainActivity.TIPOBLE.equals("FSC_BT646"))
                    readValue(freq + 1);
            }
        }
    }

    private void setDValue(int ch, float value, int freq){
        // Ignored once loading ends, so gain read-backs that follow later edits don't move the
        // chart.
        if(!isLoading) return;

        // Only channel 0 is drawn during loading, matching the channel the screen starts on.
        if(ch == 0){
            if(freq == 1){
                freqEntry1.setY(value);
                chart.invalidate();
            }
            if(freq == 2) {
                freqEntry2.setY(value);
                chart.invalidate();
            }
            if(freq == 3) {
                freqEntry3.setY(value);
                chart.invalidate();
            }
        }

        if(freq == 1){
            gainValuesF1[ch] = value;
        }else if(freq == 2){
            gainValuesF2[ch] = value;
        }else if(freq == 3){
            gainValuesF3[ch] = value;
        }


        // Final step of the chain. After the last channel's last gain, loading ends, the timeout
        // timer is cancelled so it cannot close the screen, and the dialog goes away.
        if(mDeviceName.equals("PX 1") || mDeviceName.equals("PX 1 PRO") || mDeviceName.equals("X4")|| mDeviceName.contains("MXAiR")){
            if(ch + 1 < ChNo){
                if(!MainActivity.TIPOBLE.equals("FSC_BT646"))
                    loadDValues(ch + 1);
            }else if(ch + 1 >= ChNo){
                isLoading = false;
                t.cancel();
                t.purge();
                progress.dismiss();
            }
        }else if(mDeviceName.equals("PX 2") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PRO6") || mDeviceName.equals("PX 8.2") || mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PRO8") || mDeviceName.equals("PX 6.2")) {
            if (freq >= 3) {
                if (ch + 1 < ChNo) {
                    if(!MainActivity.TIPOBLE.equals("FSC_BT646"))
                        loadDValues(ch + 1);
                } else if (ch + 1 >= ChNo) {
                    isLoading = false;
                    t.cancel();
                    t.purge();
                    progress.dismiss();
                }
            } else {
                if(!MainActivity.TIPOBLE.equals("FSC_BT646"))
                    readValue(freq + 1);
            }
        }
    }

    /**
     * The characteristic index equals the band read next: 1 after a write ack, then freq + 1 from
     * the setters for bands 2 and 3.
     */
    private void readValue(int index) {
        // Reads go to characteristic index of the third GATT service, so at least three services
        // must have been discovered. FSC_BT646 never uses this path.
        if (mBluetoothLeService.getSupportedGattServices() != null && mBluetoothLeService.getSupportedGattServices().size() > 2 && !MainActivity.TIPOBLE.equals("FSC_BT646")) {
            mBluetoothLeService.readCharacteristic(mBluetoothLeService.getSupportedGattServices().get(2).getCharacteristics().get(index));
        }
    }

    /**
     * Guarded so onDestroy can call it whether or not the dialog is showing.
     */
    private void dismissProgressDialog() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Reads RSSI for the selected device and reposts itself every rssiReadTime; the loop stops
     * once the service reference is null.
     */
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.readDeviceRssi(mDevice);
                mHandler.postDelayed(this, rssiReadTime);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Pairs with the unregister in onDestroy; onPause finishes the activity, so it is not
        // resumed again.
        if (!mDeviceName.equals("DEMO"))
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends it, so the next visit reloads everything from the device.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog and cancels pending timeouts before the window goes. DEMO never
        // bound the service or registered the receiver, so it skips that teardown.
        dismissProgressDialog();
        t.cancel();
        if (!mDeviceName.equals("DEMO")) {
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eqch);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The device comes from a static field on the scan screen, and the name and address come
        // from the launching intent. The name must be present, because it is compared right away.
        mDevice = BLEMainActivity.DeviceSelected;
        mDeviceName = getIntent().getStringExtra(EXTRAS_DEVICE_NAME);
        mDeviceAddress = getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS);

        if (!mDeviceName.equals("DEMO")) {
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            this.bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        }

        // Order matters: ChNo before setComponents sizes the arrays, getComponents before any view
        // is touched, setChartData before addChartData fills the chart, and listeners last because
        // they read the entries and arrays.
        ChNo = getChNumber();
        getScreenSize();
        getComponents();
        setComponents();
        setChartData();
        addChartData();
        setListeners();

        // This still applies to the first load, because setLoadTimer reads timeOut when it
        // schedules, and that happens only after the service connects.
        if(MainActivity.TIPOBLE.equals("FSC_BT646")){
            timeOut = 10500;
        }
    }

    /**
     * Maps dBm to five images: -50 and above shows connection4, -60 connection3, -80 connection2,
     * -90 connection1, and below -95 connection0. Each boundary value belongs to the higher image,
     * so -70 gives connection3.
     */
    private void setRssiValueAndImage(String rssiString){
        int rssi = Integer.parseInt(rssiString);
        if(rssi >= -50){
            EQCHSignalBarImage.setImageResource(R.drawable.connection4);
        }else if(rssi < -50 && rssi >= -70){
            EQCHSignalBarImage.setImageResource(R.drawable.connection3);
        }else if(rssi < -70 && rssi >= -85){
            EQCHSignalBarImage.setImageResource(R.drawable.connection2);
        }else if(rssi < -85 && rssi >= -95){
            EQCHSignalBarImage.setImageResource(R.drawable.connection1);
        }else if(rssi < -95){
            EQCHSignalBarImage.setImageResource(R.drawable.connection0);
        }
    }

    /**
     * 4 channels for the first name list and 6 or 8 for the others; any unknown name falls back to
     * 8.
     */
    private int getChNumber() {
        if (mDeviceName.equals("PX 1") || mDeviceName.equals("PX 1 PRO") || mDeviceName.equals("X4") || mDeviceName.contains("MXAiR")) {
            return 4;
        } else if (mDeviceName.equals("PX 2") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PRO6") || mDeviceName.equals("PX 6.2")) {
            return 6;
        } else if (mDeviceName.equals("PX 8.2") || mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PRO8")) {
            return 8;
        }
        return 8;
    }


    /**
     * Starts the Q pass for one channel. Each call shows the dialog and schedules a timeout, then
     * writes "B<channel>;", e.g. "B2;". Nothing is sent until the service reports more than two
     * GATT services, the same precondition readValue has. On the alternate path a single "B;"
     * requests all channels, and isLoadingB marks it pending for RSSI retries.
     */
    private void loadBValues(int channel) {
        progress.setTitle(R.string.load_value);
        progress.setMessage(getString(R.string.please_wait));
        progress.setCancelable(false);
        progress.show();
        setLoadTimer();

        String command = "B" + channel + ";";
        byte[] commandFinal = command.getBytes();


        if (mBluetoothLeService.getSupportedGattServices() != null && mBluetoothLeService.getSupportedGattServices().size() > 2) {
           	if(MainActivity.TIPOBLE.equals("FSC_BT646")){
        		Log.e("FSC", "Acionado");
                reLoadFunction("B;");
               
                isLoadingB = true;
        	}else{
            mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandFinal);
            }
        }
    }

    /**
     * Frequency pass: like loadBValues but with "C" and no dialog or timer; the timer from the Q
     * pass still covers it.
     */
    private void loadCValues(int channel) {
        String command = "C" + channel + ";";
        byte[] commandFinal = command.getBytes();


        if (mBluetoothLeService.getSupportedGattServices() != null && mBluetoothLeService.getSupportedGattServices().size() > 2) {
        	if(MainActivity.TIPOBLE.equals("FSC_BT646")){
        		isLoadingC = true;
                reLoadFunction("C;");
        	}else{
            mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandFinal);
            }
        }
    }

    /**
     * Gain pass with "D", the last request before setDValue ends loading.
     */
    private void loadDValues(int channel) {
        String command = "D" + channel + ";";
        byte[] commandFinal = command.getBytes();


        if (mBluetoothLeService.getSupportedGattServices() != null && mBluetoothLeService.getSupportedGattServices().size() > 2) {
        	if(MainActivity.TIPOBLE.equals("FSC_BT646")){
        		isLoadingD = true;
                 reLoadFunction("D;");
        	}else{
            mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandFinal);
            }
        }
    }

    /**
     * Binds the views. activity is kept so the receiver's anonymous class can finish the screen
     * and show toasts.
     */
    private void getComponents() {
        topBar = findViewById(R.id.TopBarEQCH);
        topBarText = findViewById(R.id.EQCHBarText);
        frequencyEditText = findViewById(R.id.FrequencyEditText);
        qFactorEditText = findViewById(R.id.QFactorEditText);
        EQCHSpinner = findViewById(R.id.EQCHspinner);
        frequencyText = findViewById(R.id.Frequency);
        qFactorText = findViewById(R.id.QFactor);
        frequencyPlus = findViewById(R.id.EQCHFrequencyPlusButton);
        frequencyMinus = findViewById(R.id.EQCHFrequencyMinusButton);
        qFactoPlus = findViewById(R.id.EQCHQFactorPlusButton);
        qFactorMinus = findViewById(R.id.EQCHQFactorMinusButton);
        EQCHSignalBarImage = findViewById(R.id.EQCHSignalBarImage);

        chart = findViewById(R.id.chartEQCH);
        xAxis = chart.getXAxis();
        yAxis = chart.getAxisLeft();
        yrAxis = chart.getAxisRight();

        activity = this;

    }

    /**
     * Schedules a one-shot check timeOut ms later, on the timer's own thread. If loading is still
     * running then, the screen closes and the toast is posted to the UI thread. Each loadBValues
     * call adds a task and the earliest fires first, so with the default 25000 ms the whole B, C
     * and D chain must end within 25 s of the first request.
     */
    private void setLoadTimer() {
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isLoading) {
                    finish();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast toast = Toast.makeText(EQCH.this, "Error loading values:\nGet closer to " + mDeviceName + " device and try again", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });


                }
            }
        }, timeOut);
    }


    private void setComponents() {
        // The top bar gets a tenth of the screen height, e.g. 192 px on a 1920 px display.
        topBar.getLayoutParams().height = screenHeight / 10;
        Typeface fontBar = Typeface.createFromAsset(getAssets(), "fonts/unispace rg.ttf");
        topBarText.setTypeface(fontBar);
        topBarText.setTextSize(18);

        frequencyText.setTypeface(fontBar);
        frequencyText.setTextColor(getResources().getColor(R.color.BackgroundGray));
        frequencyText.setTextSize(14);

        qFactorText.setTypeface(fontBar);
        qFactorText.setTextColor(getResources().getColor(R.color.BackgroundGray));
        qFactorText.setTextSize(14);

        // The per-channel arrays are sized once here; every index from replies and the spinner
        // must stay below ChNo.
        qValuesF1 = new float[ChNo];
        qValuesF2 = new float[ChNo];
        qValuesF3 = new float[ChNo];
        freqValuesF1 = new float[ChNo];
        freqValuesF2 = new float[ChNo];
        freqValuesF3 = new float[ChNo];
        gainValuesF1 = new float[ChNo];
        gainValuesF2 = new float[ChNo];
        gainValuesF3 = new float[ChNo];
        progress = new ProgressDialog(EQCH.this);
        maxDB = 12;
        freqMax = 20000;
        freqMin = 20;
        qMax = 9.9f;
        qMin = 0.6f;

        // Spinner entries match the channel count; any count other than 4 or 6 uses the 8-channel
        // list.
        ArrayAdapter<CharSequence> adapter = null;
        if(ChNo == 4){
            adapter = ArrayAdapter.createFromResource(this, R.array.spinner_array, android.R.layout.simple_list_item_1);
        }else if(ChNo == 6){
            adapter = ArrayAdapter.createFromResource(this, R.array.spinner_array_6ch, android.R.layout.simple_list_item_1);
        }else{
            adapter = ArrayAdapter.createFromResource(this, R.array.spinner_array_8ch, android.R.layout.simple_list_item_1);
        }

        adapter.setDropDownViewResource(android.R.layout.simple_list_item_checked);
        EQCHSpinner.setAdapter(adapter);
        EQCHSpinner.setDropDownWidth(500);

        // Starts on band 1; selectedChannel is replaced by the spinner position when an item is
        // selected.
        selectedChannel = 1;
        selectedFrequency = 1;

        // DEMO has no device to load from, so every channel starts at Q 2, 500 Hz and gain 5.
        if (mDeviceName.equals("DEMO")) {
            for (int i = 0; i < qValuesF1.length; i++) {
                qValuesF1[i] = 2;
                qValuesF2[i] = 2;
                qValuesF3[i] = 2;
                freqValuesF1[i] = 500;
                freqValuesF2[i] = 500;
                freqValuesF3[i] = 500;
                gainValuesF1[i] = 5;
                gainValuesF2[i] = 5;
                gainValuesF3[i] = 5;
            }
        }
    }

    private void getScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
    }

    private void setChartData() {
        //Positioning and design of Xaxis
        xAxis.setAxisMinimum(1f);
        // X runs from 1 to 8 while the entries sit at 0, 2, 3, 4 and 6. The label table is indexed
        // by x, so positions 2, 3 and 4 read F1, F2 and F3.
        xAxis.setAxisMaximum(8f);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setTextSize(18f);
        xAxis.setTextColor(Color.WHITE);

        //Setting Xaxis values
        String[] values = new String[]{
                "", "", "F1", "F2", "F3", "", "", "", "xx",
                "63 Hz", "xx", "xx", "80 Hz", "xx", "", "100 Hz", "", "", "125 Hz", "", "", "160 Hz",
                "", "", "200 Hz", "", "", "250 Hz", "", "", "315 Hz", "", "", "125 Hz",
                "", "", "400 Hz", "", "", "500 Hz", "", "", "630 Hz", "", "", "800 Hz", "", "", "1.0k Hz", "", "",
                "1.25k Hz", "", "", "1.6k Hz", "", "", "2.0k Hz", "", "", "2.5k Hz", "", "", "3.15k Hz", "", "",
                "4.0k Hz", "", "", "5.0k Hz", "", "", "6.3k Hz", "", "", "8.0k Hz", "", "", "10.0k Hz", "", "", "12.5k Hz",
                "", "", "16.0k Hz", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        IndexAxisValueFormatter formatter = new IndexAxisValueFormatter(values);
        xAxis.setValueFormatter(formatter);

        xAxis.setSpaceMax(20f);
        xAxis.setSpaceMin(20f);
        xAxis.setCenterAxisLabels(false);
        xAxis.setGranularity(1f);

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // With a single band on four-channel devices, the F labels are hidden.
        if(ChNo == 4){
            xAxis.setDrawLabels(false);
        }

        //Positioning and design of Yaxis
        yAxis.setAxisMaximum(20f);
        // Y spans -18 to 20 while drags stop at ±maxDB (12), which leaves room around the points;
        // labels are hidden.
        yAxis.setAxisMinimum(-18f);

        yAxis.setDrawAxisLine(false);
        yAxis.setDrawGridLines(false);
        yAxis.setGranularity(1f);
        yAxis.setGranularityEnabled(true);
        yAxis.setDrawLabels(false);
        yAxis.setValueFormatter(new MyYAxisValueFormatter());


        //Remove right axis
        yrAxis.setDrawAxisLine(false);
        yrAxis.setDrawGridLines(false);
        yrAxis.setDrawLabels(false);

        chart.getExtraTopOffset();
        // Zoom, drag and tap highlighting are off, so the chart neither pans nor scales under the
        // gain-drag listener.
        chart.setVisibleXRange(0, 4);
        chart.setScaleX(1);
        chart.setScaleY(1);
        chart.setDragEnabled(false);
        chart.setDragOffsetX(0);
        chart.setDragOffsetY(0);
        chart.setPinchZoom(false);
        chart.setScaleEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);

        Description description = chart.getDescription();
        description.setEnabled(false);
        Legend legend = chart.getLegend();
        legend.setEnabled(false);

        chart.setExtraOffsets(0f, 0f, 0, 15f);
        chart.setHighlightPerTapEnabled(false);

    }

    private void addChartData() {
        //set the chart data informations

        List<Entry> yValues = new ArrayList<>();

        // Zero-gain points at x 0 and 6 bracket the band points, so the filled curve starts and
        // ends at 0. Three-band names get points at 2, 3 and 4; four-channel names get a single
        // point at 3.
        if( mDeviceName.equals("PX 2") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PRO6") || mDeviceName.equals("PX 8.2") || mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PRO8") || mDeviceName.equals("PX 6.2")) {
            yValues.add(new Entry(0, 0f));
            yValues.add(new Entry(2, 0f));
            yValues.add(new Entry(3, 0f));
            yValues.add(new Entry(4, 0f));
            yValues.add(new Entry(6, 0f));
        } else if (mDeviceName.equals("PX 1") || mDeviceName.equals("PX 1 PRO") || mDeviceName.equals("X4")|| mDeviceName.contains("MXAiR")) {
            yValues.add(new Entry(0, 0f));
            yValues.add(new Entry(3, 0f));
            yValues.add(new Entry(6, 0f));
        } else {
            yValues.add(new Entry(0, 0f));
            yValues.add(new Entry(2, 0f));
            yValues.add(new Entry(3, 0f));
            yValues.add(new Entry(4, 0f));
            yValues.add(new Entry(6, 0f));
        }

        // One data set, orange, filled and drawn as a horizontal Bezier, with values drawn over
        // the points.
        LineDataSet lineDataSet = new LineDataSet(yValues, "Label");
        //Set text style
        lineDataSet.setValueTextColor(Color.parseColor("#FA9031"));
        lineDataSet.setValueTextSize(20);
        //Set point in the line
        lineDataSet.setCircleColor(Color.parseColor("#FA9031"));
        lineDataSet.setColor(Color.parseColor("#FA9031"));
        lineDataSet.setCircleRadius(20);
        lineDataSet.setCircleHoleRadius(8);
        //Set line characteristics
        lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        //Set line background to Orange
        lineDataSet.setFillColor(getResources().getColor(R.color.Orange));
        lineDataSet.setDrawFilled(true);

        lineDataSet.isDrawCubicEnabled();
        lineDataSet.setCubicIntensity(20);
        lineDataSet.setDrawValues(true);
        //Create a data object with out line
        LineData data = new LineData(lineDataSet);
        //Set chart data
        chart.setData(data);
        chart.invalidate();


        Log.e("screenWidth", screenWidth+"");
        Log.e("screenHeight", screenHeight+"");

        // List index 1 is always the first band point, so the initial selection is F1.
        selectedValue = yValues.get(1);

        // The band fields alias entries inside the data set, so setY on them changes what the
        // chart draws after invalidate.
        if( mDeviceName.equals("PX 2") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PRO6") || mDeviceName.equals("PX 8.2") || mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PRO8") || mDeviceName.equals("PX 6.2")) {
            freqEntry1 = yValues.get(1);
            freqEntry2 = yValues.get(2);
            freqEntry3 = yValues.get(3);
        } else if (mDeviceName.equals("PX 1") || mDeviceName.equals("PX 1 PRO") || mDeviceName.equals("X4") || mDeviceName.contains("MXAiR")) {
            freqEntry1 = yValues.get(1);
        } else {
            freqEntry1 = yValues.get(1);
            freqEntry2 = yValues.get(2);
            freqEntry3 = yValues.get(3);
        }

    }

    /**
     * Runs when the device answers "OK" on the alternate path and applies the change the buttons
     * only sent. Frequency: the saved pre-press text is stepped by one, so "500" becomes 501 in
     * the field and the band array. Q: the button arithmetic is redone from the saved text.
     * Pending-edit state is cleared afterwards for every tag, including ones such as "chart" that
     * need no update.
     */
    private void setUpdateConfirm(){
        // FREQUENCY
        if(lastUpdate.equals("frequencyPlus") || lastUpdate.equals("frequencyMinus")){
            if(lastUpdate.equals("frequencyPlus")){
                frequencyEditText.setText(""+(Integer.parseInt(updateCommand) + 1));
            }
            if(lastUpdate.equals("frequencyMinus")){
                frequencyEditText.setText(""+(Integer.parseInt(updateCommand) - 1));
            }
            //set on view ChList
            if(selectedFrequency == 1){
                freqValuesF1[selectedChannel] = Integer.parseInt(frequencyEditText.getText().toString());
            }else if(selectedFrequency == 2){
                freqValuesF2[selectedChannel] = Integer.parseInt(frequencyEditText.getText().toString());
            }else if(selectedFrequency == 3){
                freqValuesF3[selectedChannel] = Integer.parseInt(frequencyEditText.getText().toString());
            }
            chart.invalidate();
        // Q FACTOR
        }else if(lastUpdate.equals("qFactoPlus") || lastUpdate.equals("qFactoMinus")){

            Double newQFactor;
            boolean corectTestQ = false;
            Double commandE = Double.parseDouble(updateCommand);

            if(lastUpdate.equals("qFactoPlus")) {
                newQFactor = commandE + .1f;
                if (!(newQFactor > qMax + .1f)) {
                    corectTestQ = true;
                }
            } else {
                // Adding about 1.149e-8 keeps the float rounding of 0.1f from pulling the result
                // below the intended tenth. 2.0 - 0.1f gives 1.8999999985, which truncates to
                // "1.8", while the sum is about 1.90000001, which truncates to "1.9".
                newQFactor = commandE - .1f + 0.000000011490116f;
                if (!(Float.parseFloat(newQFactor.toString()) < qMin)) {
                    corectTestQ = true;
                }
            }

            if (corectTestQ) {
                String qString = "" + newQFactor;
                String newString = qString;
                // Keeps the first three characters: a digit, the point and one decimal, so
                // "2.1000000014901161" becomes "2.1".
                if (qString.length() > 3) {
                    newString = "" + qString.charAt(0) + qString.charAt(1) + qString.charAt(2);
                }
                qFactorEditText.setText("" + newString);
                if (selectedFrequency == 1) qValuesF1[selectedChannel] = Float.parseFloat(qFactorEditText.getText().toString());
                else if (selectedFrequency == 2) qValuesF2[selectedChannel] = Float.parseFloat(qFactorEditText.getText().toString());
                else if (selectedFrequency == 3) qValuesF3[selectedChannel] = Float.parseFloat(qFactorEditText.getText().toString());
                chart.invalidate();
            }
        }
        updateCommand = "";
        updateCommand2 = "";
        lastUpdate = "";
    }

    /**
     * Called on RSSI ticks when an alternate-path edit got no "OK". It restores the pre-edit value
     * from updateCommand for chart drags (as a whole gain), typed frequencies and typed Q, then
     * clears the pending state. For button tags nothing is restored and the state stays, so a
     * later "OK" can still apply them.
     */
    private void setUpdateNotConfirm(){
        Log.e("COMMAND 0", lastUpdate);
        Log.e("COMMAND 1", updateCommand);
        Log.e("COMMAND 2", updateCommand2);
        boolean reSend = false;
        if(lastUpdate.equals("chart")){
            int gain = Integer.parseInt(updateCommand);
            selectedValue.setY(gain);
            reSend = true;
        }else if(lastUpdate.equals("frequencyEditText")){
            frequencyEditText.setText(updateCommand);
            if(selectedFrequency == 1){
                freqValuesF1[selectedChannel] = Float.parseFloat(updateCommand);
            }else if(selectedFrequency == 2){
                freqValuesF2[selectedChannel] = Float.parseFloat(updateCommand);
            }else if(selectedFrequency == 3){
                freqValuesF3[selectedChannel] = Float.parseFloat(updateCommand);
            }
            reSend = true;
        }else if(lastUpdate.equals("qFactorEditText")){
            qFactorEditText.setText(updateCommand);
            if(selectedFrequency == 1){
                qValuesF1[selectedChannel] = Float.parseFloat(updateCommand);
            }else if(selectedFrequency == 2){
                qValuesF2[selectedChannel] = Float.parseFloat(updateCommand);
            }else if(selectedFrequency == 3){
                qValuesF3[selectedChannel] = Float.parseFloat(updateCommand);
            }
            reSend = true;
        }

        if(reSend) {
            chart.invalidate();
            updateCommand = "";
            updateCommand2 = "";
            lastUpdate = "";
        }
    }

    private void setListeners() {
        // Gain is edited by dragging a point. Down selects the point and records its old gain,
        // move changes the gain by pixel distance, and up rounds and sends it.
        chart.setOnTouchListener(new View.OnTouchListener() {
            float y = 0;
            float x = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        y = event.getY();
                        x = event.getX();
                        // The entry nearest the touch; its current gain is saved as text for
                        // rollback before anything moves.
                        selectedValue = chart.getEntryByTouchPoint(event.getX(), event.getY());

                        updateCommand = String.valueOf((int)selectedValue.getY());


                        // Four-channel devices have one band, so the selection is forced to that
                        // point wherever the touch lands.
                        if(ChNo == 4){
                            selectedValue = freqEntry1;
                            chart.getDataSetByTouchPoint(event.getX(), event.getY()).getEntryIndex(selectedValue);
                            chart.highlightValue(freqEntry1.getX(), freqEntry1.getY(), 0);
                        }else{
                            selectedValue = chart.getEntryByTouchPoint(event.getX(), event.getY());
                            chart.getDataSetByTouchPoint(event.getX(), event.getY()).getEntryIndex(selectedValue);
                            chart.highlightValue(selectedValue.getX(), selectedValue.getY(), 0);
                        }

                        // Shows the touched band's frequency and Q for the current channel and
                        // makes it the band for later edits.
                        if (selectedValue.equals(freqEntry1)) {
                            frequencyEditText.setText(""+(int)freqValuesF1[selectedChannel]);
                            qFactorEditText.setText(""+qValuesF1[selectedChannel]);
                            selectedFrequency = 1;
                        } else if (selectedValue.equals(freqEntry2)) {
                            frequencyEditText.setText(""+(int)freqValuesF2[selectedChannel]);
                            qFactorEditText.setText(""+qValuesF2[selectedChannel]);
                            selectedFrequency = 2;
                        } else if (selectedValue.equals(freqEntry3)) {
                            frequencyEditText.setText(""+(int)freqValuesF3[selectedChannel]);
                            qFactorEditText.setText(""+qValuesF3[selectedChannel]);
                            selectedFrequency = 3;
                        }
                        chart.invalidate();

                        break;
                    // On release, the selected point's gain is rounded, stored and sent; nothing
                    // happens without a selection.
                    case MotionEvent.ACTION_UP:

                        if (selectedValue != null) {
                            // Values between -1 and 0 snap to 0 before rounding.
                            if ((selectedValue.getY() < 0 && selectedValue.getY() > -1)) {
                                selectedValue.setY(0);

                            }
                            float gain;
                            // Rounds half away from zero by adding or subtracting 0.5 before the
                            // int cast: 3.7 sends 4, -2.6 sends -3, and 0 sends 0. The band array
                            // keeps the sum (4.2 in the first case), which the spinner later
                            // truncates back to 4.
                            if (selectedValue.getY() > 0) {
                                gain = selectedValue.getY() + 0.5f;
                            }else{
                                gain = selectedValue.getY() - 0.5f;
                            }
                            if (selectedFrequency == 1) gainValuesF1[selectedChannel] = gain;
                            else if (selectedFrequency == 2) gainValuesF2[selectedChannel] = gain;
                            else if (selectedFrequency == 3) gainValuesF3[selectedChannel] = gain;

                            if (!mDeviceName.equals("DEMO")) {
                                // Gain command, e.g. "[202][1][F2][4]" for channel 1, band 2, gain
                                // 4.
                                String toSend = "[202][" + selectedChannel + "][F" + selectedFrequency + "][" + ((int)gain) + "]";
                                byte[] commandStringFinal = toSend.getBytes();
                                if(!MainActivity.TIPOBLE.equals("FSC_BT646")){
                                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal);
                                }else{
                                    // The alternate path tags the edit so an "OK" or an RSSI
                                    // rollback can find it.
                                    lastUpdate = "chart";
                                    if(sendLE == 0)
                                        mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                                    sendLE ++;
                                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal, true);
                                }
                                chart.invalidate();
                            }
                        }

                        break;

                    case MotionEvent.ACTION_MOVE:
                        chart.invalidate();

                        // Screen y grows downward, so a smaller y means an upward drag. Every 20
                        // px is one unit of gain, e.g. 40 px up adds 2. y moves forward only when
                        // a step is applied.
                        if (y > event.getY()) {
                            // The moviment is UP

                            if (selectedValue.getY() + ((y - event.getY()) / 20) <= maxDB) {
                                selectedValue.setY(selectedValue.getY() + ((y - event.getY()) / 20));

                                if (selectedFrequency == 1) {
                                    gainValuesF1[selectedChannel] = selectedValue.getY() + ((y - event.getY()) / 20 );
                                } else if (selectedFrequency == 2) {
                                    gainValuesF2[selectedChannel] = selectedValue.getY() + ((y - event.getY()) / 20 );
                                } else if (selectedFrequency == 3) {
                                    gainValuesF3[selectedChannel] = selectedValue.getY() + ((y - event.getY()) / 20 );
                                }
                                y = event.getY();

                            } else {
                                // A step that would pass maxDB pins the point at 12 instead.
                                selectedValue.setY(maxDB);
                            }

                        } else if (y < event.getY()) {
                            // The moviment is DOWN
                            if (selectedValue.getY() + ((y - event.getY()) / 20) >= -maxDB) {
                                // Same step downward, stopping at -maxDB.
                                selectedValue.setY(selectedValue.getY() - ((event.getY() - y) / 20));
                                if (selectedFrequency == 1) {
                                    gainValuesF1[selectedChannel] = selectedValue.getY() - ((event.getY() - y) / 20 );
                                } else if (selectedFrequency == 2) {
                                    gainValuesF2[selectedChannel] = selectedValue.getY() - ((event.getY() - y) / 20 );
                                } else if (selectedFrequency == 3) {
                                    gainValuesF3[selectedChannel] = selectedValue.getY() - ((event.getY() - y) / 20 );
                                }
                                y = event.getY();
                            } else {
                                selectedValue.setY(-maxDB);
                            }
                        }
                        break;
                }

                // Returning false lets the chart handle the event as well.
                return false;
            }
        });

        EQCHSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Switching channels resets the band to F1, fills the fields with that channel's
                // band-1 values and moves the band points to its stored gains, cut to whole
                // numbers.
                selectedChannel = position;
                chart.highlightValue(freqEntry1.getX(), freqEntry1.getY(), 0);
                frequencyEditText.setText(""+(int)freqValuesF1[position]);
                qFactorEditText.setText(""+qValuesF1[position]);
                selectedFrequency = 1;
                selectedValue = freqEntry1;

                freqEntry1.setY((int) gainValuesF1[position]);

                // Only three-band devices have band 2 and band 3 points to move.
                if (ChNo == 6 || mDeviceName.equals("PX 8.2") || mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PRO8")) {
                    freqEntry2.setY((int) gainValuesF2[position]);
                    freqEntry3.setY((int) gainValuesF3[position]);
                }
                chart.invalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        frequencyPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedValue == null) return;
                // The pre-press value is saved, and the command carries it stepped by one. On
                // FSC_BT646 the field changes only when setUpdateConfirm sees "OK".
                updateCommand = frequencyEditText.getText().toString();

           	// On the default path the step is applied locally at once, without waiting for the
           	// device.
           	if(!MainActivity.TIPOBLE.equals("FSC_BT646")){
                frequencyEditText.setText(""+(Integer.parseInt(frequencyEditText.getText().toString())+1));
                //set down chart frequency
                if (selectedFrequency == 1)
                    freqValuesF1[selectedChannel] = Integer.parseInt(frequencyEditText.getText().toString());
                else if (selectedFrequency == 2)
                    freqValuesF2[selectedChannel] = Integer.parseInt(frequencyEditText.getText().toString());
                else if (selectedFrequency == 3)
                    freqValuesF3[selectedChannel] = Integer.parseInt(frequencyEditText.getText().toString());

                chart.invalidate();
            }

                if (!mDeviceName.equals("DEMO")) {
                    // The frequency command is built from the saved text plus one, e.g. "500"
                    // sends "[203][0][F1][501]".
                    String toSend = "[203][" + selectedChannel + "][F" + selectedFrequency + "][" + (Integer.parseInt(updateCommand) + 1) + "]";
                    byte[] commandStringFinal = toSend.getBytes();
                    if (!MainActivity.TIPOBLE.equals("FSC_BT646")) {
                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal);
                    } else {
                        lastUpdate = "frequencyPlus";
                        if(sendLE == 0)
                            mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                        sendLE ++;
                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal, true);
                    }
                }
            }
        });

        frequencyMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedValue == null) return;
                // Saved pre-press text, which is also the base for the minus-one command and for
                // the confirm step.
                updateCommand = frequencyEditText.getText().toString();

         	  if(!MainActivity.TIPOBLE.equals("FSC_BT646")){
                frequencyEditText.setText("" + (Integer.parseInt(frequencyEditText.getText().toString()) - 1));
                //set down chart frequency
                if (selectedFrequency == 1)
                    freqValuesF1[selectedChannel] = Integer.parseInt(frequencyEditText.getText().toString());
                else if (selectedFrequency == 2)
                    freqValuesF2[selectedChannel] = Integer.parseInt(frequencyEditText.getText().toString());
                else if (selectedFrequency == 3)
                    freqValuesF3[selectedChannel] = Integer.parseInt(frequencyEditText.getText().toString());
                chart.invalidate();
            }

                if (!mDeviceName.equals("DEMO")) {
                    // Saved text minus one, e.g. "500" sends 499.
                    String toSend = "[203][" + selectedChannel + "][F" + selectedFrequency + "][" + (Integer.parseInt(updateCommand) - 1) + "]";
                    byte[] commandStringFinal = toSend.getBytes();
                    if (!MainActivity.TIPOBLE.equals("FSC_BT646")) {
                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal);
                    } else {
                        lastUpdate = "frequencyMinus";
                        if(sendLE == 0)
                            mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                        sendLE ++;
                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal, true);
                    }
                }
            }
        });

        qFactoPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedValue == null) return;
                updateCommand = qFactorEditText.getText().toString();

                // Adds the float 0.1f, so 2.0 becomes 2.1000000014901161 as a double, which is
                // truncated below to "2.1". A result above qMax + 0.1 sends nothing.
                Double newQValue = Double.parseDouble(qFactorEditText.getText().toString()) + .1f;

                if (newQValue > qMax + 0.1f) return;

                String qString = "" + newQValue;

                String newString = qString;
                if(qString.length() > 3){
                    newString = "" + qString.charAt(0) + qString.charAt(1) + qString.charAt(2);
                }

                if(!MainActivity.TIPOBLE.equals("FSC_BT646")){
                    qFactorEditText.setText("" + newString);

                    if (selectedFrequency == 1)
                        qValuesF1[selectedChannel] = Float.parseFloat(qFactorEditText.getText().toString());
                    else if (selectedFrequency == 2)
                        qValuesF2[selectedChannel] = Float.parseFloat(qFactorEditText.getText().toString());
                    else if (selectedFrequency == 3)
                        qValuesF3[selectedChannel] = Float.parseFloat(qFactorEditText.getText().toString());

                    chart.invalidate();
                }

                if (!mDeviceName.equals("DEMO")) {
                    // The truncated text is parsed again, so the command carries e.g. "2.2" rather
                    // than the long double.
                    String toSend = "[201][" + selectedChannel + "][F" + selectedFrequency + "][" + Float.parseFloat(newString) + "]";
                    byte[] commandStringFinal = toSend.getBytes();
                    if(!MainActivity.TIPOBLE.equals("FSC_BT646")){
                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal);
                    }else{
                        lastUpdate = "qFactoPlus";
                        if(sendLE == 0)
                            mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                        sendLE ++;
                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal, true);
                    }
                }
            }
        });

        qFactorMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedValue == null) return;
                updateCommand = qFactorEditText.getText().toString();

                // Same correction as in setUpdateConfirm, so 2.0 steps to "1.9". A result below
                // qMin (0.6) returns before the field or arrays change.
                Double newQValue = Double.parseDouble(qFactorEditText.getText().toString()) - .1f + 0.000000011490116f;
                Float newQValueFloat = Float.parseFloat(newQValue.toString());
                if (newQValueFloat < qMin) return;

                String qString = "" + newQValue;

                String newString = qString;
                if(qString.length() > 3){
                    newString = "" + qString.charAt(0) + qString.charAt(1) + qString.charAt(2);
                }

                if(!MainActivity.TIPOBLE.equals("FSC_BT646")){
                    qFactorEditText.setText("" + newString);

                    if (selectedFrequency == 1)
                        qValuesF1[selectedChannel] = Float.parseFloat(qFactorEditText.getText().toString());
                    else if (selectedFrequency == 2)
                        qValuesF2[selectedChannel] = Float.parseFloat(qFactorEditText.getText().toString());
                    else if (selectedFrequency == 3)
                        qValuesF3[selectedChannel] = Float.parseFloat(qFactorEditText.getText().toString());

                    chart.invalidate();
                }

                if (!mDeviceName.equals("DEMO")) {
                    String toSend = "[201][" + selectedChannel + "][F" + selectedFrequency + "][" + Float.parseFloat(newString) + "]";

                    byte[] commandStringFinal = toSend.getBytes();
                    if(!MainActivity.TIPOBLE.equals("FSC_BT646")){
                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal);
                    }else{
                        lastUpdate = "qFactoMinus";
                        if(sendLE == 0)
                            mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                        sendLE ++;
                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal, true);
                    }
                }
            }
        });

        frequencyEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the field snapshots its text before typing, and setUpdateNotConfirm
                // restores that text if the device doesn't confirm.
                updateCommand = frequencyEditText.getText().toString();
                return false;
            }
        });

        frequencyEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the Done action is handled; an empty field counts as 0 and is therefore
                // clamped to freqMin.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    int value;
                    if(frequencyEditText.getText().toString().equals("")) value = 0;
                    else value = Integer.parseInt(frequencyEditText.getText().toString());


                    // An in-range value is stored and sent only after loading ends, e.g. 1000
                    // sends "[203][ch][F1][1000]". Out-of-range values are clamped, announced and
                    // sent whatever the load state, so 25000 becomes 20000.
                    if (value >= freqMin && value <= freqMax) {
                        if (!isLoading) {
                            if (selectedFrequency == 1)
                                freqValuesF1[selectedChannel] = Float.parseFloat(frequencyEditText.getText().toString());
                            else if (selectedFrequency == 2)
                                freqValuesF2[selectedChannel] = Float.parseFloat(frequencyEditText.getText().toString());
                            else if (selectedFrequency == 3)
                                freqValuesF3[selectedChannel] = Float.parseFloat(frequencyEditText.getText().toString());
                            if (!mDeviceName.equals("DEMO")) {
                                String toSend = "[203][" + selectedChannel + "][F" + selectedFrequency + "][" + value + "]";
                                byte[] commandStringFinal = toSend.getBytes();
                                if(!MainActivity.TIPOBLE.equals("FSC_BT646")){
                                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal);
                                }else{
                                    lastUpdate = "frequencyEditText";
                                    if(sendLE == 0)
                                        mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                                    sendLE ++;
                                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal, true);
                                }
                            }
                        }
                    } else if (value < freqMin) {
                        frequencyEditText.setText("" + freqMin);
                        Toast toast = Toast.makeText(EQCH.this, "Enter a value between " + freqMin + " and " + freqMax + ".", Toast.LENGTH_SHORT);
                        toast.show();
                        if (selectedFrequency == 1)
                            freqValuesF1[selectedChannel] = freqMin;
                        else if (selectedFrequency == 2)
                            freqValuesF2[selectedChannel] = freqMin;
                        else if (selectedFrequency == 3)
                            freqValuesF3[selectedChannel] = freqMin;

                        if (!mDeviceName.equals("DEMO")) {
                            String toSend = "[203][" + selectedChannel + "][F" + selectedFrequency + "][" + freqMin + "]";
                            byte[] commandStringFinal = toSend.getBytes();
                            if(!MainActivity.TIPOBLE.equals("FSC_BT646")){
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal);
                            }else{
                                lastUpdate = "frequencyEditText";
                                if(sendLE == 0)
                                    mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                                sendLE ++;
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal, true);
                            }
                        }
                    } else if (value > freqMax) {
                        frequencyEditText.setText("" + freqMax);
                        Toast toast = Toast.makeText(EQCH.this, "Enter a value between " + freqMin + " and " + freqMax + ".", Toast.LENGTH_SHORT);
                        toast.show();
                        if (selectedFrequency == 1)
                            freqValuesF1[selectedChannel] = freqMax;
                        else if (selectedFrequency == 2)
                            freqValuesF2[selectedChannel] = freqMax;
                        else if (selectedFrequency == 3)
                            freqValuesF3[selectedChannel] = freqMax;
                        if (!mDeviceName.equals("DEMO")) {

                            String toSend = "[203][" + selectedChannel + "][F" + selectedFrequency + "][" + freqMax + "]";
                            byte[] commandStringFinal = toSend.getBytes();
                            if(!MainActivity.TIPOBLE.equals("FSC_BT646")){
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal);
                            }else{
                                lastUpdate = "frequencyEditText";
                                if(sendLE == 0)
                                    mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                                sendLE ++;
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal, true);
                            }
                        }
                    }
                }
                // Returning false leaves the system's own Done handling in place.
                return false;
            }
        });

        qFactorEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
        		// Snapshot for rollback, as for the frequency field.
        		updateCommand = qFactorEditText.getText().toString();
                return false;
            }
        });

        qFactorEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    Float value;
                    // Empty text counts as 0.0, which is below qMin, so it is clamped to 0.6.
                    if(qFactorEditText.getText().toString().equals("")) value = 0.0f;
                    else value = Float.parseFloat(qFactorEditText.getText().toString());

                    if (value >= qMin && value <= qMax) {
                        if (!isLoading) {
                            if (selectedFrequency == 1)
                                qValuesF1[selectedChannel] = Float.parseFloat(qFactorEditText.getText().toString());
                            else if (selectedFrequency == 2)
                                qValuesF2[selectedChannel] = Float.parseFloat(qFactorEditText.getText().toString());
                            else if (selectedFrequency == 3)
                                qValuesF3[selectedChannel] = Float.parseFloat(qFactorEditText.getText().toString());

                            if (!mDeviceName.equals("DEMO")) {

                                // The Float prints with at least one decimal: 2.5 sends
                                // "[201][ch][Fn][2.5]" and 3 sends "3.0".
                                String toSend = "[201][" + selectedChannel + "][F" + selectedFrequency + "][" + value + "]";
                                byte[] commandStringFinal = toSend.getBytes();
                                if(!MainActivity.TIPOBLE.equals("FSC_BT646")){
                                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal);
                                }else {
                                    lastUpdate = "qFactorEditText";
                                    if(sendLE == 0)
                                        mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                                    sendLE ++;
                                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal, true);
                                }
                            }
                        }
                    } else if (value < qMin) {
                        // Clamped values go to the field, the band array and the device, even
                        // while loading.
                        qFactorEditText.setText("" + qMin);
                        Toast toast = Toast.makeText(EQCH.this, "Enter a value between " + qMin + " and " + qMax + ".", Toast.LENGTH_SHORT);
                        toast.show();
                        if (selectedFrequency == 1)
                            qValuesF1[selectedChannel] = qMin;
                        else if (selectedFrequency == 2)
                            qValuesF2[selectedChannel] = qMin;
                        else if (selectedFrequency == 3)
                            qValuesF3[selectedChannel] = qMin;
                        if (!mDeviceName.equals("DEMO")) {
                            String toSend = "[201][" + selectedChannel + "][F" + selectedFrequency + "][" + qMin + "]";
                            byte[] commandStringFinal = toSend.getBytes();
                            if(!MainActivity.TIPOBLE.equals("FSC_BT646")){
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal);
                            }else {
                                lastUpdate = "qFactorEditText";
                                if(sendLE == 0)
                                    mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                                sendLE ++;
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal, true);
                            }
                        }
                    } else if (value > qMax) {
                        qFactorEditText.setText("" + qMax);
                        Toast toast = Toast.makeText(EQCH.this, "Enter a value between " + qMin + " and " + qMax + ".", Toast.LENGTH_SHORT);
                        toast.show();
                        if (selectedFrequency == 1)
                            qValuesF1[selectedChannel] = qMax;
                        else if (selectedFrequency == 2)
                            qValuesF2[selectedChannel] = qMax;
                        else if (selectedFrequency == 3)
                            qValuesF3[selectedChannel] = qMax;

                        if (!mDeviceName.equals("DEMO")) {
                            String toSend = "[201][" + selectedChannel + "][F" + selectedFrequency + "][" + qMax + "]";
                            byte[] commandStringFinal = toSend.getBytes();
                            if(!MainActivity.TIPOBLE.equals("FSC_BT646")){
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal);
                            }else {
                                lastUpdate = "qFactorEditText";
                                if(sendLE == 0)
                                    mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                                sendLE ++;
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), commandStringFinal, true);
                            }
                        }
                    }
                }
                return false;
            }
        });

    }


    /**
     * Covers the connection, disconnection, service-discovery and data actions that onResume
     * subscribes mGattUpdateReceiver to.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
}
