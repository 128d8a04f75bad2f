/*
 * Base for the states that handle replies from the device. Each state shares one IMSControlImpl
 * and handles incoming data in receiveMessage, and nextState asks the manager to move to its next
 * state.
 */
package nl.zallalor.ims.gattImpl;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import androidx.annotation.RequiresApi;

import no.nordicsemi.android.ble.data.Data;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public abstract class AMessageState {

    protected IMSControlImpl manager;

    AMessageState(IMSControlImpl manager){
        this.manager = manager;
    }

    void nextState(){
         manager.nextState();
    }

    abstract void receiveMessage(BluetoothDevice device, Data data);
}
