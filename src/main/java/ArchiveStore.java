/*
 * Keeps a fixed number of slots in one MIDP record store, plus a scratch byte buffer, all in
 * static state shared by every caller. setStoreName must run first, since every store call opens
 * the store by that name. setArchiveAmount then fills an empty store with that many records, each
 * a single 0xFF byte marking an empty slot, and can rebuild a store whose count differs. Each
 * read, write or reset opens the store, acts on one record by its ID and closes it again, so no
 * handle is kept between calls. The write methods fill the buffer little-endian, and toShort and
 * toInt decode that same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class ArchiveStore {

    /**
     * Name used by every open and delete; null until setStoreName runs.
     */
    private static String storeName = null;
    /**
     * Set by setArchiveAmount even when the store could not be brought to that count; only
     * getArchiveAmount reads it.
     */
    private static byte archiveAmount = 0;
    private static byte[] buffer;
    /**
     * Next free slot in buffer; initBuffer resets it to 0 and each write method advances it.
     */
    private static short bufferPos = 0;

    public static void setStoreName(String aStoreName) {
        storeName = aStoreName;
    }

    /**
     * archiveAmount is set before any store work, and any exception is printed and swallowed, so
     * callers get no sign of failure.
     */
    public static void setArchiveAmount(byte anArchiveAmount, boolean recreate) {
        archiveAmount = anArchiveAmount;
        RecordStore rs = null;
        try {
            // A single 0xFF byte is the empty-slot content, the same one emptyArchiveRecord
            // writes.
            byte[] b = {(byte) 0xFF};
            rs = RecordStore.openRecordStore(storeName, true);
            // A new or empty store gets anArchiveAmount records; on a new store the first record
            // ID is 1, so slot IDs run from 1 to the amount, e.g. 1 to 4 for an amount of 4.
            if (rs.getNumRecords() == 0) {
                for (byte i = 0; i < anArchiveAmount; i++) {
                    rs.addRecord(b, 0, b.length);
                }
                rs.closeRecordStore();
            } else if (rs.getNumRecords() != anArchiveAmount) {
                if (recreate) {
                    rs.closeRecordStore();
                    // Deleting and reopening with create true starts ID numbering anew, which
                    // deleting records one by one would not.
                    RecordStore.deleteRecordStore(storeName);
                    rs = RecordStore.openRecordStore(storeName, true);
                    for (byte i = 0; i < anArchiveAmount; i++) {
                        rs.addRecord(b, 0, b.length);
                    }
                    rs.closeRecordStore();
                } else {
                    System.out.println("SetArchiveAmount Error: RecordStore.getNumRecords() != " + anArchiveAmount);
                    rs.closeRecordStore();
                }
            } else {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            System.out.println("SetArchiveAmount Error:" + ex.toString());
        }
    }

    public static void deleteArchive() {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception ex) {
            System.out.println("DeleteArchive Error:" + ex.toString());
        }
    }

    public static byte getArchiveAmount() {
        return archiveAmount;
    }

    public static String getStoreName() {
        return storeName;
    }

    /**
     * The byte-by-byte copy through DataOutputStream yields the same bytes as data. The store is
     * opened without create, so a missing store ends in the catch and false. index is a record ID
     * and must name an existing record; true comes back only after setRecord and close both
     * succeed.
     */
    public static boolean writeRecord(byte[] data, byte index) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < data.length; i++) {
                dos.writeByte(data[i]);
            }
            byte[] b = baos.toByteArray();
            dos.close();
            baos.close();
            rs = RecordStore.openRecordStore(storeName, false);
            rs.setRecord(index, b, 0, b.length);
            rs.closeRecordStore();
            return true;
        } catch (Exception ex) {
            System.out.println("SetArchiveRecordByte Error:" + ex.toString() + " Index:" + index);
            closeStore(rs);
            return false;
        }
    }

    /**
     * Returns the first length bytes of record index, or null on any failure. A record shorter
     * than length makes readByte hit the end of the stream: reading 4 bytes from an empty slot
     * holding just 0xFF gives null, not a padded array. Longer records are cut to length.
     */
    public static byte[] readRecord(byte index, int length) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);

            byte[] data = rs.getRecord(index);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            byte[] b = new byte[length];
            for (int i = 0; i < b.length; i++) {
                b[i] = dis.readByte();
            }

            bais.close();
            dis.close();
            rs.closeRecordStore();
            return b;
        } catch (Exception ex) {
            System.out.println("GetArchiveRecordByte Error:" + ex.toString() + " Index:" + index + " Length:" + length);
            closeStore(rs);
        }
        return null;
    }

    /** Closes a store that a failed read or write left open; null or closed stores are skipped. */
    private static void closeStore(RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Resets one slot to the single 0xFF byte; errors are printed and the store is closed if it
     * was opened.
     */
    public static void emptyArchiveRecord(byte index) {
        RecordStore rs = null;
        try {
            byte[] b = {(byte) 0xFF};
            rs = RecordStore.openRecordStore(storeName, false);
            rs.setRecord(index, b, 0, b.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("EmptyArchiveRecord Error:" + ex.toString());
            closeStore(rs);
        }
    }

    // Reads the record at sourceIndex with the given length and writes it to the record at
    // targetIndex
    public static void copyRecord(byte sourceIndex, short length, byte targetIndex) {
        // If the read fails, null is passed on, and writeRecord reports failure without changing
        // the record at targetIndex.
        byte[] b = readRecord(sourceIndex, length);
        writeRecord(b, targetIndex);
    }

    /**
     * Drops any previous buffer, starts a new zero-filled one of bSize bytes and sets writing back
     * to position 0.
     */
    public static void initBuffer(int bSize) {
        clearBuffer();
        buffer = new byte[bSize];
        bufferPos = 0;
    }

    public static void clearBuffer() {
        if (buffer != null) {
            buffer = null;
        }
    }

    public static byte[] getBuffer() {
        return buffer;
    }

    /**
     * No bound check: writes past the size given to initBuffer throw
     * ArrayIndexOutOfBoundsException, and calls before initBuffer hit a null buffer.
     */
    public static void writeByte(byte value) {
        buffer[bufferPos++] = value;
    }

    // Little-endian
    public static void writeShort(short value) {
        buffer[bufferPos++] = (byte) (value & 255);
        buffer[bufferPos++] = (byte) ((value >> 8) & 255);
    }
    
    /**
     * Low byte first, so 0x12345678 is stored as 78 56 34 12, the order toInt reads back.
     */
    public static void writeInt(int value) {
        buffer[bufferPos++] = (byte) (value & 255);
        buffer[bufferPos++] = (byte) ((value >> 8) & 255);
        buffer[bufferPos++] = (byte) ((value >> 16) & 255);
        buffer[bufferPos++] = (byte) ((value >> 24) & 255);
    }

    /**
     * b1 is the low byte and b2 the high one, as writeShort writes them. Masking b1 with 255 stops
     * its sign bits from filling the high byte, so bytes 0xFF, 0x00 give 255 rather than -1, and
     * 0x34, 0x12 give 0x1234.
     */
    public static short toShort(byte b1, byte b2) {
        return (short) ((b1 & 255) | ((b2 << 8) & 65280));
    }
    
    /**
     * Reverses writeInt: b1 is the lowest byte and b4 the highest, each masked so that sign
     * extension of one byte cannot spill into the others.
     */
    public static int toInt(byte b1, byte b2, byte b3, byte b4) {
        return ((b1 & 255) | ((b2 << 8) & 65280) | ((b3 << 16) & 16711680) | ((b4 << 24) & 0xFF000000));
    }
}
