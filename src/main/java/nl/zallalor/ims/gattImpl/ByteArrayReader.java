/*
 * Reads values in sequence from a byte array, moving a single cursor so each read starts where the
 * last one ended. Most multi-byte reads take the least significant byte first, but
 * readShortLittleEndian takes the high byte first. The fixed-width string and byte-array reads
 * always skip their full width.
 */
package nl.zallalor.ims.gattImpl;

public class ByteArrayReader {

    private byte[] data;
    private int index = 0;

    public ByteArrayReader(byte[] data){
        this.data = data;
    }

    /**
     * Masks to 0..255, so byte 0xFF gives 255, where readSignedByte gives -1.
     */
    public int readByte(){
        return data[index++] & 0xFF;
    }

    public byte[] readBytes(int length){
        if(index + length > data.length){
            throw new ArrayIndexOutOfBoundsException();
        }
        byte[] bytes = new byte[length];
        for(int a = 0; a < length; a++){
            bytes[a] = data[index++];
        }
        return bytes;
    }

    public int readSignedByte(){
        return data[index++];
    }

    public int readShort(){
        return (data[index++] & 0xFF) + ((data[index++] & 0xFF)   << 8);
    }

    public int readShortLittleEndian(){
        // Takes the first byte as the high byte, so 0x12,0x34 gives 0x1234 (4660).
        return ((data[index++] & 0xFF) << 8) + (data[index++] & 0xFF);
    }

    public int readInt(){
        // The top byte is shifted into the sign bit, so 0xFF,0xFF,0xFF,0xFF gives -1.
        return (data[index++] & 0xFF) + ((data[index++] & 0xFF) << 8) + ((data[index++] & 0xFF) << 16) + ((data[index++] & 0xFF) << 24);
    }

    public long readLong(){
        return (long)(data[index++] & 0xFF) + ((long)(data[index++] & 0xFF) << 8) + ((long)(data[index++] & 0xFF) << 16) + ((long)(data[index++] & 0xFF) << 24)
                + ((long)(data[index++] & 0xFF) << 32) + ((long)(data[index++] & 0xFF) << 40) + ((long)(data[index++] & 0xFF) << 48) + ((long)(data[index++] & 0xFF) << 56);
    }

    /**
     * Returns the bytes before the first zero within maxLength but always moves forward by
     * maxLength; with maxLength 8, "ab" followed by zeros returns "ab" and moves the cursor by 8.
     */
    public String readString(int maxLength){
        if(index + maxLength > data.length){
            throw new ArrayIndexOutOfBoundsException();
        }

        int stringIndex = 0;
        while(stringIndex < maxLength){
            if(data[index + stringIndex] == 0){
                break;
            }
            stringIndex++;
        }

        byte[] stringData = new byte[stringIndex];
        System.arraycopy(data, index, stringData, 0, stringIndex);
        index += maxLength;

        return new String(stringData);
    }

    /**
     * Same rules as readString, but returns the raw bytes before the first zero.
     */
    public byte[] readByteArray(int maxLength){
        if(index + maxLength > data.length){
            throw new ArrayIndexOutOfBoundsException();
        }

        int byteIndex = 0;
        while(byteIndex < maxLength){
            if(data[index + byteIndex] == 0){
                break;
            }
            byteIndex++;
        }

        byte[] byteData = new byte[byteIndex];
        System.arraycopy(data, index, byteData, 0, byteIndex);
        index += maxLength;
        return byteData;
    }

    @Override
    public String toString(){
        String text = "";
        for(int a = 0; a < data.length; a++){
            text = text + String.format("%02x", data[a]);
        }
        return text;
    }
}
