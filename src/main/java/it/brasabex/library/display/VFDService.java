/*
 * serialPort is the only mutable state: it is null until open succeeds and null again after close.
 * send rejects a null port with IOException, so open must run first, and close may be called any
 * number of times.
 */
package it.brasabex.library.display;

import android.content.Context;

import com.posbank.hardware.serial.SerialPort;
import com.posbank.hardware.serial.SerialPortByteSize;
import com.posbank.hardware.serial.SerialPortDevice;
import com.posbank.hardware.serial.SerialPortFlowControl;
import com.posbank.hardware.serial.SerialPortManager;
import com.posbank.hardware.serial.SerialPortParity;
import com.posbank.hardware.serial.SerialPortStopBits;

import java.io.IOException;

/**
 * Display cliente VFD (2 righe da 20) collegato a una porta seriale del terminale: open apre la
 * porta con la velocità data (8 bit, nessuna parità, 1 bit di stop), send scrive i byte, close la
 * chiude.
 */
public class VFDService {
    private final String portName;
    private final int baudrate;
    private SerialPort serialPort;

    public VFDService(Context context, String portName, String baudrate) {
        this.portName = portName;
        // Parsed once here; non-numeric text such as "9600bps" makes the constructor throw
        // NumberFormatException.
        this.baudrate = Integer.parseInt(baudrate);
    }

    public void open() throws IOException {
        SerialPortDevice device = SerialPortManager.getDeviceList().get(portName);
        // A name missing from the device list fails here with IOException rather than later in
        // send.
        if (device == null)
            throw new IOException("Porta del display " + portName + " non trovata");
        device.setBaudrate(baudrate);
        device.setDataBits(SerialPortByteSize.EightBits);
        device.setParityBits(SerialPortParity.None);
        device.setStopBits(SerialPortStopBits.One);
        device.setFlowControl(SerialPortFlowControl.None);
        serialPort = SerialPortManager.openDevice(device);
    }

    public void send(byte[] data) throws IOException {
        if (serialPort == null)
            throw new IOException("Display " + portName + " non aperto");
        serialPort.write(data, data.length);
        serialPort.flush();
    }

    public void close() throws IOException {
        if (serialPort != null)
            serialPort.close();
        // Resetting to null makes a later send throw the "non aperto" IOException and makes a
        // second close do nothing.
        serialPort = null;
    }
}
