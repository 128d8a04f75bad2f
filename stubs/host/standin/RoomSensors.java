/*
 * Simulates IMS room sensors as Bluetooth LE peripherals on Robolectric's shadows: the constructor
 * takes the AES key from the site token, switches the shadow adapter on and starts a daemon thread
 * that, every 500 ms, hands each sensor's advertisement to each registered scan callback. A GATT
 * connection to a sensor's device runs attach, which offers the RX and TX characteristics and
 * wraps the app's callback in Radio, so the sensor sees connection, notification and write events.
 * The first write must be the sent nonce encrypted with AES/ECB, or a disconnection is posted.
 * After that, an IV and a CBC-encrypted session key are sent, and each command is answered from
 * the room's lights, climates and blinds, with every notification posted to the main looper.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the IMS room sensors, Bluetooth LE peripherals, on Robolectric's Bluetooth shadows.
 * It switches the phone's adapter on (the phone's part). Each room's sensor advertises the room to
 * every running scan; on a GATT connection it offers the RX and TX characteristics, sends a nonce
 * once notifications are on, checks the answer against AES/ECB with the site key (and drops a
 * wrong one), sends the session key, then answers each command from its own room state and
 * applies each set command to it, printing what it does.
 */
public class RoomSensors {

    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static class Light {
        public final String name;
        public int value;
        public boolean auto = true;
        boolean blocked;

        public Light(String name, int value) {
            this.name = name;
            this.value = value;
        }
    }

    public static class Climate {
        public final String name;
        int temperatureTimes10;
        int humidity;
        int co2;
        public int setPoint;
        public boolean auto = true;
        public boolean blocked;
        int setPointMin = -3;
        int setPointMax = 3;
        int setPointStepTimes10 = 5;
        String baseSetPoint = "21.0";

        public Climate(String name, int temperatureTimes10, int humidity, int co2) {
            this.name = name;
            this.temperatureTimes10 = temperatureTimes10;
            this.humidity = humidity;
            this.co2 = co2;
        }
    }

    public static class Blind {
        public final String name;
        final int type;
        final int positionStep;
        final int rotationStep;
        public int position;
        public int rotation;
        public boolean auto = true;
        boolean blocked;
        int rotationMin;
        int rotationMax;
        /** Close, close extra, open, open extra and rotate run times, and motor switch time (s). */
        String runtimeInfo = "30:2:28:2:1.5:0.5";

        /** A rotation step of 0: the blind does not rotate. */
        public Blind(String name, int type, int positionStep, int rotationStep) {
            this.name = name;
            this.type = type;
            this.positionStep = positionStep;
            this.rotationStep = rotationStep;
            rotationMax = rotationStep == 0 ? 0 : 100;
        }
    }

    /** One room and its sensor. */
    public class Sensor {
        public final int site;
        public final int room;
        public final String name;
        final int rssi;
        final BluetoothDevice device;
        public final List<Light> lights = new ArrayList<>();
        public final List<Climate> climates = new ArrayList<>();
        public final List<Blind> blinds = new ArrayList<>();
        /** Commands this sensor answers with ERROR. */
        public final List<String> refused = new ArrayList<>();
        /** The length of the session key it sends; a faulty sensor sends too few bytes. */
        public int sessionKeyBytes = 32;
        private BluetoothGatt gatt;
        private BluetoothGattCallback app;
        private BluetoothGattCharacteristic tx;
        private byte[] nonce;
        private boolean authenticated;
        private boolean connected;

        Sensor(int site, int room, String name, int rssi) {
            this.site = site;
            this.room = room;
            this.name = name;
            this.rssi = rssi;
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                    String.format("C0:FF:EE:%02X:%02X:%02X", site & 0xff, room >> 8 & 0xff, room & 0xff));
            shadowOf(device).setName("IMS " + name);
            shadowOf(device).setGattConnectionInterceptor(this::attach);
        }

