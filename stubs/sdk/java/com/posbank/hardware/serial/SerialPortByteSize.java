/*
 * Stand-in for the Posbank serial port SDK (com.posbank.hardware.serial), which no registry
 * serves: only the members the app calls. This machine has no Posbank serial ports.
 */
package com.posbank.hardware.serial;

public enum SerialPortByteSize {
	EightBits
}
