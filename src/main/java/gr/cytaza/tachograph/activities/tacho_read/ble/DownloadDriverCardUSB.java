/*
 * Reads a tachograph driver card through an ACS USB smart-card reader and hands the raw file
 * contents to a listener. StartDownloadDriverCard finds the reader, requests USB permission if
 * needed, and opens it in OpenTask; once access is granted, the permission receiver set up in the
 * constructor takes the same open path. After opening, setup checks the single slot and the card.
 * Then startDownload selects and reads each card file through getFidData, getData and SendCommand,
 * appending each file with a five-byte header to cardData. Reader, USB manager, device and slot
 * number are static, so all instances share them, and progress and errors go to
 * MyCustomObjectListener.onStatusChange.
 */
package gr.cytaza.tachograph.activities.tacho_read.ble;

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
import android.util.Log;

import com.acs.smartcard.Reader;
import gr.cytaza.tachograph.activities.tacho_read.cardreader.BitConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.lang3.ArrayUtils;

public class DownloadDriverCardUSB {
    Context mContext;
    /**
     * Broadcast the system fires with the user's answer to requestPermission; the receiver
     * registered in the constructor catches it.
     */
    PendingIntent permissionIntent;
    private static final String TAG = DownloadDriverCardUSB.class.getSimpleName();
    /**
     * Static, so a later instance closes or replaces the reader opened by an earlier one.
     */
    static UsbManager usbManager;
    static UsbDevice acsUsbDevice;
    static Reader mReader = null;
    /**
     * A device is chosen only when its reported manufacturer and product names equal these two
     * strings exactly.
     */
    private static final String AcsManufacturerName = "ACS";
    private static final String AcsProductName = "CCID USB Reader";
    /**
     * Last slot state read by IsCardInserted, clamped to CARD_UNKNOWN when it falls outside the
     * CARD_UNKNOWN..CARD_SPECIFIC range.
     */
    public static int readerState = Reader.CARD_UNKNOWN;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Two-byte file identifiers passed to SelectFid; each file read is written into cardData
     * prefixed with these same two bytes.
     */
    byte[] EF_ICC = new byte[]{0x00, 0x02};
    byte[] EF_IC = new byte[]{0x00, 0x05};
    byte[] EF_AppID = new byte[]{0x05, 0x01};
    byte[] EF_CardCert = new byte[]{(byte) 0xC1, 0x00};
    byte[] EF_CACert = new byte[]{(byte) 0xC1, 0x08};
    byte[] EF_Id = new byte[]{0x05, 0x20};
    byte[] EF_CardDL = new byte[]{0x05, 0x0E};
    byte[] EF_DrivingLicense = new byte[]{0x05, 0x21};
    byte[] EF_EventsData = new byte[]{0x05, 0x02};
    byte[] EF_FaultsData = new byte[]{0x05, 0x03};
    byte[] EF_DriverActivityData = new byte[]{0x05, 0x04};
    byte[] EF_VehUsed = new byte[]{0x05, 0x05};
    byte[] EF_Places = new byte[]{0x05, 0x06};
    byte[] EF_CurrentUsage = new byte[]{0x05, 0x07};
    byte[] EF_ControlActivityData = new byte[]{0x05, 0x08};
    byte[] EF_SpecificConditions = new byte[]{0x05, 0x22};
    /**
     * Slot used by every transmit: -1 until GetSlotNumber finds a single-slot reader, and set back
     * to -1 by IsCardInserted when no usable card is present.
     */
    private static int slotNum = -1;
    /**
     * Concatenation of every file read in one download, each stored as header plus data.
     */
    ArrayList<Byte> cardData = new ArrayList<Byte>();
    /**
     * These values are parsed from EF_AppID in getFidData and size the later reads; they keep
     * these defaults until that file has been read.
     */
    public int EquipmentType = 0xFF;
    public byte[] CardStructureVersion = new byte[2];
    public int NoOfEventsPerType = 0;
    public int NoOfFaultsPerType = 0;
    public int CardActivityLengthRange = 0;
    public int NoOfCardVehicleRecords = 0;
    public int NoOfCardPlaceRecords = 0;

