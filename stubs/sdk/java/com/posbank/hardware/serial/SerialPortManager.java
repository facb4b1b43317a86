/*
 * Stand-in for the Posbank serial port SDK (com.posbank.hardware.serial), which no registry
 * serves: only the members the app calls. This machine has no Posbank serial ports.
 */
package com.posbank.hardware.serial;

import java.util.HashMap;

public class SerialPortManager {

	/**
	 * No Posbank serial device is attached to this machine.
	 */
	public static HashMap<String, SerialPortDevice> getDeviceList() {
		return new HashMap<>();
	}

	public static SerialPort openDevice(SerialPortDevice device) {
		SerialPort port = new SerialPort(device.getDeviceName(), device.getConfig());
		port.open();
		return port;
	}
}
