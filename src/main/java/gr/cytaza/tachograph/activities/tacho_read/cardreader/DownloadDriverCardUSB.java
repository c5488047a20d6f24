/*
 * Finds an attached ACS USB smart-card reader, gets USB permission when it is missing, opens the
 * reader off the main thread and reads a fixed sequence of card files into one byte list for a
 * listener. StartDownloadDriverCard starts the flow. An OpenTask then opens the reader, either at
 * once or from permissionReceiver after the grant. setup checks the slot and the card, and
 * startDownload reads each file through getFidData, which wraps SelectFid and chunked getData
 * calls. The reader, UsbManager, device and slot number are static, so all instances share them,
 * and setCustomObjectListener has to be called first because status calls go straight to the
 * listener.
 */
package gr.cytaza.tachograph.activities.tacho_read.cardreader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.acs.smartcard.Reader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.ArrayUtils;

public class DownloadDriverCardUSB {

    private static final String TAG = "DownloadDriverCardUSB";
    /**
     * Used by both the PendingIntent and the IntentFilter, so the permission result broadcast
     * reaches permissionReceiver.
     */
    private static final String ACTION_USB_PERMISSION =
            "com.android.example.USB_PERMISSION";
    /**
     * Matched exactly, against getProductName and getManufacturerName, to pick the reader out of
     * the attached USB devices.
     */
    private static final String AcsProductName = "CCID USB Reader";
    private static final String AcsManufacturerName = "ACS";
    /**
     * Two-byte file identifiers; SelectFid copies them into its command, and getFidData writes
     * them as the first two bytes of each record it returns.
     */
    byte[] EF_ICC = new byte[]{(byte) 0x00, (byte) 0x02};
    byte[] EF_IC = new byte[]{(byte) 0x00, (byte) 0x05};//Identification Card

    /**
     * getFidData parses this file's payload into the size fields below, so it must be read before
     * the files whose lengths depend on them.
     */
    byte[] EF_AppID = new byte[]{(byte) 0x05, (byte) 0x01}; //EF_ApplicationIdentification

    byte[] EF_CardCert = new byte[]{(byte) 0xC1, (byte) 0x00};
    byte[] EF_CACert = new byte[]{(byte) 0xC1, (byte) 0x08};
    byte[] EF_Id = new byte[]{(byte) 0x05, (byte) 0x20};
    byte[] EF_CardDL = new byte[]{(byte) 0x05, (byte) 0x0E};
    byte[] EF_DrivingLicense = new byte[]{(byte) 0x05, (byte) 0x21};

    /**
     * The read lengths for these files are computed in startDownload from the EF_AppID fields, not
     * fixed here.
     */
    byte[] EF_EventsData = new byte[]{(byte) 0x05, (byte) 0x02};
    byte[] EF_FaultsData = new byte[]{(byte) 0x05, (byte) 0x03};
    byte[] EF_DriverActivityData = new byte[]{(byte) 0x05, (byte) 0x04};
    byte[] EF_VehUsed = new byte[]{(byte) 0x05, (byte) 0x05};
    byte[] EF_CurrentUsage = new byte[]{(byte) 0x05, (byte) 0x07};
    byte[] EF_ControlActivityData = new byte[]{(byte) 0x05, (byte) 0x08};
    byte[] EF_SpecificConditions = new byte[]{(byte) 0x05, (byte) 0x22};
    /**
     * Static, so another instance can close or replace the reader this one is using.
     */
    static UsbDevice acsUsbDevice;
    static Reader mReader;
    static UsbManager usbManager;
    /**
     * Stays -1 until IsCardInserted accepts a slot; the transmit calls use whatever value it
     * holds.
     */
    private static int slotNum = -1;
    /**
     * Last state read by IsCardInserted, set to CARD_UNKNOWN when outside the CARD_UNKNOWN to
     * CARD_SPECIFIC range.
     */
    public static int readerState;
    /**
     * Records from getFidData joined in read order; startDownload starts a new list each time.
     */
    ArrayList<Byte> cardData = new ArrayList<>();
    /**
     * Set only when EF_AppID is read; with these defaults the computed lengths would be 0 for
     * events and faults, 4 for activity and 2 for vehicles.
     */
    public int EquipmentType = 0xff;
    public byte[] CardStructureVersion = new byte[2];
    public int NoOfEventsPerType = 0;
    public int NoOfFaultsPerType = 0;
    public int CardActivityLengthRange = 0;
    public int NoOfCardVehicleRecords = 0;
    public int NoOfCardPlaceRecords = 0;
    Context mContext;
    PendingIntent permissionIntent;
    BroadcastReceiver permissionReceiver;

