package it.brasabex.library.printerlibrary.olivetti.models;

/**
 * Un'interrogazione GETINFO_RT: il tipo e, per il tipo 6, l'attributo.
 */
public class DeviceStatusRequest {

	private final int opType;
	private final int attribute;

	public DeviceStatusRequest(int opType, int attribute) {
		this.opType = opType;
		this.attribute = attribute;
	}

	public int getOpType() {
		return opType;
	}

	public int getAttribute() {
		return attribute;
	}
}
