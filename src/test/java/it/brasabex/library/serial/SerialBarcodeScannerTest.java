/*
 * Reads one barcode through SerialBarcodeScanner with the USB stack replaced by Robolectric
 * shadows. ScannerPort takes over bulkTransfer for every UsbDeviceConnection, recording the bytes
 * sent to OUT endpoints and answering each IN transfer with a fixed code. The test registers a
 * device with one interface that holds one IN and one OUT bulk endpoint. It then calls connect,
 * claimDevice and writeAndReadFromUsb in that order.
 */
package it.brasabex.library.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SerialBarcodeScannerTest.ScannerPort.class)
public class SerialBarcodeScannerTest {

    /** The reader's USB port: takes the trigger commands and answers one scanned code, 0-terminated. */
    @Implements(UsbDeviceConnection.class)
    public static class ScannerPort extends ShadowUsbDeviceConnection {
        /**
         * Static, so every connection shares it and it keeps growing across tests; nothing here
         * resets it.
         */
        static final ByteArrayOutputStream commands = new ByteArrayOutputStream();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The direction comes from bit 7 of the endpoint address, so 0x02 lands here and 0x81
            // takes the read branch.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                commands.write(buffer, 0, length);
                return length;
            }
            // The code ends in CR LF, which the scanner is expected to strip: writeAndReadFromUsb
            // must return only the 13 digits.
            byte[] code = "8001234567890\r\n".getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(code, 0, buffer, 0, code.length);
            // Reports 15 bytes read, the 13 digits plus CR and LF, so the copy needs a buffer of
            // at least that size.
            return code.length;
        }
    }

    @Test
    public void readsACodeFromAHoneywellReader() {
        Context context = RuntimeEnvironment.getApplication();
        UsbInterface intf = new UsbInterface(0, 0, "scanner", UsbConstants.USB_CLASS_HID, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 3118, 2056, 0, 0, 0, "Honeywell",
                "Scanner", "1.0", new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        // Passing true makes the shadow UsbManager grant permission for the device, so connect
        // succeeds without a permission prompt.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);

        SerialBarcodeScanner scanner = new SerialBarcodeScanner(context);
        assertEquals(true, scanner.connect("it.brasabex.USB_PERMISSION"));
        scanner.claimDevice();
        assertEquals("8001234567890", scanner.writeAndReadFromUsb());
        // the reader was triggered with SYN T CR before the read
        assertArrayEquals(new byte[]{0x16, 0x54, 0x0D}, ScannerPort.commands.toByteArray());
    }
}