    private MyCustomObjectListener listener = null;

    /**
     * Builds the permission PendingIntent and the receiver but registers nothing;
     * StartDownloadDriverCard registers the receiver only when permission is missing.
     */
    public DownloadDriverCardUSB(Context mContext) {

        this.mContext = mContext;
        permissionIntent = null;
        // From API level S a PendingIntent must state its mutability; FLAG_MUTABLE lets the system
        // add the device and grant extras that onReceive reads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionIntent = PendingIntent.getBroadcast(this.mContext, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
        } else {
            permissionIntent = PendingIntent.getBroadcast(this.mContext, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_ONE_SHOT);
        }

        // Registered only while a permission request waits for its answer, and unregistered when
        // the answer comes.
        permissionReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    // Unregistered before handling, so each later request has to register it
                    // again, as StartDownloadDriverCard does.
                    mContext.unregisterReceiver(this);
                    synchronized (this) {
                        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                        final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                // A Handler made without a looper binds to the current thread's
                                // looper; onReceive runs on the main thread here, so the open
                                // starts there after 3000 ms.
                                final Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Any reader still open is closed and replaced by a new
                                        // Reader before the granted device is opened.
                                        if (mReader != null && mReader.isOpened()) {
                                            mReader.close();
                                        }
                                        mReader = new Reader(usbManager);
                                        OpenTask mTask = new OpenTask();
                                        mTask.execute(device);
                                    }
                                }, 3000);

                            }
                        } else {
                            // On denial the reader is closed and only PERMISSIONERROR is reported;
                            // no OpenTask runs.
                            if (mReader != null && mReader.isOpened()) {
                                mReader.close();
                            }
                            listener.onStatusChange(Status.PERMISSIONERROR, "Permission denied for device " + device);
                            Log.d(TAG, "permission denied for device " + device);

                        }
                    }
                }
            }
        };
    }

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.listener = listener;
    }

    /**
     * Closes and drops any earlier reader, then takes the first attached USB device whose
     * manufacturer and product names both match. With permission already held it opens the reader
     * at once, otherwise it asks and continues in permissionReceiver.
     */
    public void StartDownloadDriverCard() {
        try {
            // Get UsbManager from Android.
            usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            acsUsbDevice = null;


            if (mReader != null && mReader.isOpened()) {
                mReader.close();
            }
            mReader = null;
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                // If either name getter returns null, equals throws here and the catch below
                // reports GENERALERROR with the exception message.
                if (device.getManufacturerName().equals(AcsManufacturerName) && device.getProductName().equals(AcsProductName)) {
                    listener.onStatusChange(Status.INITIALISE, "Initialising...");
                    acsUsbDevice = device;
                    mReader = new Reader(usbManager);
                    break;
                }
            }
            // Both are set together inside the loop, so this test fails only when no device
            // matched.
            if ((acsUsbDevice != null) && (mReader != null)) {
                if (!usbManager.hasPermission(acsUsbDevice)) {

                    // Ask the user for permission to use the reader.
                    mContext.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
                    usbManager.requestPermission(acsUsbDevice, permissionIntent);
                } else {
                    // Permission is already held, so the reader opens without the 3000 ms delay
                    // used on the receiver path.
                    OpenTask mTask = new OpenTask();
                    mTask.execute(acsUsbDevice);
                }
            } else {
                Status status = Status.DEVICENOTFOUND;
                listener.onStatusChange(status, "Device not found...");
            }
        } catch (Exception ex) {
            Status status = Status.GENERALERROR;
            listener.onStatusChange(status, ex.getMessage());
        }
    }


    /**
     * Runs on the setup thread and reads files strictly in order: the two common files first,
     * then, only if the tachograph application can be selected, EF_AppID before the files whose
     * lengths it sets. A getFidData failure throws, and the listener hears GENERALERROR from
     * getFidData and again here. In that case onDataLoaded, DOWNLOADED and the reader close below
     * are all skipped.
     */
    private void startDownload() throws Exception {
        Status status = null;
        cardData = new ArrayList<>();
        try {
            // Each record is the fid (2 bytes), a zero type byte, a 2-byte length and the payload,
            // so EF_ICC adds 25 + 5 = 30 bytes.
            byte[] payload = getFidData(EF_ICC, 25);
            Collections.addAll(cardData, ArrayUtils.toObject(payload)); //ICC
            payload = getFidData(EF_IC, 8);
            Collections.addAll(cardData, ArrayUtils.toObject(payload)); //IC
            // A rejected selection returns false rather than throwing, so the else branch below
            // handles it.
            boolean isTachographApp = sendCmdSelectTacho();
            // A card without the tachograph application is no driver card: it gets NOCARD, and
            // neither onDataLoaded nor DOWNLOADED.
            if (isTachographApp) {
                payload = getFidData(EF_AppID, 10);
                Collections.addAll(cardData, ArrayUtils.toObject(payload));
                payload = getFidData(EF_CardCert, 194);
                Collections.addAll(cardData, ArrayUtils.toObject(payload));
                payload = getFidData(EF_CACert, 194);
                Collections.addAll(cardData, ArrayUtils.toObject(payload));
                payload = getFidData(EF_Id, 143);
                Collections.addAll(cardData, ArrayUtils.toObject(payload));
                payload = getFidData(EF_CardDL, 4);
                Collections.addAll(cardData, ArrayUtils.toObject(payload));
                payload = getFidData(EF_DrivingLicense, 53);
                Collections.addAll(cardData, ArrayUtils.toObject(payload));

                // With NoOfEventsPerType 12 this is 12 * 6 * 24 = 1728 bytes, which getFidData
                // reads as 6 chunks of 250 plus 228.
                int length = NoOfEventsPerType * 6 * 24;
                payload = getFidData(EF_EventsData, length);
                Collections.addAll(cardData, ArrayUtils.toObject(payload));
                // With 24 faults per type this is 24 * 2 * 24 = 1152 bytes.
                length = NoOfFaultsPerType * 2 * 24;
                payload = getFidData(EF_FaultsData, length);
                Collections.addAll(cardData, ArrayUtils.toObject(payload));
                // With a CardActivityLengthRange of 13776 the read is 13780 bytes.
                length = CardActivityLengthRange + 4;
                payload = getFidData(EF_DriverActivityData, length);
                Collections.addAll(cardData, ArrayUtils.toObject(payload));
                // If NoOfCardVehicleRecords is 84, the size is 2 + 84 * 31 = 2606 bytes.
                length = NoOfCardVehicleRecords * 31 + 2;
                payload = getFidData(EF_VehUsed, length);
                Collections.addAll(cardData, ArrayUtils.toObject(payload));
                // These three files are read with fixed sizes that do not depend on EF_AppID.
                length = 19;
                payload = getFidData(EF_CurrentUsage, length);
                Collections.addAll(cardData, ArrayUtils.toObject(payload));
                length = 46;
                payload = getFidData(EF_ControlActivityData, length);
                Collections.addAll(cardData, ArrayUtils.toObject(payload));
                length = 280;
                payload = getFidData(EF_SpecificConditions, length);
                Collections.addAll(cardData, ArrayUtils.toObject(payload));

                // Hands over the same list object that cardData holds, before the reader is
                // closed.
                listener.onDataLoaded(cardData);
            } else {
                listener.onStatusChange(Status.NOCARD, "Please insert driver card...");
            }

            // DOWNLOADED arrives 1 s later, on the main thread, but the reader is closed right away,
            // before that callback fires.
            final Handler handler = new Handler(Looper.getMainLooper());
            if (isTachographApp) handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Status status = Status.DOWNLOADED;
                    listener.onStatusChange(status, "Driver card data finished...");

                }
            }, 1000);

            // Reached only when no read threw; after a failure the reader stays open until the
            // next StartDownloadDriverCard or permission grant closes it.
            if (mReader.isOpened()) {
                mReader.close();
            }
        } catch (Exception ex) {
            status = Status.GENERALERROR;
            listener.onStatusChange(status, ex.getMessage());
        }
    }

    /**
     * Sends one fixed command and reports whether SendCommand accepted the reply; a null reply for
     * any reason, including a transmit error, counts as no tachograph application.
     */
    private boolean sendCmdSelectTacho() {
        byte[] r;
        byte[] taco = new byte[]{(byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x0C, (byte) 0x06, (byte) 0xFF, (byte) 0x54, (byte) 0x41, (byte) 0x43, (byte) 0x48, (byte) 0x4F};
        r = SendCommand(taco);
        return r != null;

    }

    /**
     * Runs on the worker thread started by OpenTask. It goes on only when the reader has exactly
     * one slot, then powers the card with a warm reset and allows T=0 or T=1 before checking that
     * a card is present.
     */
    private void setup() {
        try {
            // GetSlotNumber returns only 0 or -1, so the else branch covers every reader without
            // exactly one slot.
            slotNum = GetSlotNumber();
            if (slotNum == 0) {
                // Power on slot.
                mReader.power(slotNum, Reader.CARD_WARM_RESET);
                // Set protocol of slot to T=0 or T=1.
                mReader.setProtocol(slotNum, Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1);
                // IsCardInserted leaves slotNum at -1 when it returns false and sets it to 0 when
                // a card is present.
                if (!IsCardInserted(slotNum)) {
                    Status status = Status.NOCARD;
                    listener.onStatusChange(status, "Please insert driver card...");
                } else {
                    startDownload();
                }

            } else {
                Status status = Status.GENERALERROR;
                listener.onStatusChange(status, "Invalid slot number");
            }
        } catch (Exception ex) {
            Status status = Status.GENERALERROR;
            listener.onStatusChange(status, ex.getMessage());
        }

    }


    /**
     * Copies the two fid bytes into the last two positions of a fixed 7-byte command; EF_Id, for
     * example, makes the tail 0x05 0x20.
     */
    private boolean SelectFid(byte[] fid) {
        byte[] r;
        byte[] fidCmd = new byte[]{(byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x0C, (byte) 0x02, (byte) 0x00, (byte) 0x00};
        fidCmd[5] = fid[0];
        fidCmd[6] = fid[1];
        r = SendCommand(fidCmd);
        return r != null;
    }

    /**
     * Sends a command through a 3000-byte buffer and returns the whole buffer, not a trimmed copy,
     * when its first byte is 0x90 or 0x61. Any other first byte gives null with no status call,
     * while a zero or negative transmit result also reports WARNING.
     */
    private byte[] SendCommand(byte[] command) {
        Status status;
        byte[] r;
        r = new byte[3000];
        try {
            int res = mReader.transmit(slotNum, command, command.length, r, r.length);
            if (res > 0) {
                if ((r[0] == -112) || (r[0] == 97)) // 0x90 or 0x61
                {
                    return r;
                } else {
                    return null;
                }
            } else {
                status = Status.WARNING;
                listener.onStatusChange(status, "Invalid command");
                return null;
            }

        } catch (Exception ex) {
            status = Status.GENERALERROR;
            listener.onStatusChange(status, ex.getMessage());
            return null;
        }
    }

    /**
     * Reads bytesLength bytes from offset startFrom. The offset goes into the two parameter bytes
     * through BitConverter.getBytes on a short, and the length into the single last byte, so a
     * length above 255 wraps. It returns exactly the first bytesLength bytes of the response.
     */
    private byte[] getData(int bytesLength, int startFrom) {
        int response;
        Status status;
        byte[] startBytes = BitConverter.getBytes((short) startFrom);
        // The 255-byte response buffer limits one read, which is why getFidData keeps its chunks
        // at 250.
        byte[] r = new byte[255];
        byte[] getDataCommand = new byte[]{(byte) 0x00, (byte) 0xB0, startBytes[0], startBytes[1], (byte) bytesLength};
        try {
            response = mReader.transmit(slotNum, getDataCommand, 5, r, r.length);
            if (response > 0) {
                // Checks the second-last byte of what came back, unlike SendCommand, which checks
                // the first.
                if ((r[response - 2] == -112) || (r[response - 2] == 97)) // 0x90 or 0x61
                {
                    byte[] ret_r = new byte[bytesLength];
                    System.arraycopy(r, 0, ret_r, 0, bytesLength);
                    return ret_r;
                } else {
                    status = Status.WARNING;
                    listener.onStatusChange(status, "Invalid response...");
                    return null;
                }

            } else {
                status = Status.GENERALERROR;
                listener.onStatusChange(status, "No data response...");
                return null;
            }
        } catch (Exception e) {
            status = Status.GENERALERROR;
            listener.onStatusChange(status, e.getMessage());
            return null;
        }
    }


    /**
     * Selects fid, then reads size bytes in one call when size is at most 255, or else in 250-byte
     * chunks plus a remainder, and wraps the payload in a record. With size 2606: blocks = 10 at
     * offsets 0 to 2250, then remains = 106 read at offset 2500. Each failure reports
     * GENERALERROR, then the catch reports again and rethrows.
     */
    byte[] getFidData(byte[] fid, int size) throws Exception {
        int payloadData = size;
        Status status;
        try {
            boolean selected = SelectFid(fid);
            if (selected == false) {
                status = Status.GENERALERROR;
                listener.onStatusChange(status, "SelectFid - FAILED");
                throw new Exception("SelectFid - FAILED");
            }
            byte[] payload = null;
            // Size 0, for example events with a zero count, takes the single-read path and asks
            // for 0 bytes.
            if (size > 255) {
                ArrayList<Byte> newData = new ArrayList<>();
                int chunkSize = 250;
                // For positive sizes this equals integer division: 1728 / 250 gives 6.
                int blocks = (int) Math.floor((double) payloadData / chunkSize);
                int remains = payloadData - (blocks * chunkSize);
                int blck = 0;
                for (blck = 0; blck < blocks; blck++) {
                    payload = getData(chunkSize, blck * chunkSize);
                    // A failed middle chunk fails the file, as a failed last chunk does.
                    if (payload != null)
                        Collections.addAll(newData, ArrayUtils.toObject(payload));
                    else {
                        status = Status.GENERALERROR;
                        listener.onStatusChange(status, "No fid data");
                        throw new Exception("getFidData - ERROR - No fid block data found");
                    }
                }
                // When size is an exact multiple of 250, such as 500, remains is 0 and a
                // zero-length read is still sent at offset 500.
                payload = getData(remains, blck * chunkSize);
                if (payload == null) {
                    status = Status.GENERALERROR;
                    listener.onStatusChange(status, "No fid block data found");
                    throw new Exception("getFidData - ERROR - No fid block data found");
                }
                Collections.addAll(newData, ArrayUtils.toObject(payload));
                payload = toByteArray(newData);
            } else
                payload = getData(payloadData, 0);

            if (payload == null) {
                status = Status.GENERALERROR;
                listener.onStatusChange(status, "No fid data found");
                throw new Exception("getFidData - ERROR - NULL Data");
            }
            //try to parse card data
            if (Arrays.equals(fid, EF_AppID)) {
                EquipmentType = payload[0];
                CardStructureVersion[0] = payload[1];
                CardStructureVersion[1] = payload[2];
                NoOfEventsPerType = payload[3];
                NoOfFaultsPerType = payload[4];
                byte[] lenBytes = new byte[2];
                lenBytes[0] = payload[5];
                lenBytes[1] = payload[6];
                // For example, bytes 0x35 and 0xD0 give 0x3500 | 0xD0 = 13776.
                CardActivityLengthRange = (lenBytes[0] << 8) & 0xFF00 | lenBytes[1] & 0xFF;
                lenBytes = new byte[2];
                lenBytes[0] = payload[7];
                lenBytes[1] = payload[8];
                NoOfCardVehicleRecords = (lenBytes[0] << 8) & 0xFF00 | lenBytes[1] & 0xFF;
                NoOfCardPlaceRecords = payload[9];
            }
            // The buffer is sized from the requested size, not from payload.length.
            byte[] fidData = new byte[(size + 2 + 1 + 2)];
            fidData[0] = fid[0];
            fidData[1] = fid[1];
            fidData[2] = 0; // <- EF type (linear, transparent etc)
            // The length written is the payload's actual length, turned into two bytes by
            // BitConverter on a short.
            byte[] len = BitConverter.getBytes((short) payload.length);
            fidData[3] = len[0];
            fidData[4] = len[1];
            // payload.length equals size on both read paths, because getData returns exactly the
            // bytes it was asked for and the chunks add up to size.
            System.arraycopy(payload, 0, fidData, 5, payload.length);
            return fidData;

        } catch (Exception ex) {
            status = Status.GENERALERROR;
            listener.onStatusChange(status, ex.getMessage());
            throw ex;
        }

    }

    /**
     * Unboxes each Byte into a new array of the same size; a null element would throw on unboxing.
     */
    public static byte[] toByteArray(ArrayList<Byte> in) {
        final int n = in.size();
        byte ret[] = new byte[n];
        for (int i = 0; i < n; i++) {
            ret[i] = in.get(i);
        }
        return ret;
    }

    /**
     * Returns 0 only for a reader with exactly one slot; any other count, or an exception (which
     * is also reported), gives -1.
     */
    public int GetSlotNumber() {
        int numSlots;
        try {
            numSlots = mReader.getNumSlots();
            if (numSlots == 1)
                return 0;
            else
                return -1;
        } catch (Exception ex) {
            Status status = Status.GENERALERROR;
            listener.onStatusChange(status, ex.getMessage());
        }
        return -1;
    }


    /**
     * Clears slotNum first and sets it to slot only when the state is a known card state, so a
     * false result leaves later transmit calls using slot -1.
     */
    public Boolean IsCardInserted(int slot) {
        slotNum = -1;
        readerState = mReader.getState(slot);
        if (readerState == Reader.CARD_ABSENT) {
            return false;
        } else if (readerState < Reader.CARD_UNKNOWN || readerState > Reader.CARD_SPECIFIC) {
            readerState = Reader.CARD_UNKNOWN;
        }
        if (readerState == Reader.CARD_UNKNOWN) {
            return false;
        } else {
            slotNum = slot;
            return true;
        }
    }

    /**
     * Sent through onStatusChange; DOWNLOADING comes from OpenTask, and DOWNLOADED comes 1 s after
     * onDataLoaded.
     */
    public enum Status {
        INITIALISE,
        DOWNLOADING,
        DOWNLOADED,
        WARNING,
        NOCARD,
        DEVICENOTFOUND,
        PERMISSIONERROR,
        GENERALERROR
    }

    /**
     * onDataLoaded receives the joined records; onStatusChange may be called from the main thread
     * or from the setup thread.
     */
    public interface MyCustomObjectListener {
        public void onDataLoaded(ArrayList<Byte> data);

        public void onStatusChange(Status status, String message);
    }

    /**
     * Opening runs off the main thread. onPostExecute runs on the main thread and starts setup()
     * and all card reads on a thread of their own, so the listener hears of them from that thread.
     */
    private class OpenTask extends AsyncTask<UsbDevice, Void, Exception> {

        /**
         * Opens the reader only when it is not already open, and returns a caught exception rather
         * than throwing, so onPostExecute can report it.
         */
        @Override
        protected Exception doInBackground(UsbDevice... params) {
            Exception result = null;
            try {
                if (!mReader.isOpened()) {
                    mReader.open(params[0]);
                }
            } catch (Exception e) {
                result = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Exception result) {
            if (result != null) {
                DownloadDriverCardUSB.Status status = DownloadDriverCardUSB.Status.GENERALERROR;
                listener.onStatusChange(status, result.getMessage());
            } else {
                DownloadDriverCardUSB.Status status = DownloadDriverCardUSB.Status.DOWNLOADING;
                listener.onStatusChange(status, "Downloading driver card data...");
                new Thread(DownloadDriverCardUSB.this::setup).start();
            }
        }
    }

}
