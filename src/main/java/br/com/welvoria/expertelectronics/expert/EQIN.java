/*
 * Shows a device's equalizer band gains as draggable points on a line chart and keeps them in step
 * with the device over Bluetooth LE. onCreate binds BluetoothLeService (not for DEMO) and builds
 * the chart. Once the service connects, loadA0Values starts a load that mGattUpdateReceiver
 * carries on from the device's replies, filling points through setA0Value to setA3Value. On the
 * FSC module type one "A;" command returns every gain in one bracketed list; other modules are
 * read band by band through group commands and characteristic reads. Touches and the plus and
 * minus buttons send per-band "[202][-1][F<band>][<gain>]" commands, and a Timer closes the screen
 * if loading outlasts timeOut.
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
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EQIN extends AppCompatActivity {

    /**
     * Channel count from getChNumber (4, 6 or 8). It picks the axis labels, how many points
     * addChartData creates and which band ends a load.
     */
    int ChNo = 0;
    /**
     * Bypass toggle state, 0 for off and 1 for on. Every load resets it to 0 along with the button
     * background, matching the "[BPOFF]" that loadA0Values sends on the FSC path.
     */
    int byPass = 0;
    /**
     * Bands per group for the band-by-band load. Bands 1–8, 9–16 and 17–24 each end by sending the
     * next group command, and inside a group a band's characteristic index is its position counted
     * from 1.
     */
    int BandPerLoad=8;
    /**
     * Delay in milliseconds between RSSI polls made by runnable.
     */
    int rssiReadTime=2000;

    /**
     * Set to this in getComponents; the receiver uses it to finish the screen and show toasts.
     */
    Activity activity;

    /**
     * True while gains are being loaded. It lets setA*Value chain the next read, makes the
     * receiver treat unexpected replies as load errors and lets the load timer close the screen.
     * Only the band that completes a load clears it.
     */
    boolean isLoading = true;

    /**
     * runnable reposts itself on this handler after each RSSI read.
     */
    android.os.Handler mHandler = new android.os.Handler();

    private BluetoothDevice mDevice;
    private BluetoothLeService mBluetoothLeService;
    private boolean mConnected;

    ImageView EQINSignalBarImage;

    private String mDeviceName;
    private String mDeviceAddress;

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE = "DEVICE";

    /**
     * Number of FSC writes sent from this screen; cleanLE, followed by a 350 ms pause, runs only
     * before the first of them.
     */
    int sendLE;

    /**
     * Chart point being edited, set by a touch on the chart or by chart selection. It is null
     * until then, so the plus and minus buttons do nothing before a point is touched.
     */
    Entry selectedValue;

    LineChart chart;
    ImageButton btnBypass, btnReset, minusButton, plusButton;
    YAxis yAxis, yrAxis;
    XAxis xAxis;

    LinearLayout topBar;
    TextView topBarText;

    /**
     * maxDB is set to 12 in setComponents and caps every gain the touch handlers and buttons
     * produce at ±maxDB, inside the ±18 range of the left axis.
     */
    float touchYBegin, touchYEnd, maxDB;
    int screenHeight, screenWidth;

    ProgressDialog progress;

    /**
     * lastCommand is the FSC command whose reply is awaited and is resent after a bad reply.
     * lastUpdate names a pending FSC edit ("chart", "minus" or "plus", empty when none) and blocks
     * new chart touches until the edit is confirmed or rolled back. updateCommand keeps the
     * point's whole-number gain from before that edit. BLEResponse gathers reply chunks until the
     * end marker is seen.
     */
    String lastCommand = "", lastUpdate = "", updateCommand = "", updateCommand2 = " ", BLEResponse = " ";

    /**
     * Load timeout in milliseconds, 25 seconds.
     */
    int timeOut = 25000;

    /**
     * Load timer. A new one is created for every load, and it is cancelled by whichever band
     * completes the load or by onDestroy.
     */
    Timer t;

    /**
     * Registered in onResume for the actions of makeGattUpdateIntentFilter. onReceive runs on the
     * main thread, so it updates the chart and sends follow-up commands directly.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Device replies arrive as text in this extra, and one broadcast may carry only a
                // chunk of a longer response.
                final String data = intent
                        .getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                // The first character is read next, so a missing or empty payload is dropped here.
                if (data == null || data.isEmpty()) {
                    return;
                }
                String BLE_DATA = data;
                // A reply starting with 'r' is an RSSI report whose number follows the first ':';
                // for example "r:-72" splits into "r" and "-72" and shows two signal bars.
                if (BLE_DATA.charAt(0) == 'r') {
                    // countRSI counts RSSI reports since the last other reply; on the FSC path any
                    // non-RSSI reply resets it to 0.
                    countRSI++;
                    String[] rssiParts = BLE_DATA.split(":");
                    if (rssiParts.length > 1) {
                        setRssiValueAndImage(rssiParts[1]);
                    }
                    // On the FSC path, a second RSSI report with no data between them resends "A;"
                    // while that load is still waiting. Otherwise, if an edit is pending, the edit
                    // is treated as unanswered and rolled back.
                    if(MainActivity.TIPOBLE.equals("FSC_BT646") && countRSI>1 && isLoadingA){
                        countRSI=0;
                        reLoadFunction("A;");
                    }else if(MainActivity.TIPOBLE.equals("FSC_BT646") && !lastUpdate.equals("") && countRSI>1){
                        countRSI=0;
                        setUpdateNotConfirm();
                    }
                } else {
                    // FSC path: a reply is either a "Write" echo of a sent command or response
                    // text that may span several broadcasts.
                    if (MainActivity.TIPOBLE.equals("FSC_BT646")) {
                        countRSI = 0;
                        boolean endline=false;
                        // From an echo only the first two characters of its first line are used.
                        // They become lastCommand only when they are "A;", so the next list is
                        // known to be the gain list.
                        if(data.contains("Write")){
                            String readLine = data.split("\n")[0];
                            if(readLine.length()>1) {
                                String lastCmd = readLine.substring(0, 2);
                                if (lastCmd.equals("A;")) {
                                    lastCommand = lastCmd;
                                }
                            }
                        }
                        if(!data.contains("Write")){
                            String[] readLines = data.split("\n");
                            String readLine = readLines.length > 0 ? readLines[0] : "";
                            // "OK" on the first line settles the pending edit, applying a plus or
                            // minus step; this text is not added to BLEResponse.
                            if (readLine.contains("OK") && !lastUpdate.equals("")) {
                                    setUpdateConfirm();
                                    return;
                                }
                            // Splits on CR LF, LF or CR. Java's split drops trailing empty
                            // strings, so a payload made only of line breaks gives an empty array
                            // and is dropped.
                            String[] splitResponse = data.split("\\r\\n|\\n|\\r");
                            if (splitResponse.length == 0) {
                                return;
                            }
                                Log.e("Resposta do BLE sem tratamento", data);
                                Log.e("Resposta do BLE linha HEX", splitResponse[splitResponse.length - 1]);
                                // The response counts as complete when the last piece of this
                                // chunk contains the text "0A"; until then the chunks are only
                                // gathered.
                                if (splitResponse[splitResponse.length - 1].contains("0A")) {
                                    Log.d("FINAL DA RECEPÇÃO", "String fim de linhaEncontrada");
                                    endline = true;
                                }

                            Log.e("endline", String.valueOf(endline));

                            // Responses arrive in chunks; accumulate until the line terminator is seen
                            BLEResponse=BLEResponse+splitResponse[0];
                            Log.i("String do BLE ",BLEResponse);
                            if(!endline)
                                return;
                            // Only the first line of the gathered text is parsed, and the buffer
                            // is emptied so the next response starts fresh.
                            BLE_DATA=BLEResponse.split("\\n")[0];
                            BLEResponse="";
                            // After the loop Vetor holds the text after the last '['; for example
                            // "x[y[1!2]" splits into "x", "y" and "1!2]", so Vetor is "1!2]".
                            int vetorSize = BLE_DATA.split("\\[").length;
                            Log.e("Quantidade de Vetores", String.valueOf(vetorSize));
                            String Vetor="";
                            for(int i=0;i<vetorSize;i++){
                                Log.d("Vetor "+i,BLE_DATA.split("\\[")[i]);
                                Vetor=BLE_DATA.split("\\[")[i];
                            }

                            // A line with fewer than three pieces is dropped without a retry.
                            if(vetorSize>2){

                                // Only the last bracketed group is kept, with its '[' put back in
                                // front.
                                BLE_DATA="["+Vetor;
                                int size =  BLE_DATA.length();
                                Log.e("Resposta 2",BLE_DATA);
                                Log.e("Tamanho", String.valueOf(size));
                                Log.e("Ultimo Caractere", BLE_DATA.substring(size - 1));
                                String lastChar=BLE_DATA.substring(size - 1);
                                // A list that does not end in ']' was cut off, so lastCommand is
                                // sent again and its reply restarts the parse.
                                if (!lastChar.substring(0,1).equals("]")) {
                                    Log.e("Erro de leitura", lastChar);
                                    reLoadFunction(lastCommand);
                                } else {
                                    Log.e("Last Command", "->" + lastCommand);

                                    // After trimming, the list must still start with '[' and end
                                    // with ']'. Data is the text up to the first ']', holding
                                    // gains separated by '!'.
                                    BLE_DATA = BLE_DATA.trim();
                                    String firstChar = BLE_DATA.substring(0, 1);
                                    String lastCharString = BLE_DATA.substring(BLE_DATA.length() - 1);
                                    if (firstChar.equals("[") && lastCharString.equals("]")) {
                                        String Data = BLE_DATA.substring(1, BLE_DATA.indexOf("]"));

                                        int dataSize = Data.split("!").length;

                                        for(int i=0;i<dataSize;i++){
                                            Log.e("AVetor "+i,Data.split("!")[i]);
                                        }
                                        Log.e("DATA", Data);
                                        // Only the reply to "A;" is applied, with band j taking
                                        // the j-th '!' field; for example "[3!-2!0]" sets bands 1,
                                        // 2 and 3 to 3, -2 and 0.
                                        if(lastCommand.equals("A;")){
                                            // Fields beyond the chart's point count are ignored,
                                            // so a 15-point chart takes only the first 15 values
                                            // of a longer list.
                                            int bandCount = Math.min(dataSize, chart.getLineData().getDataSetByIndex(0).getEntryCount());
                                            try {
                                                for(int j=1;j<=bandCount;j++){
                                                    // Bands are routed to setA*Value by group. On the
                                                    // FSC path those methods only set the point, except
                                                    // where the band number completes the load and stops
                                                    // the timer.
                                                    if(j>=1 && j<=8){
                                                        setA0Value(j,Integer.parseInt(Data.split("!")[j-1]));
                                                    }else if (j>=9 && j<=16){
                                                        setA1Value(j,Integer.parseInt(Data.split("!")[j-1]));
                                                    }else if (j>=17 && j<=24){
                                                        setA2Value(j,Integer.parseInt(Data.split("!")[j-1]));
                                                    }else if (j>=25 && j<=28){
                                                        setA3Value(j,Integer.parseInt(Data.split("!")[j-1]));
                                                    }
                                                }
                                                // Cleared only after the whole list is applied, so
                                                // RSSI reports stop triggering "A;" resends.
                                                isLoadingA=false;
                                            } catch (NumberFormatException e) {
                                                // A field that is not an integer resends
                                                // lastCommand; points set before the bad field keep
                                                // their new values.
                                                reLoadFunction(lastCommand);
                                            }
                                            }
                                    } else {
                                        // Brackets that no longer match after trimming also resend
                                        // lastCommand.
                                        reLoadFunction(lastCommand);
                                    }
                                }
                            }
                        }
                        Log.e("Final", "linha 217");
                    } else {
                        // Other module types: the code expects the command or value on the first
                        // line and "Write" or "Read" on the second. A reply with fewer lines, or
                        // with a first line shorter than two characters, is dropped.
                        String[] lines = BLE_DATA.split("\n");
                        if (lines.length < 2 || lines[0].length() < 2) {
                            return;
                        }
                        String func = lines[1];

                        // An echo whose second character is '0' to '3', as in "A0;" to "A3;",
                        // starts reading that group at characteristic 1 while loading; all four
                        // cases do the same.
                        if (BLE_DATA.split("\n")[0].charAt(1) == '0' && func.equals("Write") && isLoading) {
                            readValue(1);
                        } else if (BLE_DATA.split("\n")[0].charAt(1) == '1' && func.equals("Write") && isLoading) {
                            readValue(1);
                        } else if (BLE_DATA.split("\n")[0].charAt(1) == '2' && func.equals("Write") && isLoading) {
                            readValue(1);
                        } else if (BLE_DATA.split("\n")[0].charAt(1) == '3' && func.equals("Write") && isLoading) {
                            readValue(1);
                        } else if (BLE_DATA.split("\n")[0].charAt(0) == '[' && func.equals("Read")) {
                            // A first bracket that is empty or holds a comma is not treated as a
                            // single-band reply and is ignored.
                            String[] header = BLE_DATA.split("\n")[0].split("\\]")[0].split("\\[");
                            if (header.length < 2 || header[1].contains(",")) {
                                return;
                            } else {
                                try{
                                    String frequency = BLE_DATA.split("\n")[0].split("F")[1].split("\\]")[0];
                                    String freqGain = BLE_DATA.split("\n")[0].split("\\[")[4].split("\\]")[0];
                                    String band1 = BLE_DATA.split("\n")[0].split("\\]")[1].split("\\[")[1];

                                    // freq selects the setA*Value group, which also requests the
                                    // next band. Numbers outside 1..28 set nothing, so the chain
                                    // stops and the timer ends the load.
                                    int freq = Integer.parseInt("" + frequency);
                                    if (freq >= 1 && freq <= 8) {
                                        setA0Value(freq, Integer.parseInt(freqGain));
                                    } else if (freq >= 9 && freq <= 16) {
                                        setA1Value(freq, Integer.parseInt(freqGain));
                                    } else if (freq >= 17 && freq <= 24) {
                                        setA2Value(freq, Integer.parseInt(freqGain));
                                    } else if (freq >= 25 && freq <= 28) {
                                        setA3Value(freq, Integer.parseInt(freqGain));
                                    }
                                }catch (Exception e){
                                    // Any parse failure, such as a missing 'F' or a non-numeric
                                    // gain, closes the screen with an error toast.
                                    Log.e("EQIN", "Error loading data");
                                    activity.finish();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity, "Error loading values:\nTry again.\nReset " + mDeviceName + " if the error insist", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other reply closes the screen during a load; after loading it is
                            // ignored.
                            if (isLoading) {
                                Log.e("EQIN", "Error loading data");
                                activity.finish();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "Error loading values:\nTry again.\nReset " + mDeviceName + " if the error insist", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_E0_DATA_AVAILABLE".equals(action)) {
                String Value = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");
                Log.e(Value, Value);
            }
        }
    };
    /**
     * Records command as lastCommand before writing it with the three-argument write used for
     * every FSC command, so a bad reply resends the same command.
     */
    private void reLoadFunction(String command){
        lastCommand=command;
        byte[] command_bytes = command.getBytes();
        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), command_bytes, true);
    }

    /**
     * Consecutive RSSI reports since the last other FSC reply; the receiver's 'r' branch acts on
     * it.
     */
    int countRSI = 0;
    /**
     * True from the FSC "A;" load until its list is fully applied; while set, repeated RSSI
     * reports resend "A;".
     */
    boolean isLoadingA=false;

    /**
     * Band numbers are 1-based and point indexes 0-based, so band n sets point n-1. On non-FSC
     * loads bands 1 to 7 read the next characteristic (band 3 asks for index 4), and band 8 sends
     * "A1;", whose echo starts the next group at characteristic 1.
     */
    private void setA0Value(int band, int value) {
        chart.getLineData().getDataSetByIndex(0).getEntryForIndex(band - 1)
                .setY(value);
        chart.invalidate();

        if (band < BandPerLoad && isLoading && !MainActivity.TIPOBLE.equals("FSC_BT646")) {
            readValue(band + 1);
        }
        if (band == BandPerLoad && isLoading && !MainActivity.TIPOBLE.equals("FSC_BT646")) {
            loadA1Values();
        }
        // For the seven-point device name the load ends at band 6: the timer is cancelled and
        // purged and the dialog dismissed. This is the only way setA0Value completes a load.
        if (mDeviceName.equals("PX 6.2") && band == 6) {
            isLoading = false;
            t.cancel();
            t.purge();
            progress.dismiss();
        }
    }
    /**
     * Bands 9 to 16 use characteristic index band - 8; band 12 was read from index 4 and asks for
     * index 5.
     */
    private void setA1Value(int band, int value) {
        chart.getLineData().getDataSetByIndex(0).getEntryForIndex(band - 1)
                .setY(value);
        chart.invalidate();
        // Four- and eight-channel devices (the 8.2/PRO8 models and unlisted names) have 15 bands,
        // so band 15 ends the load and cancels the timeout.
        if ((ChNo == 4 || ChNo == 8) && band == 15) {
            isLoading = false;
            t.cancel();
            t.purge();
            progress.dismiss();
        } else {
            if (band < BandPerLoad*2 && isLoading && !MainActivity.TIPOBLE.equals("FSC_BT646")) {
                readValue((band - BandPerLoad) + 1);
            }
            // Band 16 sends "A2;" to start the third group.
            if (band == BandPerLoad*2 && isLoading && !MainActivity.TIPOBLE.equals("FSC_BT646")) {
                loadA2Values();
            }
        }
    }
    /**
     * Handles bands 17..24. The characteristic index restarts at 1 within the group.
     */
    private void setA2Value(int band, int value) {
        chart.getLineData().getDataSetByIndex(0).getEntryForIndex(band - 1)
                .setY(value);
        chart.invalidate();
        // Band 20 was read from index 4 and asks for index 5; band 24 sends "A3;" instead.
        if (band < BandPerLoad*3 && isLoading && !MainActivity.TIPOBLE.equals("FSC_BT646")) {
            readValue((band - BandPerLoad*2) + 1);
        }
        if (band == BandPerLoad*3 && isLoading && !MainActivity.TIPOBLE.equals("FSC_BT646")) {
            loadA3Values();
        }
    }
    /**
     * Bands 25 to 28 form a last group of four. Band 25 asks for index 2, and band 28, the last,
     * asks for nothing.
     */
    private void setA3Value(int band, int value) {
        chart.getLineData().getDataSetByIndex(0).getEntryForIndex(band - 1)
                .setY(value);
        chart.invalidate();
        if (band < 28 && isLoading && !MainActivity.TIPOBLE.equals("FSC_BT646")) {
            readValue((band - BandPerLoad*3) + 1);
        }
        // Six-channel devices complete their load at band 28, their last point.
        if (ChNo == 6 && band == 28) {
            isLoading = false;
            t.cancel();
            t.purge();
            progress.dismiss();
        }
    }
    /**
     * Reads characteristic char_pos of the third GATT service (index 2). Nothing is read without a
     * bound service, with fewer than three services or on the FSC path. The receiver's Read branch
     * applies the value the device reports.
     */
    private void readValue(int char_pos) {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.getSupportedGattServices() != null) {
                if (mBluetoothLeService.getSupportedGattServices().size() > 2 && !MainActivity.TIPOBLE.equals("FSC_BT646")) {
                    mBluetoothLeService.readCharacteristic(mBluetoothLeService.getSupportedGattServices()
                            .get(2).getCharacteristics().get(char_pos));
                }
            }
        }
    }
    /**
     * Dismisses the dialog only if it exists and is showing, so onDestroy can call it in any
     * state.
     */
    private void dismissProgressDialog(){
        if(progress!=null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }
    }

    /**
     * Starts the first load as soon as the local binder delivers the service.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            // If initialize fails, the screen closes without loading.
            if (!mBluetoothLeService.initialize()) {
                Log.e("Service connect", "Unable to initialize Bluetooth");
                finish();
                return;
            }
            if(mBluetoothLeService!=null) {
                loadA0Values();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the service gone, readValue and the load methods skip their writes and runnable
            // stops reposting.
            mBluetoothLeService = null;
            Log.e("Service connect", "Bluetooth disconnected");
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // DEMO never registers the receiver, and onDestroy skips unregistering it for the same
        // name.
        if (!mDeviceName.equals("DEMO"))
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen finishes it, so every visit starts with a fresh bind and load.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        if (t != null) t.cancel();
        // On the FSC module, bypass is switched off on exit, matching the "[BPOFF]" sent when
        // loading starts. Without a bound service (DEMO, or closed before binding) nothing is sent.
        if(MainActivity.TIPOBLE.equals("FSC_BT646") && mBluetoothLeService != null) {
            byte[] command_bytes = "[BPOFF]".getBytes();
            mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), command_bytes, true);
        }
        // Unregistering and unbinding mirror onResume and onCreate, which both skip the DEMO name.
        if (!mDeviceName.equals("DEMO")) {
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eqin);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // mDevice comes from BLEMainActivity's selection and is used only for RSSI reads.
        mDevice = BLEMainActivity.DeviceSelected;
        final Intent intent = getIntent();
        mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

        // bindService returns before the connection exists. onServiceConnected runs later on the
        // main thread, after onCreate has created the dialog and views that loadA0Values uses.
        if (!mDeviceName.equals("DEMO")) {
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        }

        // ChNo must be set before setComponents and addChartData, which read it to lay out the
        // axis and points.
        ChNo = getChNumber();

        // setComponents needs the screen size, and getComponents must fill the view fields before
        // setComponents and setListeners use them.
        getScreenSize();
        getComponents();
        setComponents();
        setListeners();
        addChartData();
    }

    /**
     * Maps an RSSI in dBm to a bar image: -50 and above gives four bars, down to -70 three, down
     * to -85 two, down to -95 one, and below that none; -72 gives connection2. Non-numeric text
     * leaves the image unchanged.
     */
    private void setRssiValueAndImage(String rssi) {
        int rssiInt;
        try {
            rssiInt = Integer.parseInt(rssi);
        } catch (NumberFormatException e) {
            return;
        }
        if (rssiInt >= -50) {
            EQINSignalBarImage.setImageResource(R.drawable.connection4);
        } else if (rssiInt < -50 && rssiInt >= -70) {
            EQINSignalBarImage.setImageResource(R.drawable.connection3);
        } else if (rssiInt < -70 && rssiInt >= -85) {
            EQINSignalBarImage.setImageResource(R.drawable.connection2);
        } else if (rssiInt < -85 && rssiInt >= -95) {
            EQINSignalBarImage.setImageResource(R.drawable.connection1);
        } else if (rssiInt < -95) {
            EQINSignalBarImage.setImageResource(R.drawable.connection0);
        }
    }

    /**
     * Exact names pick 4 or 6 channels and one family is matched by substring; every other name,
     * including DEMO, gets 8.
     */
    private int getChNumber() {
        if (mDeviceName.equals("PX 1") || mDeviceName.equals("PX 1 PRO") || mDeviceName.equals("X4") || mDeviceName.contains("MXAiR")) {
            return 4;
        } else if (mDeviceName.equals("PX 2") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PRO6") || mDeviceName.equals("PX 6.2")) {
            return 6;
        } else if (mDeviceName.equals("PX 8.2") || mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PRO8")) {
            return 8;
        } else {
            return 8;
        }
    }

    /**
     * Starts a full load. It shows a non-cancelable dialog, sets bypass off, sets isLoading and
     * arms a fresh timeout before sending anything. The FSC path sends "[BPOFF]", waits 200 ms and
     * then sends "A;"; other paths send "A0;" and continue from its echo. Fewer than three
     * services closes the screen at once. With no service bound nothing is sent, and the timer
     * ends the load.
     */
    private void loadA0Values() {
        progress.setTitle(R.string.load_value);
        progress.setMessage(getString(R.string.please_wait));
        progress.setCancelable(false);
        progress.show();
        byPass = 0;
        btnBypass.setBackgroundResource(R.drawable.buttonbackground);
        // A new Timer is made on every load, including after reset. Each completion path cancels
        // the current one. A reset loads again, so the timeout applies to it too.
        isLoading = true;
        // A cancelled java.util.Timer cannot schedule again, so each load needs its own instance.
        t = new Timer();
        setLoadTimer();

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.getSupportedGattServices() != null) {
                if (mBluetoothLeService.getSupportedGattServices().size() > 2 ) {
                    final byte[] Band0_Info = "A0;".getBytes();
                    if(MainActivity.TIPOBLE.equals("FSC_BT646")){
                        Log.e("FSC","Acionado");
                        byte[] command_bytes = "[BPOFF]".getBytes();
                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), command_bytes, true);
                        // The 200 ms pause sits between the two writes and blocks the thread that
                        // called loadA0Values.
                        SystemClock.sleep(200);
                        isLoadingA=true;
                        reLoadFunction("A;");
                    }else {
                        // Non-FSC paths use the two-argument write; the receiver's Write branch
                        // answers its echo by reading band 1.
                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), Band0_Info);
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
     * Sends "A1;" to start the bands 9–16 group, and the receiver answers its echo with
     * readValue(1). The FSC path is excluded because it loads every band with "A;".
     */
    private void loadA1Values() {
        final byte[] Band1_Info = "A1;".getBytes();
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.getSupportedGattServices() != null) {
                if (mBluetoothLeService.getSupportedGattServices().size() > 2 && !MainActivity.TIPOBLE.equals("FSC_BT646")) {
                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), Band1_Info);
                }
            }
        }
    }
    /**
     * Same as loadA1Values, with "A2;" for bands 17–24.
     */
    private void loadA2Values() {
        final byte[] Band2_Info = "A2;".getBytes();
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.getSupportedGattServices() != null) {
                if (mBluetoothLeService.getSupportedGattServices().size() > 2 && !MainActivity.TIPOBLE.equals("FSC_BT646")) {
                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), Band2_Info);
                }
            }
        }
    }
    /**
     * Same as loadA1Values, with "A3;" for bands 25–28.
     */
    private void loadA3Values() {
        final byte[] Band3_Info = "A3;".getBytes();
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.getSupportedGattServices() != null) {
                if (mBluetoothLeService.getSupportedGattServices().size() > 2 && !MainActivity.TIPOBLE.equals("FSC_BT646")) {
                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), Band3_Info);
                }
            }
        }
    }

    private void getComponents() {
        topBar = findViewById(R.id.TopBarEQIN);
        topBarText = findViewById(R.id.EQINBarText);
        chart = findViewById(R.id.chartEQIN);

        minusButton = findViewById(R.id.EQINMinusButton);
        plusButton = findViewById(R.id.EQINPlusButton);

        btnBypass = findViewById(R.id.EQINBypass);
        btnReset = findViewById(R.id.EQINReset);

        // The bypass and reset buttons stay visible only on the FSC path.
        if (!MainActivity.TIPOBLE.equals("FSC_BT646")) {
            btnBypass.setVisibility(View.GONE);
            btnReset.setVisibility(View.GONE);
        }

        xAxis = chart.getXAxis();
        yAxis = chart.getAxisLeft();
        yrAxis = chart.getAxisRight();
        EQINSignalBarImage = findViewById(R.id.EQINSignalBarImage);

        // activity must be set before any broadcast arrives, because the receiver's error paths
        // call it.
        activity = this;
    }

    /**
     * Reads the display size in pixels; setComponents uses the height.
     */
    private void getScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
    }

    private void setComponents() {
        // The top bar is a tenth of the screen height, for example 192 px on a 1920 px tall
        // screen.
        topBar.getLayoutParams().height = screenHeight / 10;

        selectedValue = new Entry();

        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/unispace rg.ttf");
        topBarText.setTypeface(type);
        topBarText.setTextSize(18);

       setChartData();

        maxDB = 12;
        // The dialog exists from here on, before the service connection can call loadA0Values.
        progress = new ProgressDialog(this);

        selectedValue = null;
    }


    /**
     * Configures the axes and gestures. The x axis shows frequency labels chosen by ChNo and
     * device name, and the y axis runs from -18 to 18 with labels and grid hidden.
     */
    private void setChartData() {
        xAxis.setAxisMinimum(1);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setTextSize(18);
        xAxis.setTextColor(Color.WHITE);

        String[] graduation;

        // Each label array has a label in every third slot with blanks between, matching the axis
        // granularity of 3 and the 3-unit spacing of the points. IndexAxisValueFormatter shows the
        // label whose index is the rounded axis value.
        if (ChNo == 4) {
            graduation = new String[]{"25", "", "", "40", "", "", "63", "", "", "100", "", "",
                    "160", "", "", "250", "", "", "400", "", "", "630", "", "", "1k", "", "",
                    "1.6k", "", "", "2.5k", "", "", "4k", "", "", "6.3k", "", "", "10k", "", "", "16k",
                    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
            };
            // 45 is just past the last of 15 points, at 43.5.
            xAxis.setAxisMaximum(45);
        } else if (ChNo == 6) {
            if (mDeviceName.equals("PX 6.2")) {
                graduation = new String[]{"50", "", "", "125", "", "", "315", "", "", "750", "", "", "2.2k",
                        "", "", "6k" ,"", "", "12k", "", "", "", "", "", "", "", "", "", "", "",
                        "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
                };
                xAxis.setAxisMaximum(19);
            } else {
                graduation = new String[]{"31", "", "", "40", "", "", "50", "", "", "63", "", "", "80",
                        "", "", "100", "", "", "125", "", "", "160", "", "", "200", "", "", "250",
                        "", "", "315" ,"", "", "400", "", "", "500", "", "", "630", "", "", "800",
                        "", "", "1.0k", "", "", "1.25k", "", "", "1.6k" ,"", "", "2.0k", "", "", "2.5k",
                        "", "", "3.15k", "", "", "4.0k", "", "", "5.0k", "", "", "6.3k", "", "",
                        "8.0k", "", "", "10.0k", "", "", "12.5k", "", "", "16.0k", "", "", "", "", "",
                        "", "", "", "", "", "", "", "", "", "", "", "", "", ""
                };
                // 87 leaves room after the 28th point, at 82.5.
                xAxis.setAxisMaximum(87);
            }
        } else if (mDeviceName.equals("PX 8.2") || mDeviceName.equals("PX 8.2H") || mDeviceName.equals("PRO8")) {
            graduation = new String[]{"25", "", "", "40", "", "", "63", "", "", "100", "", "",
                    "160", "", "", "250", "", "", "400", "", "", "630", "", "", "1k", "", "",
                    "1.6k", "", "", "2.5k", "", "", "4k", "", "", "6.3k", "", "", "10k", "", "", "16k",
                    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", ""
            };
            xAxis.setAxisMaximum(45);
        } else {
            // Unlisted names, DEMO included, share the 28-point labelling.
            graduation = new String[]{"31", "", "", "40", "", "", "50", "", "", "63", "", "", "80",
                    "", "", "100", "", "", "125", "", "", "160", "", "", "200", "", "", "250",
                    "", "", "315" ,"", "", "400", "", "", "500", "", "", "630", "", "", "800",
                    "", "", "1.0k", "", "", "1.25k", "", "", "1.6k" ,"", "", "2.0k", "", "", "2.5k",
                    "", "", "3.15k", "", "", "4.0k", "", "", "5.0k", "", "", "6.3k", "", "",
                    "8.0k", "", "", "10.0k", "", "", "12.5k", "", "", "16.0k", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "", "", "", "", ""
            };
            xAxis.setAxisMaximum(87);
        }
        xAxis.setValueFormatter(new IndexAxisValueFormatter(graduation));

        xAxis.setLabelCount(45);
        xAxis.setSpaceMax(1f);
        xAxis.setSpaceMin(1f);
        xAxis.setGranularity(3);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setCenterAxisLabels(true);

        yAxis.setAxisMaximum(18f);
        yAxis.setAxisMinimum(-18f);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawGridLines(false);
        yAxis.setGranularity(1f);
        yAxis.setGranularityEnabled(true);
        yAxis.setDrawLabels(false);
        yAxis.setCenterAxisLabels(true);
        yAxis.setDrawAxisLine(false);
        yrAxis.setDrawAxisLine(false);
        yrAxis.setDrawGridLines(false);
        yrAxis.setDrawLabels(false);

        float extraTopOffset = chart.getExtraTopOffset();
        chart.setVisibleXRange(0f, 44f);
        chart.setScaleX(1f);
        chart.setScaleY(1);
        chart.setDragOffsetX(1f);
        chart.setDragOffsetY(1f);
        chart.setPinchZoom(false);
        chart.setScaleEnabled(true);
        chart.setDoubleTapToZoomEnabled(false);
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setExtraOffsets(0f,0f,0f,15f);

        // Tap highlighting is off; the touch listener highlights the touched point itself.
        chart.setHighlightPerTapEnabled(false);
    }

    /**
     * Creates the single data set in which point k (0-based) is band k+1, at x = 1.5 + 3k with
     * gain 0 until loaded. The seven-point device name gets 7 points, six-channel devices and DEMO
     * get 28, and all others get 15.
     */
    private void addChartData() {
        List<Entry> MainChart = new ArrayList<>();

        if (mDeviceName.equals("PX 6.2")) {
            MainChart.add(new Entry(1.5f, 0));
            MainChart.add(new Entry(4.5f, 0));
            MainChart.add(new Entry(7.5f, 0));
            MainChart.add(new Entry(10.5f, 0));
            MainChart.add(new Entry(13.5f, 0));
            MainChart.add(new Entry(16.5f, 0));
            MainChart.add(new Entry(19.5f, 0));
        } else {
            MainChart.add(new Entry(1.5f, 0));
            MainChart.add(new Entry(4.5f, 0));
            MainChart.add(new Entry(7.5f, 0));
            MainChart.add(new Entry(10.5f, 0));
            MainChart.add(new Entry(13.5f, 0));
            MainChart.add(new Entry(16.5f, 0));
            MainChart.add(new Entry(19.5f, 0));
            MainChart.add(new Entry(22.5f, 0));
            MainChart.add(new Entry(25.5f, 0));
            MainChart.add(new Entry(28.5f, 0));
            MainChart.add(new Entry(31.5f, 0));
            MainChart.add(new Entry(34.5f, 0));
            MainChart.add(new Entry(37.5f, 0));
            MainChart.add(new Entry(40.5f, 0));
            MainChart.add(new Entry(43.5f, 0));
            // Adds the 13 points for bands 16 to 28.
            if (ChNo == 6 || mDeviceName.equals("DEMO")) {
                MainChart.add(new Entry(46.5f, 0));
                MainChart.add(new Entry(49.5f, 0));
                MainChart.add(new Entry(52.5f, 0));
                MainChart.add(new Entry(55.5f, 0));
                MainChart.add(new Entry(58.5f, 0));
                MainChart.add(new Entry(61.5f, 0));
                MainChart.add(new Entry(64.5f, 0));
                MainChart.add(new Entry(67.5f, 0));
                MainChart.add(new Entry(70.5f, 0));
                MainChart.add(new Entry(73.5f, 0));
                MainChart.add(new Entry(76.5f, 0));
                MainChart.add(new Entry(79.5f, 0));
                MainChart.add(new Entry(82.5f, 0));
            }
        }

        LineDataSet dataSet = new LineDataSet(MainChart, "Label");

        dataSet.setValueTextColor(Color.parseColor("#FA9031"));
        dataSet.setValueTextSize(18);

        dataSet.setCircleColor(Color.parseColor("#FA9031"));
        dataSet.setColor(Color.parseColor("#FA9031"));
        dataSet.setCircleRadius(10);
        dataSet.setCircleHoleRadius(8);
        // Draws a curved line with a filled area and shows each point's value.
        dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        dataSet.setFillColor(getResources().getColor(R.color.Orange));
        dataSet.setDrawFilled(true);

        dataSet.setDrawValues(true);

        LineData lineData = new LineData(dataSet);

        chart.setData(lineData);
        chart.invalidate();
    }

    /**
     * Arms the load timeout on t: after timeOut ms, if isLoading is still true, the screen closes
     * with a hint to move closer. The task runs on the Timer's own thread, so the toast is posted
     * to the UI thread.
     */
    private void setLoadTimer() {
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isLoading) {
                    finish();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EQIN.this, "Error loading values:\nGet closer to " + mDeviceName + " device and try again", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, timeOut);
    }

    /**
     * Rolls back an unanswered FSC edit. Only a drag moved the point before sending, so only
     * "chart" restores it to updateCommand, its whole-number gain from before. Plus and minus had
     * not moved it. Clearing lastUpdate lets the chart accept touches again.
     */
    private void setUpdateNotConfirm(){
        Log.e("COMMAND 0",lastUpdate);
        Log.e("COMMAND 1",updateCommand);
        Log.e("COMMAND 2",updateCommand2);

        if(lastUpdate.equals("chart")){
            selectedValue.setY(Integer.parseInt(updateCommand));
            chart.invalidate();
        }
        updateCommand="";
        updateCommand2="";
        lastUpdate="";
    }
    /**
     * Applies a confirmed FSC edit. Plus and minus move the point only now, one step from
     * updateCommand: with a point at 2.6, updateCommand is "3" and a confirmed minus sets 2. A
     * drag already shows its new value, so "chart" changes nothing here.
     */
    private void setUpdateConfirm(){
        if(lastUpdate.equals("minus")){
            selectedValue.setY(Integer.parseInt(updateCommand)-1);
            chart.invalidate();
        }else if(lastUpdate.equals("plus")){
            selectedValue.setY(Integer.parseInt(updateCommand)+1);
            chart.invalidate();
        }
        updateCommand="";
        updateCommand2="";
        lastUpdate="";
    }

    private void setListeners() {

        // Selecting a point through the chart also makes it the one the buttons edit.
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, Highlight highlight) {
                selectedValue = entry;
            }

            @Override
            public void onNothingSelected() {
            }
        });

        // Vertical drags change the touched point's gain; x, y and oldValue persist across one
        // gesture. The handler returns false so the chart still handles the event itself.
        chart.setOnTouchListener(new View.OnTouchListener() {
            float y = 0;
            float x = 0;
            float oldValue = 0;
            boolean isDragging = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // All chart input is ignored while an FSC edit awaits its reply.
                if(lastUpdate.equals("")) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            y = event.getY();
                            x = event.getX();
                            // The point nearest the touch is chosen and highlighted. Its old gain,
                            // and that gain as a whole number in updateCommand, are kept for
                            // rollback.
                            selectedValue = chart.getEntryByTouchPoint(event.getX(), event.getY());

                            chart.highlightValue(selectedValue.getX(), selectedValue.getY(), 0);
                            oldValue = selectedValue.getY();

                            updateCommand=String.valueOf((int)oldValue);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (!isDragging) {
                                // Moving more than 200 px sideways turns the gesture into a
                                // sideways drag. The point returns to its old gain, vertical moves
                                // stop changing it, and no command is sent on release.
                                if (event.getX() < x - 200 || event.getX() > x + 200) {
                                    isDragging = true;
                                    selectedValue.setY(oldValue);
                                    return false;
                                } else {
                                    // Each pixel of vertical movement is 1/20 dB, so 60 px upward
                                    // adds 3. y advances only while the new gain stays within
                                    // ±maxDB; past that the point is pinned at the limit.
                                    if (y > event.getY()) {
                                        if (selectedValue.getY() + (y - event.getY()) / 20 <= maxDB) {
                                            selectedValue.setY(selectedValue.getY() + (y - event.getY()) / 20);
                                            y = event.getY();
                                        } else selectedValue.setY(maxDB);
                                    } else if (y < event.getY()) {
                                        if (selectedValue.getY() + (y - event.getY()) / 20 >= -maxDB) {
                                            selectedValue.setY(selectedValue.getY() - (event.getY() - y) / 20);
                                            y = event.getY();
                                        } else selectedValue.setY(-maxDB);
                                    }
                                }
                            }
                            break;
                        // On release, a gain between -1 and 0 snaps to 0. The value is then
                        // rounded half away from zero by adding or subtracting 0.5 and truncating,
                        // so 3.6 gives 4 and -2.5 gives -3, and the result is clamped to ±maxDB.
                        case MotionEvent.ACTION_UP:
                            if (selectedValue != null) {
                                if (selectedValue.getY() < 0 && selectedValue.getY() > -1) {
                                    selectedValue.setY(0);
                                }

                                if (!mDeviceName.equals("DEMO") && !isDragging) {
                                    // The point's index within the data set is the 0-based band.
                                    int band = chart.getDataSetByTouchPoint(selectedValue.getX(), selectedValue.getY())
                                            .getEntryIndex(selectedValue);
                                    float offset;
                                    if (selectedValue.getY() > 0)
                                        offset = selectedValue.getY() + 0.5f;
                                    else
                                        offset = selectedValue.getY() - 0.5f;

                                    if (offset > maxDB)
                                        offset = maxDB;

                                    if (offset < -maxDB)
                                        offset = -maxDB;

                                    // band is the 0-based entry index and the device's bands
                                    // are 1-based, so the first point is sent as F1.
                                    String command = "[202][-1][F" + (band + 1) + "][" + (int) offset + "]";
                                    byte[] command_bytes = command.getBytes();

                                    // Other module types get the command at once, and the point
                                    // stays where the finger left it.
                                    if(!MainActivity.TIPOBLE.equals("FSC_BT646")) {
                                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), command_bytes);
                                    }else {

                                        // FSC: the edit stays pending until the receiver sees "OK"
                                        // (confirm) or two RSSI reports (rollback). cleanLE and a
                                        // 350 ms pause on the main thread run only before the
                                        // first FSC write of this screen.
                                        lastUpdate = "chart";
                                        Log.e("SETANDO LASTUPDADE",lastUpdate);
                                        if (sendLE == 0) {
                                            mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                                            SystemClock.sleep(350);
                                        }
                                        sendLE++;

                                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), command_bytes, true);
                                    }
                                }
                            }
                            isDragging = false;
                            break;
                    }
                }
                return false;
            }
        });

        // Lowers the selected point's gain by one whole step. The gain is rounded by adding or
        // subtracting 0.49 and truncating, so 2.6 becomes 3 and 2.5 becomes 2, and the new value
        // must stay at or above -maxDB.
        minusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if(selectedValue==null)
                    return false;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    float changeNum = selectedValue.getY();
                    if (changeNum > 0)
                        changeNum += 0.49f;
                    else
                        changeNum -= 0.49f;
                    if ((int) changeNum - 1 >= -maxDB && selectedValue != null) {
                        int band = chart.getDataSetByTouchPoint(selectedValue.getX(), selectedValue.getY())
                                .getEntryIndex(selectedValue);
                        final int value = (int) changeNum - 1;

                        if (!mDeviceName.equals("DEMO")) {
                            String command = "[202][-1][F" + (band + 1) + "][" + value + "]";
                            byte[] command_bytes = command.getBytes();

                            // Other module types update the point and send at once. The FSC path
                            // records "minus" with the rounded current gain and moves the point
                            // only when "OK" arrives. DEMO only changes the chart.
                            if(!MainActivity.TIPOBLE.equals("FSC_BT646")) {
                                selectedValue.setY(value);
                                chart.invalidate();
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), command_bytes);
                            }else{
                                lastUpdate = "minus";
                                updateCommand = String.valueOf((int) changeNum);
                                if (sendLE == 0) {
                                    mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                                    SystemClock.sleep(350);
                                }
                                sendLE++;

                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), command_bytes, true);
                            }
                        } else {
                            selectedValue.setY(value);
                            chart.invalidate();
                        }
                    }
                }
                return false;
            }
        });
        // Mirrors the minus button with the same 0.49 rounding, one step up and capped at maxDB;
        // for example -1.2 becomes -1.69, truncated to -1, so the new gain is 0.
        plusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if(selectedValue==null)
                    return false;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    float changeNum = selectedValue.getY();
                    if (changeNum > 0)
                        changeNum += 0.49f;
                    else
                        changeNum -= 0.49f;
                    if ((int) changeNum + 1 <= maxDB && selectedValue != null) {
                        int band = chart.getDataSetByTouchPoint(selectedValue.getX(), selectedValue.getY())
                                .getEntryIndex(selectedValue);
                        final int value = (int) changeNum + 1;

                        if (!mDeviceName.equals("DEMO")) {
                            String command = "[202][-1][F" + (band + 1) + "][" + value + "]";
                            byte[] command_bytes = command.getBytes();

                            if(!MainActivity.TIPOBLE.equals("FSC_BT646")) {
                                selectedValue.setY(value);
                                chart.invalidate();
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), command_bytes);
                            }else{
                                lastUpdate = "plus";
                                updateCommand = String.valueOf((int) changeNum);
                                if (sendLE == 0) {
                                    mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                                    SystemClock.sleep(350);
                                }
                                sendLE++;

                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), command_bytes, true);
                            }
                        } else {
                            selectedValue.setY(value);
                            chart.invalidate();
                        }
                    }
                }
                return false;
            }
        });


        // Toggles bypass: one press sends "[BPON]" and the next "[BPOFF]", and the button
        // background shows the state. The button is visible only on the FSC path.
        btnBypass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] command_bytes;
                if (byPass == 0) {
                    byPass = 1;
                    btnBypass.setBackgroundResource(R.drawable.buttonbackgroundon);
                    command_bytes = "[BPON]".getBytes();
                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), command_bytes, true);
                } else {
                    byPass = 0;
                    command_bytes = "[BPOFF]".getBytes();
                    mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), command_bytes, true);
                    btnBypass.setBackgroundResource(R.drawable.buttonbackground);
                }
            }
        });

        // Sends "[RST]" and then reloads every band, which shows the dialog again and restarts the
        // timeout.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] command_bytes;
                command_bytes = "[RST]".getBytes();
                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), command_bytes, true);

                loadA0Values();
            }
        });
    }



    /**
     * The receiver gets only these four actions.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Polls the device's RSSI every rssiReadTime ms by reposting itself on mHandler, and stops
     * once the service is unbound.
     */
    final Runnable runnable = new Runnable() {
        public void run() {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.readDeviceRssi(mDevice);
                mHandler.postDelayed(this, rssiReadTime);
            }
        }
    };
}
