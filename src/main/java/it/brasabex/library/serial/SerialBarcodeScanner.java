/*
 * Reads one barcode at a time from either a USB scanner driven by bulk transfers (SCANNER) or a
 * serial-port scanner read through the posbank serial API (NEWLAND). connect() finds the first
 * attached device that ScannerBarcodeType recognises, then opens it or asks for permission; for
 * NEWLAND it also picks a serial port and loads its settings. For SCANNER, claimDevice() must run
 * after a successful connect() so the endpoints and interface are ready before
 * writeAndReadFromUsb() is called. writeAndReadFromUsb() blocks until data arrives or until
 * disableReader(), usually from another thread, clears the shared complete flag.
 */
package it.brasabex.library.serial;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.posbank.hardware.serial.SerialPort;
import com.posbank.hardware.serial.SerialPortDevice;
import com.posbank.hardware.serial.SerialPortIOException;
import com.posbank.hardware.serial.SerialPortManager;
import com.posbank.hardware.serial.SerialPortPreference;

import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("ALL")
public class SerialBarcodeScanner {
    private static final String TAG = "SERIAL BC LIB";
    /**
     * Timeout in milliseconds for the command writes; the read loop uses its own one-second
     * timeout.
     */
    private static final int TIMEOUT = 5000;
    private final Context mContext;
    /**
     * Static, so it is shared by every instance; loadSerialPorts() sets it and serialRead() opens
     * it.
     */
    public static SerialPortDevice mSelectedDevce;
    /**
     * Static and reassigned by each serialRead() call, which closes it before returning.
     */
    public static SerialPort mSelectedSerialPortItem;
    /**
     * Replaced wholesale by loadSerialPorts(); loadSerialPortConfig() does nothing while it is
     * null.
     */
    public HashMap<String, SerialPortDevice> mSerialPortDeviceMap;
    private UsbInterface intf;
    /**
     * Filled by claimDevice(); scannerUSBLuce() skips its write while out is null.
     */
    private UsbEndpoint in = null, out = null;
    private UsbDeviceConnection usbDeviceConnection;
    /**
     * Starts as NESSUNO, so the switch-based methods do nothing until connect() finds a recognised
     * device.
     */
    private ScannerBarcodeType scannerType;
    private UsbDevice usbDevice;
    /**
     * Read loops keep running while this is true. disableReader() and a zero byte in a USB packet
     * clear it. The constructor and each writeAndReadFromUsb() call set it to true.
     */
    private volatile boolean complete;

    public SerialBarcodeScanner(Context context) {
        mContext = context;
        scannerType = ScannerBarcodeType.NESSUNO;
        complete = true;
    }

