/*
 * Stand-in for the Posbank serial port SDK (com.posbank.hardware.serial), which no registry
 * serves: only the members the app calls. This machine has no Posbank serial ports.
 */
package com.posbank.hardware.serial;

public class SerialPortDevice {

	private final String deviceName;
	private final String description;
	private final SerialPortConfig config = new SerialPortConfig();

	public SerialPortDevice(String deviceName, String description) {
		this.deviceName = deviceName;
		this.description = description;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDescription() {
		return description;
	}

	SerialPortConfig getConfig() {
		return config;
	}

	public void setBaudrate(int baudrate) {
		config.mBaudRate = baudrate;
	}

	public void setDataBits(SerialPortByteSize dataBits) {
	}

	public void setStopBits(SerialPortStopBits stopBits) {
	}

	public void setParityBits(SerialPortParity parity) {
	}

	public void setFlowControl(SerialPortFlowControl flowControl) {
	}
}
