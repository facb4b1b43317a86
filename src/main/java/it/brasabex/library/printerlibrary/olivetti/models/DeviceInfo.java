package it.brasabex.library.printerlibrary.olivetti.models;

/**
 * Lo stato della carta e del cassetto letto dalla stampante Olivetti.
 */
public class DeviceInfo {

	private final boolean lowPaper;
	private final boolean paperPresent;
	private final boolean drawer;

	public DeviceInfo(boolean lowPaper, boolean paperPresent, boolean drawer) {
		this.lowPaper = lowPaper;
		this.paperPresent = paperPresent;
		this.drawer = drawer;
	}
}