    /**
     * Sends fixed command bytes to a SCANNER device, then stops any running read loop.
     */
    public void disableReader() {
        try {
            switch (scannerType) {
                case SCANNER:
                    final byte[] bytes = Utils.hexStringToByteArray("16550D");
                    // bulkTransfer returns the number of bytes sent, or a negative value on
                    // failure.
                    int success = usbDeviceConnection.bulkTransfer(out, bytes, Utils.hexStringToByteArray("16550D").length, TIMEOUT);
                    if (success < 0)
                        Log.d(TAG, "VOID - Error happened!");
                    else if (success == 0)
                        Log.d(TAG, "VOID - No data transferred!");
                    else
                        Log.d(TAG, "VOID - success!");
                    break;
                case NEWLAND:
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Placed after the try so the loop still stops when the transfer throws, for example on a
        // null connection.
        complete = false;
    }

    /**
     * Takes the endpoints from interface 0 only; if several endpoints share a direction, the last
     * one found is kept.
     */
    public void claimDevice() {
        try {
            switch (scannerType) {
                case SCANNER:
                    intf = usbDevice.getInterface(0);
                    for (int i = 0; i < intf.getEndpointCount(); i++) {
                        if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                            out = intf.getEndpoint(i);
                        } else if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                            in = intf.getEndpoint(i);
                        }
                    }

                    Log.e(TAG, String.valueOf(intf.getEndpointCount()));


                    // Passing true forces the claim even if a kernel driver holds the interface.
                    if (usbDeviceConnection.claimInterface(intf, true)) {
                        Log.d(TAG, "claim interface succeeded");
                    } else {
                        Log.d(TAG, "claim interface failed");
                        // The closed connection is dropped, so isConnected() returns false.
                        usbDeviceConnection.close();
                        usbDeviceConnection = null;
                    }
                    break;
                case NEWLAND:
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The field still holds the closed connection afterwards, so isConnected() keeps returning
     * true and connect() takes its reconnect branch.
     */
    public void releaseDevice() {
        try {
            switch (scannerType) {
                case SCANNER:
                    usbDeviceConnection.releaseInterface(intf);
                    usbDeviceConnection.close();
                    break;
                case NEWLAND:
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes fixed command bytes to the OUT endpoint; scannerUSBRead() calls it before every read.
     */
    public void scannerUSBLuce() {
        if (out != null) {
            final byte[] bytes = Utils.hexStringToByteArray("16540D");
            int success = usbDeviceConnection.bulkTransfer(out, bytes, bytes.length, TIMEOUT);
            if (success < 0)
                Log.d(TAG, "Error happened!");
            else if (success == 0)
                Log.d(TAG, "No data transferred!");
            else
                Log.d(TAG, "success!");
        }
    }

    /**
     * Every character that is not an ASCII letter or digit becomes a space, then the ends are
     * trimmed: "AB-12\r" gives "AB 12 " and then "AB 12". Returns null when no reader type is set,
     * when the NEWLAND read got nothing, or when an exception hits before a buffer is returned.
     */
    public String writeAndReadFromUsb() {
        String result = null;
        StringBuilder barcode = null;
        // This reset means a disableReader() made before this call has no effect; to stop this
        // read it must come after.
        complete = true;
        try {
            switch (scannerType) {
                case SCANNER:
                    barcode = scannerUSBRead();
                    break;
                case NEWLAND:
                    barcode = serialRead();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (barcode != null) {
            result = barcode.toString();
            result = result.replaceAll("[^a-zA-Z0-9]", " ").trim();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private void loadSerialPorts(String deviceName) {
        // Any previous map is dropped before the fresh device list is fetched.
        if (mSerialPortDeviceMap != null && !mSerialPortDeviceMap.isEmpty()) {
            mSerialPortDeviceMap.clear();
            mSerialPortDeviceMap = null;
        }

        mSerialPortDeviceMap = SerialPortManager.getDeviceList();

        // Picks the first device whose description contains deviceName, ignoring case. HashMap
        // order is unspecified, so with several matches the choice is arbitrary. With no match or
        // an empty name, mSelectedDevce keeps its old value.
        if (!Utils.isEmpty(deviceName)) {
            for (Map.Entry<String, SerialPortDevice> entry : mSerialPortDeviceMap.entrySet()) {
                // Locale.ROOT keeps the case mapping from depending on the device language.
                if (entry.getValue().getDescription().toLowerCase(Locale.ROOT).contains(deviceName.toLowerCase(Locale.ROOT))) {
                    mSelectedDevce = mSerialPortDeviceMap.get(entry.getKey());
                    break;
                }
            }
        }
    }

    public boolean isConnected() {
        return usbDeviceConnection != null;
    }

    /**
     * Copies each device's stored preferences (baud rate, data, stop and parity bits, flow
     * control), looked up by device name, onto the device object so serialRead() opens it with
     * those settings.
     */
    public void loadSerialPortConfig() {
        if (mSerialPortDeviceMap == null)
            return;

        SerialPortPreference serialPortPreference = new SerialPortPreference(mContext);

        for (String key : mSerialPortDeviceMap.keySet()) {

            SerialPortDevice d = mSerialPortDeviceMap.get(key);
            if (d == null)
                continue;

            serialPortPreference.setDevice(d.getDeviceName());
            serialPortPreference.load();

            d.setBaudrate(serialPortPreference.getBaudrate());
            d.setDataBits(serialPortPreference.getDataBit());
            d.setStopBits(serialPortPreference.getStopBit());
            d.setParityBits(serialPortPreference.getParityBit());
            d.setFlowControl(serialPortPreference.getFlowControl());
        }
    }

    /**
     * action names the broadcast that carries the permission result. This returns false while
     * permission is still pending, so callers must call connect() again after it is granted.
     */
    public boolean connect(String action) {
        try {
            UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            // Reconnect path: returns true only if openDevice() gave a connection.
            if (usbDevice != null && usbDeviceConnection != null) {
                // The interface is released here but not claimed again, so SCANNER callers must
                // call claimDevice() after a successful reconnect.
                disableReader();
                releaseDevice();
                usbDeviceConnection = manager.openDevice(usbDevice);
                return usbDeviceConnection != null;
            }
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            for (UsbDevice device : deviceList.values()) {
                final String manifactureName = device.getManufacturerName();
                final String productName = device.getProductName();
                // The vendor id is passed as a decimal string.
                final ScannerBarcodeType scanner = ScannerBarcodeType.getByDevice(manifactureName, productName, String.valueOf(device.getVendorId()));
                Log.e("DEVICE USB ", device.getDeviceName() + " " + device.getSerialNumber() + " " + device.getManufacturerName() + " " + device.getProductName() + device.getDeviceId() + " " + device.getVendorId());
                // Devices the type lookup does not recognise are skipped.
                if (scanner.equals(ScannerBarcodeType.NESSUNO))
                    continue;
                scannerType = scanner;
                usbDevice = device;
                // When permission is missing, the loop moves on to the next device. scannerType
                // and usbDevice therefore end up describing the last matching device seen, unless
                // a device with permission returns first.
                if (!manager.hasPermission(device)) {
                    // Recent Android versions require an explicit mutability flag on a
                    // PendingIntent.
                    manager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE));
                    // The serial setup runs even without USB permission, because NEWLAND reads go
                    // through SerialPortManager rather than usbDeviceConnection.
                    if (scannerType.equals(ScannerBarcodeType.NEWLAND)) {
                        loadSerialPorts(scannerType.getManufactureName());
                        loadSerialPortConfig();
                    }
                } else {
                    usbDeviceConnection = manager.openDevice(device);
                    if (scannerType.equals(ScannerBarcodeType.NEWLAND)) {
                        loadSerialPorts(scannerType.getManufactureName());
                        loadSerialPortConfig();
                    }
                    return usbDeviceConnection != null;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Polls the IN endpoint, waiting up to one second per transfer and 500 ms between attempts,
     * and appends bytes as chars until a zero byte. The buffer is fresh and zero-filled, so a
     * 13-byte transfer into a 64-byte packet stops at index 13. A zero-length transfer stops at
     * index 0 and keeps whatever was collected.
     */
    private StringBuilder scannerUSBRead() {
        StringBuilder barcode = new StringBuilder();

        scannerUSBLuce();

        while (complete) {
            final byte[] bytes = new byte[in.getMaxPacketSize()];
            int success = usbDeviceConnection.bulkTransfer(in, bytes, in.getMaxPacketSize(), 1000);
            // A negative result scans nothing, and the loop keeps polling until complete is
            // cleared.
            if (success >= 0) {
                for (int i = 0; i < in.getMaxPacketSize(); i++) {
                    if (bytes[i] == 0) {
                        Log.e("Database", "M=" + barcode);
                        complete = false;
                        break;
                    } else
                        barcode.append((char) bytes[i]);
                }

                Log.e("Database", "M=" + barcode);
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return barcode;
    }

    /**
     * Returns null when nothing is waiting. The buffer grows as more bytes become available.
     */
    private StringBuilder checkSerialPort() {
        int dataLength = 0;
        int available = 0;
        try {
            // If available() throws, available stays 0 and the method returns null.
            available = mSelectedSerialPortItem.available();
        } catch (SerialPortIOException e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();

        byte[] buff = new byte[available];

        while (available > 0) {
            // Grows the buffer to fit what is newly available: with 5 bytes read and 3 more
            // pending, buff grows to 8 and the next read starts at offset 5.
            if (dataLength + available > buff.length)
                buff = Arrays.copyOf(buff, dataLength + available);
            try {
                dataLength += mSelectedSerialPortItem.read(buff, dataLength, available);
            } catch (SerialPortIOException e) {
                e.printStackTrace();
                break;
            }
            try {
                available = mSelectedSerialPortItem.available();
            } catch (SerialPortIOException e) {
                e.printStackTrace();
            }
        }
        if (dataLength == 0)
            return null;

        // Decodes with the platform default charset.
        sb.append(new String(buff, 0, dataLength));
        return sb;
    }

    /**
     * Opens mSelectedDevce, reads, and always closes the port in finally. The result stays null if
     * the port cannot be opened or is not valid.
     */
    private StringBuilder serialRead() {
        StringBuilder barcode = null;
        try {
            mSelectedSerialPortItem = SerialPortManager.openDevice(mSelectedDevce);

            if (mSelectedSerialPortItem != null) {
                mSelectedSerialPortItem.flush();
                mSelectedSerialPortItem.setTimeout(0, 1000, 0, 1000, 0);

                if (mSelectedSerialPortItem.isValid()) {
                    // The result is ignored, so anything already waiting on the port is read and
                    // dropped before waiting for a new scan.
                    checkSerialPort();
                    // Repeats until data arrives or another thread clears complete.
                    while (complete && (barcode == null || barcode.length() == 0))
                        barcode = checkSerialPort();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mSelectedSerialPortItem != null) {
                try {
                    mSelectedSerialPortItem.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return barcode;
    }
}
