/*
 * Stand-in for the Posbank serial port SDK (com.posbank.hardware.serial), which no registry
 * serves: only the members the app calls. This machine has no Posbank serial ports.
 */
package com.posbank.hardware.serial;

import android.content.Context;

/**
 * The saved settings of a port: here always 9600 baud, 8 data bits, no parity, one stop bit.
 */
public class SerialPortPreference {

	public SerialPortPreference(Context context) {
	}

	public void setDevice(String deviceName) {
	}

	public void load() {
	}

	public int getBaudrate() {
		return 9600;
	}

	public SerialPortByteSize getDataBit() {
		return SerialPortByteSize.EightBits;
	}

	public SerialPortParity getParityBit() {
		return SerialPortParity.None;
	}

	public SerialPortStopBits getStopBit() {
		return SerialPortStopBits.One;
	}

	public SerialPortFlowControl getFlowControl() {
		return SerialPortFlowControl.None;
	}
}
