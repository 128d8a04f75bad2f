/*
 * Exposes a Bluetooth room-control library to a Cordova app, so the app can scan for rooms, keep
 * one room connected and set its lights, sun blinds and climate set points. execute dispatches
 * each action by name. Most actions run on Cordova's thread pool and first reply with a kept
 * NO_RESULT; the worker later sends one final result on that call's own context. The room list
 * that getRooms fills is the lookup table for every other room action, and a room missing from it
 * gets a bare OK. Before a write, the worker disconnects every other connected room and connects
 * the target if needed. toJRoom turns a room into the JSON that every answer carries.
 */
package nl.lorbevex.cordova.plugin.comfortkey;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.zallalor.ims.BLEConnectionException;
import nl.zallalor.ims.ClimateGroup;
import nl.zallalor.ims.ConnectionLostCallBack;
import nl.zallalor.ims.IMSControl;
import nl.zallalor.ims.LightGroup;
import nl.zallalor.ims.Room;
import nl.zallalor.ims.RoomScanCallBack;
import nl.zallalor.ims.SunBlind;
import nl.zallalor.ims.SunblindType;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves all actions. execute runs on the thread Cordova calls it on, while workers
 * and library callbacks run elsewhere, so the fields below are read and written from more than one
 * thread.
 */
public class ComfortKey extends CordovaPlugin {

    /**
     * Assigned only in initialize, and stays null if getInstance throws. Every scan, cancel and
     * room lookup goes through it or through rooms it returned.
     */
    private IMSControl _imsControl;
    /**
     * Empty until the first getRooms. After that it holds the last scan's rooms. Workers iterate it
     * while a scan callback may add to it, so it copies on write.
     */
    private List<Room> _rooms = new CopyOnWriteArrayList<>();
    private CallbackContext _callbackContext = null;
    /**
     * Set by setRoomFoundCallback and never closed here: the scan callback sends each found room
     * on it with keepCallback true, so one JavaScript callback receives many results.
     */
    private CallbackContext _callbackContextRoom = null;
    /**
     * True from the start of a scan until getRooms reaches its finally. Besides blocking a second
     * scan, it mutes connectRoom's connection-lost report, so rooms that getRooms disconnects
     * before scanning do not send errors.
     */
    private boolean _scanningBusy = false;
    /**
     * Set by connectRoom once the room is found and cleared at the start of each getRooms. If it
     * is true when a scan finishes, getRooms answers with an empty object instead of the room
     * list.
     */
    private boolean _connecting = false;
    /**
     * Set in execute before the worker is queued and cleared in the worker's finally. A second
     * light call while one is queued or running gets ERROR "light busy" and starts no worker.
     */
    private boolean _lightBusy = false;
    /**
     * Shared by setBlindPosition and stopBlind, so a stop sent while a move is still running is
     * rejected as "blind busy".
     */
    private boolean _blindBusy = false;
    /**
     * Guards adjustTemperature the same way the light flag guards setLightStrength, and its
     * rejection text is "climate busy".
     */
    private boolean _tempBusy = false;

    /**
     * Only the one-argument constructor sets this; with the no-argument constructor it stays null.
     */
    private Context _context;
    /**
     * Becomes true only when initialize gets through all library setup without an exception; it
     * decides which context getApplicationContext returns.
     */
    private boolean _pluginInitialized;

    public ComfortKey() {
      // A simple default constructor
    }

    /**
     * Stores a context for use before initialize has run. _pluginInitialized starts false, so
     * getApplicationContext returns this context until setup succeeds.
     */
    public ComfortKey(Context context) {
      _pluginInitialized = false;
      _context = context;
    }