        /** The advertisement: length, 0xFF, 0xBBBC, site, room id, then the name. */
        ScanResult advertisement() {
            byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            record.write(7 + nameBytes.length);
            record.write(0xFF);
            record.write(0xBC);
            record.write(0xBB);
            record.write(site & 0xff);
            record.write(site >> 8 & 0xff);
            record.write(room & 0xff);
            record.write(room >> 8 & 0xff);
            record.write(nameBytes, 0, nameBytes.length);
            record.write(0);
            return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi,
                    SystemClock.elapsedRealtimeNanos());
        }

        private void attach(BluetoothGatt newGatt) {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic newTx = new BluetoothGattCharacteristic(TX,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            newTx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(rx);
            service.addCharacteristic(newTx);
            ShadowBluetoothGatt shadow = shadowOf(newGatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(newTx);
            synchronized (this) {
                gatt = newGatt;
                tx = newTx;
                app = shadow.getGattCallback();
                authenticated = false;
            }
            shadow.setGattCallback(new Radio(this, app));
            post(() -> shadow.notifyConnection(device.getAddress()));
        }

        synchronized void connected() {
            connected = true;
        }

        synchronized void notificationsOn() {
            nonce = random(16);
            print("connected, nonce sent");
            send(Base64.encode(nonce, Base64.NO_WRAP));
        }

        synchronized void received(byte[] value) {
            if (!authenticated) {
                checkAnswer(value);
                return;
            }
            String message = new String(value, StandardCharsets.US_ASCII).trim();
            String[] command = message.split(":");
            String answer = refused.contains(command[0]) ? null : answer(command);
            send(("\r" + message + (answer == null ? ":ERROR" : answer + ":OK") + "\n").getBytes(StandardCharsets.US_ASCII));
        }

        private void checkAnswer(byte[] value) {
            try {
                Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
                ecb.init(Cipher.ENCRYPT_MODE, key);
                if (nonce == null || !Arrays.equals(ecb.doFinal(nonce), Base64.decode(value, Base64.DEFAULT))) {
                    print("wrong answer to the nonce, connection refused");
                    ShadowBluetoothGatt shadow = shadowOf(gatt);
                    post(() -> shadow.notifyDisconnection(device.getAddress()));
                    return;
                }
                byte[] iv = random(16);
                Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
                cbc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                ByteArrayOutputStream keyMessage = new ByteArrayOutputStream();
                keyMessage.write(iv);
                keyMessage.write(cbc.doFinal(random(sessionKeyBytes)));
                authenticated = true;
                print("authenticated, session key sent");
                send(Base64.encode(keyMessage.toByteArray(), Base64.NO_WRAP));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** The values of the answer to a command, after the command itself; null if unknown. */
        private String answer(String[] command) {
            int index = command.length > 1 ? Integer.parseInt(command[1]) : -1;
            String value = command.length > 2 ? command[2] : null;
            switch (command[0]) {
                case "lgetgroups":
                    return ":" + lights.size();
                case "cgetgroups":
                    return ":" + climates.size();
                case "sgetgroups":
                    return ":" + blinds.size();
                case "lgetname":
                    return ":" + lights.get(index).name;
                case "lgetval":
                    return ":" + lights.get(index).value;
                case "lgetauto":
                    return ":" + (lights.get(index).auto ? 1 : 0);
                case "lgetblocked":
                    return ":" + (lights.get(index).blocked ? 1 : 0);
                case "lsetval":
                    lights.get(index).value = Integer.parseInt(value);
                    lights.get(index).auto = false;
                    print("light " + lights.get(index).name + " set to " + value);
                    return ":" + value;
                case "lsetauto":
                    lights.get(index).auto = true;
                    print("light " + lights.get(index).name + " to automatic");
                    return "";
                case "cgetname":
                    return ":" + climates.get(index).name;
                case "cgetth":
                    return ":" + climates.get(index).temperatureTimes10 + ":" + climates.get(index).humidity;
                case "cgetco2":
                    return ":" + climates.get(index).co2;
                case "cgetusl":
                    return ":" + climates.get(index).setPointMin + ":" + climates.get(index).setPointMax + ":"
                            + climates.get(index).setPointStepTimes10;
                case "cgetbsp":
                    return ":" + climates.get(index).baseSetPoint;
                case "cgetblocked":
                    return ":" + (climates.get(index).blocked ? 1 : 0);
                case "cgetsp":
                    return ":" + climates.get(index).setPoint;
                case "cgetauto":
                    return ":" + (climates.get(index).auto ? 1 : 0);
                case "csetsp":
                    Climate climate = climates.get(index);
                    climate.setPoint = Math.max(climate.setPointMin, Math.min(climate.setPointMax, Integer.parseInt(value)));
                    climate.auto = false;
                    print("climate " + climate.name + " set point " + climate.setPoint);
                    return ":" + climate.setPoint;
                case "csetauto":
                    climates.get(index).auto = true;
                    print("climate " + climates.get(index).name + " to automatic");
                    return "";
                case "sgetname":
                    return ":" + blinds.get(index).name;
                case "sgettype":
                    return ":" + blinds.get(index).type;
                case "sgetpos":
                    return ":" + blinds.get(index).position;
                case "sgetdpos":
                    return ":" + blinds.get(index).positionStep;
                case "sgetrot":
                    return ":" + blinds.get(index).rotation;
                case "sgetdrot":
                    return ":" + blinds.get(index).rotationStep;
                case "sgetblocked":
                    return ":" + (blinds.get(index).blocked ? 1 : 0);
                case "sgetminrot":
                    return ":" + blinds.get(index).rotationMin;
                case "sgetmaxrot":
                    return ":" + blinds.get(index).rotationMax;
                case "sgetrtinfo":
                    return ":" + blinds.get(index).runtimeInfo;
                case "ssetpos":
                    blinds.get(index).position = Integer.parseInt(value);
                    blinds.get(index).auto = false;
                    print("blind " + blinds.get(index).name + " to position " + value);
                    return ":" + value;
                case "ssetrot":
                    blinds.get(index).rotation = Integer.parseInt(value);
                    blinds.get(index).auto = false;
                    print("blind " + blinds.get(index).name + " to rotation " + value);
                    return ":" + value;
                case "ssetauto":
                    blinds.get(index).auto = true;
                    print("blind " + blinds.get(index).name + " to automatic");
                    return "";
                case "sstop":
                    print("blind " + blinds.get(index).name + " stopped at " + blinds.get(index).position);
                    return "";
                case "disconnect":
                    print("disconnect asked");
                    return "";
                default:
                    return null;
            }
        }

        synchronized void disconnected() {
            authenticated = false;
            connected = false;
            print("disconnected");
        }

        /** Whether a phone holds a GATT connection to this sensor. */
        public synchronized boolean isConnected() {
            return connected;
        }

        private void send(byte[] value) {
            BluetoothGatt target = gatt;
            BluetoothGattCharacteristic characteristic = tx;
            BluetoothGattCallback callback = app;
            post(() -> {
                characteristic.setValue(value);
                callback.onCharacteristicChanged(target, characteristic);
            });
        }

        private void print(String line) {
            System.out.println("ims " + name + ": " + line);
        }
    }

    /** What the phone's GATT client reports, seen by the sensor on the other end as well. */
    static class Radio extends BluetoothGattCallback {
        private final Sensor sensor;
        private final BluetoothGattCallback app;

        Radio(Sensor sensor, BluetoothGattCallback app) {
            this.sensor = sensor;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sensor.connected();
            }
            app.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sensor.disconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                sensor.notificationsOn();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            app.onCharacteristicWrite(gatt, characteristic, status);
            sensor.received(value);
        }
    }

    private final int siteId;
    private final SecretKeySpec key;
    private final SecureRandom secureRandom = new SecureRandom();
    private final List<Sensor> sensors = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Thread advertiser;

    /** Sensors of a site, set up with its token: site id (2 bytes), key (32 bytes), CRC. */
    public RoomSensors(byte[] token) {
        siteId = (token[0] & 0xff) << 8 | (token[1] & 0xff);
        key = new SecretKeySpec(Arrays.copyOfRange(token, 2, 34), "AES");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        advertiser = new Thread(this::advertise, "room sensors");
        advertiser.setDaemon(true);
        advertiser.start();
    }

    public Sensor add(int site, int room, String name, int rssi) {
        Sensor sensor = new Sensor(site, room, name, rssi);
        synchronized (sensors) {
            sensors.add(sensor);
        }
        return sensor;
    }

    /** The sensors go out of reach: they advertise no more. */
    public void stop() throws InterruptedException {
        advertiser.interrupt();
        advertiser.join();
    }

    /** Every half second each room is delivered to each running scan. */
    private void advertise() {
        while (true) {
            try {
                Thread.sleep(500);
                BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                List<Sensor> rooms;
                synchronized (sensors) {
                    rooms = new ArrayList<>(sensors);
                }
                for (ScanCallback scan : shadowOf(scanner).getScanCallbacks()) {
                    for (Sensor sensor : rooms) {
                        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sensor.advertisement());
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (ConcurrentModificationException e) {
                // A scan started or stopped meanwhile: the next advertisement reaches it.
            }
        }
    }

    private void post(Runnable runnable) {
        main.post(runnable);
    }

    private byte[] random(int length) {
        byte[] bytes = new byte[length];
        secureRandom.nextBytes(bytes);
        return bytes;
    }
}
