/*
 * Wraps the Android BLE library's BleManager to talk to a device offering one service with a write
 * characteristic (RX) and a notify characteristic (TX). During connection the GATT callback looks
 * up and checks both characteristics, then initialize routes every TX notification through
 * ImsDataCallback to IMSControlImpl.receiveMessage. Outgoing bytes go to RX through
 * writeCharacteristic. On disconnect the cached characteristics are cleared and the owning
 * IMSControlImpl is told with false; the connection observer only prints each lifecycle step.
 */
package nl.zallalor.ims.gattImpl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ImsBleManager extends BleManager {

    /**
     * The service and its two characteristics searched for in isRequiredServiceSupported: RX
     * receives writes, TX delivers notifications.
     */
    final static UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    final static UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    final static UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Cached from service discovery and reset to null on disconnect; writes and notifications rely
     * on them being set.
     */
    private BluetoothGattCharacteristic rxCharacteristic, txCharacteristic;

    /**
     * Receives every incoming notification and the disconnect notice.
     */
    private final IMSControlImpl manager;

    ImsBleManager(@NonNull IMSControlImpl manager, @NonNull Context context) {
        super(context);
        this.manager = manager;
        // The observer only prints each state change; connection handling itself lives in the GATT
        // callback.
        setConnectionObserver(new ConnectionObserver() {
            @Override
            public void onDeviceConnecting(@NonNull BluetoothDevice bluetoothDevice) {
                System.out.println("onDeviceConnecting: " + bluetoothDevice.getName());
            }

            @Override
            public void onDeviceConnected(@NonNull BluetoothDevice bluetoothDevice) {
                System.out.println("onDeviceConnected: " + bluetoothDevice.getName());
            }

            @Override
            public void onDeviceFailedToConnect(@NonNull BluetoothDevice bluetoothDevice, int reason) {
                System.out.println("onDeviceFailedToConnect: " + bluetoothDevice.getName());
            }

            @Override
            public void onDeviceReady(@NonNull BluetoothDevice bluetoothDevice) {
                System.out.println("onDeviceReady: " + bluetoothDevice.getName());
            }

            @Override
            public void onDeviceDisconnecting(@NonNull BluetoothDevice bluetoothDevice) {
                System.out.println("onDeviceDisconnecting: " + bluetoothDevice.getName());
            }

            @Override
            public void onDeviceDisconnected(@NonNull BluetoothDevice bluetoothDevice, int reason) {
                System.out.println("onDeviceDisconnected: " + bluetoothDevice.getName());
            }
        });
    }

    /**
     * Queues a write of the given bytes to RX, which is set up for write-without-response; the
     * callback runs once the library reports the data sent. Valid only after a successful service
     * check has cached rxCharacteristic.
     */
    public void writeCharacteristic(final byte[] characteristic, DataSentCallback callback) {
        writeCharacteristic(rxCharacteristic, characteristic).with(callback).enqueue();
    }


    private class ImsManagerGattCallback extends BleManagerGattCallback {

        /**
         * One data callback per GATT callback, shared by all notifications of a connection.
         */
        ImsDataCallback callback = new ImsDataCallback();

        @Override
        protected void initialize() {
            // The handler is attached before notifications are enabled, so the first notification
            // already has a receiver.
            setNotificationCallback(txCharacteristic).with(callback);
            enableNotifications(txCharacteristic).enqueue();
        }

        @Override
        protected boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            // A missing service leaves both characteristics as they were, and the checks below
            // then fail on null.
            final BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service != null) {
                rxCharacteristic = service.getCharacteristic(RX_CHAR_UUID);
                txCharacteristic = service.getCharacteristic(TX_CHAR_UUID);
            }

            // All three start false, so a missing characteristic makes the device unsupported.
            boolean writeRequest = false;
            boolean writeCommand = false;
            boolean notify = false;

            if (txCharacteristic != null) {
                final int txProperties = txCharacteristic.getProperties();
                notify = (txProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
            }

            if (rxCharacteristic != null) {
                final int rxProperties = rxCharacteristic.getProperties();
                writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
                writeCommand = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
                // Commands are always written without response.
                rxCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }

            // RX must advertise both write types and TX must notify; for example, an RX with only
            // PROPERTY_WRITE makes this return false and the device is rejected.
            return notify&& writeRequest && writeCommand;
        }

        @Override
        protected void onServicesInvalidated() {
        }

        @Override
        protected void onDeviceDisconnected() {
            // Cleared so a later connection cannot write to characteristics from an old session.
            rxCharacteristic = null;
            txCharacteristic = null;
            // false is passed on every link loss seen here.
            manager.disConnected(false);
        }
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        // A fresh callback is built on each call, each with its own ImsDataCallback.
        return new ImsManagerGattCallback();
    }

    private class ImsDataCallback implements ProfileDataCallback {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            // Passes the device and raw notification data to the master unchanged.
            manager.receiveMessage(device, data);
        }
    }
}
