package br.com.welvoria.expertelectronics.expert;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * The GATT link every screen talks through. One BluetoothGatt is shared by all bound screens.
 * Each event is broadcast with the text of EXTRA_DATA that the receivers parse: a read as
 * "<value>\nRead", a write as "<value>\nWrite", an RSSI reading as "r:<dBm>" and a notification as
 * "<text>\n<HEX PAIRS>", e.g. "OK\r\n\n4F 4B 0D 0A".
 */
public class BluetoothLeService extends Service {

    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /** Client Characteristic Configuration descriptor, which switches notifications on. */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    BluetoothGatt mBluetoothGatt;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                if (mBluetoothGatt == gatt) mBluetoothGatt = null;
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w("BluetoothLeService", "onServicesDiscovered received: " + status);
                return;
            }
            // The replies of an FSC_BT646 module come as notifications of the third service.
            List<BluetoothGattService> services = gatt.getServices();
            if (services.size() > 2) {
                for (BluetoothGattCharacteristic ch : services.get(2).getCharacteristics()) {
                    if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        enableNotification(gatt, ch);
                    }
                }
            }
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcastUpdate(ACTION_DATA_AVAILABLE, new String(value) + "\nRead");
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            onCharacteristicRead(gatt, ch, ch.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcastUpdate(ACTION_DATA_AVAILABLE, new String(ch.getValue()) + "\nWrite");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
            StringBuilder hex = new StringBuilder();
            for (byte b : value) {
                if (hex.length() > 0) hex.append(' ');
                hex.append(String.format("%02X", b & 0xff));
            }
            broadcastUpdate(ACTION_DATA_AVAILABLE, new String(value) + "\n" + hex);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            onCharacteristicChanged(gatt, ch, ch.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcastUpdate(ACTION_DATA_AVAILABLE, "r:" + rssi);
        }
    };

    private void broadcastUpdate(String action, String data) {
        Intent intent = new Intent(action);
        if (data != null) intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** The last screen has unbound: the link goes with the service. */
    @Override
    public void onDestroy() {
        if (mBluetoothGatt != null) mBluetoothGatt.close();
        mBluetoothGatt = null;
        super.onDestroy();
    }

    /**
     * Looks up the Bluetooth adapter. False when the device has none. The connection, if any, is
     * kept.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /** Connects to the device with this address, dropping any earlier connection. */
    @SuppressWarnings("MissingPermission")
    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) return false;
        if (mBluetoothGatt != null) mBluetoothGatt.close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    @SuppressWarnings("MissingPermission")
    public void disconnect() {
        if (mBluetoothGatt != null) mBluetoothGatt.disconnect();
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    /** The characteristic that takes the commands: TIPOBLEW of the third service, or null. */
    public BluetoothGattCharacteristic getmBluetoothCharacteristic() {
        List<BluetoothGattService> services = getSupportedGattServices();
        if (services == null || services.size() <= 2) return null;
        List<BluetoothGattCharacteristic> chars = services.get(2).getCharacteristics();
        return chars.size() > MainActivity.TIPOBLEW ? chars.get(MainActivity.TIPOBLEW) : null;
    }

    /** Writes the bytes; true when the write was handed to the device. */
    @SuppressWarnings({"MissingPermission", "deprecation"})
    public boolean writeDataToCharacteristic(BluetoothGattCharacteristic ch, byte[] data) {
        if (mBluetoothGatt == null || ch == null) return false;
        ch.setValue(data);
        return mBluetoothGatt.writeCharacteristic(ch);
    }

    /** The FSC_BT646 form: the bytes followed by CR LF, which ends a command for that module. */
    public boolean writeDataToCharacteristic(BluetoothGattCharacteristic ch, byte[] data, boolean endLine) {
        if (!endLine) return writeDataToCharacteristic(ch, data);
        byte[] line = new byte[data.length + 2];
        System.arraycopy(data, 0, line, 0, data.length);
        line[data.length] = '\r';
        line[data.length + 1] = '\n';
        return writeDataToCharacteristic(ch, line);
    }

    /** Writes the bytes and says whether the write was accepted. */
    public boolean writeExpert(BluetoothGattCharacteristic ch, byte[] data) {
        return writeDataToCharacteristic(ch, data);
    }

    /** Writes the bytes that space-separated hex pairs name, e.g. "56 3B 0D 0A" is "V;" CR LF. */
    public boolean writeFSC_BT646(BluetoothGattCharacteristic ch, String hexText) {
        String[] pairs = hexText.trim().split("\\s+");
        byte[] data = new byte[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            data[i] = (byte) Integer.parseInt(pairs[i], 16);
        }
        return writeDataToCharacteristic(ch, data);
    }

    /** Switches on the notifications of ch, which carry an FSC_BT646 module's replies. */
    public boolean cleanLE(BluetoothGattCharacteristic ch) {
        return mBluetoothGatt != null && ch != null && enableNotification(mBluetoothGatt, ch);
    }

    @SuppressWarnings({"MissingPermission", "deprecation"})
    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
        boolean enabled = gatt.setCharacteristicNotification(ch, true);
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
        return enabled;
    }

    @SuppressWarnings("MissingPermission")
    public boolean readCharacteristic(BluetoothGattCharacteristic ch) {
        return mBluetoothGatt != null && ch != null && mBluetoothGatt.readCharacteristic(ch);
    }

    /** Asks for the signal strength of the connected device; the reply comes as "r:<dBm>". */
    @SuppressWarnings("MissingPermission")
    public boolean readDeviceRssi(BluetoothDevice device) {
        return mBluetoothGatt != null && mBluetoothGatt.readRemoteRssi();
    }
}
