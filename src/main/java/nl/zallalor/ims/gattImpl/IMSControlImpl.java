/*
 * Drives the client side of the IMS Bluetooth LE link. It holds the site ID and AES key from a
 * security token, scans advertisements for rooms of that site while advertising itself, and
 * connects to one room at a time. scanRooms and connectToRoom block the caller on this object's
 * monitor; scan results, the BLE library's observer callbacks and notifySucces wake them with
 * notifyAll. Incoming data is routed by connectionState to the handler for the current stage, and
 * those handlers call nextState to advance. A token must be added first, since checkStateReady
 * refuses to scan without a key.
 */
package nl.zallalor.ims.gattImpl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

import nl.zallalor.ims.BLEConnectionException;
import nl.zallalor.ims.BLEConnectionExceptionErrorCode;
import nl.zallalor.ims.BadTokenException;
import nl.zallalor.ims.ClimateGroup;
import nl.zallalor.ims.IMSControl;
import nl.zallalor.ims.LightGroup;
import nl.zallalor.ims.NotConnectableReason;
import nl.zallalor.ims.Room;
import nl.zallalor.ims.RoomScanCallBack;
import nl.zallalor.ims.SunBlind;

import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

@RequiresApi(api = Build.VERSION_CODES.N)
public class IMSControlImpl extends IMSControl implements ConnectionObserver {
    public static final String TAG = "ckims";
    /**
     * 16-bit service UUID that startAdvertiser puts in our own advertisement.
     */
    static final UUID ADVERTISEMENT_ID = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
    /**
     * Shared by all instances and passed to both startAdvertising and stopAdvertising, so stopping
     * with it ends whichever advertisement was last started; it only logs the outcome.
     */
    static final AdvertiseCallback ADVERTISE_CALLBACK = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Log.d(TAG, "Started advertising");
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.d(TAG, "Error advertising:" + errorCode);
            super.onStartFailure(errorCode);
        }
    };
    private GattScanCallback gattScanCallback;
    /**
     * Set by addSecurityToken; null means no token yet, which checkStateReady rejects.
     */
    private SecretKeySpec encryptionKey = null;
    /**
     * Room being connected or connected; non-null during the handshake even before connectingDone
     * is set.
     */
    private RoomGattImpl connectedRoom = null;
    /**
     * Set by notifySucces and cleared by disConnected; connectToRoom's wait loop ends when this or
     * connectingFailed becomes true.
     */
    private boolean connectingDone = false;
    private boolean connectingFailed = false;
    /**
     * Cleared by cancelScanning to end scanRooms' wait loop early.
     */
    private boolean keepScanning = false;
    /**
     * Incremented by each connectToRoom; a polling thread stops once the count no longer matches
     * the value it captured. Volatile so those threads see new values.
     */
    private volatile int connections = 0;
    /**
     * Keyed by room ID so each room is reported once per scan; insertion order gives scanRooms'
     * result list in discovery order. Guarded by this object's monitor.
     */
    private final LinkedHashMap<Integer, RoomGattImpl> foundRooms = new LinkedHashMap<>();
    private ConnectionState connectionState = ConnectionState.UNCONNECTED;
    /**
     * -1 until addSecurityToken reads the site ID; roomScanResult only accepts advertisements
     * carrying this value.
     */
    private int siteId = -1;
    private final ImsBleManager imsBleManager;
    private BluetoothLeAdvertiser advertiser;
    private BluetoothLeScanner scanner;
    private final ConnectingState connectingState;
    private final ReceiveEncryptionDataState encryptionDataState;
    private final ConnectedState connectedState;

    /**
     * The adapter's advertiser and scanner can be null here, for example with Bluetooth off;
     * startAdvertiser and scanRooms fetch them again before use.
     */
    public IMSControlImpl(Context context) {
        imsBleManager = new ImsBleManager(this, context);
        advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        connectingState = new ConnectingState(this);
        encryptionDataState = new ReceiveEncryptionDataState(this);
        connectedState = new ConnectedState(this);
    }

    /**
     * scan for IMS rooms and execute the scanCallBack every time a IMS room appears.<br>
     * The scanCallBack should look like this:<br><br>scanCallBack(RoomGattImpl room)<br><br>
     * within this function you can start the connectToRoom(room) to connect to the IMS room
     * scanning can be stopped with cancelScanning() or returning false in the scanCallBack
     *
     * @param timeOut      time to scan for in seconds
     * @param scanCallBack the function to execute upon a found IMS room
     * @return a list of found IMSRoom devices
     */
    @Override
    public List<Room> scanRooms(int timeOut, RoomScanCallBack scanCallBack) throws BLEConnectionException {
        // A previous scan is stopped first, and cancelScanning waits until it has cleared
        // gattScanCallback, so checkStateReady does not report ALREADY_SCANNING for it.
        if (gattScanCallback != null) {
           cancelScanning();
        }
        checkStateReady();
        foundRooms.clear();
        keepScanning = true;
        gattScanCallback = new GattScanCallback(this, scanCallBack);
        // Our advertisement runs for the whole scan; if none can start, the callback is dropped so
        // a later scan is not blocked.
        if(! startAdvertiser()){
            gattScanCallback = null;
            throw new BLEConnectionException("No BLE advertiser available, flight mode is on", BLEConnectionExceptionErrorCode.NO_ADVERTISER_AVAILABLE);
        }
        Log.d(TAG, "Start room scan");
        // The second setScanMode call replaces the first, so the scan runs in low-latency mode; a
        // report delay of 0 delivers each result at once.
        ScanSettings settings = new ScanSettings.Builder()
                .setReportDelay(0)
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        if (scanner == null) {
            scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner == null) {
                gattScanCallback = null;
                throw new BLEConnectionException("scanner not available", BLEConnectionExceptionErrorCode.NO_SCANNER_AVAILABLE);
            }
        }
        // An empty filter list reports every advertisement; roomScanResult does the filtering.
        scanner.startScan(new ArrayList<>(), settings, gattScanCallback);
        int timeRemaining = timeOut * 1000;
        try {
            while (keepScanning) {
                long timeStart = System.currentTimeMillis();
                synchronized (this) {
                    if (keepScanning) {
                        // The +1 keeps the timeout above zero, since wait(0) would wait with no
                        // limit when timeRemaining is 0. Any wake-up subtracts the elapsed time
                        // and loops until time runs out or keepScanning is false; e.g. timeOut 10
                        // gives 10000 ms, and a wake after 3000 ms leaves 7000.
                        wait(timeRemaining+1);
                    }
                }
                long timeEnd = System.currentTimeMillis();
                timeRemaining -= timeEnd - timeStart;
                if (timeRemaining < 0){
                    break;
                }
            }
        } catch (
                InterruptedException e) {
            // An interrupt is logged and ends the wait; the teardown below still runs.
            e.printStackTrace();
        }
        Log.d(TAG, "Stop advertising");
        advertiser.stopAdvertising(ADVERTISE_CALLBACK);
        Log.d(TAG, "Stop scanning");
        scanner.stopScan(gattScanCallback);
        // Clearing the callback under the lock and notifying releases any cancelScanning caller
        // waiting for the scan to end, and stops roomScanResult from calling the user callback.
        synchronized (this) {
            gattScanCallback = null;
            notifyAll();
        }
        LinkedList<Room> result = new LinkedList<>();
        // Scan callbacks may still add rooms from another thread, so the copy is taken under the
        // lock.
        synchronized (this) {
            result.addAll(foundRooms.values());
        }
        return result;
    }

    /**
     * gets the saved SiteId and authentication token from the input byte array
     * All data will be exactly 36 bytes:
     *<ul>
     * <li>0-1: Site ID
     * <li>2-33: 256 bit / 32 byte symmetric key
     * <li>34-35: Modbus CRC 16bit checksum over 0-33
     * </ul>
     * @param token byte array containing the data above
     */
    @Override
    public void addSecurityToken(byte[] token) throws BadTokenException {
        // Validation comes first, so a bad token leaves the previous site ID and key in place.
        checkToken(token);
        ByteArrayReader reader = new ByteArrayReader(token);
        // Reads bytes 0-1; the next 32 bytes become an AES-256 key, and the two CRC bytes are not
        // read.
        siteId = reader.readShortLittleEndian();
        encryptionKey = new SecretKeySpec(reader.readBytes(32), "AES");
    }

    /**
     * Check the data token to see if it is valid<br>
     * To check is a byte array is valid
     *
     * @param token the token
     * @throws BadTokenException token is not 36 bytes or CRC-16 checksum is not correct
     */
    public void checkToken(byte[] token) throws BadTokenException {
        // Any other length is rejected before the CRC bytes 34-35 are read.
        if (token.length != 36) {
            throw new BadTokenException("Token length should be 36 bytes");
        }
        int otherCrc1;
        int otherCrc2;
        int crc;
        try {
            // The CRC is stored high byte first: a CRC of 0x1234 must appear as token[34]=0x12,
            // token[35]=0x34.
            crc = calculateModbusCRC(token,34);
            otherCrc1 = token[34]&0xff;
            otherCrc2 =  token[35]&0xff;

            int check1 = crc >> 8 & 0xff;
            int check2 = crc & 0xff;
            if (check1 == otherCrc1 && check2 == otherCrc2) {
                return;
            }
            // Second accepted form: the CRC over the ASCII hex text of bytes 0-33, 68 characters,
            // with the four site-ID digits upper case and the key digits lower case; e.g. bytes
            // 0x0a, 0x1b give text starting "0A1B".
            String hex = byteArrayToHex(token,34);
            hex = hex.substring(0,4).toUpperCase() + hex.substring(4).toLowerCase();
            crc = calculateModbusCRC(hex.getBytes(),hex.getBytes().length) & 0xffff;
            check1 = crc >> 8 & 0xff;
            check2 = crc & 0xff;
            if (check1 == otherCrc1 && check2 == otherCrc2) {
                return;
            }
        }catch (Exception e){
            // Any exception in either check becomes a BadTokenException with the cause attached.
            throw new BadTokenException("Token parsing failed",e);
        }

        throw new BadTokenException("CRC code invalid");

    }

    /**
     * CRC-16/MODBUS: start at 0xFFFF and fold in each byte low bit first with the reflected
     * polynomial 0xA001. Only the first len bytes are used, and the right shifts keep the result
     * within 16 bits; for the ASCII bytes "123456789" it returns 0x4B37.
     */
    private int calculateModbusCRC(byte[] packets, int len) {
        int wCrc = 0xffff; // initial value
        for (int pos = 0; pos < len; pos++) {
            wCrc ^= packets[pos] & 0xFF;  // XOR byte into least sig. byte of crc
            for (int i = 8; i != 0; i--) {    // Loop over each bit
                if ((wCrc & 0x0001) != 0) {      // If the LSB is set
                    wCrc >>= 1;              // Shift right and XOR 0xA001
                    wCrc ^= 0xA001;
                }
                else                            // Else LSB is not set
                    wCrc >>= 1;                    // Just shift right
            }
        }
        return wCrc;
    }

    /**
     * Two lower-case hex digits per byte for the first len bytes, e.g. {0x0A, 0xFF} gives "0aff".
     */
    private String byteArrayToHex(byte[] a, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++)
            sb.append(String.format("%02x", a[i]));
        return sb.toString();
    }

    /**
     * Preconditions for starting a scan, checked in this order: a key must be set, no scan may be
     * running, and no room may be connected or connecting; connectingDone tells the last two cases
     * apart.
     */
    private void checkStateReady() throws BLEConnectionException {
        if (encryptionKey == null) {
            throw new BLEConnectionException("no key configured yet", BLEConnectionExceptionErrorCode.NO_AUTH_KEY_CONFIGURED);
        }
        if (gattScanCallback != null) {
            throw new BLEConnectionException("scanning already running", BLEConnectionExceptionErrorCode.ALREADY_SCANNING);
        }
        if (connectedRoom != null) {
            if (connectingDone) {
                throw new BLEConnectionException("Still connected to a sensor", BLEConnectionExceptionErrorCode.STILL_CONNECTED);
            } else {
                throw new BLEConnectionException("Busy with connecting to a sensor", BLEConnectionExceptionErrorCode.ALREADY_BUSY_CONNTECTING);
            }
        }
    }

    /**
     * Returns the room even mid-handshake, for the stage handlers; getConnectedRoom hides it until
     * notifySucces.
     */
    RoomGattImpl getConnectedRoomInternal() {
        return connectedRoom;
    }

    /**
     * retrieve the connected room, null if not connected
     *
     * @return connected room when connection is fully established
     */
    @Override
    public RoomGattImpl getConnectedRoom() {
        if (connectingDone) {
            return connectedRoom;
        } else {
            return null;
        }
    }

    /**
     * Runs on the scanner's callback thread for every advertisement. Results below the RSSI cutoff
     * are dropped. The rest must start with a record of type 0xFF whose length byte is at least 6,
     * then marker 0xBBBC and our site ID. The room ID and the flag and name bytes follow.
     */
    void roomScanResult(int callbackType, ScanResult rawScanResult) {
        if (rawScanResult.getRssi()<getRssiCutoff()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (byte recordByte: rawScanResult.getScanRecord().getBytes()) {
            sb.append(String.format("%02X ", recordByte)+", ");
        }
        Log.d(TAG, rawScanResult.getRssi() + " [ " + rawScanResult.getScanRecord().getDeviceName() + " ] "
                + sb.toString() +" time:"+ System.currentTimeMillis());
        ByteArrayReader reader = new ByteArrayReader(rawScanResult.getScanRecord().getBytes());
        int length = reader.readByte();
        if (length < 6) {
            return;
        }
        if (reader.readByte() != 0xFF) {
            return;
        }
        if (reader.readShort() != 0xBBBC){
            return;
        }
        if (reader.readShort() != siteId) {
            return;
        }
        int roomId = reader.readShort();
        // The length byte counts the type byte and the three shorts, seven bytes in all, so what
        // is left is the flag and name bytes: a length of 12 leaves 5.
        length -= 7;
        boolean alreadyConnected = false;
        boolean noPresenceDetected = false;
        byte[] bytes = reader.readByteArray(length);
        // Bit 7 of the first byte marks a room already connected to; bit 7 of the second marks no
        // presence detected.
        if (bytes.length > 0) {
            alreadyConnected = (bytes[0] & 0x80) != 0;
        }
        if (bytes.length > 1) {
            noPresenceDetected = (bytes[1] & 0x80) != 0;
        }
        // After bit 7 is masked off, a first or second byte that becomes zero carried only a flag,
        // and the name starts after the last such byte. E.g. {0x80, 0x00, 'A', 'B'} sets
        // alreadyConnected and yields "AB", while {0x41, 0x42} keeps "AB".
        int removeFirstFrom=0;
        for (int idx=0; idx< 2 && idx< bytes.length; idx++) {
            bytes[idx] &= 0x7f;
            if (bytes[idx]==0) {
                removeFirstFrom = idx + 1;
            }
        }
        if (removeFirstFrom!=0){
            byte[] bytes2 = new byte[bytes.length-removeFirstFrom];
            System.arraycopy(bytes,removeFirstFrom,bytes2,0,bytes2.length);
            bytes=bytes2;
        }
        // Decoded with the platform default charset.
        String roomName = new String(bytes);
        Log.d(TAG,"Name: "+ rawScanResult.getDevice().getName()+" RoomName: " + roomName + " already connected: " + alreadyConnected + " noPresenceDetected: " + noPresenceDetected);
        RoomGattImpl room=null;
        RoomScanCallBack roomScanCallBack=null;
        // AlreadyConnected wins when both flags are set; null means the room can be connected to.
        NotConnectableReason notConnectableReason =
                alreadyConnected?NotConnectableReason.AlreadyConnected: noPresenceDetected?NotConnectableReason.NoPresenceDetected:null;
        // Only the first advertisement of a room ID in a scan creates a room; repeats leave room
        // null, so the callback is not called again. The user callback is read under the lock but
        // run outside it, and only while a scan is active.
        synchronized (this) {
            if (!foundRooms.containsKey(roomId)) {
                room =
                    new RoomGattImpl(this, roomName, roomId, siteId, rawScanResult.getDevice(),
                        notConnectableReason, rawScanResult.getRssi());
                foundRooms.put(roomId, room);
            }
            if (room != null && gattScanCallback!=null){
                roomScanCallBack = gattScanCallback.roomScanCallBack;
            }
        }
        if (roomScanCallBack!=null) {
            // Returning false stops the scan; cancelScanning blocks here until scanRooms has
            // finished its teardown.
            if (!roomScanCallBack.result(room)) {
                cancelScanning();
            }
        }
    }

    /**
     * cancel scanning that started with scanRooms
     */
    @Override
    public void cancelScanning() {
        // Wakes scanRooms, then polls in 1-second waits until scanRooms clears gattScanCallback,
        // by which point the advertiser and scanner have been stopped. With no scan running the
        // loop ends at once.
        synchronized (this) {
            keepScanning = false;
            notifyAll();
        }
        while (true) {
            synchronized (this) {
                if (gattScanCallback == null) {
                    break;
                }
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        System.out.println("scan stopped");
    }

    SecretKeySpec getEncryptionKey() {
        return encryptionKey;
    }

    ImsBleManager getIMSBleManager() {
        return imsBleManager;
    }

    ConnectedState getConnectedState() {
        return connectedState;
    }

    /**
     * Advances the handshake one stage; handlers call it once their step is done, e.g.
     * ConnectingState after its reply is written. Reaching CONNECTED queues requests for the
     * room's light, climate and sun-blind groups; in CONNECTED it does nothing.
     */
    void nextState() {
        switch (connectionState) {
            case UNCONNECTED:
                setState(ConnectionState.CONNECTING);
                return;
            case CONNECTING:
                setState(ConnectionState.AUTHENTICATE);
                return;
            case AUTHENTICATE:
                setState(ConnectionState.CONNECTED);
                connectedState.addToCalls("lgetgroups", connectedRoom.getLightGroups());
                connectedState.addToCalls("cgetgroups", connectedRoom.getClimateGroups());
                connectedState.addToCalls("sgetgroups", connectedRoom.getSunBlinds());
                return;
            case CONNECTED:
        }
    }

    private void setState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * Routes each incoming message to the handler of the current stage; while UNCONNECTED,
     * messages are dropped.
     */
    public void receiveMessage(BluetoothDevice bluetoothDevice, Data data) {
        switch (connectionState) {
            case UNCONNECTED:
                break;
            case CONNECTING:
                Log.d(TAG, "Received: " + Arrays.toString(data.getValue()) + " [CONNECTING]");
                connectingState.receiveMessage(bluetoothDevice, data);
                return;
            case AUTHENTICATE:
                Log.d(TAG, "Received: " + Arrays.toString(data.getValue()) + " [AUTHENTICATE]");
                encryptionDataState.receiveMessage(bluetoothDevice, data);
                return;
            case CONNECTED:
                Log.d(TAG, "Received: " + Arrays.toString(data.getValue()) + " [CONNECTED]");
                connectedState.receiveMessage(bluetoothDevice, data);
                return;
        }
    }

    /**
     * Restarts our advertisement: any earlier one is stopped with the shared callback, the
     * advertiser is fetched again, and false is returned when none is available. The
     * non-connectable advertisement carries the service UUID and manufacturer data 0x59 with the
     * two bytes written from 0xBAB3.
     */
    private boolean startAdvertiser() {
        if (advertiser != null) {
            advertiser.stopAdvertising(ADVERTISE_CALLBACK);
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .build();
        ByteArrayBuilder byteArrayBuilder = new ByteArrayBuilder();
        byteArrayBuilder.writeShort(0xBAB3);
        ParcelUuid pUuid = new ParcelUuid(ADVERTISEMENT_ID);

        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(pUuid)
                .addManufacturerData(0x59, byteArrayBuilder.build())
                .build();
        Log.d(TAG, "Start advertising");
        advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        if (advertiser == null){
            return false;
        }
        advertiser.startAdvertising(settings, data, ADVERTISE_CALLBACK);
        return true;
    }

    /**
     * connect to a room, establishing this connection is not instant<br>
     * this method sets up a connection and sets up the room by setting the correct background variables for the room
     *
     * @param room to which room to connect
     */
    public void connectToRoom(RoomGattImpl room) throws BLEConnectionException {
        System.out.println("start to connect to room: " + room.getRoomName());
        // Handshake state is reset and the room recorded before the scan is cancelled, so
        // checkStateReady sees a connection in progress from here on.
        connectedState.clearBuffer();
        connectingDone = false;
        connectingFailed = false;
        connectedRoom = room;
        setState(ConnectionState.CONNECTING);
        cancelScanning();
        // connectionFail resets the room and stage before the exception is thrown.
        if (!startAdvertiser()) {
            connectionFail();
            throw new BLEConnectionException("No BLE advertiser available, flight mode is on", BLEConnectionExceptionErrorCode.NO_ADVERTISER_AVAILABLE);
        }
        // Our advertisement stays up for 3 seconds, stopped from a background thread so this call
        // is not delayed.
        new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            advertiser.stopAdvertising(ADVERTISE_CALLBACK);
        }).start();
        imsBleManager.setConnectionObserver(this);

        // The request is enqueued while holding the monitor; wait() releases it, so notifySucces
        // and disConnected can set the flags and wake this loop. The library gets
        // getConnectTimeOut() seconds and 3 retries 100 ms apart.
        synchronized (this) {
            System.out.println("call connect");
            imsBleManager.connect(room.getDevice())
                .timeout(getConnectTimeOut()*1000)
                .retry(3, 100)
                .fail((device, status) -> {
                    Log.d(TAG, "Connecting failed reason: " + status);
                    connectionFail();
                })
                .done(device -> Log.d(TAG, "Device initiated"))
                .enqueue();
            long timeStart = System.currentTimeMillis();
            while (!connectingDone && !connectingFailed) {
                try {
                    System.out.println("waiting");
                    wait(1000);
                    long timeNow = System.currentTimeMillis();
                    // Checked after each wake-up of at most 1 s: a failure flag or an elapsed time
                    // past the timeout tears the link down and throws, e.g. a 10 s timeout fails
                    // about 10-11 s in without notifySucces.
                    if (connectingFailed || (timeNow - timeStart) > getConnectTimeOut() * 1000) {
                        connectionFail();
                        throw new BLEConnectionException("failed to connect to room: " + room.getRoomName(), BLEConnectionExceptionErrorCode.CONNECTING_TIME_OUT);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        //periodically request the room's current state while connected, until the next connection
        final int connection = ++connections;
        new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(2500);
                    RoomGattImpl roomSaved = connectedRoom;
                    if (roomSaved == null || connection != connections) {
                        break;
                    }
                    int count = 0;
                    // Request names carry the group's index in the room's list, e.g. the second
                    // light group is polled as lgetval:1; each sun blind gets three requests
                    // sharing one index.
                    for (LightGroup lightGroup : roomSaved.getLightGroups()) {
                        connectedState.addToCalls("lgetval:"+(count++), lightGroup);
                    }
                    count = 0;
                    for (ClimateGroup climateGroup : roomSaved.getRawClimateGroups()) {
                        connectedState.addToCalls("cgetth:"+(count++), climateGroup);
                    }
                    count=0;
                    for (SunBlind sunBlind : roomSaved.getSunBlinds()) {
                        connectedState.addToCalls("sgetpos:"+count, sunBlind);
                        connectedState.addToCalls("sgetrot:"+count, sunBlind);
                        connectedState.addToCalls("sgetblocked:"+count, sunBlind);
                        count++;
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();

    }

    /**
     * Queues value and auto requests for each light group of the current room with a shared index:
     * two groups give lgetval:0, lgetauto:0, lgetval:1, lgetauto:1. Does nothing without a room.
     */
    void updateAllLightGroups() {
        RoomGattImpl roomSaved = connectedRoom;
        if (roomSaved == null){
            return;
        }
        int count=0;
        for (LightGroup lightGroup : roomSaved.getLightGroups()) {
            connectedState.addToCalls("lgetval:"+(count),lightGroup);
            connectedState.addToCalls("lgetauto:"+(count++),lightGroup);
        }
    }

    /**
     * Called when the handshake completes; sets connectingDone once, which makes getConnectedRoom
     * return the room and ends connectToRoom's wait.
     */
    void notifySucces() {
        synchronized (this) {
            if (!connectingDone) {
                connectingDone = true;
                notifyAll();
            }
        }
    }

    /**
     * Just disconnect the connection to the room.
     */
    public void disConnect() {
        disConnect(true);
    }

    /**
     * A disconnect request is queued only once fully connected. Then the queue is cleared, the BLE
     * link is dropped and local state is reset, with notify passed on to the room's
     * reportDisconnect.
     */
    void disConnect(boolean notify){
        if (connectionState == ConnectionState.CONNECTED) {
            connectedState.addToCalls("disconnect",this);
        }
        connectedState.clearBuffer();
        imsBleManager.disconnect().enqueue();
        disConnected(notify);
    }

    /**
     * Resets state like a disconnect but passes notify=false.
     */
    void connectionFail() {
        disConnect(false);
    }

    /**
     * Can run more than once per link, e.g. from disConnect and again from onDeviceDisconnected;
     * only the first call finds a room to clear and report. reportDisconnect runs outside the
     * lock. Setting connectingFailed and notifying on every call wakes any connectToRoom still
     * waiting.
     */
    void disConnected(boolean notify) {
        System.out.println("disConnected event");
        RoomGattImpl room = this.connectedRoom;
        if (room != null) {
            synchronized (this) {
                this.connectedRoom = null;
                this.connectingDone = false;
                setState(ConnectionState.UNCONNECTED);
            }
            room.reportDisconnect(notify);
        }
        synchronized (this) {
            this.connectingFailed = true;
            notifyAll();
        }
    }

/**
 * Region: Connection observer
 **/
@Override
public void onDeviceConnecting(@NonNull BluetoothDevice device) {
    // The connecting, connected, ready and disconnecting events only log.
    Log.d(TAG, "Device connecting: " + device.getName());
}

@Override
public void onDeviceConnected(@NonNull BluetoothDevice device) {
    Log.d(TAG, "Connected to: " + device.getName());
}

/**
 * A connection the library gives up on tears down state like any other failure.
 */
@Override
public void onDeviceFailedToConnect(@NonNull BluetoothDevice device, int reason) {
    Log.d(TAG, "Device failed to connect: " + device.getName());
    connectionFail();
}

@Override
public void onDeviceReady(@NonNull BluetoothDevice device) {
    Log.d(TAG, "Device ready: " + device.getName());
}

@Override
public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
    Log.d(TAG, "Device disconnecting: " + device.getName());
}

/**
 * A link loss reported by the library clears the room with notify=false.
 */
@Override
public void onDeviceDisconnected(@NonNull BluetoothDevice device, int reason) {
    Log.d(TAG, "Device disconnected: " + device.getName());
    disConnected(false);
}

    /**Endregion**/
}
