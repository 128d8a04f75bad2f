package nl.zallalor.ims.gattImpl;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import nl.zallalor.ims.SunBlindRuntimeInfo;
import nl.zallalor.ims.SunblindType;

import no.nordicsemi.android.ble.data.Data;

@RequiresApi(api = Build.VERSION_CODES.N)
public class ConnectedState extends AMessageState {

    // Carriage return
    private static final byte MESSAGE_START = 13;
    // Line feed
    private static final byte MESSAGE_END = 10;

    private final LinkedHashMap<String, Object> bluetoothCalls = new LinkedHashMap<>();


    public ConnectedState(IMSControlImpl manager){
        super(manager);
    }

    @Override
    void receiveMessage(BluetoothDevice device, Data data) {
        String message = new String(Arrays.copyOfRange(data.getValue(), 1, data.getValue().length - 1));
        String[] contents = message.split(":");
        String sender = bluetoothCalls.keySet().stream().filter(s -> s.contains(contents[0])).findFirst().orElse(null);
        if(sender == null){
            return;
        }
        Log.d("ckims", "Received message from connection: " + message + " - sent: " + sender);

        // Check if the message was okay
        if (!contents[contents.length - 1].equals("OK")) {
            Log.e("ckims", "Message not ok");
            bluetoothCalls.remove(sender);
            if (bluetoothCalls.isEmpty()) {
                manager.notifySucces();
            }
            return;
        }

        RoomGattImpl room = manager.getConnectedRoomInternal();

        switch (contents[0]) {

            // Handles a message containing a list of light groups
            case Commands.GET_LIGHT_GROUPS_CMD:
                room.setLightGroups(new ArrayList<>());

                for (int a = 0; a < Integer.parseInt(contents[1]); a++) {
                    room.getRawLightGroups().add(new LightGroupGattImpl(manager, room, a));
                    addToCalls(Commands.GET_LIGHT_GROUP_NAME_CMD + ":" + a,room.getRawLightGroups().get(a));
                    addToCalls(Commands.GET_LIGHT_GROUP_VALUE_CMD + ":" + a, room.getRawLightGroups().get(a));
                    addToCalls(Commands.GET_LIGHT_GROUP_AUTO_CMD + ":" + a, room.getRawLightGroups().get(a));
                    addToCalls(Commands.GET_LIGHT_GROUP_BLOCKED_CMD + ":" + a, room.getRawLightGroups().get(a));
                }
                break;

            // Applies the received light group name
            case Commands.GET_LIGHT_GROUP_NAME_CMD:
                LightGroupGattImpl group = getObjectFromBuffer(sender, LightGroupGattImpl.class);
                group.setLightGroupName(contents[2].replace("V+", "Verlichting").replace("v+", "verlichting"));
                break;

            // Applies a light value to a light group
            case Commands.GET_LIGHT_GROUP_VALUE_CMD:
            case Commands.SET_LIGHT_GROUP_VALUE_CMD:
                getObjectFromBuffer(sender, LightGroupGattImpl.class).setReceivedLightStrength(Integer.parseInt(contents[2]));
                break;

            // Applies the blocked setting for a light group
            case Commands.GET_LIGHT_GROUP_BLOCKED_CMD:
                boolean blocked = (Integer.parseInt(contents[2]) == 1);
                getObjectFromBuffer(sender, LightGroupGattImpl.class).setBlocked(blocked);
                break;

            // Applies the dynamic state for a light group
            case Commands.GET_LIGHT_GROUP_AUTO_CMD:
                boolean dynamicState = (Integer.parseInt(contents[2]) == 1);
                getObjectFromBuffer(sender, LightGroupGattImpl.class).setDynamicState(dynamicState);
                break;

            // Set the dynamics to enabled
            case Commands.SET_LIGHT_GROUP_AUTO_CMD:
                getObjectFromBuffer(sender, LightGroupGattImpl.class).setDynamicState(true);
                break;

            // Handles a message containing the list of climate groups
            case Commands.GET_CLIMATE_GROUPS_CMD:
                room.setClimateGroups(new ArrayList<>());
                for (int a = 0; a < Integer.parseInt(contents[1]); a++) {
                    room.getRawClimateGroups().add(new ClimateGroupGattImpl(manager, room, a));
                    addToCalls(Commands.GET_CLIMATE_GROUP_NAME_CMD + ":" + a,room.getRawClimateGroups().get(a));
                    addToCalls(Commands.GET_CLIMATE_GROUP_TEMPERATURE_AND_HUMIDITY_CMD+ ":" + a, room.getRawClimateGroups().get(a));
                    addToCalls(Commands.GET_CLIMATE_GROUP_CO2_CMD+ ":" + a, room.getRawClimateGroups().get(a));
                    addToCalls(Commands.GET_CLIMATE_GROUP_MIN_MAX_STEP_CMD + ":" + a, room.getRawClimateGroups().get(a));
                    addToCalls(Commands.GET_CLIMATE_GROUP_BASE_SETPOINT_CMD+ ":" + a, room.getRawClimateGroups().get(a));
                    addToCalls(Commands.GET_CLIMATE_GROUP_SETPOINT_CMD + ":" + a, room.getRawClimateGroups().get(a));
                    addToCalls(Commands.GET_CLIMATE_GROUP_BLOCKED_CMD + ":" + a, room.getRawClimateGroups().get(a));
                    addToCalls(Commands.GET_CLIMATE_GROUP_AUTO_CMD + ":" + a, room.getRawClimateGroups().get(a));
                }
                break;

            // Applies the received climate group's name
            case Commands.GET_CLIMATE_GROUP_NAME_CMD:
                getObjectFromBuffer(sender, ClimateGroupGattImpl.class).setReceivedName(contents[2]);
                break;

            // Sets the temperature and humidity of the climate group
            case Commands.GET_CLIMATE_GROUP_TEMPERATURE_AND_HUMIDITY_CMD:
                ClimateGroupGattImpl measuredGroup = getObjectFromBuffer(sender, ClimateGroupGattImpl.class);
                measuredGroup.setReceivedTemperature(Double.parseDouble(contents[2]) / 10.0D);
                measuredGroup.setReceivedRelativeHumidity(Integer.parseInt(contents[3]));
                break;

            // Sets the CO2 level of the climate group
            case Commands.GET_CLIMATE_GROUP_CO2_CMD:
                getObjectFromBuffer(sender, ClimateGroupGattImpl.class).setReceivedCO2(Integer.parseInt(contents[2]));
                break;

            // Sets the current setpoint for temperature for the climate group
            case Commands.GET_CLIMATE_GROUP_SETPOINT_CMD:
            case Commands.SET_CLIMATE_GROUP_SETPOINT_CMD:
                getObjectFromBuffer(sender, ClimateGroupGattImpl.class).setReceivedSetpoint(Integer.parseInt(contents[2]));
                break;

            // Sets the climate group min, max and step size
            case Commands.GET_CLIMATE_GROUP_MIN_MAX_STEP_CMD:
                ClimateGroupGattImpl setpointRangeGroup = getObjectFromBuffer(sender, ClimateGroupGattImpl.class);
                setpointRangeGroup.setReceivedUserSetpointMin(Integer.parseInt(contents[2]));
                setpointRangeGroup.setReceivedUserSetpointMax(Integer.parseInt(contents[3]));
                setpointRangeGroup.setReceivedUserSetpointStepSize(Double.parseDouble(contents[4])/10.0D);
                break;

            // Sets the base setpoint for the climate group
            case Commands.GET_CLIMATE_GROUP_BASE_SETPOINT_CMD:
                getObjectFromBuffer(sender, ClimateGroupGattImpl.class).setReceivedBaseSetpoint(Double.parseDouble(contents[2]));
                break;

            // Applies the received climate group blocked setting
            case Commands.GET_CLIMATE_GROUP_BLOCKED_CMD:
                getObjectFromBuffer(sender, ClimateGroupGattImpl.class).setReceivedBlocked(Integer.parseInt(contents[2]) == 1);
                break;

            // Applies the automatic setting of a climate group
            case Commands.GET_CLIMATE_GROUP_AUTO_CMD:
                getObjectFromBuffer(sender, ClimateGroupGattImpl.class).setReceivedAutomatic(Integer.parseInt(contents[2]) == 1);
                break;

            // Sets the dynamic temperature control to enabled
            case Commands.SET_CLIMATE_GROUP_AUTO_CMD:
                getObjectFromBuffer(sender, ClimateGroupGattImpl.class).setReceivedAutomatic(true);
                break;

            // Sets the list of sunblinds in the room
            case Commands.GET_SUN_BLINDS_CMD:
                room.setSunBlinds(new ArrayList<>());
                for (int a = 0; a < Integer.parseInt(contents[1]); a++) {
                    room.getRawSunBlinds().add(new SunBlindGattImpl(manager, room, a));
                    addToCalls(Commands.GET_SUN_BLIND_NAME_CMD + ":" + a, room.getRawSunBlinds().get(a));
                    addToCalls(Commands.GET_SUN_BLIND_TYPE_CMD + ":" + a, room.getRawSunBlinds().get(a));
                    addToCalls(Commands.GET_SUN_BLIND_BLOCKED_CMD + ":" + a, room.getRawSunBlinds().get(a));
                    addToCalls(Commands.GET_SUN_BLIND_POSITION_CMD + ":" + a, room.getRawSunBlinds().get(a));
                    addToCalls(Commands.GET_SUN_BLIND_POSITION_STEP_SIZE_CMD + ":" + a, room.getRawSunBlinds().get(a));
                    addToCalls(Commands.GET_SUN_BLIND_ROTATION_CMD + ":" + a, room.getRawSunBlinds().get(a));
                    addToCalls(Commands.GET_SUN_BLIND_ROTATION_STEP_SIZE_CMD + ":" + a, room.getRawSunBlinds().get(a));
                    addToCalls(Commands.GET_SUN_BLIND_RUNTIME_INFO + ":" + a, room.getRawSunBlinds().get(a));
                    addToCalls(Commands.GET_SUN_BLIND_ROTATION_MIN + ":" + a, room.getRawSunBlinds().get(a));
                    addToCalls(Commands.GET_SUN_BLIND_ROTATION_MAX + ":" + a, room.getRawSunBlinds().get(a));
                }
                break;

            // Applies the received sunblinds name
            case Commands.GET_SUN_BLIND_NAME_CMD:
                getObjectFromBuffer(sender, SunBlindGattImpl.class).setReceivedName(contents[2]);
                break;

            // Applies the received sunblinds type
            case Commands.GET_SUN_BLIND_TYPE_CMD:
                getObjectFromBuffer(sender, SunBlindGattImpl.class).setReceivedType(SunblindType.fromInteger(Integer.parseInt(contents[2])));
                break;

            // Applies the blocked setting of the sunblind
            case Commands.GET_SUN_BLIND_BLOCKED_CMD:
                boolean rBlocked = (Integer.parseInt(contents[2]) == 1);
                getObjectFromBuffer(sender, SunBlindGattImpl.class).setReceivedBlocked(rBlocked);
                break;

            // Applies the received sunblind position
            case Commands.GET_SUN_BLIND_POSITION_CMD:
                getObjectFromBuffer(sender, SunBlindGattImpl.class).setReceivedPosition(Integer.parseInt(contents[2]));
                break;

            // Applies the received sunblind position step size
            case Commands.GET_SUN_BLIND_POSITION_STEP_SIZE_CMD:
                getObjectFromBuffer(sender, SunBlindGattImpl.class).setReceivedPositionStepSize(Integer.parseInt(contents[2]));
                break;

            // Applies the received rotation of the sunblind slats
            case Commands.GET_SUN_BLIND_ROTATION_CMD:
                getObjectFromBuffer(sender, SunBlindGattImpl.class).setReceivedRotation(Integer.parseInt(contents[2]));
                break;

            // Applies the received rotation step size of the sunblind slats
            case Commands.GET_SUN_BLIND_ROTATION_STEP_SIZE_CMD:
                getObjectFromBuffer(sender, SunBlindGattImpl.class).setReceivedRotationStepSize(Integer.parseInt(contents[2]));
                break;

            // Applies the received auto setting of the sunblind
            case Commands.GET_SUN_BLIND_AUTO_CMD:
                boolean auto = (Integer.parseInt(contents[2]) == 1);
                getObjectFromBuffer(sender, SunBlindGattImpl.class).setReceivedAuto(auto);
                break;

            // Set the automatic setting to enabled
            case Commands.SET_SUN_BLIND_AUTO_CMD:
                getObjectFromBuffer(sender, SunBlindGattImpl.class).setReceivedAuto(true);
                break;

            // Applies the received runtime info of the sunblind
            case Commands.GET_SUN_BLIND_RUNTIME_INFO:
                SunBlindGattImpl sunBlind = getObjectFromBuffer(sender, SunBlindGattImpl.class);
                System.out.println("Set runtime info");
                sunBlind.setRunTimeInfo(new SunBlindRuntimeInfo(message));
                break;

            // Applies the received rotation minimum setting of the sunblind
            case Commands.GET_SUN_BLIND_ROTATION_MIN:
                getObjectFromBuffer(sender, SunBlindGattImpl.class).setReceivedRotationMin(Integer.parseInt(contents[2]));
                break;

            // Applies the received rotation maximum setting of the sunblind
            case Commands.GET_SUN_BLIND_ROTATION_MAX:
                getObjectFromBuffer(sender, SunBlindGattImpl.class).setReceivedRotationMax(Integer.parseInt(contents[2]));
                break;
        }

        // Remove the setting from the buffer
        bluetoothCalls.remove(sender);

        // If the buffer is empty, the client has already gathered all information
        Log.d("ckims", "" + bluetoothCalls.isEmpty());
        bluetoothCalls.forEach((k, v) -> Log.d("ckims", k));
        if (bluetoothCalls.isEmpty()) {
            manager.notifySucces();
        }

    }


    /**
     * Adds a message to the buffer.
     */
    void addToCalls(String s, Object o){
        bluetoothCalls.put(s, o);
        manager.getIMSBleManager().writeCharacteristic(toCommandMessage(s.getBytes()), null);
    }

    /**
     * Clears the buffer.
     */
    void clearBuffer(){
        bluetoothCalls.clear();
    }


    /**
     * Wraps the byte array in a start and an end byte.
     */
    private static byte[] toCommandMessage(byte[] message) {
        byte[] data = new byte[message.length+2];
        data[0] = MESSAGE_START;
        data[data.length-1] = MESSAGE_END;
        System.arraycopy(message, 0, data, 1, message.length);
        return data;
    }

    /**
     * Retrieves a value from a buffer and removes it from the buffer.
     */
    private <T> T getObjectFromBuffer(String key, @NonNull Class<T> cls) {
        T t = cls.cast(bluetoothCalls.get(key));
        bluetoothCalls.remove(key);
        return t;
    }
}
