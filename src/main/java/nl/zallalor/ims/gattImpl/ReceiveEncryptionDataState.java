package nl.zallalor.ims.gattImpl;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import no.nordicsemi.android.ble.data.Data;

@RequiresApi(api = Build.VERSION_CODES.N)
class ReceiveEncryptionDataState extends AMessageState {

    private byte[] encryptedKey;

    public ReceiveEncryptionDataState(IMSControlImpl manager) {
        super(manager);
    }

    @Override
    public void receiveMessage(BluetoothDevice device, Data response) {
        byte[] data = response.getValue();

        data = Base64.decode(data, Base64.DEFAULT);

        // The server response includes both the initiation vector and the session key.
        // The initiation vector (IV) is always 16 bytes, which is the block size for AES.
        // The session key is always 32 bytes for 256-bit AES. A shorter response is refused.
        if (data.length < 16 + 32) {
            Log.e("ckims", "Invalid length: initiation vector and session key must be 16 and 32 bytes long respectively.");
            manager.connectionFail();
            return;
        }
        final byte[] iv = Arrays.copyOfRange(data, 0, 16);
        encryptedKey = Arrays.copyOfRange(data, 16, 16 + 32);

        // Create a Cipher instance for AES/CBC/NoPadding
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

            // Create the IvParameterSpec using the IV
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            // Initialize the cipher with the key and IV for decryption
            cipher.init(Cipher.DECRYPT_MODE, manager.getEncryptionKey(), ivParameterSpec);

            // Decrypt the encoded encrypted key
            cipher.doFinal(encryptedKey);
            nextState();

        } catch (Exception e) {
            e.printStackTrace();
            manager.connectionFail();
        }

    }

}
