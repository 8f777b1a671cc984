package br.com.welvoria.expertelectronics.expert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Plays the processor in the tests: a BLE device with three services whose third holds the
 * write characteristic (index 0) and the reply characteristics 1..8. It answers through the
 * callback that BluetoothLeService gave to connectGatt, so the app runs the same path as with a
 * real processor. An FSC_BT646 module also notifies on characteristic 0.
 */
class Device extends BluetoothGattCallback {

    /** The host's part: the real BluetoothLeService, handed to every bindService. */
    static BluetoothLeService startService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        return service;
    }

    final BluetoothDevice device;
    final List<BluetoothGattCharacteristic> chars = new ArrayList<>();
    final List<String> written = new ArrayList<>();
    Consumer<String> onCommand = command -> { };
    BluetoothGatt gatt;
    ShadowBluetoothGatt shadow;
    private BluetoothGattCallback app;

    Device(String name, String address, boolean fsc) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothGattService serial = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i <= 8; i++) {
            int properties = i == 0 ? BluetoothGattCharacteristic.PROPERTY_WRITE | (fsc ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0)
                    : BluetoothGattCharacteristic.PROPERTY_READ;
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.randomUUID(), properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            serial.addCharacteristic(ch);
            chars.add(ch);
        }
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            // GATT lists services in handle order; the shadow keeps them in a HashSet
            ReflectionHelpers.setField(shadow, "discoverableServices", new LinkedHashSet<BluetoothGattService>());
            shadow.addDiscoverableService(new BluetoothGattService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), 0));
            shadow.addDiscoverableService(new BluetoothGattService(UUID.fromString("00001801-0000-1000-8000-00805f9b34fb"), 0));
            shadow.addDiscoverableService(serial);
            shadow.allowCharacteristicNotification(chars.get(0));
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
        });
    }

    /** Connects the service to this device, as the device list does, and accepts the link. */
    Device connect(BluetoothLeService service) {
        service.initialize();
        service.connect(device.getAddress());
        accept();
        return this;
    }

    /** The device takes the connection: the service then discovers its services. */
    void accept() {
        shadow.notifyConnection(device.getAddress());
    }

    /** The reply a read of characteristic index returns. */
    void set(int index, String value) {
        chars.get(index).setValue(value);
    }

    /** A notification of the FSC_BT646 module. */
    void notify(String text) {
        app.onCharacteristicChanged(gatt, chars.get(0), text.getBytes());
    }

    String lastWritten() {
        return written.isEmpty() ? null : written.get(written.size() - 1);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
        String command = new String(ch.getValue());
        written.add(command);
        app.onCharacteristicWrite(gatt, ch, status);
        onCommand.accept(command);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
        app.onCharacteristicRead(gatt, ch, value, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        app.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(gatt, descriptor, status);
    }

    /** The link drops from the device's side. */
    void drop() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }
}
