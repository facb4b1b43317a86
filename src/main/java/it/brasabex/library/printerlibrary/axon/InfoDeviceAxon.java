package it.brasabex.library.printerlibrary.axon;

/**
 * Le informazioni lette dalla cassa Axon: versione del firmware G (il numero intero dopo la "G",
 * 0 se non e' una G100), se e' una G100, matricola e numero della prossima chiusura (0 finche'
 * non letto).
 */
public class InfoDeviceAxon {

	private final int version;
	private final boolean g100;
	private String serialNumber;
	private int zClosure;

	public InfoDeviceAxon(int version, boolean g100) {
		this.version = version;
		this.g100 = g100;
	}

	public int getVersion() {
		return version;
	}

	public boolean isG100() {
		return g100;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public int getzClosure() {
		return zClosure;
	}

	public void setzClosure(int zClosure) {
		this.zClosure = zClosure;
	}
}
