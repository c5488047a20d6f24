// Stand-in for the ACS smart-card reader library: a one-slot USB card reader that answers the
// app's APDUs (SELECT EF by FID, SELECT DF by name, READ BINARY) from a driver-card image. The
// image comes from a test (Reader.setCard); the reader holds no card data of its own.
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Every Reader shares one static card image, set from tests, so the slot arguments are ignored.
 * Only SELECT and READ BINARY are answered, and any other instruction gives 6D00. The reader
 * itself holds only whether it is opened and powered, the protocol, the directory and the selected
 * file, and reset clears all but opened on open, close, power and a missing card.
 */
public class Reader {

    public static final int CARD_UNKNOWN = 0;
    public static final int CARD_ABSENT = 1;
    private static final int CARD_PRESENT = 2;
    public static final int CARD_SPECIFIC = 3;

    public static final int CARD_WARM_RESET = 2;

    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;

    private static final byte[] TACHO_DF_NAME = {(byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F};
    private static final int EF_ICC = 0x0002;
    private static final int EF_IC = 0x0005;

    private static volatile Map<Integer, byte[]> card;

    private final UsbManager manager;
    private boolean opened;
    private boolean powered;
    private int protocol;
    private boolean inTachoDf;
    private Integer currentEf;

    public Reader(UsbManager manager) {
        this.manager = manager;
    }

    /**
     * Inserts a card: its files by FID (MF files 0002 and 0005, the rest in the tachograph DF).
     * null removes the card.
     */
    public static void setCard(Map<Integer, byte[]> files) {
        card = files == null ? null : new HashMap<>(files);
    }

    /** Reads a card image in the app's upload format: FID (2) | 00 | length (2) | data, repeated. */
    public static Map<Integer, byte[]> readImage(byte[] image) {
        Map<Integer, byte[]> files = new HashMap<>();
        int i = 0;
        while (i + 5 <= image.length) {
            int fid = ((image[i] & 0xFF) << 8) | (image[i + 1] & 0xFF);
            int len = ((image[i + 3] & 0xFF) << 8) | (image[i + 4] & 0xFF);
            if (i + 5 + len > image.length) {
                throw new IllegalArgumentException("Card image cut short in file " + Integer.toHexString(fid));
            }
            files.put(fid, Arrays.copyOfRange(image, i + 5, i + 5 + len));
            i += 5 + len;
        }
        return files;
    }

    public synchronized boolean isOpened() {
        return opened;
    }

    public synchronized void open(UsbDevice device) {
        if (device == null) {
            throw new IllegalArgumentException("No device");
        }
        if (!manager.hasPermission(device)) {
            throw new SecurityException("No permission for device " + device.getDeviceName());
        }
        reset();
        opened = true;
    }

    public synchronized void close() {
        reset();
        opened = false;
    }

    public synchronized int getNumSlots() {
        checkOpened();
        return 1;
    }

    /**
     * The slot is ignored. The state comes only from the shared image and the protocol: absent,
     * present, or specific once a protocol is set.
     */
    public synchronized int getState(int slot) {
        checkOpened();
        if (card == null) {
            return CARD_ABSENT;
        }
        return protocol != 0 ? CARD_SPECIFIC : CARD_PRESENT;
    }

    /** Powers the card up (warm reset); an empty slot stays absent. */
    public synchronized void power(int slot, int action) {
        checkOpened();
        reset();
        powered = card != null;
    }

    /** Sets the card's protocol; on an empty slot there is nothing to set. */
    public synchronized void setProtocol(int slot, int preferredProtocols) {
        checkOpened();
        if (card == null) {
            return;
        }
        if (!powered) {
            throw new IllegalStateException("Card not powered");
        }
        if ((preferredProtocols & PROTOCOL_T1) != 0) {
            protocol = PROTOCOL_T1;
        } else if ((preferredProtocols & PROTOCOL_T0) != 0) {
            protocol = PROTOCOL_T0;
        }
    }

    /** Sends one APDU and writes the card's answer (data + SW1 SW2) to recvBuffer; returns its length. */
    public synchronized int transmit(int slot, byte[] sendBuffer, int sendBufferLength,
                                     byte[] recvBuffer, int recvBufferLength) {
        checkOpened();
        Map<Integer, byte[]> files = card;
        if (files == null) {
            reset();
            throw new IllegalStateException("No card");
        }
        if (protocol == 0) {
            throw new IllegalStateException("No protocol set");
        }
        byte[] response = answer(files, Arrays.copyOf(sendBuffer, sendBufferLength));
        if (response.length > recvBufferLength) {
            throw new IllegalArgumentException("Receive buffer too small: " + response.length + " bytes needed");
        }
        System.arraycopy(response, 0, recvBuffer, 0, response.length);
        return response.length;
    }

    private byte[] answer(Map<Integer, byte[]> files, byte[] apdu) {
        if (apdu.length < 4) {
            return sw(0x67, 0x00);
        }
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        if (ins == 0xA4) {
            return select(files, p1, apdu);
        }
        if (ins == 0xB0) {
            return readBinary(files, (p1 << 8) | p2, apdu.length > 4 ? apdu[4] & 0xFF : 0);
        }
        return sw(0x6D, 0x00);
    }

    private byte[] select(Map<Integer, byte[]> files, int p1, byte[] apdu) {
        int lc = apdu.length > 4 ? apdu[4] & 0xFF : 0;
        if (apdu.length < 5 + lc) {
            return sw(0x67, 0x00);
        }
        byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc);
        if (p1 == 0x04) {
            boolean hasDf = false;
            for (int fid : files.keySet()) {
                hasDf |= !isMfFile(fid);
            }
            if (!hasDf || !Arrays.equals(data, TACHO_DF_NAME)) {
                return sw(0x6A, 0x82);
            }
            inTachoDf = true;
            currentEf = null;
            return sw(0x90, 0x00);
        }
        if (p1 == 0x02 && lc == 2) {
            int fid = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            // A FID selects a file of the current directory only.
            if (!files.containsKey(fid) || isMfFile(fid) == inTachoDf) {
                return sw(0x6A, 0x82);
            }
            currentEf = fid;
            return sw(0x90, 0x00);
        }
        return sw(0x6A, 0x86);
    }

    private byte[] readBinary(Map<Integer, byte[]> files, int offset, int le) {
        if (currentEf == null) {
            return sw(0x69, 0x86);
        }
        byte[] file = files.get(currentEf);
        int wanted = le == 0 ? 256 : le;
        if (offset >= file.length) {
            return sw(0x6B, 0x00);
        }
        if (offset + wanted > file.length) {
            return sw(0x6C, file.length - offset);
        }
        byte[] response = Arrays.copyOfRange(file, offset, offset + wanted + 2);
        response[wanted] = (byte) 0x90;
        response[wanted + 1] = 0x00;
        return response;
    }

    private static boolean isMfFile(int fid) {
        return fid == EF_ICC || fid == EF_IC;
    }

    private static byte[] sw(int sw1, int sw2) {
        return new byte[]{(byte) sw1, (byte) sw2};
    }

    private void reset() {
        powered = false;
        protocol = 0;
        inTachoDf = false;
        currentEf = null;
    }

    private void checkOpened() {
        if (!opened) {
            throw new IllegalStateException("Reader not opened");
        }
    }
}
