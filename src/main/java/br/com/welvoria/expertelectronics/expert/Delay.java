/*
 * Edits the delay, in millimetres, of up to eight output channels and one input row on a Bluetooth
 * LE device, with a seek bar, a typed value and plus/minus buttons for each row. onCreate picks
 * limits and channel count from the device name and binds BluetoothLeService; once bound,
 * loadValues sends a load request, and mGattUpdateReceiver parses each reply into
 * setValueAndSeekbar, which chains further reads until every row is filled or the timer closes the
 * screen. Edits are sent as "[7][channel][value]" or "[5][0][value]". On PRO6/PRO8 the input plus
 * any channel must stay within MaxDelay, which the normatise methods enforce after each write
 * echo. On FSC_BT646 modules a change waits for an "OK" reply, and an RSSI reply that comes first
 * rolls it back.
 */
package br.com.welvoria.expertelectronics.expert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity for one delay-editing session; it finishes itself on pause, so every visit starts again
 * from onCreate and reloads the values from the device.
 */
public class Delay extends AppCompatActivity {

    /**
     * True until the initial load finishes; setLoadTimer's task closes the screen while it is
     * still true, and setValueAndSeekbar only chains reads while it is set.
     */
    boolean isLoading = true;
    /**
     * Single timer for the load timeout; it is cancelled when loading ends and again in onDestroy.
     */
    Timer t = new Timer();
    /**
     * Set when an FSC_BT646 module is asked for channel values with "F;", and cleared when a
     * channel ("7") reply is parsed; while it or isLoadingf is set, RSSI replies resend
     * lastCommand.
     */
    boolean isLoadingF;
    /**
     * Counterpart of isLoadingF for the input request "f;", cleared once a "[5][0][" reply is
     * parsed.
     */
    boolean isLoadingf = false;
    /**
     * True while a write echo is being normalised; onStopTrackingTouch sends nothing meanwhile,
     * and the receiver and setConfirmUpdate clear it.
     */
    boolean isLoadingData = false;