    /**
     * Must be set through setCustomObjectListener before a download starts, because every status
     * path calls it without a null check.
     */
    private MyCustomObjectListener listener = null;

    /**
     * States passed to onStatusChange; DOWNLOADED is posted even when the tachograph application
     * could not be selected.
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
     * Registers the receiver for the permission reply; a grant reopens the reader 3000 ms later,
     * and a denial closes it and reports PERMISSIONERROR. The receiver unregisters after that reply.
     */
    public DownloadDriverCardUSB(Context context) {
        mContext = context;

        //Register broadcast for permissions
        // From API 31 the mutability must be stated; mutable, so the system can add its extras.
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        //Get the USB manager
                        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                        //Get the USB device
                        UsbDevice currentUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // EXTRA_PERMISSION_GRANTED defaults to false here, so a reply without that
                        // extra is handled as a denial.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            //Permission granted: reopen the reader after a short delay
                            if (currentUsbDevice != null) {
                                final UsbDevice device = currentUsbDevice;
                                // onReceive runs on the main thread for this registration, so this
                                // Handler posts the reopen back to the main looper after 3000 ms.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Any reader still open is closed before being replaced,
                                        // so the previous instance is not left holding the device.
                                        if (mReader != null && mReader.isOpened()) {
                                            mReader.close();
                                        }

                                        //Prepare the device
                                        mReader = new Reader(usbManager);

                                        //Open the device
                                        OpenTask task = new OpenTask();
                                        task.execute(device);
                                    }
                                }, 3000);
                            }
                        } else {
                            // A denial closes any open reader before PERMISSIONERROR is reported.
                            if (mReader != null && mReader.isOpened()) {
                                mReader.close();
                            }
                            listener.onStatusChange(Status.PERMISSIONERROR, "Permission denied for device " + currentUsbDevice);
                            Log.d(TAG, "permission denied for device " + currentUsbDevice);
                        }


                    }
                    mContext.unregisterReceiver(this);
                }
            }
        }, filter);
    }

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.listener = listener;
    }

    /**
     * Closes any previous reader and picks the first attached device matching the ACS strings. It
     * then opens that device at once if permission is already held; otherwise it requests
     * permission and leaves the open to the constructor's receiver. Any exception thrown here is
     * reported as GENERALERROR instead of propagating.
     */
    public void StartDownloadDriverCard() {
        try {
            //Initialise variables
            usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            Collection<UsbDevice> usbDevices = usbManager.getDeviceList().values();

            Iterator<UsbDevice> deviceIterator = usbDevices.iterator();

            // Cleared first, so the check below sees only a device found during this call.
            acsUsbDevice = null;

            //Dispose of reader
            if (mReader != null) {
                if (mReader.isOpened()) {
                    mReader.close();
                }
            }
            // Cleared so a search that finds nothing leaves no stale reader behind.
            mReader = null;


            //Search for correct device
            while (deviceIterator.hasNext()) {
                UsbDevice tempUsbDevice = deviceIterator.next();
                // Only the first match is used; INITIALISE is reported once, just before it is
                // chosen.
                if ((AcsManufacturerName.equals(tempUsbDevice.getManufacturerName())) && (AcsProductName.equals(tempUsbDevice.getProductName()))) {
                    listener.onStatusChange(Status.INITIALISE, "Initialising...");
                    acsUsbDevice = tempUsbDevice;
                    mReader = new Reader(usbManager);
                    break;
                }
            }

            //Set up open reader
            if (acsUsbDevice != null && mReader != null) {
                // Without permission the method ends here, and the download continues only when
                // the permission broadcast arrives.
                if (!usbManager.hasPermission(acsUsbDevice)) {
                    usbManager.requestPermission(acsUsbDevice, permissionIntent);
                } else {
                    OpenTask task = new OpenTask();
                    task.execute(acsUsbDevice);
                }
            } else {
                listener.onStatusChange(Status.DEVICENOTFOUND, "Device not found...");
                return;
            }
        } catch (Exception e) {
            listener.onStatusChange(Status.GENERALERROR, e.getMessage());
        }
    }

    /**
     * Order matters: EF_AppID must be read before the events, faults, activity, vehicle and place
     * files, because getFidData fills in their counts from it. If selecting the tachograph application
     * fails, only EF_ICC and EF_IC are collected and onDataLoaded is not called.
     */
    private void startDownload() throws Exception {
        // A fresh list for each run, so a repeated download does not append to the previous data.
        cardData = new ArrayList<Byte>();
        try {
            //Set up data
            byte[] dt = null;

            //EF_ICC
            dt = getFidData(EF_ICC, 25);
            // Each file is added as header plus data, so cardData becomes a run of five-byte
            // headers, each followed by its file.
            Collections.addAll(cardData, ArrayUtils.toObject(dt));

            //EF_IC
            dt = getFidData(EF_IC, 8);
            Collections.addAll(cardData, ArrayUtils.toObject(dt));

            //SelectTacho
            if (sendCmdSelectTacho()) {
                //EF_AppID
                dt = getFidData(EF_AppID, 10);
                Collections.addAll(cardData, ArrayUtils.toObject(dt));

                //EF_CardCert
                dt = getFidData(EF_CardCert, 194);
                Collections.addAll(cardData, ArrayUtils.toObject(dt));

                //EF_CACert
                dt = getFidData(EF_CACert, 194);
                Collections.addAll(cardData, ArrayUtils.toObject(dt));

                //EF_Id
                dt = getFidData(EF_Id, 143);
                Collections.addAll(cardData, ArrayUtils.toObject(dt));

                //EF_CardDL
                dt = getFidData(EF_CardDL, 4);
                Collections.addAll(cardData, ArrayUtils.toObject(dt));

                //EF_DrivingLicense
                dt = getFidData(EF_DrivingLicense, 53);
                Collections.addAll(cardData, ArrayUtils.toObject(dt));

                //EF_EventsData
                int eventslength = this.NoOfEventsPerType * 6 * 24;
                dt = getFidData(EF_EventsData, eventslength);
                Collections.addAll(cardData, ArrayUtils.toObject(dt));

                //EF_FaultsData
                eventslength = this.NoOfFaultsPerType * 2 * 24;
                dt = getFidData(EF_FaultsData, eventslength);
                Collections.addAll(cardData, ArrayUtils.toObject(dt));

                //EF_DriverActivityData: two 2-byte pointers, then the records
                dt = getFidData(EF_DriverActivityData, this.CardActivityLengthRange + 4);
                Collections.addAll(cardData, ArrayUtils.toObject(dt));

                //EF_VehUsed: a 2-byte newest-record pointer, then the records
                int veh = this.NoOfCardVehicleRecords * 31 + 2;
                dt = getFidData(EF_VehUsed, veh);
                Collections.addAll(cardData, ArrayUtils.toObject(dt));

                //EF_Places: a 1-byte newest-record pointer, then 10-byte records
                dt = getFidData(EF_Places, this.NoOfCardPlaceRecords * 10 + 1);
                Collections.addAll(cardData, ArrayUtils.toObject(dt));

                //EF_CurrentUsage
                dt = getFidData(EF_CurrentUsage, 19);
                Collections.addAll(cardData, ArrayUtils.toObject(dt));

                //EF_ControlActivityData
                dt = getFidData(EF_ControlActivityData, 19 + 1 + 4 + 2 + 4 + 8 + 8);
                Collections.addAll(cardData, ArrayUtils.toObject(dt));

                //EF_SpecificConditions
                dt = getFidData(EF_SpecificConditions, 280);
                Collections.addAll(cardData, ArrayUtils.toObject(dt));

                //Send data for processing
                listener.onDataLoaded(cardData);
            }
            // Posted 1000 ms after the reads, whether or not the tachograph application was
            // selected; it is skipped only when an exception reaches the catch below.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onStatusChange(Status.DOWNLOADED, "Driver card data finished...");
                }
            }, 1000);
            // The reader is closed after the last read, so another card needs a new
            // StartDownloadDriverCard call.
            if (mReader.isOpened()) {
                mReader.close();
            }
        } catch (Exception e) {
            listener.onStatusChange(Status.GENERALERROR, e.getMessage());
        }
    }

    /**
     * Sends an ISO 7816-4 SELECT by name (INS A4, P1 04) with P2 0C, which asks for no response
     * data, and a six-byte application identifier; success means only that SendCommand returned a
     * buffer.
     */
    private boolean sendCmdSelectTacho() {
        boolean success = false;
        byte[] sendBuffer = {0x00, (byte) 0xA4, 0x04, 0x0C, 0x06, (byte) 0xFF, 0x54, 0x41, 0x43, 0x48, 0x4F};//Select Tacho file
        byte[] recvBuffer = SendCommand(sendBuffer);
        if (recvBuffer != null) {
            success = true;
        }
        return success;
    }

    /**
     * Runs from OpenTask.onPostExecute. It requires a single-slot reader (slot 0), warm-resets the
     * card and allows T=0 or T=1 before checking for a card. With no card it reports NOCARD and
     * stops, so a later attempt needs a new StartDownloadDriverCard.
     */
    private void setup() { //Find the correct slot
        try {
            slotNum = GetSlotNumber();

            if (slotNum == 0) {
                // The card is reset and the protocol set before IsCardInserted reads the slot
                // state.
                mReader.power(slotNum, Reader.CARD_WARM_RESET);
                mReader.setProtocol(slotNum, Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1);
                if (IsCardInserted(slotNum) == false) {
                    listener.onStatusChange(Status.NOCARD, "Please insert driver card...");
                } else {
                    startDownload();
                }
            } else {
                listener.onStatusChange(Status.GENERALERROR, "Invalid slot number");
            }
        } catch (Exception e) {
            listener.onStatusChange(Status.GENERALERROR, e.getMessage());
        }
    }

    /**
     * Builds SELECT with P1 02 (an elementary file under the current directory), P2 0C (no
     * response data) and Lc 2, with the two FID bytes copied into positions 5 and 6; e.g. EF_Id
     * becomes 00 A4 02 0C 02 05 20.
     */
    private boolean SelectFid(byte[] _FID) {
        boolean success = false;
        byte[] szFID = new byte[]{0, (byte) 0xA4, 2, 12, 2, 0, 0};

        szFID[5] = _FID[0];
        szFID[6] = _FID[1];

        byte[] recvBuffer = SendCommand(szFID);
        if (recvBuffer != null) {
            success = true;
        }
        return success;
    }

    /**
     * Transmits one APDU on slotNum into a 3000-byte buffer. A non-positive byte count reports
     * WARNING and an exception reports GENERALERROR. Those cases, and a first response byte other
     * than 0x90 or 0x61, return null. Otherwise the whole buffer is returned, unused bytes
     * included.
     */
    private byte[] SendCommand(byte[] sendBuffer) {
        int retval;
        byte[] recvBuffer = new byte[3000];
        try {
            retval = mReader.transmit(slotNum, sendBuffer, sendBuffer.length, recvBuffer, recvBuffer.length);
            if (retval > 0) {

                //Check status
                if ((recvBuffer[0] != (byte) (0x90)) && (recvBuffer[0] != (byte) (0x61))) {
                    return null;
                }

            } else {
                listener.onStatusChange(Status.WARNING, "Invalid command");
                return null;
            }
        } catch (Exception e) {
            listener.onStatusChange(Status.GENERALERROR, e.getMessage());
            return null;
        }
        return recvBuffer;
    }

    /**
     * Issues READ BINARY (INS B0) with BitConverter's two bytes of the offset as P1 and P2, and Le
     * as the low byte of length, so 250 is sent as 0xFA. The status check reads the byte two from
     * the end of the response, the first status byte. On 0x90 or 0x61, the first length bytes of
     * the response are copied out. getFidData asks for at most 255 bytes per call.
     */
    private byte[] getData(int length, int offset) {

        byte[] retval = null;

        final byte COMMAND_READBINARY = -80;    //0xb0

        byte[] offsetBytes = BitConverter.getBytes((short) offset);

        byte[] sendBuffer = new byte[]{0x00, COMMAND_READBINARY, offsetBytes[0], offsetBytes[1], (byte) length};

        byte[] recvBuffer = new byte[255];

        int retTransmit = 0;
        try {
            retTransmit = mReader.transmit(slotNum, sendBuffer, 5, recvBuffer, recvBuffer.length);

            if (retTransmit > 0) {
                //Check if we got a proper response
                if ((recvBuffer[retTransmit - 2] != (byte) (0x90)) && (recvBuffer[retTransmit - 2] != (byte) (0x61))) {
                    retval = null;
                    listener.onStatusChange(Status.WARNING, "Invalid response...");
                    return retval;
                }
                retval = new byte[length];
                System.arraycopy(recvBuffer, 0, retval, 0, length);
            } else {
                retval = null;
                listener.onStatusChange(Status.GENERALERROR, "No data response...");
                return retval;
            }
        } catch (Exception e) {
            listener.onStatusChange(Status.GENERALERROR, e.getMessage());
            retval = null;
            return retval;
        }
        return retval;
    }

    /**
     * Selects the file, reads length bytes (in 250-byte blocks above 255), parses EF_AppID, and
     * returns the data behind a five-byte header. Every failure reports GENERALERROR and throws,
     * so startDownload stops at the first file that cannot be read.
     */
    byte[] getFidData(byte[] FID, int length)
            throws Exception {
        byte[] retval = null;
        try {
            if (!SelectFid(FID)) {
                listener.onStatusChange(Status.GENERALERROR, "SelectFid - FAILED");
                throw new Exception("SelectFid - FAILED");
            }

            //Read the data
            if (length > 255) {
                //Initialise blocks
                ArrayList<Byte> listdata = new ArrayList<Byte>();
                byte[] retbd = null;

                //Divide available data into blocks
                final int fullblocksize = 250;
                // e.g. length 280: div is 1.12, ndiv 1 and nblock 30, giving one 250-byte read at
                // offset 0 and one 30-byte read at offset 250.
                final double div = length / (double) fullblocksize;
                int ndiv = (int) Math.floor(div);  //full blocks
                int nblock = length - (ndiv * fullblocksize);   //last block that won't be filled

                for (int ix = 0; ix < ndiv; ix++) {
                    retbd = getData(fullblocksize, ix * fullblocksize);

                    // A failed block throws, as the last one does, so no later data shifts.
                    if (retbd != null) {
                        Collections.addAll(listdata, ArrayUtils.toObject(retbd));
                    } else {
                        listener.onStatusChange(Status.GENERALERROR, "No fid block data found");
                        throw new Exception("getFidData - ERROR - No fid block data found");
                    }
                }
                //Last block get data and add it; an exact multiple of 250 has none (length 0 would ask for 256)
                retbd = nblock > 0 ? getData(nblock, ndiv * (fullblocksize)) : new byte[0];
                if (retbd != null) {
                    Collections.addAll(listdata, ArrayUtils.toObject(retbd));
                } else {
                    listener.onStatusChange(Status.GENERALERROR, "No fid block data found");
                    throw new Exception("getFidData - ERROR - No fid block data found");
                }

                retval = toByteArray(listdata);
            } else {
                retval = getData(length, 0);
            }


            if (retval == null) {
                listener.onStatusChange(Status.GENERALERROR, "No fid data found");
                throw new Exception("getFidData - ERROR - NULL Data");
            }

            //AppData
            if (Arrays.equals(FID, EF_AppID)) {
                // EF_AppID layout used here: byte 0 equipment type, 1-2 structure version, 3
                // events per type, 4 faults per type, 5-6 activity length, 7-8 vehicle records, 9
                // place records. Single-byte fields are stored as signed Java bytes.
                this.EquipmentType = retval[0];

                this.CardStructureVersion[0] = retval[1];
                this.CardStructureVersion[1] = retval[2];

                this.NoOfEventsPerType = retval[3];

                this.NoOfFaultsPerType = retval[4];

                byte[] ba = new byte[2];
                ba[0] = retval[5];
                ba[1] = retval[6];
                // Big-endian 16-bit value masked to 0..65535; e.g. 0x35 0x1C gives 13596.
                this.CardActivityLengthRange = ((ba[0] << 8) & 0xFF00) | (ba[1] & 0xFF);

                ba[0] = retval[7];
                ba[1] = retval[8];
                this.NoOfCardVehicleRecords = ((ba[0] << 8) & 0xFF00) | (ba[1] & 0xFF);

                this.NoOfCardPlaceRecords = retval[9];
            }

            //Add header
            byte[] lendata;
            // Header: 2 FID bytes, a zero byte, then 2 length bytes. The array is sized for the
            // requested length. E.g. EF_ICC with 25 bytes gives 30.
            lendata = new byte[length + 2 + 1 + 2];
            lendata[0] = FID[0];
            lendata[1] = FID[1];
            lendata[2] = 0;
            // retval.length equals length here, since each successful read returns exactly the
            // bytes it asked for, so the length field matches the array size.
            byte[] bs = BitConverter.getBytes((short) retval.length);
            lendata[3] = bs[0];
            lendata[4] = bs[1];

            System.arraycopy(retval, 0, lendata, 5, retval.length);

            return lendata;
        } catch (Exception e) {
            listener.onStatusChange(Status.GENERALERROR, e.getMessage());
            // Rethrown so startDownload abandons the remaining files.
            throw e;
        }
    }

    /**
     * Unboxes each element in order; a null element would throw NullPointerException.
     */
    public static byte[] toByteArray(ArrayList<Byte> listdata) {
        byte[] retval = new byte[listdata.size()];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = listdata.get(i).byteValue();
        }
        return retval;
    }

    /**
     * Returns 0 only when the reader reports exactly one slot. Any other slot count, or an
     * exception, gives -1, which setup rejects.
     */
    public int GetSlotNumber() {
        int retval = -1;
        int maxslots = -1;
        try {
            maxslots = mReader.getNumSlots();
            if (maxslots != 1) {
                retval = -1;
            } else {
                retval = 0;
            }
        } catch (Exception e) {
            listener.onStatusChange(Status.GENERALERROR, e.getMessage());
            retval = -1;
        }
        return retval;
    }

    /**
     * Clears slotNum first, so the static slot is set only when this returns true. CARD_ABSENT
     * returns false, as does CARD_UNKNOWN, which includes any state clamped to it.
     */
    public Boolean IsCardInserted(int slot) {
        slotNum = -1;

        readerState = mReader.getState(slot);
        if (readerState == Reader.CARD_ABSENT) {
            return false;
        } else if ((readerState < Reader.CARD_UNKNOWN) || (readerState > Reader.CARD_SPECIFIC)) {
            readerState = Reader.CARD_UNKNOWN;
        }

        if (readerState == Reader.CARD_UNKNOWN) {
            return false;
        }

        slotNum = slot;
        return true;
    }

    /**
     * onDataLoaded receives the cardData list; onStatusChange receives every progress and error
     * report, sometimes twice for one failure.
     */
    public interface MyCustomObjectListener {
        public void onDataLoaded(ArrayList<Byte> value);

        public void onStatusChange(Status status, String message);
    }

    /**
     * Opens the reader off the main thread and returns any exception rather than throwing it.
     * onPostExecute runs on the main thread, so setup and the whole card read run there.
     */
    private class OpenTask extends AsyncTask<UsbDevice, Void, Exception> {

        @Override
        protected Exception doInBackground(UsbDevice... params) {
            Exception result = null;
            try {
                // A reader that is already open is left as it is.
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
                listener.onStatusChange(DownloadDriverCardUSB.Status.GENERALERROR, result.getMessage());
            } else {
                listener.onStatusChange(DownloadDriverCardUSB.Status.DOWNLOADING, "Downloading driver card data...");
                setup();
            }
        }
    }
}
