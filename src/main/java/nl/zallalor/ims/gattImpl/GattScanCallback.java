/*
 * Passes every LE scan result to IMSControlImpl.roomScanResult, which filters and decodes it. The
 * user's RoomScanCallBack is kept here for roomScanResult to read while this scan is current. Scan
 * failures are only logged, so scanRooms then runs until its timeout or cancelScanning.
 */
package nl.zallalor.ims.gattImpl;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import nl.zallalor.ims.RoomScanCallBack;

@RequiresApi(api = Build.VERSION_CODES.N)
public class GattScanCallback extends ScanCallback {
    IMSControlImpl master;
    RoomScanCallBack roomScanCallBack;

    public GattScanCallback(IMSControlImpl master, RoomScanCallBack roomScanCallBack) {
        this.master = master;
        this.roomScanCallBack=roomScanCallBack;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        master.roomScanResult(callbackType, result);
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        Log.d(IMSControlImpl.TAG,"Failed");
    }
}