    /**
     * Before setup succeeds this returns the constructor's context, which is null with the
     * no-argument constructor; afterwards it returns the activity's application context.
     */
    Context getApplicationContext() {
      return _pluginInitialized ? cordova.getActivity().getApplicationContext() : _context;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        Log.d("Comfortkey sdk", "init");

        checkPermission(cordova.getActivity());

        try {
            // Everything from here to the flag shares one try, so a failure in any step skips the
            // later configuration steps.
            _imsControl = IMSControl.getInstance("gatt", cordova.getContext());

            // Kept as Base64 text and turned into raw bytes before it goes to addSecurityToken.
            String tokenB64 = "AAxDZWxzaXVzIEJlbmVsdXggQlYgQW1lcnNmb29ydCBOTP3Q";

            byte[] decodedToken;
            // java.util.Base64 exists only from API 26 (O). Older devices use android.util.Base64
            // with DEFAULT flags, and both decoders read the standard Base64 alphabet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                decodedToken = Base64.getDecoder().decode(tokenB64);
            } else {
                decodedToken = android.util.Base64.decode(tokenB64, android.util.Base64.DEFAULT);
            }

            _imsControl.addSecurityToken(decodedToken);
            _imsControl.setRSSICutoff(-86);
            _imsControl.setConnectTimeOut(20);


            // Set last, so it is true only when every step above succeeded. The catch below only
            // prints the trace, which leaves the flag false and _imsControl null or only partly
            // configured.
            _pluginInitialized = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Every call overwrites this shared context, including setRoomFoundCallback and calls
        // rejected as busy. Workers answer on the context of the call that started them; the
        // connection-lost callback reports on this one.
        _callbackContext = callbackContext; // for async actions

        if (action.equalsIgnoreCase("getrooms")) {

            // Read before the worker is queued, so a bad argument fails the call at once, not on
            // the pool thread.
            final boolean refresh = args.getBoolean(0);
            final ComfortKey plugin = this;

            // The scan blocks, so it runs on Cordova's pool rather than on the thread that called
            // execute.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    plugin.getRooms(refresh, callbackContext);
                }
            });

            // A kept NO_RESULT tells the JavaScript side that the call is still pending. The
            // worker's later result, sent with keepCallback false, then completes and closes that
            // callback.
            PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
            pr.setKeepCallback(true);
            _callbackContext.sendPluginResult(pr);

        }

        if (action.equalsIgnoreCase("connectRoom")) {

            // Site and room ids together identify a room; the workers match both against the
            // getRooms list.
            final int siteUniqueId = args.getInt(0);
            final int roomUniqueId = args.getInt(1);
            final ComfortKey plugin = this;

            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    plugin.connectRoom(siteUniqueId, roomUniqueId, callbackContext);
                }
            });

            PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
            pr.setKeepCallback(true);
            _callbackContext.sendPluginResult(pr);

        }

        // Not guarded by a busy flag, so it can run at the same time as a light, blind or climate
        // worker on the same room.
        if (action.equalsIgnoreCase("disconnectRoom")) {

            final int siteUniqueId = args.getInt(0);
            final int roomUniqueId = args.getInt(1);
            final ComfortKey plugin = this;

            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    plugin.disconnectRoom(siteUniqueId, roomUniqueId, callbackContext);
                }
            });
            PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
            pr.setKeepCallback(true);
            _callbackContext.sendPluginResult(pr);

        }

        // Not guarded by a busy flag, like connect and disconnect.
        if (action.equalsIgnoreCase("refreshRoom")) {

            final int siteUniqueId = args.getInt(0);
            final int roomUniqueId = args.getInt(1);
            final ComfortKey plugin = this;

            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    plugin.refreshRoom(siteUniqueId, roomUniqueId, callbackContext);
                }
            });
            PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
            pr.setKeepCallback(true);
            _callbackContext.sendPluginResult(pr);

        }

        if (action.equalsIgnoreCase("setLightStrength")) {
            // The flag is tested and set on execute's thread. The worker clears it in finally, so
            // a runtime exception inside setLightStrength still frees the next light call.
            if(!_lightBusy) {
                _lightBusy = true;
                final int siteUniqueId = args.getInt(0);
                final int roomUniqueId = args.getInt(1);
                // Matched case-insensitively against the room's light group names; only the first
                // match is changed.
                final String name = args.getString(2);
                final int strength = args.getInt(3);
                final ComfortKey plugin = this;

                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            plugin.setLightStrength(siteUniqueId, roomUniqueId, name, strength, callbackContext);
                        } finally {
                            _lightBusy = false;
                        }

                    }
                });

                PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
                pr.setKeepCallback(true);
                _callbackContext.sendPluginResult(pr);
            } else {
                // The rejected call is closed at once with keepCallback false. The worker already
                // running still answers on its own context.
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "light busy");
                pr.setKeepCallback(false);
                _callbackContext.sendPluginResult(pr);
            }

        }

        // Replaces any earlier room-found context without closing it. Like every action, it also
        // overwrites _callbackContext.
        if (action.equalsIgnoreCase("setRoomFoundCallback")) {
            this._callbackContextRoom = callbackContext;
            PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
            pr.setKeepCallback(true);
            // A kept NO_RESULT leaves this context open, so later scans can report rooms on it.
            _callbackContextRoom.sendPluginResult(pr);

        }

        if (action.equalsIgnoreCase("setBlindPosition")) {
            if(!_blindBusy) {
                _blindBusy = true;
                final int siteUniqueId = args.getInt(0);
                final int roomUniqueId = args.getInt(1);
                final String name = args.getString(2);
                final int position = args.getInt(3);
                // Passed to the library unchanged as the second argument of setPosition, together
                // with the position value.
                final int turnPosition = args.getInt(4);
                final ComfortKey plugin = this;

                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            plugin.setBlindPosition(siteUniqueId, roomUniqueId, name, position, turnPosition, callbackContext);
                        } finally {
                            _blindBusy = false;
                        }

                    }
                });

                PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
                pr.setKeepCallback(true);
                _callbackContext.sendPluginResult(pr);
            } else {
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "blind busy");
                pr.setKeepCallback(false);
                _callbackContext.sendPluginResult(pr);
            }

        }

        // Reuses the blind flag, so a stop is refused while a move is still being sent.
        if (action.equalsIgnoreCase("stopBlind")) {
            if(!_blindBusy) {
                _blindBusy = true;
                final int siteUniqueId = args.getInt(0);
                final int roomUniqueId = args.getInt(1);
                final String name = args.getString(2);

                final ComfortKey plugin = this;

                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            plugin.stopBlind(siteUniqueId, roomUniqueId, name, callbackContext);
                        } finally {
                            _blindBusy = false;
                        }

                    }
                });

                PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
                pr.setKeepCallback(true);
                _callbackContext.sendPluginResult(pr);
            } else {
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "blind busy");
                pr.setKeepCallback(false);
                _callbackContext.sendPluginResult(pr);
            }

        }

        if (action.equalsIgnoreCase("adjustTemperature")) {
            if(!_tempBusy) {
                _tempBusy = true;
                final int siteUniqueId = args.getInt(0);
                final int roomUniqueId = args.getInt(1);
                final String name = args.getString(2);
                // Passed unchanged to setUserSetPoint, so the value replaces the user set point
                // rather than being added to it.
                final int step = args.getInt(3);
                final ComfortKey plugin = this;

                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            plugin.adjustTemperature(siteUniqueId, roomUniqueId, name, step, callbackContext);
                        } finally {
                            _tempBusy = false;
                        }

                    }
                });

                PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
                pr.setKeepCallback(true);
                _callbackContext.sendPluginResult(pr);
            } else {
                PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "climate busy");
                pr.setKeepCallback(false);
                _callbackContext.sendPluginResult(pr);
            }

        }

        // Runs on the calling thread. The OK keeps the callback open, and a scan already running
        // still sends its own final result on its getRooms call.
        if (action.equalsIgnoreCase("cancelScan")) {
            // Called without a null check on _imsControl, so it relies on initialize having
            // succeeded.
            _imsControl.cancelScanning();
            PluginResult pr = new PluginResult(PluginResult.Status.OK);
            pr.setKeepCallback(true);
            _callbackContext.sendPluginResult(pr);
        }

        return true;
    }

    /**
     * Asks for coarse and fine location (BLE scans need fine location from Android 10 on), with
     * request code 2. The answer is not handled in this class.
     */
    private void checkPermission(Activity activity) {

        // If either permission is missing, both are requested together; if both are granted,
        // nothing happens.
        if ((ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    2);
        }
    }

    /**
     * Finds only rooms of an earlier getRooms. Unlike the connect paths, this leaves other rooms
     * connected.
     */
    private void refreshRoom(int siteUniqueId, int roomUniqueId, CallbackContext callbackContext){

        boolean roomFound = false;

            // Both ids must match. The loop breaks after the first match, so when two listed rooms
            // share both ids only the first is used.
            for (Room r: _rooms) {
                if(r.getSiteUniqueId() == siteUniqueId){
                    if(r.getUniqueId() == roomUniqueId){
                        roomFound = true;
                        //room found
                        try {

                            r.checkIsConnected();

                            this.alert("refreshed " + siteUniqueId + "," + roomUniqueId);
                            JSONObject o = new JSONObject();
                            o.put("room", toJRoom(r));
                            if(callbackContext != null){
                                PluginResult result = new PluginResult(PluginResult.Status.OK, o);
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            this.alert(e.getMessage());
                            if(callbackContext != null){
                                PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }
                        } catch (BLEConnectionException e) {
                            e.printStackTrace();
                            this.alert(e.getMessage());
                            if(callbackContext != null){
                                PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }
                        }

                        break;
                    }
                }
            }

            // An unknown room, or an empty list before any scan, gets a bare OK with no room
            // object.
            if(!roomFound){
                PluginResult result = new PluginResult(PluginResult.Status.OK);
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }

    }

    /**
     * Finds only rooms of an earlier getRooms. Exactly one final result is sent per call, apart
     * from the connection-lost callback, which may fire later.
     */
    private void connectRoom(int siteUniqueId, int roomUniqueId, CallbackContext callbackContext){

        this.alert("connect to " + siteUniqueId + "," + roomUniqueId);

        boolean roomFound = false;

        for (Room r: _rooms) {
            if(r.getSiteUniqueId() == siteUniqueId){
                if(r.getUniqueId() == roomUniqueId){
                    roomFound = true;
                    // Set before connecting, so a getRooms scan that finishes afterwards answers
                    // with an empty object instead of the list.
                    this._connecting = true;
                    // Runs before connect, so the target is the only listed room this path leaves
                    // connected.
                    checkConnected(siteUniqueId, roomUniqueId);
                    try {
                        if(!r.isConnected()) {

                            this.alert("connecting to " + siteUniqueId + "," + roomUniqueId);
                            // The callback reports on the _callbackContext field, not on this
                            // call's context, so a later loss goes to whichever call execute
                            // received last and closes it with keepCallback false. While
                            // _scanningBusy is true, nothing is sent.
                            r.connect(new ConnectionLostCallBack() {
                                @Override
                                public void connectionLost(Room room, boolean permanentLost) {
                                    alert("connection lost room " + room.getRoomName() );
                                    if(_callbackContext != null && !_scanningBusy ) {
                                        PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Unable to connect or room is already taken by someone else!");
                                        result.setKeepCallback(false);
                                        _callbackContext.sendPluginResult(result);
                                    }
                                }
                            });
                            // Checked again after connect: a room that is still not connected is
                            // answered with ERROR, not OK.
                            if (r.isConnected()) {

                                this.alert("connected");
                                JSONObject o = new JSONObject();
                                o.put("room", toJRoom(r));

                                if (callbackContext != null) {
                                    PluginResult result = new PluginResult(PluginResult.Status.OK, o);
                                    result.setKeepCallback(false);
                                    callbackContext.sendPluginResult(result);
                                }
                            } else {
                                if(callbackContext != null){
                                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Unable to connect or room is already taken by someone else!");
                                    result.setKeepCallback(false);
                                    callbackContext.sendPluginResult(result);
                                }
                            }
                        } else {
                            // Answers OK with the room's current state without connecting again;
                            // the room was never disconnected, because checkConnected skips the
                            // target.
                            this.alert("room already connected");
                            JSONObject o = new JSONObject();
                            o.put("room", toJRoom(r));
                            if(callbackContext != null){
                                PluginResult result = new PluginResult(PluginResult.Status.OK, o);
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }
                        }

                    } catch (JSONException e) {
                        // Both catches send the message as ERROR. _connecting stays true either
                        // way until the next getRooms clears it.
                        e.printStackTrace();
                        this.alert(e.getMessage());
                        if(callbackContext != null){
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                        }
                    } catch (BLEConnectionException e) {
                        e.printStackTrace();
                        this.alert(e.getMessage());
                        if(callbackContext != null){
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                        }
                    }
                    break;
                }
            }
        }

        // A room absent from the list gets a bare OK. _connecting is not set in that case.
        if(!roomFound){
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(false);
            callbackContext.sendPluginResult(result);
        }
    }


    /**
     * Disconnects the matching room only if it is connected. The answer is always a bare OK,
     * including for an unknown room or one that was not connected.
     */
    private void disconnectRoom(int siteUniqueId, int roomUniqueId, CallbackContext callbackContext){
        this.alert("disconnect " + siteUniqueId + "," + roomUniqueId);

        // The field starts non-null and getRooms always assigns a list, so these guards only skip
        // the loop when the list is empty.
        if(this._rooms != null){
            if(this._rooms.size() > 0){
                for (Room r: _rooms) {
                    if(r.isConnected()){
                        if(r.getSiteUniqueId() == siteUniqueId){
                            if(r.getUniqueId() == roomUniqueId){
                                this.alert(r.getRoomName() + " disconnect");
                                r.disConnect();
                            }
                        }
                    }
                }
            }
        }

        PluginResult result = new PluginResult(PluginResult.Status.OK);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);

    }

    // disconnects every connected room except the given one
    private void checkConnected(int siteUniqueId, int roomUniqueId){
        if(this._rooms != null){
            if(this._rooms.size() > 0){
                for (Room r: _rooms) {
                    if(r.isConnected()){
                        if(r.getSiteUniqueId() == siteUniqueId){
                            // The matching room falls into this empty branch and stays connected.
                            if(r.getUniqueId() == roomUniqueId){
                            } else {
                                this.alert(r.getRoomName() + " disconnect");
                                r.disConnect();
                            }
                        } else {
                            this.alert(r.getRoomName() + " disconnect");
                            r.disConnect();
                        }
                    }
                }
            }
        }
    }

    /**
     * Disconnects other rooms, connects the target if needed, sets the first light group whose
     * name matches, and reads the strength back.
     */
    private void setLightStrength(int siteUniqueId, int roomUniqueId, String lightName, int strength, CallbackContext callbackContext){
        this.checkConnected(siteUniqueId, roomUniqueId);

        boolean roomFound = false;

        for (Room r: _rooms) {
            if(r.getSiteUniqueId() == siteUniqueId){
                if(r.getUniqueId() == roomUniqueId){
                    //found room set light strength
                    try {
                        if(!r.isConnected()){
                            // The no-argument connect registers no connection-lost callback here,
                            // so a loss after this reconnect is not reported on _callbackContext.
                            r.connect();
                        }

                        // Checked again after connect; if the room is still disconnected, the
                        // answer is ERROR "Room got disconnected".
                        if(r.isConnected()){
                            JSONObject o = new JSONObject();

                            LightGroup[] lightGroups = r.getLightGroups();
                            for(LightGroup lg: lightGroups){
                                if(lg.getName().equalsIgnoreCase(lightName)){
                                    this.alert("set lightstrength " + strength);
                                    lg.setLightStrength(strength);

                                    // Reports the strength the group returns after the write,
                                    // which can differ from the requested value.
                                    o.put("strength", lg.getLightStrength());

                                    break;
                                }
                            }

                            // If no group name matches, nothing is written and the answer is OK
                            // with an empty object.
                            if(callbackContext != null){
                                PluginResult result = new PluginResult(PluginResult.Status.OK, o);
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }
                        } else {
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Room got disconnected");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(callbackContext != null){
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                        }
                    } catch (BLEConnectionException e) {
                        e.printStackTrace();
                        if(callbackContext != null){
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                        }
                    }

                    // Set after the try, so a room whose write threw still counts as found. This
                    // stops the bare OK below from becoming a second result on a context that is
                    // already closed.
                    roomFound = true;
                    break;

                }
            }
        }

        if(!roomFound){
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(false);
            callbackContext.sendPluginResult(result);
        }

    }

    /**
     * Follows setLightStrength's path, but writes the set point of the first climate group whose
     * name matches.
     */
    private void adjustTemperature(int siteUniqueId, int roomUniqueId, String climateGroupName, int step, CallbackContext callbackContext){
        this.checkConnected(siteUniqueId, roomUniqueId);

        boolean roomFound = false;

        for (Room r: _rooms) {
            if(r.getSiteUniqueId() == siteUniqueId){
                if(r.getUniqueId() == roomUniqueId){
                    try {
                        if(!r.isConnected()){
                            r.connect();
                        }
                        if(r.isConnected()){
                            JSONObject o = new JSONObject();

                            ClimateGroup[] climateGroups = r.getClimateGroups();
                            for(ClimateGroup cg: climateGroups){
                                if(cg.getName().equalsIgnoreCase(climateGroupName)){
                                    //do adjust
                                    cg.setUserSetPoint(step);

                                    // Echoes the requested value instead of reading the set point
                                    // back, unlike the light and blind paths.
                                    o.put("step", step);

                                    break;
                                }
                            }

                            if(callbackContext != null){
                                PluginResult result = new PluginResult(PluginResult.Status.OK, o);
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }
                        } else {
                            // Example: a connect that returns without error but leaves isConnected
                            // false ends here with ERROR "Room got disconnected".
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Room got disconnected");
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(callbackContext != null){
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                        }
                    } catch (BLEConnectionException e) {
                        e.printStackTrace();
                        if(callbackContext != null){
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                        }
                    }

                    // Marks the room found even after a caught exception, so only one final result
                    // is sent.
                    roomFound = true;
                    break;

                }
            }
        }

        if(!roomFound){
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(false);
            callbackContext.sendPluginResult(result);
        }

    }

    /**
     * Follows the same path as setLightStrength for the first sun blind whose name matches. It
     * answers with the position and rotation read back after setPosition.
     */
    private void setBlindPosition(int siteUniqueId, int roomUniqueId, String blindName, int position, int turnPosition, CallbackContext callbackContext){
        this.checkConnected(siteUniqueId, roomUniqueId);

        boolean roomFound = false;

        for (Room r: _rooms) {
            if(r.getSiteUniqueId() == siteUniqueId){
                if(r.getUniqueId() == roomUniqueId){
                    try {
                        if(!r.isConnected()){
                            r.connect();
                        }
                        if(r.isConnected()){
                            JSONObject o = new JSONObject();

                            this.alert("search blind " + blindName);

                            SunBlind[] blinds = r.getSunBlinds();
                            for(SunBlind b: blinds){
                                if(b.getName().equalsIgnoreCase(blindName)){
                                    this.alert("set pos " + position + " " + turnPosition);
                                    b.setPosition(position, turnPosition);

                                    // Both values are read back after the write, so the answer
                                    // shows what the blind reports, not the requested numbers.
                                    o.put("position", b.getPosition());
                                    o.put("rotationPosition", b.getRotationPosition());

                                    break;
                                }
                            }

                            if(callbackContext != null){
                                PluginResult result = new PluginResult(PluginResult.Status.OK, o);
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }
                        } else {
                            // Unlike the light and climate paths, this branch checks for a null
                            // context before sending.
                            if(callbackContext != null) {
                                PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Room got disconnected");
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(callbackContext != null){
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                        }
                    } catch (BLEConnectionException e) {
                        e.printStackTrace();
                        if(callbackContext != null){
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                        }
                    }

                    // Set after the try, so a caught exception still counts as a found room and no
                    // second result is sent.
                    roomFound = true;
                    break;

                }
            }
        }

        if(!roomFound){
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(false);
            callbackContext.sendPluginResult(result);
        }

    }


    /**
     * Stops the first sun blind whose name matches and answers with the position and rotation it
     * reports after stopping.
     */
    private void stopBlind(int siteUniqueId, int roomUniqueId, String blindName, CallbackContext callbackContext){
        this.checkConnected(siteUniqueId, roomUniqueId);

        boolean roomFound = false;

        for (Room r: _rooms) {
            if(r.getSiteUniqueId() == siteUniqueId){
                if(r.getUniqueId() == roomUniqueId){
                    try {
                        if(!r.isConnected()){
                            r.connect();
                        }
                        if(r.isConnected()){
                            JSONObject o = new JSONObject();

                            this.alert("search blind " + blindName);

                            SunBlind[] blinds = r.getSunBlinds();
                            for(SunBlind b: blinds){
                                if(b.getName().equalsIgnoreCase(blindName)){
                                    // If no blind matches, stop is never called and the answer is
                                    // OK with an empty object.
                                    b.stop();

                                    o.put("position", b.getPosition());
                                    o.put("rotationPosition", b.getRotationPosition());

                                    break;
                                }
                            }

                            if(callbackContext != null){
                                PluginResult result = new PluginResult(PluginResult.Status.OK, o);
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }
                        } else {
                            if(callbackContext != null) {
                                PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Room got disconnected");
                                result.setKeepCallback(false);
                                callbackContext.sendPluginResult(result);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(callbackContext != null){
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                        }
                    } catch (BLEConnectionException e) {
                        e.printStackTrace();
                        if(callbackContext != null){
                            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                            result.setKeepCallback(false);
                            callbackContext.sendPluginResult(result);
                        }
                    }

                    // Marks the room found even when the try threw, so the bare OK below is not
                    // sent as a second result.
                    roomFound = true;
                    break;

                }
            }
        }

        if(!roomFound){
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(false);
            callbackContext.sendPluginResult(result);
        }

    }

    /**
     * Writes to the debug log under the tag "alert"; nothing is shown on screen.
     */
    private void alert(String msg){
        Log.d("alert", msg);
    }

    /**
     * Scans when the list is empty or refresh is true, and otherwise reuses the cached rooms. It
     * answers with every room's JSON. Example: refresh false with three cached rooms gives no scan
     * and an answer holding those three rooms, each re-read through toJRoom.
     */
    private void getRooms(boolean refresh, CallbackContext callbackContext){

        // Cleared first, so only a connectRoom that runs during this call changes the final answer
        // to an empty object.
        this._connecting = false;
        boolean scanning = false;

        try{

            // A call that finds a scan already running sends nothing, so its JavaScript callback
            // stays pending after the kept NO_RESULT.
            if(!this._scanningBusy){
                this._scanningBusy = true;
                scanning = true;

                if(this._rooms == null || this._rooms.size() == 0 || refresh){
                    if(this._rooms != null){
                        if(this._rooms.size() > 0){
                            // Every connected room is disconnected before scanning. _scanningBusy
                            // is already true, so their connection-lost callbacks send nothing.
                            for (Room r: _rooms) {
                                if(r.isConnected()){
                                    this.alert(r.getRoomName() + " disconnect");
                                    r.disConnect();
                                }

                            }
                        }
                    }

                    this.alert("start scan 10 s");
                    // The code continues only after scanRooms returns, and uses its return value
                    // as the new list, copied into a copy-on-write list. While the scan runs,
                    // _rooms is still the list from before it, and the callback below reads and
                    // adds to that list.
                    this._rooms = new CopyOnWriteArrayList<>(_imsControl.scanRooms(15, new RoomScanCallBack() {
                        @Override
                        public boolean result(Room room) {
                            if(_rooms == null){
                                _rooms = new ArrayList<Room>();
                            }

                            // Duplicates are detected by site and room id together. The loop does
                            // not stop at a match, but the result is the same.
                            boolean alreadyInList = false;
                            for (Room r: _rooms) {
                                if(room.getSiteUniqueId() == r.getSiteUniqueId()){
                                    if(room.getUniqueId() == r.getUniqueId()){
                                        alreadyInList = true;
                                    }
                                }
                            }

                            if(!alreadyInList){
                                _rooms.add(room);
                            }

                            // Each reported room is sent, even one already in the list. If toJRoom
                            // throws, the put never happens, and an OK carrying an empty object is
                            // still sent.
                            if(_callbackContextRoom != null){
                                JSONObject o = new JSONObject();
                                try {
                                    alert("found room " + room.getRoomName());
                                    o.put("room", toJRoom(room));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (BLEConnectionException e) {
                                    e.printStackTrace();
                                }
                                PluginResult result = new PluginResult(PluginResult.Status.OK, o);
                                result.setKeepCallback(true);
                                _callbackContextRoom.sendPluginResult(result);
                            }

                            return true;
                        }
                    }));
                }

                this.alert("scan stopped");
                JSONObject o = new JSONObject();
                // Converts every room in the list, scanned or cached, including the current group
                // details of connected rooms.
                o.put("rooms", this.refreshRooms());

                // An OK with keepCallback false ends this call. If a connect started during the
                // scan, the call still ends, but with an empty object.
                if(callbackContext != null && !this._connecting){
                    PluginResult result = new PluginResult(PluginResult.Status.OK, o);
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                } else {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject());
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if(callbackContext != null){
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
        } catch (BLEConnectionException e) {
            e.printStackTrace();
            if(callbackContext != null){
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
            }
        } finally {
            // Cleared in finally so a scan that fails with an exception does not block every later
            // getRooms. A call that found a scan running leaves the flag to that scan.
            if(scanning){
                this._scanningBusy = false;
            }
        }

    }

    /**
     * One try wraps the whole loop, so the first room that throws ends the loop. Example: for
     * rooms A, B and C where B throws, the array holds only A.
     */
    private JSONArray refreshRooms(){
        JSONArray a = new JSONArray();

        try {
            for (Room r: _rooms) {
                JSONObject o = toJRoom(r);

                a.put(o);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (BLEConnectionException e) {
            e.printStackTrace();
        }

        return a;
    }

    /**
     * Reads the room's identity and signal strength. Group details are added only when the room is
     * connected, and each group section stays an empty array otherwise.
     */
    private JSONObject toJRoom(Room r) throws JSONException, BLEConnectionException {
        JSONObject o = new JSONObject();
        o.put("uniqueId", r.getUniqueId());
        o.put("name", r.getRoomName());
        o.put("siteUniqueId", r.getSiteUniqueId());
        o.put("rssi", r.getRssi());

        // Read once, so all three sections use the same connection state even if the link drops
        // partway through.
        boolean isConnected = r.isConnected();
        o.put("isConnected", isConnected);

        JSONArray cgJA = new JSONArray();
        if(isConnected){
            for (ClimateGroup cg: r.getClimateGroups()) {

                JSONObject cgJ = new JSONObject();
                cgJ.put("name", cg.getName());
                cgJ.put("currentTemperature", cg.getCurrentTemperature());
                cgJ.put("baseSetPoint", cg.getBaseSetPoint());
                cgJ.put("userSetPoint", cg.getUserSetPoint());
                cgJ.put("userSetPointMin", cg.getUserSetPointMin());
                cgJ.put("userSetPointMax", cg.getUserSetPointMax());
                cgJ.put("userSetPointStepSize", cg.getUserSetPointStepSize());
                cgJ.put("setPointSettable", cg.isSetPointSettable());

                cgJA.put(cgJ);
            }
        }

        JSONArray lgJA = new JSONArray();
        if(isConnected){
            for (LightGroup lg: r.getLightGroups()) {

                JSONObject lgJ = new JSONObject();
                lgJ.put("lightStrength", lg.getLightStrength());
                lgJ.put("name", lg.getName());
                lgJ.put("isInDynamicControl", lg.isInDynamicControl());

                lgJA.put(lgJ);
            }
        }

        JSONArray sbJA = new JSONArray();
        if(isConnected){
            for (SunBlind b: r.getSunBlinds()) {

                JSONObject bJ = new JSONObject();
                bJ.put("name", b.getName());
                bJ.put("position", b.getPosition());
                bJ.put("rotationPosition", b.getRotationPosition());
                bJ.put("type", b.getSunblindType().equals(SunblindType.HORIZONTAL) ? 0 : 1); // 0 = horizontal, 1 = any other type
                // The enum's ordinal, which depends on the order of SunblindType's constants.
                bJ.put("itype", b.getSunblindType().ordinal());
                bJ.put("blocked", b.isBlocked());
                bJ.put("isInDynamicControl", b.isInDynamicControl());
                bJ.put("rotationSupported", b.sunblindRotationSupported());

                JSONArray pos = new JSONArray();
                // Copied into a JSON array of ints, in the order the blind returns them.
                for (int p:b.supportedPositions()) {
                    pos.put(p);
                }
                bJ.put("supportedPositions", pos);

                JSONArray rpos = new JSONArray();
                for (int p:b.supportedRotationPositions()) {
                    rpos.put(p);
                }
                bJ.put("supportedRotationPositions", rpos);

                sbJA.put(bJ);
            }
        }

        // Always present, so a client can read all three keys without checking; they are empty for
        // a disconnected room.
        o.put("lightGroups", lgJA);
        o.put("climateGroups", cgJA);
        o.put("sunBlinds", sbJA);

        return o;
    }
}
