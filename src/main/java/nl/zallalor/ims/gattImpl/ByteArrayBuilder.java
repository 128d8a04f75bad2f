/*
 * Collects bytes in order and returns them as one array. Values wider than a byte are written
 * least significant byte first.
 */
package nl.zallalor.ims.gattImpl;

import java.util.LinkedList;

/**
 * Constructs a byte array byte by byte.
 */
public class ByteArrayBuilder {

    private LinkedList<Byte> data = new LinkedList<>();

    public void writeByte(int value){
        data.add((byte)(value & 0xFF));
    }

    /**
     * The byte cast keeps only the low 8 bits, so this stores the same byte that writeByte would.
     */
    public void writeSignedByte(int value){
        data.add((byte)value);
    }

    /**
     * Writes the low 16 bits little-endian, so 0x1234 adds 0x34 and then 0x12; any higher bits are
     * dropped.
     */
    public void writeShort(int value){
        data.add((byte)(value & 0xFF));
        data.add((byte)((value >> 8) & 0xFF));
    }

    public void writeInt(int value){
        data.add((byte)(value & 0xFF));
        data.add((byte)((value >> 8) & 0xFF));
        data.add((byte)((value >> 16) & 0xFF));
        data.add((byte)((value >> 24) & 0xFF));
    }

    public void writeLong(long value){
        data.add((byte)(value & 0xFF));
        data.add((byte)((value >> 8) & 0xFF));
        data.add((byte)((value >> 16) & 0xFF));
        data.add((byte)((value >> 24) & 0xFF));
        data.add((byte)((value >> 32) & 0xFF));
        data.add((byte)((value >> 40) & 0xFF));
        data.add((byte)((value >> 48) & 0xFF));
        data.add((byte)((value >> 56) & 0xFF));
    }

    /**
     * Copies the collected bytes into a new array and keeps the list, so later writes extend what
     * the next build returns.
     */
    public byte[] build(){
        byte[] bytes = new byte[data.size()];
        for(int a = 0; a < data.size(); a++){
            bytes[a] = data.get(a);
        }
        return bytes;
    }
}
