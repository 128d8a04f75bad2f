/*
 * Abstract entry point for room control. A static factory loads an implementation class by name
 * and caches one instance per type string. Each instance holds settings in protected fields for
 * subclasses: the signal-strength cutoff, an ordered list of 16-byte security tokens, whether
 * unconnectable rooms are reported, and the connect time-out. Scanning, cancelling a scan and
 * reporting the connected room are left to subclasses.
 */
package nl.zallalor.ims;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public abstract class IMSControl {
	/**
	 * This cache is keyed by the type string passed to getInstance(String, Context), and no code
	 * here removes entries from it.
	 */
	private static HashMap<String, IMSControl> instances = new HashMap<>();
	protected Context context;
	protected int rssiCutoff = -85;
	/**
	 * This list is ordered, and both add methods keep out a second token with equal contents.
	 */
	protected LinkedList<byte[]> securityTokens = new LinkedList<>();
	protected boolean reportUnconnectableRooms;
	protected int connectTimeOut = 10;
	
	protected IMSControl() {
	}
	
	/**
	 * Example: type "Foo" loads nl.zallalor.ims.FooImpl.IMSControlImpl. The context is used
	 * only when the type is first created, and later calls return the cached instance.
	 */
	public static IMSControl getInstance(String type, Context context) throws Exception {
		IMSControl imsControl = instances.get(type);
		if(imsControl == null ) {
			imsControl = getInstance((Class<? extends IMSControl>)Class.forName("nl.zallalor.ims."+type+"Impl.IMSControlImpl"), context);
			instances.put(type, imsControl);
		}
		return imsControl;
	}
	
	public static IMSControl getInstance(Class<? extends IMSControl> imsControlImplClass, Context context) throws Exception{
		// The class must declare a constructor that takes only a Context. Reflection failures
		// propagate as the declared Exception.
		Constructor<? extends IMSControl> constructor = imsControlImplClass.getDeclaredConstructor(Context.class);
		return constructor.newInstance(new Object[]{context});
	}
	
	public abstract List<Room> scanRooms(int numberOfSecondsScan, RoomScanCallBack  roomScanCallBack) throws BLEConnectionException;
	
	/**
	 * Behaves the same as passing a null callback.
	 */
	public List<Room> scanRooms(int numberOfSecondsScan) throws BLEConnectionException {
		return scanRooms(numberOfSecondsScan, null);
	}

	public abstract void cancelScanning();
	
	public void setRSSICutoff(int rssiCutoff) {
		this.rssiCutoff = rssiCutoff;
		
	}
	
	public int getRssiCutoff() {
		return this.rssiCutoff;
		
	}
	
	public abstract Room getConnectedRoom();
	
	/**
	 * A token of any length other than 16 throws an unchecked RuntimeException rather than
	 * BadTokenException. A token with equal contents that is already present is ignored; otherwise
	 * the token is appended.
	 */
	public void addSecurityToken(byte[] securityToken) throws BadTokenException {
		if(securityToken.length != 16) {
			throw new RuntimeException("Invalid token length should be 16 bytes");
		}
		if(securityTokens.stream().noneMatch(token -> Arrays.equals(token, securityToken))){
			securityTokens.add(securityToken);
		}	
	}
	
	/**
	 * Moves the token to index pos, counted after any equal token has been removed: with [A, B,
	 * C], adding C at 0 gives [C, A, B]. A pos beyond the list size throws
	 * IndexOutOfBoundsException after the removal step. No length check is made here.
	 */
	public void addSecurityToken(byte[] securityToken, int pos)	{
		securityTokens.removeIf(token -> Arrays.equals(token, securityToken));
		securityTokens.add(pos, securityToken);
	}
	
	public void removeSecurityToken(byte[] securityToken) {
		securityTokens.removeIf(token -> Arrays.equals(token, securityToken));
	}
	
	public void setReportUnconnectableRooms(boolean reportUnconnectableRooms) {
		this.reportUnconnectableRooms = reportUnconnectableRooms;
	}

	public boolean getReportUnconnectableRooms() {
		return this.reportUnconnectableRooms ;
	}
	
	public void setConnectTimeOut(int connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}

	public int getConnectTimeOut() {
		return this.connectTimeOut ;
	}
}
