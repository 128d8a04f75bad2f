package nl.zallalor.ims.gattImpl;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import nl.zallalor.ims.BLEConnectionException;
import nl.zallalor.ims.Room;
import nl.zallalor.ims.SunBlind;
import nl.zallalor.ims.SunBlindRuntimeInfo;
import nl.zallalor.ims.SunblindType;

@RequiresApi(api = Build.VERSION_CODES.N)
public class SunBlindGattImpl extends SunBlind {

    private int rotationMin;
    private int rotationMax;
    private int positionStepSize;
    private int rotationStepSize;
    private int sunblindNumber;
    private boolean blocked = false;
    private IMSControlImpl master;


    protected SunBlindGattImpl(IMSControlImpl master, Room room, int sunblindNumber) {
        super(room, "", new int[]{}, new int[]{}, SunblindType.HORIZONTAL);
        this.sunblindNumber = sunblindNumber;
        this.master = master;
    }


    /**
     * Returns the stepSize of the sunblind in percent
     *
     * @return the stepSize in percent
     */
    public int getStepSize() {
        return positionStepSize;
    }

    /**
     * Checks if this sunblind is in blocked state
     *
     * @return true if the sunblind is in blocked state
     */
    @Override
    public boolean isBlocked() {
        return blocked;
    }


    /**
     * Returns the range of supported position values in percent
     *
     * @return range of supported controls as array of possible percentages
     */
    @Override
    public int[] supportedPositions() {
        synchronized (master) {
            if (positionStepSize != 0) {
                int divisions = (100 / positionStepSize);
                int[] retVal = new int[divisions + 1];
                for (int i = 0; i < divisions; i++)
                    retVal[i] = i * positionStepSize;
                retVal[divisions] = 100;

                return retVal;
            } else {
                return new int[0];
            }
        }
    }

    /**
     * Return whether rotation is supported for this sunblind
     *
     * @return true if supported, false if not
     */
    @Override
    public boolean sunblindRotationSupported() {
        return (rotationStepSize != 0);
    }

    /**
     * @return rotation range to which the orientation can be set.
     */
    @Override
    public int[] supportedRotationPositions() {
        synchronized (master) {
            if (!sunblindRotationSupported())
                return new int[0];

            int divisions = (rotationMax - rotationMin) / rotationStepSize;
            int[] retVal = new int[divisions + 1];
            for (int i = 0; i < divisions; i++)
                retVal[i] = rotationMin + i * rotationStepSize;
            retVal[divisions] = rotationMax;

            return retVal;
        }
    }

    /**
     * Set the sunblind to a given position.
     *
     * @param position value in percent; rounded up to the next supported position
     * @throws nl.zallalor.ims.BLEConnectionException if the connection is lost
     */
    @Override
    public void setPosition(int position) throws BLEConnectionException {
        room.checkIsConnected();
        synchronized (master) {
            inDynamicControl = false;
            for (int pos : supportedPositions()) {
                if (position <= pos) {
                    position = pos;
                    break;
                }
            }
            master.getConnectedState().addToCalls("ssetpos:" + sunblindNumber + ":" + position, this);

        }
    }

    /**
     * @param rotation the requested rotation; rounded up to the next supported rotation
     * @throws nl.zallalor.ims.BLEConnectionException if the connection is lost
     */
    @Override
    public void setRotation(int rotation) throws BLEConnectionException {
        if (!sunblindRotationSupported())
            return;

        room.checkIsConnected();
        synchronized (master) {
            inDynamicControl = false;
            for (int rot : supportedRotationPositions()) {
                if (rotation <= rot) {
                    rotation = rot;
                    break;
                }
            }
            master.getConnectedState().addToCalls("ssetrot:" + sunblindNumber + ":" + rotation, this);

        }
    }

    /**
     * Like setPosition(int) but with rotation feature
     *
     * @param position value in percent; rounded up to the next supported position
     * @param rotation the requested rotation; only sent if rotation is supported
     * @throws nl.zallalor.ims.BLEConnectionException if the connection is lost
     */

    @Override
    public void setPosition(int position, int rotation) throws BLEConnectionException{
        room.checkIsConnected();
        synchronized (master) {
            inDynamicControl = false;
            for (int pos : supportedPositions()) {
                if (position <= pos) {
                    position = pos;
                    break;
                }
            }
            master.getConnectedState().addToCalls("ssetpos:" + sunblindNumber + ":" + position, this);
            if (sunblindRotationSupported()) {
                for (int rot : supportedRotationPositions()) {
                    if (rotation <= rot) {
                        rotation = rot;
                        break;
                    }
                }
                master.getConnectedState().addToCalls("ssetrot:" + sunblindNumber + ":" + rotation, this);
            }
        }

    }

    @Override
    public void setToDynamicControl() throws BLEConnectionException {
        room.checkIsConnected();
        synchronized (master) {
            master.getConnectedState().addToCalls("ssetauto:" + sunblindNumber, this);

        }
    }


    void setReceivedAuto(boolean inDynamic) {
        this.inDynamicControl = inDynamic;
    }

    void setReceivedBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    void setReceivedName(String name) {
        this.name = name;
    }

    void setReceivedPosition(int position) {
        synchronized (master) {
            this.position = position;
        }
    }

    void setReceivedPositionStepSize(int stepSize) {
        this.positionStepSize = stepSize;
    }

    void setReceivedRotation(int rotation) {
        synchronized (master) {
            this.rotationPosition = rotation;
        }
    }

    void setReceivedRotationStepSize(int rotationStepSize) {
        this.rotationStepSize = rotationStepSize;
    }

    void setReceivedRotationMin(int rotationMin) {
        this.rotationMin = rotationMin;
    }

    void setReceivedRotationMax(int rotationMax) {
        this.rotationMax = rotationMax;
    }

    void setReceivedType(SunblindType type) {
        this.sunblindType = type;
    }

    @NonNull
    @Override
    public String toString() {
        return name + "\n" +
                "      Type: " + sunblindType + "\n" +
                "      Blocked: " + (blocked ? "Yes" : "No") + "\n" +
                "      Position: " + position + "\n" +
                "      Position step size: " + positionStepSize + "\n" +
                "      Rotation: " + rotationPosition + "\n" +
                "      Rotation step size: " + rotationStepSize + "\n" +
                "      Automatic: " + (inDynamicControl ? "Yes" : "No");
    }

    @Override
    public void stop() throws BLEConnectionException {
        master.getConnectedState().addToCalls("sstop:" + sunblindNumber, this);
    }

    public void setRunTimeInfo(SunBlindRuntimeInfo runTimeInfo) {
        synchronized (master) {
            this.runTimeInfo = runTimeInfo;
        }
    }
}
