/*
 * Answers the room's challenge during the CONNECTING stage. The received value is Base64-decoded,
 * encrypted with the AES key from the security token, Base64-encoded and written back. The write
 * callback then calls nextState, which moves the link to AUTHENTICATE. An exception anywhere in
 * these steps drops the connection through connectionFail.
 */
package nl.zallalor.ims.gattImpl;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.util.Arrays;

import javax.crypto.Cipher;

import no.nordicsemi.android.ble.data.Data;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ConnectingState extends  AMessageState{
    public ConnectingState(IMSControlImpl manager) {
        super(manager);
    }

    @Override
    public void receiveMessage(BluetoothDevice device, Data data) {
            byte[] byteData = Base64.decode(data.getValue(), Base64.DEFAULT);
        Log.d(IMSControlImpl.TAG,"Decoded nonce: " + Arrays.toString(byteData));
        try {
            // ECB without padding needs the decoded nonce to be a multiple of 16 bytes; any other
            // length makes doFinal throw, and the connection then fails.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, manager.getEncryptionKey());
            byteData = Base64.encode(cipher.doFinal(byteData), Base64.DEFAULT);
            Log.d(IMSControlImpl.TAG,"Encrypted nonce: " + Arrays.toString(byteData));
            manager.getIMSBleManager().writeCharacteristic(byteData, (sentTo, sentData) -> nextState());
        }catch (Exception e){
            e.printStackTrace();
            manager.connectionFail();
        }

    }
}
