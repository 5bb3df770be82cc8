import java.io.EOFException;

/**
 * A byte buffer for saved data. Values are written with the write methods and read back in the
 * same order, using the DataOutput encoding (int = 4 bytes big-endian, boolean = 1 byte). A read
 * past the end throws EOFException.
 */
public final class Record {

    private byte[] data;
    private int size;
    private int pos;

    /** Wraps bytes read from storage; reading starts at the first byte. */
    Record(byte[] bytes) {
        // The array is used as given, not copied, and pos starts at its first byte.
        data = bytes;
        size = bytes.length;
    }

    private Record() {
        // Starts at 16 bytes. writeByte doubles the array when it is full, so size never exceeds
        // data.length.
        data = new byte[16];
    }

    /** A new empty buffer to write into. */
    public static Record create() {
        return new Record();
    }

    /** The bytes written so far. */
    byte[] toByteArray() {
        byte[] out = new byte[size];
        System.arraycopy(data, 0, out, 0, size);
        return out;
    }

    public void writeByte(int value) {
        if (size == data.length) {
            byte[] grown = new byte[size * 2];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        // The cast keeps only the low 8 bits, so writeInt's shifted values need no mask.
        data[size++] = (byte) value;
    }

    public void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    public void writeInt(int value) {
        writeByte(value >> 24);
        writeByte(value >> 16);
        writeByte(value >> 8);
        writeByte(value);
    }

    public byte readByte() throws EOFException {
        if (pos >= size) {
            throw new EOFException();
        }
        return data[pos++];
    }

    public boolean readBoolean() throws EOFException {
        return readByte() != 0;
    }

    public int readInt() throws EOFException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // The mask undoes the byte's sign extension. Without it, a byte like 0x80 would set
            // every higher bit of value.
            value = (value << 8) | (readByte() & 0xFF);
        }
        return value;
    }
}
