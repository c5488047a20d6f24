/*
 * Splits a 16-bit value into two bytes, high byte first; for example, 300 gives {1, 44}.
 */
package gr.cytaza.tachograph.activities.tacho_read.cardreader;

/**
 * Turns numbers into bytes, most significant byte first, as the card commands (READ BINARY offset)
 * and the downloaded file headers (length) need them.
 */
public class BitConverter {

    public static byte[] getBytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
