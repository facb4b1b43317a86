/*
 * Drives a two-line, 40-character customer display through one shared instance. The constructor
 * picks the output channel once. For model 2600 it goes through a VFDService on COM2 at 9600 baud.
 * Otherwise it opens /dev/ttyUSB3 directly through the serial port manager at 9600 baud, 8N1, with
 * no flow control, and vfd stays null. Public writes pad the text to 40 characters and send it on
 * a new thread. sendToDisplay is synchronized, so concurrent writes reach the device one at a
 * time.
 */
package it.brasabex.mobipos.display;

import android.content.Context;

import com.posbank.hardware.serial.SerialPort;
import com.posbank.hardware.serial.SerialPortByteSize;
import com.posbank.hardware.serial.SerialPortDevice;
import com.posbank.hardware.serial.SerialPortFlowControl;
import com.posbank.hardware.serial.SerialPortManager;
import com.posbank.hardware.serial.SerialPortParity;
import com.posbank.hardware.serial.SerialPortStopBits;

import it.brasabex.library.display.VFDService;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.models.ItemMonitorFiscale;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class AxonDisplay {

    private static final String WYCASH_2600 = "COM2";
    private static final String WYCASH_2000 = "/dev/ttyUSB3";

    private SerialPort serialPort;
    private final VFDService vfd;
    private static AxonDisplay AxonDisplayInstance = null;

    private HashMap<String, SerialPortDevice> mSerialPortDeviceMap;

    /**
     * Refreshes the device map. If the native library fails to link, the error is caught and the
     * map stays null, which makes the constructor skip opening the port.
     */
    private void loadSerialPorts() {
        // Serial Port
        if (mSerialPortDeviceMap != null && !mSerialPortDeviceMap.isEmpty()) {
            mSerialPortDeviceMap.clear();
            mSerialPortDeviceMap = null;
        }
        try {
            mSerialPortDeviceMap = SerialPortManager.getDeviceList();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    private final Context mContext;
    private AxonDisplay(Context context) {
        mContext = context;
        if (MobiposController.wycashType() == 2600) {
            vfd = new VFDService(context, WYCASH_2600, "9600");
        } else {
            loadSerialPorts();
            // If the device is missing, serialPort stays null and later writes return without
            // sending anything.
            if (mSerialPortDeviceMap != null && mSerialPortDeviceMap.get(WYCASH_2000) != null) {
                SerialPortDevice mSerialPortDevice = mSerialPortDeviceMap.get(WYCASH_2000);
                mSerialPortDevice.setBaudrate(9600);
                mSerialPortDevice.setDataBits(SerialPortByteSize.EightBits);
                mSerialPortDevice.setParityBits(SerialPortParity.None);
                mSerialPortDevice.setStopBits(SerialPortStopBits.One);
                mSerialPortDevice.setFlowControl(SerialPortFlowControl.None);
                serialPort = SerialPortManager.openDevice(mSerialPortDevice);
            }
            vfd = null;
        }
    }

    /**
     * Creates the instance lazily on the first call; later calls return that same object and
     * ignore the context passed in.
     */
    public static AxonDisplay getInstance(Context context) throws Exception {
        if (AxonDisplayInstance == null) {
            AxonDisplayInstance = new AxonDisplay(context);
        }
        return AxonDisplayInstance;
    }

    private synchronized void sendToDisplay(String stringToDisplay) {
        byte[] strToBytes;
        try {
            if (vfd != null) {
                vfd.open();
                // Splits the text into two 20-character rows. This relies on the input being at
                // least 40 characters long, which writeOnDisplay guarantees by padding.
                String firstLine = stringToDisplay.substring(0, 20);
                String secondLine = stringToDisplay.substring(20, 40);
                vfd.send(firstLine.getBytes(StandardCharsets.UTF_8));
                vfd.send(secondLine.getBytes(StandardCharsets.UTF_8));
                vfd.close();
            } else {
                if (!isAvailableSerialPort() || serialPort == null) {
                    return;
                }
                if (!stringToDisplay.isEmpty()) {
                    try {
                        // Encodes in EUC-KR for the serial display and falls back to the platform
                        // default charset when that encoding is unavailable.
                        strToBytes = stringToDisplay.getBytes("EUC-KR");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        strToBytes = stringToDisplay.getBytes();
                    }
                    serialPort.write(strToBytes, strToBytes.length);
                    serialPort.flush();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isAvailableSerialPort() {
        return (serialPort != null);
    }

    private void disconnect() {
        try {
            if (isAvailableSerialPort() && serialPort.isOpen()) {
                if (isAvailableSerialPort()) {
                    try {
                        serialPort.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                serialPort = null;
            }
        }catch (Exception exception){}
    }

    public void writeOnDisplay(String s){
        // Pads on the right to at least 40 characters, so "TOTAL 5.00" becomes that text plus 30
        // spaces. The VFD path then sends "TOTAL 5.00" plus 10 spaces as row one and 20 spaces as
        // row two.
        new Thread(() -> sendToDisplay(String.format("%-40s", Utils.substring(s, 40)))).start();
    }

    public void writeOnDisplay(ItemMonitorFiscale item){
        // The two fiscal lines are joined directly; how they fall across the two rows depends on
        // their lengths before padding.
        writeOnDisplay(item.getLineOneDiplayFiscal()+item.getLineTwoDiplayFiscal());
    }
}