    /**
     * Writes a load command and remembers it in lastCommand, so RSSI replies and malformed replies
     * can resend it. It uses the writeDataToCharacteristic variant with the extra true argument,
     * which every FSC_BT646 write in this class uses.
     */
    private void reLoadFunction(String strCommand) {
        lastCommand = strCommand;
        // getBytes uses the platform default charset; all commands here are plain ASCII text.
        final byte[] data = strCommand.getBytes();
        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), data, true);
    }

    /**
     * Applies one value reported by the device, or clamped locally, to a row and recomputes the
     * complementary limit. Function "5" means input: every channel bar's max becomes MaxDelay -
     * Value, and the row is forced to 8. Any other function is a channel, and the input bar's max
     * becomes MaxDelay - Value. For example, MaxDelay 2860 with input 500 leaves channels a max of
     * 2360. The input limit follows the channel applied last, not the largest channel.
     */
    private void setValueAndSeekbar(int ChNo, int Value, String Function) {

        if(Function.equals("5")){
            for(int i=0;i<8;i++) {
                seekBars[i].setMax(MaxDelay - Value);
            }

            MaxDelayChannel = MaxDelay - Value;


            // Callers may pass any row for the input; normatiseInput passes 0 and the FSC parser
            // passes the loop index, so row 8 is chosen here.
            ChNo = 8;
        }else {

            seekBars[8].setMax(MaxDelay - Value);

            MaxDelayInput = MaxDelay - Value;
        }

        // Labels must keep the "N mm" form, because plus/minus strip the last three characters and
        // the normatise code cuts at " mm" before parsing.
        values[ChNo].setText(Value + " mm");
        // Last value the device reported, which setBtnPress restores when an FSC_BT646 change is
        // not confirmed.
        lastChannelValue[ChNo] = Value;

        // Progress is the value offset by |MinDelay| and divided by StepDelay. With MinDelay -10,
        // Value 5 and step 1 it is 15. onCreate sets MinDelay 0, so progress equals the value, and
        // a positive MinDelay with a negative value sets no progress.
        if (MinDelay <= 0 && Value <= 0) {
            seekBars[ChNo].setProgress((Math.abs(MinDelay) + Value) / StepDelay);
        } else if (MinDelay <= 0 && Value >= 0) {
            seekBars[ChNo].setProgress((Math.abs(MinDelay) + Value) / StepDelay);
        } else if (MinDelay >= 0 && Value >= 0) {
            seekBars[ChNo].setProgress((Value - MinDelay) / StepDelay);
        }


        // While loading, a channel ("7") reply below the last channel (the field this.ChNo - 1;
        // the parameter shadows it) makes non-FSC devices read characteristic index channel + 2. A
        // reply for channel 1 therefore reads index 3.
        if (isLoading) {
            if (ChNo < this.ChNo-1 && Function.equals("7")) {
                if (!MainActivity.TIPOBLE.equals("FSC_BT646")) {
                    ChNo += 2;
                    readValue(ChNo);
                }
            } else {
                // At the end of the channel chain, non-PX models (PRO6/PRO8) still need the input,
                // so a channel reply triggers loadValuesInput. The input reply (row 8) stops the
                // timer and closes the dialog. PX models stop after the channels, since their
                // input row is hidden.
                if(PX==false){
                    if (ChNo==8) {
                        isLoading = false;
                        t.cancel();
                        t.purge();
                        progress.dismiss();
                    }else{
                        loadValuesInput();
                    }
                }else{
                    isLoading = false;
                    t.cancel();
                    t.purge();
                    progress.dismiss();
                }
            }
        }
    }

    /**
     * Requests the input delay. FSC_BT646 modules get "f;" through reLoadFunction with isLoadingf
     * set; other devices get "f0;". With null services the screen closes with a toast. With two or
     * fewer services nothing is sent, and the timer decides.
     */
    private void loadValuesInput(){
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.getSupportedGattServices() != null) {
                if (mBluetoothLeService.getSupportedGattServices().size() > 2) {

                    byte[] byte_F = "f0;".getBytes();

                    if (MainActivity.TIPOBLE.equals("FSC_BT646")) {
                        isLoadingf = true;
                        reLoadFunction("f;");
                    } else {
                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), byte_F);
                    }
                }
            } else {
                progress.dismiss();
                Toast.makeText(this, "Error loading values:\nTry again", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Starts the initial load. A non-cancelable dialog holds the user until the chain ends or the
     * timeout closes the screen. Channel values are requested with "F0;", or "F;" on FSC_BT646.
     */
    private void loadValues() {

        progress.setTitle(R.string.load_value);
        progress.setMessage(getString(R.string.please_wait));
        progress.setCancelable(false);
        progress.show();

        // The timer is armed before any write, so the screen still closes after timeOut ms if no
        // reply arrives.
        setLoadTimer();

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.getSupportedGattServices() != null) {
                if (mBluetoothLeService.getSupportedGattServices().size() > 2) {

                    byte[] byte_F = "F0;".getBytes();

                    if (MainActivity.TIPOBLE.equals("FSC_BT646")) {
                        Log.e("FSC", "Acionado");
                        isLoadingF = true;
                        reLoadFunction("F;");
                    } else {
                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), byte_F);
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
     * Requests one channel's values on non-FSC devices; ChNo 3 sends "F3;". FSC_BT646 modules get
     * nothing.
     */
    private void loadValues(int ChNo) {
        byte[] byte_F = ("F" + ChNo + ";").getBytes();

        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.getSupportedGattServices() != null) {
                if (mBluetoothLeService.getSupportedGattServices().size() > 2) {
                    if (!MainActivity.TIPOBLE.equals("FSC_BT646")) {
                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), byte_F);
                    }
                }
            }
        }

    }

    /**
     * Reads the characteristic at the given index of the third GATT service (index 2). The result
     * comes back as ACTION_DATA_AVAILABLE with "Read" on its second line.
     */
    private void readValue(int index) {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.getSupportedGattServices() != null) {
                if (mBluetoothLeService.getSupportedGattServices().size() > 2) {
                    if (!MainActivity.TIPOBLE.equals("FSC_BT646")) {
                        mBluetoothLeService.readCharacteristic(mBluetoothLeService.getSupportedGattServices().get(2).getCharacteristics().get(index));
                    }
                }
            }
        }
    }

    /**
     * The null and showing checks let teardown call it whatever state the dialog is in.
     */
    private void dismissProgressDialog() {
        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }
    }

    /**
     * The receiver is registered here and unregistered in onDestroy. Both are skipped for DEMO,
     * which has no service.
     */
    protected void onResume() {
        super.onResume();
        if (!mDeviceName.equals("DEMO"))
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends it, so onDestroy unregisters and unbinds, and the next visit
        // reloads fresh values.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        // Cancelling stops a pending timeout task from calling finish or showing its toast after
        // the activity is gone.
        t.cancel();

        // DEMO never bound the service or registered the receiver, so undoing them would fail.
        if (!mDeviceName.equals("DEMO")) {
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
        }
    }

    Activity activity;

    /**
     * Order matters here. The arrays must exist before getComponents fills them. PX and the limits
     * must be set before getComponents hides the input row and setComponents sizes the bars. ChNo
     * must be known before setComponents removes unused rows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delay);


        // Keeps the display on for the whole editing session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        //Inicializando variáveis

        topBar = findViewById(R.id.TopBarDelay);
        // Nine rows in every array: indices 0 to 7 are channels and index 8 is the input; the same
        // index goes into the "[7][index]" commands.
        seekBars = new SeekBar[9];
        values = new TextView[9];
        DelayCHTexs = new TextView[9];
        plusButtons = new ImageButton[9];
        minusButtons = new ImageButton[9];
        chChange = new boolean[9];
        lastChannelValue = new int[9];


        buttonGap = 8;

        // With a step of 1 and MinDelay 0, a bar's progress is the delay in mm.
        StepDelay = 1;

        //Verificando bluetooth
        mDevice = BLEMainActivity.DeviceSelected;
        // The name chooses limits, channel count, DEMO mode and the PX flag below.
        mDeviceName = getIntent().getStringExtra(EXTRAS_DEVICE_NAME);
        mDeviceAddress = getIntent().getStringExtra(EXTRAS_DEVICE_ADDRESS);


        // MaxDelay is the shared budget for the input plus any one channel. PX stays true (its
        // field default) for every model except PRO6 and PRO8, and PX decides whether the input
        // row is shown and whether normalisation runs.
        if (mDeviceName.equals("PX 6.2")) {
            MaxDelay = 1962;
            MaxDelayInput = 1962;
            MaxDelayChannel = 1962;
        } else if (mDeviceName.equals("PRO6") || mDeviceName.equals("PRO8")) {
            MaxDelay = 44131;
            MaxDelayInput = 44131;
            MaxDelayChannel = 44131;
            PX = false;
        } else if(mDeviceName.contains("MXAiR")) {
            MaxDelay = 6500;
            MaxDelayInput = 6500;
            MaxDelayChannel = 6500;
        } else {
            MaxDelay = 2860;
            MaxDelayInput = 2860;
            MaxDelayChannel = 2860;

        }


        // Lower bound for every row; the minus button rejects values below it.
        MinDelay = 0;

        // Copies of the model's starting limits, kept apart from the working limits that
        // setValueAndSeekbar and setConfirmUpdate shrink.
        MaxxDelay = MaxDelay;
        MaxxDelayInput = MaxDelayInput;

        // Binding is asynchronous; loading starts in mServiceConnection.onServiceConnected, not
        // here.
        if (!mDeviceName.equals("DEMO")) {

            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);


        }

        //Setando número de canais
        ChNo = getChNumber();

        //getScreenSize
        getScreenSize();

        //Setando componentes na tela
        getComponents();
        setComponents();
        setListeners();

        if (mDeviceName.equals("DEMO")) {
            setLabelsForDemo();
        }

        // This is set during onCreate, before onServiceConnected can run on the main thread, so
        // setLoadTimer schedules the 15000 ms timeout for these modules instead of 30000.
        if(MainActivity.TIPOBLE.equals("FSC_BT646")){
            timeOut = 15000;
        }




    }

    //Setando valores default
    //O verdadeiro valor tem que ser carregado na tela...
    private void setLabelsForDemo() {
        // Gives every row text in the "N mm" form that the plus/minus handlers parse, since no
        // device fills them in DEMO.
        for (int i = 0; i < values.length; i++) {
            values[i].setText("0 mm");
        }
    }

    /**
     * Collects the first line of each FSC_BT646 reply fragment until one ends with the "0A"
     * marker; it is then parsed and reset to "".
     */
    String BLEResponse;

    /**
     * Maps an RSSI reading in dBm to five signal images with thresholds at -50, -70, -85 and -95.
     * For example, -72 shows connection2, and text that is not a number throws
     * NumberFormatException.
     */
    private void setRssiValueAndImage(String rssi) {

        int rssiValue = Integer.parseInt(rssi);
        if (rssiValue >= -50) {
            DelaySignalBarImage.setImageResource(R.drawable.connection4);

        } else if (rssiValue < -50 && rssiValue >= -70) {

            DelaySignalBarImage.setImageResource(R.drawable.connection3);

        } else if (rssiValue < -70 && rssiValue >= -85) {

            DelaySignalBarImage.setImageResource(R.drawable.connection2);

        } else if (rssiValue < -85 && rssiValue >= -95) {

            DelaySignalBarImage.setImageResource(R.drawable.connection1);

        } else if (rssiValue < -95) {

            DelaySignalBarImage.setImageResource(R.drawable.connection0);
        }

    }

    /**
     * Channel count per model; MXAiR is matched by substring, and any name not listed gets 8.
     */
    private int getChNumber(){
        if(mDeviceName.equals("PX 1") || mDeviceName.equals("PX 1 PRO") || mDeviceName.equals("X4") || mDeviceName.contains("MXAiR")) return 4;
        else if(mDeviceName.equals("PX 2") || mDeviceName.equals("PX 2 PRO") || mDeviceName.equals("PRO6") || mDeviceName.equals("PX 6.2")) return 6;
        else if(mDeviceName.equals("PX 8.2") || mDeviceName.equals("PX 8.2H") ||  mDeviceName.equals("PRO8")) return 8;
        return 8;
    }

    /**
     * Sizes the top bar to a tenth of the screen height and resets every bar to 0..MaxDelay. It
     * removes rows 5 to 8 or 7 to 8 from the layout. The arrays still hold those views, so
     * listeners are attached to them all the same.
     */
    private void setComponents() {

        topBar.getLayoutParams().height = screenHeight / 10;

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/unispace rg.ttf");
        // Runs over all nine rows, hidden or not, so later code can index any row.
        for (int i = 0; i <= 8; i++) {

            seekBars[i].setMax(MaxDelay);
            seekBars[i].setProgress(MinDelay);
            values[i].setTypeface(tf);
            DelayCHTexs[i].setTypeface(tf);
            chChange[i] = false;
        }


        DelayBarText.setTypeface(tf);

        if (ChNo == 4) {

            MainLL.removeView(LLCH5);
            MainLL.removeView(LLCH6);
            MainLL.removeView(LLCH7);
            MainLL.removeView(LLCH8);

            MainLL.removeView(SeparatorCH5);
            MainLL.removeView(SeparatorCH6);
            MainLL.removeView(SeparatorCH7);
            MainLL.removeView(SeparatorCH8);
        } else if (ChNo == 6) {

            MainLL.removeView(LLCH7);
            MainLL.removeView(LLCH8);


            MainLL.removeView(SeparatorCH7);
            MainLL.removeView(SeparatorCH8);
        }

        // Created here because loadValues shows it, and onServiceConnected only runs after
        // onCreate returns.
        progress = new ProgressDialog(this);

    }

    /**
     * Fills each array in row order; index 8 must be the input views, because setValueAndSeekbar
     * and the commands treat row 8 as the input.
     */
    private void getComponents() {

        //SeekBars
        seekBars[0] = findViewById(R.id.CH1DelaySeekBar);
        seekBars[1] = findViewById(R.id.CH2DelaySeekBar);
        seekBars[2] = findViewById(R.id.CH3DelaySeekBar);
        seekBars[3] = findViewById(R.id.CH4DelaySeekBar);
        seekBars[4] = findViewById(R.id.CH5DelaySeekBar);
        seekBars[5] = findViewById(R.id.CH6DelaySeekBar);
        seekBars[6] = findViewById(R.id.CH7DelaySeekBar);
        seekBars[7] = findViewById(R.id.CH8DelaySeekBar);
        seekBars[8] = findViewById(R.id.InputDelaySeekBar);


        //Valores atuais
        values[0] = findViewById(R.id.CH1DelayValue);
        values[1] = findViewById(R.id.CH2DelayValue);
        values[2] = findViewById(R.id.CH3DelayValue);
        values[3] = findViewById(R.id.CH4DelayValue);
        values[4] = findViewById(R.id.CH5DelayValue);
        values[5] = findViewById(R.id.CH6DelayValue);
        values[6] = findViewById(R.id.CH7DelayValue);
        values[7] = findViewById(R.id.CH8DelayValue);
        values[8] = findViewById(R.id.InputDelayValue);


        //Labels dos canais
        DelayCHTexs[0] = findViewById(R.id.CH1DelayText);
        DelayCHTexs[1] = findViewById(R.id.CH2DelayText);
        DelayCHTexs[2] = findViewById(R.id.CH3DelayText);
        DelayCHTexs[3] = findViewById(R.id.CH4DelayText);
        DelayCHTexs[4] = findViewById(R.id.CH5DelayText);
        DelayCHTexs[5] = findViewById(R.id.CH6DelayText);
        DelayCHTexs[6] = findViewById(R.id.CH7DelayText);
        DelayCHTexs[7] = findViewById(R.id.CH8DelayText);
        DelayCHTexs[8] = findViewById(R.id.InputDelayText);


        //Botões de "mais"

        plusButtons[0] = findViewById(R.id.CH1DelayPlus);
        plusButtons[1] = findViewById(R.id.CH2DelayPlus);
        plusButtons[2] = findViewById(R.id.CH3DelayPlus);
        plusButtons[3] = findViewById(R.id.CH4DelayPlus);
        plusButtons[4] = findViewById(R.id.CH5DelayPlus);
        plusButtons[5] = findViewById(R.id.CH6DelayPlus);
        plusButtons[6] = findViewById(R.id.CH7DelayPlus);
        plusButtons[7] = findViewById(R.id.CH8DelayPlus);
        plusButtons[8] = findViewById(R.id.InputDelayPlus);


        //Botões de "menos"

        minusButtons[0] = findViewById(R.id.CH1DelayMinus);
        minusButtons[1] = findViewById(R.id.CH2DelayMinus);
        minusButtons[2] = findViewById(R.id.CH3DelayMinus);
        minusButtons[3] = findViewById(R.id.CH4DelayMinus);
        minusButtons[4] = findViewById(R.id.CH5DelayMinus);
        minusButtons[5] = findViewById(R.id.CH6DelayMinus);
        minusButtons[6] = findViewById(R.id.CH7DelayMinus);
        minusButtons[7] = findViewById(R.id.CH8DelayMinus);
        minusButtons[8] = findViewById(R.id.InputDelayMinus);


        //Nome na barra
        DelayBarText = findViewById(R.id.DelayBarText);

        //LinearLayouts
        LLCH5 = findViewById(R.id.DelayLLCH5);
        LLCH6 = findViewById(R.id.DelayLLCH6);
        LLCH7 = findViewById(R.id.DelayLLCH7);
        LLCH8 = findViewById(R.id.DelayLLCH8);

        //Separators
        SeparatorCH5 = findViewById(R.id.DelaySeparatorCH5);
        SeparatorCH6 = findViewById(R.id.DelaySeparatorCH6);
        SeparatorCH7 = findViewById(R.id.DelaySeparatorCH7);
        SeparatorCH8 = findViewById(R.id.DelaySeparatorCH8);

        MainLL = findViewById(R.id.DelayMainLL);

        DelaySignalBarImage = findViewById(R.id.DelaySignalBarImage);


        // PX models have no input row on screen; its views remain in the arrays but are gone from
        // the layout.
        if(PX){
            seekBars[8].setVisibility(View.GONE);
            DelayCHTexs[8].setVisibility(View.GONE);
            plusButtons[8].setVisibility(View.GONE);
            minusButtons[8].setVisibility(View.GONE);
            values[8].setVisibility(View.GONE);
        }


    }

    /**
     * Reads the display size in pixels; only screenHeight is used, for the top bar.
     */
    private void getScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
    }

    /**
     * TimerTask runs on the timer's background thread, so the toast goes through runOnUiThread. If
     * isLoading has been cleared by then, nothing happens.
     */
    private void setLoadTimer() {
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isLoading) {
                    finish();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(Delay.this, "         Error loading values:\nGet closer to " + mDeviceName + " device and try again", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, timeOut);
    }

    /**
     * Rolls a row back to its last reported value. Function "5" redirects to the input and "0"
     * counts as a channel. "0" is not "7", so no channel read is chained, and it clears the
     * pending-change state.
     */
    private void setBtnPress(int index) {
        setValueAndSeekbar(index, lastChannelValue[index], index == 8 ? "5" : "0");
        chChange[index] = false;
        progress.dismiss();
        lastUpdate = "";
    }

    /**
     * Applies a value the device acknowledged and keeps it as the row's last confirmed value, the
     * one a later rollback restores. updateCommand2 holds the row and updateCommand holds the
     * value, so both must have been set by the last send. Then it recomputes the
     * complementary limit, as setValueAndSeekbar does.
     */
    private void setConfirmUpdate() {
        int index = Integer.parseInt(updateCommand2);
        int value = Integer.parseInt(updateCommand);
        values[index].setText(value + " mm");
        // Progress is set to the raw value, which matches setValueAndSeekbar only while MinDelay
        // is 0 and StepDelay is 1.
        seekBars[index].setProgress(value);
        lastChannelValue[index] = value;
        if(index==8){
            for(int i=0;i<8;i++) {
                seekBars[i].setMax(MaxDelay - value);
            }
            MaxDelayChannel = MaxDelay - value;
        }else {
            seekBars[8].setMax(MaxDelay - value);
            MaxDelayInput = MaxDelay - value;
        }
        lastUpdate = "";
        progress.dismiss();
        isLoadingData=false;
    }

    /**
     * Three loops attach listeners to all nine rows; each captures its own final index for the
     * command it builds.
     */
    private void setListeners() {
        for (int i = 0; i < seekBars.length; i++) {

            final int index = i;

            seekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Also fires for setProgress calls from code, so the label tracks every
                    // progress change, not only drags.
                    values[index].setText(progress + " mm");

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // While normalisation runs, releasing a bar sends nothing, and the label keeps
                    // the raw progress set in onProgressChanged.
                    if(!isLoadingData) {
                        // Converts progress back to mm; with MinDelay 0 it equals the progress.
                        int progressValue = seekBar.getProgress() - Math.abs(MinDelay);

                        values[index].setText(progressValue + " mm");

                        Log.e("VALOR:: ",String.valueOf(progressValue));

                        //Fazendo o envio do dado
                        if (!mDeviceName.equals("DEMO")) {
                            if (!PX) {
                                progress.show();
                            }

                            // Channel 2 at 150 mm becomes "[7][2][150]"; the input at 300 mm
                            // becomes "[5][0][300]".
                            String command = "[7][" + index + "][" + progressValue + "]";
                            if (index == 8) {
                                command = "[5][0][" + progressValue + "]";
                            }

                            final byte[] data = command.getBytes();
                            // Other devices get a plain write, and limits are rechecked when its
                            // echo arrives in the receiver. FSC_BT646 modules record the pending
                            // change first, so an "OK" reply confirms it and an RSSI reply rolls
                            // it back.
                            if (!MainActivity.TIPOBLE.equals("FSC_BT646")) {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), data);
                            } else {
                                lastUpdate = "seekBars";
                                chChange[index] = true;
                                updateCommand = String.valueOf(progressValue);
                                updateCommand2 = String.valueOf(index);
                                // cleanLE runs only before the first FSC_BT646 write of this
                                // screen; sendLE counts writes and nothing shown resets it.
                                if (sendLE == 0)
                                    mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                                sendLE++;
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), data, true);
                            }

                        }
                    }

                }
            });

            //Para alterar o valor
            values[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The numeric input type allows digits only and the filter caps entry at four,
                    // so a typed value is 0 to 9999 before the range check.
                    final EditText valueEditText = new EditText(Delay.this);
                    valueEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    valueEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                    // Prefills the current value by dropping the three-character " mm" suffix.
                    valueEditText.setText(values[index].getText().toString().substring(0, values[index].length() - 3));
                    valueEditText.setTextSize(22);
                    valueEditText.setBackgroundColor(getResources().getColor(R.color.White));

                    AlertDialog dialog = new AlertDialog.Builder(Delay.this)
                            .setTitle("DELAY")
                            .setMessage("Enter new value")
                            .setView(valueEditText)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String text = String.valueOf(valueEditText.getText());
                                    // An empty entry counts as 0.
                                    if (text == null || text.equals("")) text = "0";
                                    int newValue = Integer.parseInt(text);
                                    dialog.dismiss();

                                    boolean isValue;
                                    if(index<8){
                                        // Checks against the current limit; with MaxDelay 2860 and
                                        // input 500, a channel accepts at most 2360.
                                        isValue = newValue >= 0 & newValue <= MaxDelayChannel;
                                    }else{
                                        isValue = newValue >= 0 & newValue <= MaxDelayInput;
                                    }

                                    if (!isValue) {
                                        Toast.makeText(getApplicationContext(), "Invalid value", Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    String command = "[7][" + index + "][" + newValue + "]";
                                    if (index == 8) {
                                        command = "[5][0][" + newValue + "]";
                                    }

                                    final byte[] data = command.getBytes();
                                    // The characteristic check and the catch turn a failed send
                                    // into a toast. The early return leaves the label and bar at
                                    // their old value.
                                    if (!MainActivity.TIPOBLE.equals("FSC_BT646")) {
                                        try {
                                            if (mBluetoothLeService.getmBluetoothCharacteristic() == null) {
                                               Toast.makeText(Delay.this, "Error send values:\nTry again", Toast.LENGTH_LONG).show();
                                               return;
                                            } else {
                                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), data);
                                            }
                                        } catch (Exception e){
                                            Toast.makeText(Delay.this, "Error send values:\nTry again", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    } else {
                                        // Unlike the seek bar and buttons, this path records no
                                        // pending change, so the "OK" and RSSI handling in the
                                        // receiver does not act on it.
                                        if (sendLE == 0)
                                            mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                                        sendLE++;
                                        mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), data, true);
                                    }
                                    // Label and bar update at once on both paths, without waiting
                                    // for the device.
                                    values[index].setText(newValue + " mm");
                                    seekBars[index].setProgress(newValue);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            })
                            .create();
                    dialog.show();
                    valueEditText.requestFocus();

                }
            });

        }

        for (int i = 0; i < seekBars.length; i++) {

            final int index = i;

            plusButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Parses the label without its suffix and adds 1; updateCommand and
                    // updateCommand2 are filled before the range check.
                    int newValue = Integer.parseInt(values[index].getText().toString().substring(0, values[index].length() - 3)) + 1;
                    updateCommand = String.valueOf(newValue);
                    updateCommand2 = String.valueOf(index);

                    boolean isValue;
                    if(index<8){
                        isValue = newValue <= MaxDelayChannel;
                    }else{
                        isValue = newValue <= MaxDelayInput;
                    }

                    // On PX models any value up to MaxDelay is accepted regardless of the per-row
                    // limit.
                    if (PX && newValue <= MaxDelay)
                        isValue = true;

                    if (isValue) {

                        // The dialog is closed later by the normatise code, a confirmation or an
                        // RSSI rollback; PX models never show it here.
                        if (!PX)
                            progress.show();

                        // Other devices update the row at once. FSC_BT646 modules wait for
                        // setConfirmUpdate, which runs on the "OK" reply.
                        if (!MainActivity.TIPOBLE.equals("FSC_BT646")) {
                            values[index].setText(newValue + " mm");
                            seekBars[index].setProgress(newValue);
                        }
                        if (!mDeviceName.equals("DEMO")) {

                            String command = "[7][" + index + "][" + newValue + "]";
                            if (index == 8) {
                                command = "[5][0][" + newValue + "]";
                            }

                            final byte[] data = command.getBytes();
                            if (!MainActivity.TIPOBLE.equals("FSC_BT646")) {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), data);
                            } else {
                                lastUpdate = "plus";
                                if (sendLE == 0)
                                    mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                                sendLE++;
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), data, true);
                            }

                        }
                    }

                }

            });


        }

        for (int i = 0; i < seekBars.length; i++) {

            final int index = i;

            minusButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Subtracts 1 and rejects results below MinDelay, so "0 mm" stays at 0.
                    int newValue = Integer.parseInt(values[index].getText().toString().substring(0, values[index].length() - 3)) - 1;
                    updateCommand = String.valueOf(newValue);
                    updateCommand2 = String.valueOf(index);

                    if (newValue >= MinDelay) {
                        if (!PX)
                            progress.show();

                        if (!MainActivity.TIPOBLE.equals("FSC_BT646")) {
                            values[index].setText(newValue + " mm");
                            seekBars[index].setProgress(newValue);
                        }
                        if (!mDeviceName.equals("DEMO")) {

                            String command = "[7][" + index + "][" + newValue + "]";
                            if (index == 8) {
                                command = "[5][0][" + newValue + "]";
                            }

                            final byte[] data = command.getBytes();
                            if (!MainActivity.TIPOBLE.equals("FSC_BT646")) {
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), data);
                            } else {
                                lastUpdate = "minus";
                                if (sendLE == 0)
                                    mBluetoothLeService.cleanLE(mBluetoothLeService.getmBluetoothCharacteristic());
                                sendLE++;
                                mBluetoothLeService.writeDataToCharacteristic(mBluetoothLeService.getmBluetoothCharacteristic(), data, true);
                            }

                        }
                    }


                }
            });


        }


    }

    /**
     * Handles the echo of an input write: it reads the input label, blocks the calling thread for
     * 250 ms, then clamps every channel to MaxDelay minus the input.
     */
    private void calculateChannel() {

        isLoadingData=true;

        String strInput = (String) values[8].getText();

        // Labels are in "N mm" form; indexOf finds where the number ends.
        int strOnlyDigit01 = strInput.indexOf(" mm");
        String strOnlyDigit02 = strInput.substring(0, strOnlyDigit01);

        int val01 = Integer.parseInt(strOnlyDigit02);

        awaitProcess(250);

        Log.e("CALL NORMATIZE CHANELL:", String.valueOf(val01));

        normatiseChannels(val01);

    }

    /**
     * Runs after a channel write is acknowledged. If the input now exceeds MaxDelay minus this
     * channel, the input is clamped; otherwise the dialog is closed.
     */
    private void calculateInput(int index) {

        isLoadingData=true;

        String strInputChannel = (String) values[index].getText();
        String strInputInput = (String) values[8].getText();

        int strOnlyDigit01 = strInputChannel.indexOf(" mm");
        String strOnlyDigit02 = strInputChannel.substring(0, strOnlyDigit01);
        int val01 = Integer.parseInt(strOnlyDigit02);

        int strOnlyDigit03 = strInputInput.indexOf(" mm");
        String strOnlyDigit04 = strInputInput.substring(0, strOnlyDigit03);
        int val02 = Integer.parseInt(strOnlyDigit04);

        if (val02 > MaxDelay - val01) {
            awaitProcess(250);
            normatiseInput(val01, val02);
            Log.e("NORMATIZE INPUT:", String.valueOf(val01));
        } else {
            progress.dismiss();
        }

    }

    /**
     * Sleeps for the given time; it always returns true, even when interrupted.
     */
    private boolean awaitProcess(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The first pass parses every visible channel and marks each one above the limit with its
     * clamped value. The second pass writes each marked channel with writeExpert; on true it
     * applies the value locally and waits 250 ms. With MaxDelay 2860 and input 2000 the limit is
     * 860, so a channel at 1000 is sent "[7][i][860]". It returns how many clamps were written.
     */
    private int normatiseChannels(int val01) {

        int cntDone = 0;

        Log.e("::VALOR DELAY -> ", String.valueOf(val01));

        int cntPOS = 0;
        int maxDelay = MaxDelay - val01;

        // An input above MaxDelay would give a negative limit, so it is floored at 0.
        if (maxDelay < 0)
            maxDelay = 0;

        Log.e("::MaxDELAY    -> ", String.valueOf(maxDelay));

        int[] valDT = new int[ChNo];
        String[] valCH = new String[ChNo];

        for (int i = 0; i < ChNo; i++) {

            String strInput = (String) values[i].getText();

            int strOnlyDigit01 = strInput.indexOf(" mm");
            String strOnlyDigit02 = strInput.substring(0, strOnlyDigit01);
            int val02 = Integer.parseInt(strOnlyDigit02);

            Log.e("CHANNEL:::NORMATIZE::: ", String.valueOf(i) + " - " + String.valueOf(val02));

            valDT[i] = val02;
            valCH[i] = "NAO";

            if (val02 > maxDelay) {
                valCH[i] = "SIM";
                valDT[i] = maxDelay;
            }

        }

        for (int i = 0; i < ChNo; i++) {
            final int index = i;

            cntDone++;

            // Reference comparison works here because valCH only ever holds the two string
            // literals assigned above, which Java interns.
            if (valCH[i] == "SIM") {

                Log.e("PROCESSANDO CHANNEL", String.valueOf(i)+" - "+String.valueOf(maxDelay));

                String command = "[7][" + index + "][" + valDT[i] + "]";

                final byte[] data = command.getBytes();

                if (mBluetoothLeService.writeExpert(mBluetoothLeService.getmBluetoothCharacteristic(), data)) {

                    // Passing "7" outside loading only applies the value; it also sets the input
                    // limit to MaxDelay minus this clamped channel.
                    setValueAndSeekbar(i, valDT[i], "7");

                    if (awaitProcess(250)) {
                        cntPOS++;
                    }
                }
            }
        }

        // cntDone counts every loop pass, so after the loop it equals ChNo and the dialog closes.
        if(cntDone == ChNo){
            progress.dismiss();
        }

        return cntPOS;
    }

    /**
     * Clamps the input delay (input) to MaxDelay minus the changed channel's value (val01).
     * Returns 1 if a clamp was written, or if the write call returned false, and 0 otherwise.
     */
    private int normatiseInput(int val01, int input) {

        boolean isOk = false;

        int maxDelay = MaxDelay - val01;

        if (maxDelay < 0)
            maxDelay = 0;

        Log.e("::MaxDELAY    -> ", String.valueOf(maxDelay));

            if (input > maxDelay) {

                // Input writes always address row 0 of function 5, as the other input commands do.
                String command = "[5][" + 0 + "][" + maxDelay + "]";

                final byte[] data = command.getBytes();

                if (mBluetoothLeService.writeExpert(mBluetoothLeService.getmBluetoothCharacteristic(), data)) {

                    // Row 0 with "5" is redirected to the input row inside setValueAndSeekbar.
                    setValueAndSeekbar(0, maxDelay, "5");

                    if (awaitProcess(250)) {
                        isOk = true;
                    }
                } else {
                    isOk = true;
                }

            }

        // && binds before ||. Both clamp branches set isOk, and no clamp means input <= maxDelay,
        // so the dialog closes on every path.
        if((isOk == true) && (input > maxDelay) || (input <= maxDelay)){
            progress.dismiss();
        }

        if(isOk == false){
            return 0;
        }else{
            return 1;
        }
    }

    /**
     * Only these four actions reach the receiver through this filter.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    //Lista de variáveis

    public static final String EXTRAS_DEVICE = "DEVICE";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    //Para o Handler de RSSI

    int rssiReadTime = 2000;

    /**
     * Polls RSSI every rssiReadTime ms and reschedules itself only while the service is bound, so
     * onServiceDisconnected's null ends the loop.
     */
    Handler mHandler = new Handler();
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.readDeviceRssi(mDevice);
                mHandler.postDelayed(this, rssiReadTime);
            }
        }
    };

    //BLE RELATED
    BluetoothLeService mBluetoothLeService;
    private BluetoothDevice mDevice;
    private String mDeviceName;
    private String mDeviceAddress;
    private boolean mConnected = false;
    /**
     * Last load command ("F;" or "f;"), resent on RSSI replies while loading and on malformed
     * FSC_BT646 replies.
     */
    String lastCommand = "";
    /**
     * Source of the pending FSC_BT646 change: "seekBars", "plus", "minus" or "" when nothing is
     * pending.
     */
    String lastUpdate = "";
    /**
     * Value of the pending change as decimal text, parsed by setConfirmUpdate.
     */
    String updateCommand = "";
    /**
     * Row of the pending change as decimal text; "8" is the input.
     */
    String updateCommand2 = "";
    /**
     * True unless onCreate saw PRO6 or PRO8; it hides the input row and skips the progress dialog
     * and normalisation.
     */
    boolean PX = true;
    private BluetoothGattCharacteristic mCharacteristic;
    /**
     * Load timeout in milliseconds, used by setLoadTimer.
     */
    int timeOut = 30000;
    /**
     * Counts RSSI replies; loading is only resent from the second one on.
     */
    int countRSI = 0;


    //Lista de Componentes

    LinearLayout topBar;
    TextView DelayBarText;

    //SeekBars
    SeekBar[] seekBars;
    /**
     * Per-row flag set when a seek bar change is sent to an FSC_BT646 module and cleared on
     * confirmation or rollback.
     */
    boolean[] chChange;

    //Texto GRANDE com valor atual final
    TextView[] values;

    //Pequenos Textos com o nome do canal
    TextView[] DelayCHTexs;

    //Botões de "mais" e "menos"
    ImageButton[] plusButtons;
    ImageButton[] minusButtons;

    //Layouts
    LinearLayout LLCH5;
    LinearLayout LLCH6;
    LinearLayout LLCH7;
    LinearLayout LLCH8;
    LinearLayout MainLL;

    //Separators
    LinearLayout SeparatorCH5;
    LinearLayout SeparatorCH6;
    LinearLayout SeparatorCH7;
    LinearLayout SeparatorCH8;

    //Barra do sinal
    ImageView DelaySignalBarImage;


    //Variaveis locais
    int ChNo = 0;
    int buttonGap;
    int StepDelay;

    int screenHeight;
    int screenWidth;


    /**
     * Total budget for the input plus any one channel. MaxDelayChannel is what remains after the
     * input, and MaxDelayInput is what remains after the channel applied last.
     */
    int MaxDelay;
    int MaxxDelay;
    int MaxDelayChannel;

    int MaxDelayInput;
    int MaxxDelayInput;

    int MinDelay;


    ProgressDialog progress;

    ProgressBar mAwait;

    /**
     * Last value per row received from the device or confirmed by it; setBtnPress restores it.
     */
    int[] lastChannelValue;

    /**
     * Once the service is bound and initialised, the load starts. After an initialize failure the
     * screen closes without loading.
     */
    final private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            if (!mBluetoothLeService.initialize()) {
                Log.e("Service connect", "Unable to initialize Bluetooth");
                finish();
                return;
            }


            if (mBluetoothLeService != null) {
                loadValues();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the service gone, the RSSI runnable stops rescheduling and the load methods
            // skip their writes.
            mBluetoothLeService = null;
            Log.e("Service connect", "Bluetooth disconnected");
        }
    };

    /**
     * Number of FSC_BT646 writes sent from this screen; cleanLE runs only while it is 0.
     */
    int sendLE = 0;

    /**
     * Dispatches service broadcasts. Connection events only track mConnected. Data is either an
     * RSSI reply starting with 'r', or text whose first line is the payload and whose second line
     * marks it "Write" or "Read".
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                if (!mDeviceName.equals("DEMO")) {

                    final String recData = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA");

                    // A data broadcast without the extra is ignored.
                    if (recData == null) return;
                    String LEEndLine = "";

                    if (recData.charAt(0) == 'r') {
                        countRSI++;

                        // RSSI replies carry the value after the first colon.
                        String RSIValue = recData.split(":")[1];
                        setRssiValueAndImage(RSIValue);

                        // While an FSC_BT646 load is pending, each RSSI reply after the first
                        // resends the load request. Otherwise an RSSI reply before "OK" means the
                        // pending change was not confirmed.
                        if (MainActivity.TIPOBLE.equals("FSC_BT646") && countRSI > 1 && (isLoadingf || isLoadingF) ) {
                            reLoadFunction(lastCommand);
                        } else if (MainActivity.TIPOBLE.equals("FSC_BT646")) {
                            Log.e("LastUpdate", lastUpdate);
                            if (lastUpdate.equals("seekBars")) {
                                // updateCommand2 holds the row of the unconfirmed change; row 8
                                // is the input.
                                if (updateCommand2.equals("8")) {
                                    setBtnPress(8);
                                } else {
                                    // Every channel row still flagged in chChange is restored to
                                    // its last reported value.
                                    for (int i = 0; i < ChNo; i++) {
                                        if (chChange[i]) {
                                            setBtnPress(i);
                                        }
                                    }
                                }
                            } else if (lastUpdate.equals("plus") || lastUpdate.equals("minus")) {
                                // For FSC_BT646 the plus/minus buttons never changed the row, so
                                // dropping the pending state and closing the dialog is enough.
                                progress.dismiss();
                                lastUpdate = "";
                            }
                        }

                    } else {
                        // Non-FSC devices put "Write" or "Read" on the second line, which the else
                        // branch below compares.
                        final String recOption = recData.contains("Write") ? "Write" : "";
                        String[] recCommand = recData.split("\n");
                        final String receiveCMD = recCommand[1];

                        if (MainActivity.TIPOBLE.equals("FSC_BT646")) {
                            recCommand = recData.split("\n");
                            final String receiveCMDAUX = recCommand[0].trim();
                            // Echo of our own "F;" or "f;" write is recorded as the command to
                            // resend.
                            if ((receiveCMDAUX.indexOf("F;") > -1 || receiveCMDAUX.indexOf("f;") > -1) && recOption.equals("Write")) {
                                String auxCommand = receiveCMDAUX.substring(0, 2);
                                if (auxCommand.equals("F;")) {
                                    lastCommand = auxCommand;
                                } else if (auxCommand.equals("f;")) {
                                    lastCommand = auxCommand;
                                }
                            } else if (!recOption.equals("Write")) {

                                // "OK" confirms the pending change: the seek bar path also clears
                                // its row flag, then setConfirmUpdate applies the value and
                                // recomputes limits.
                                if (receiveCMDAUX.contains("OK")) {
                                    if (lastUpdate.equals("seekBars")) {
                                        int index = Integer.parseInt(updateCommand2);
                                        chChange[index] = false;
                                        setConfirmUpdate();
                                    } else if (lastUpdate.equals("plus") || lastUpdate.equals("minus")) {
                                        setConfirmUpdate();
                                    }
                                }

                                // Splits on any line-break style so the last line can be checked
                                // for the end marker.
                                String[] auxTemp = recData.split("\\r\\n|\\n|\\r");

                                Log.e("Resposta do BLE sem tratamento", recData);

                                String auxEnd = auxTemp[auxTemp.length - 1];

                                Log.e("Resposta do BLE linha HEX", auxEnd);

                                // A last line containing "0A" marks the end of a reply; until then
                                // only first lines are accumulated in BLEResponse.
                                LEEndLine = "0A";
                                boolean endLEFound = false;
                                if (auxTemp[auxTemp.length - 1].contains(LEEndLine)) {
                                    Log.d("FINAL DA RECEPÇÃO", "String fim de linhaEncontrada");
                                    endLEFound = true;
                                }

                                Log.e("endline", String.valueOf(endLEFound));

                                BLEResponse = BLEResponse + auxTemp[0];

                                Log.i("String do BLE ",BLEResponse);

                                if (endLEFound) {
                                    String[] auxSub = BLEResponse.split("\\n");

                                    String auxByteResponseFormat = auxSub[0];

                                    BLEResponse = "";

                                    if (auxByteResponseFormat.contains("AT+LESEND=182,") && auxByteResponseFormat.contains("][")) {

                                        // The offset is taken from the joined line, so a reply
                                        // that arrived in pieces lines up too. 14 is the length
                                        // of "AT+LESEND=182,".
                                        String auxCommand = auxByteResponseFormat.substring((auxByteResponseFormat.indexOf("AT+LESEND=182,") + 14)).trim();
                                        // A reply not ending in "]" was cut short, so the load
                                        // command is sent again.
                                        String endBonus = auxCommand.substring(auxCommand.length() - 1);
                                        if (endBonus.equals("]")) {

                                            // The first bracket holds the function and the second
                                            // the data. "[7][10!20!30!40]" gives function 7 and
                                            // rows 0 to 3 set to 10, 20, 30 and 40.
                                            String command = auxCommand.split("\\[")[1].split("\\]")[0];

                                            String commandData = auxCommand.split("\\[")[2].split("\\]")[0];

                                            Log.e("Funcao Auxiliar", command);
                                            Log.e("Dados Auxiliar", commandData);

                                            // Values are separated by '!'; the i-th value goes to
                                            // row i.
                                            int maxSize = commandData.split("!").length;



                                            for (int i = 0; i < maxSize; ++i) {
                                                int data = Integer.parseInt(commandData.split("!")[i]);

                                                setValueAndSeekbar(i, data, command);

                                                if(command.equals("7")){
                                                    isLoadingF = false;
                                                }
                                            }

                                            // For "[5][0][300]" the loop above first sets the
                                            // input to 0 from the "0" field, then the third field
                                            // sets it to 300. A function-5 reply without "[5][0]["
                                            // is requested again.
                                            if(command.equals("5")) {
                                                if (auxCommand.contains("[5][0][")) {
                                                    String commandInputData = auxCommand.split("\\[")[3].split("\\]")[0];

                                                    setValueAndSeekbar(8, Integer.parseInt(commandInputData), command);
                                                    isLoadingf = false;
                                                } else {
                                                    reLoadFunction(lastCommand);
                                                }
                                            }
                                        }else{
                                            Log.e("Erro de leitura",endBonus);
                                            reLoadFunction(lastCommand);
                                        }
                                    }
                                }
                            }

                            Log.e("Final", "linha 217");

                        } else {

                            // Non-FSC replies: the first line is the command text, the second says
                            // whether it was a write echo or a read result.
                            String[] auxiliarTT = recData.split("\n");
                            String receiveCMDAUX = auxiliarTT[0];

                            // Echo of the "F0;" or "f0;" request starts the read chain at
                            // characteristic 1.
                            if ((receiveCMDAUX.charAt(0) == 'F' || receiveCMDAUX.charAt(0) == 'f') && receiveCMD.equals("Write")) {
                                readValue(1);
                            }else if (receiveCMDAUX.charAt(0) == '[' && receiveCMD.equals("Read")) {


                                // A read result "[7][3][120]" splits into function 7, channel 3
                                // and value 120, which setValueAndSeekbar applies and uses to
                                // chain the next read.
                                final String command = receiveCMDAUX.split("\\]")[0].split("\\[")[1];

                                // A function field containing a comma is ignored.
                                if (command.contains(",")) return;

                                final String commandData = receiveCMDAUX.split("\\]")[2].split("\\[")[1];
                                final String commandChannel = receiveCMDAUX.split("\\]")[1].split("\\[")[1];

                                Log.e(" FUNCAO::::: ", String.valueOf(command));

                                Log.e(" DATA::::::: ", String.valueOf(commandData));

                                int data = Integer.parseInt(commandData);
                                int chNo = Integer.parseInt(commandChannel);

                                setValueAndSeekbar(chNo, data, command);
                            } else if (receiveCMDAUX.charAt(0) == '[' && receiveCMD.equals("Write") &&  PX==false) {

                                // Compares the function digit as a char. An input echo ('5')
                                // clamps the channels, a channel echo ('7') clamps the input, and
                                // then isLoadingData is cleared. This runs only for non-PX models.
                                int cmdFunction = receiveCMDAUX.charAt(1);

                                if (cmdFunction == '5') {
                                    calculateChannel();
                                    isLoadingData=false;

                                }else{
                                    if(cmdFunction == '7') {
                                        String commandChannel = receiveCMDAUX.split("\\]")[1].split("\\[")[1];

                                        calculateInput(Integer.parseInt(commandChannel));

                                        isLoadingData=false;
                                    }
                                }
                            }

                        }

                    }

                }

            } else if ("com.example.bluetooth.le.ACTION_E0_DATA_AVAILABLE".equals(action)) {
                // Logs the extra text as both tag and message.
                Log.e(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"), intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }
    };

}
