/*
 * Thin wrapper over a hardware serial port. The constructor stores the port name and baud rate,
 * create builds the port from them, and open, read, write, available and close forward to that
 * port. Callers must call create and then open before any I/O. Every method besides portName,
 * isOpen and create dereferences the port, so each fails if create was never called.
 */
package it.brasabex.library.printerlibrary.axon.serial;

import android.util.Log;

import com.posbank.hardware.serial.ISerialPortEventListener;
import com.posbank.hardware.serial.SerialPort;
import com.posbank.hardware.serial.SerialPortConfig;
import com.posbank.hardware.serial.SerialPortIOException;

import java.io.IOException;
import java.util.TooManyListenersException;

public class PosbankSerialCommunication {

	private String portName;
	private SerialPort port;
	/**
	 * Only the baud rate is set; every other setting keeps the SerialPortConfig defaults.
	 */
	private SerialPortConfig configs = new SerialPortConfig();
	private SerialPort.Builder builder;

	public PosbankSerialCommunication(String aPort, int baudRate) {
		configs.mBaudRate = baudRate;
		portName = aPort;
	}

	public String portName() {
		return portName;
	}

	public boolean create() throws SerialPortIOException {
		builder = new SerialPort.Builder(portName, configs);
		port = builder.create();
		// False means the builder produced no port, so the I/O methods cannot be used.
		return port != null;
	}

	public boolean isOpen() {
		return port != null && port.isOpen();
	}

	public void setEventListener(ISerialPortEventListener listener) throws TooManyListenersException {
		port.setOnEventListener(listener);
	}

	public void open() throws SerialPortIOException {
		port.open();
		port.flush();
	}

	public void close() throws IOException {
		port.close();
	}

	public void write(byte[] dati) throws SerialPortIOException {
		// Sends the whole array; the overload below sends only the first len bytes.
		port.write(dati, dati.length);
	}

	public void write(byte[] dati, int len) throws SerialPortIOException {
		port.write(dati, len);
	}

	public void write(String s) throws SerialPortIOException {
		// Logs each string at debug level under the serialPort tag before sending it.
		Log.d("serialPort", "writing "+s.toString());
		port.write(s);
	}

	public byte[] read() throws SerialPortIOException {
		return port.read();
	}

	public int read(byte[] rsp, int srcIdx, int len) throws SerialPortIOException {
		// Passes the offset and length through unchanged and returns the port's own read count.
		return port.read(rsp, srcIdx, len);
    }

	public int available() throws SerialPortIOException {
		return port.available();
	}
}
