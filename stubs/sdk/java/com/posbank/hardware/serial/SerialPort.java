/*
 * Stand-in for the Posbank serial port SDK (com.posbank.hardware.serial), which no registry
 * serves: only the members the app calls. This machine has no Posbank serial ports.
 */
package com.posbank.hardware.serial;

import java.io.IOException;

/**
 * A port with no line behind it: writes go nowhere, nothing is ever received.
 */
public class SerialPort {

	public static class Builder {

		private final String portName;
		private final SerialPortConfig config;

		public Builder(String portName, SerialPortConfig config) {
			this.portName = portName;
			this.config = config;
		}

		public SerialPort create() throws SerialPortIOException {
			return new SerialPort(portName, config);
		}
	}

	private boolean open;

	SerialPort(String portName, SerialPortConfig config) {
	}

	public boolean isOpen() {
		return open;
	}

	public boolean isValid() {
		return open;
	}

	public void open() {
		open = true;
	}

	public void close() throws IOException {
		open = false;
	}

	public void setOnEventListener(ISerialPortEventListener listener) {
	}

	public void setTimeout(int readInterval, int readTotal, int readMultiplier, int writeTotal, int writeMultiplier) {
	}

	private void checkOpen() throws SerialPortIOException {
		if (!open)
			throw new SerialPortIOException("Port not open");
	}

	public void flush() throws SerialPortIOException {
		checkOpen();
	}

	public void write(byte[] data, int length) throws SerialPortIOException {
		checkOpen();
	}

	public void write(String data) throws SerialPortIOException {
		byte[] bytes = data.getBytes();
		write(bytes, bytes.length);
	}

	public int available() throws SerialPortIOException {
		checkOpen();
		return 0;
	}

	public byte[] read() throws SerialPortIOException {
		checkOpen();
		return new byte[0];
	}

	public int read(byte[] buffer, int offset, int length) throws SerialPortIOException {
		checkOpen();
		return 0;
	}
}
