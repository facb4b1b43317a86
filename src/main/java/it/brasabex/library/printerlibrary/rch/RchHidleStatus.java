package it.brasabex.library.printerlibrary.rch;

/**
 * Il periodo di inattivita' della RCH (1 se va fatta la chiusura fiscale) e i file RT ancora da
 * trasmettere.
 */
public class RchHidleStatus {

	private final int noWorkingPeriod;
	private final int numeroFilePendenti;

	public RchHidleStatus(int noWorkingPeriod, int numeroFilePendenti) {
		this.noWorkingPeriod = noWorkingPeriod;
		this.numeroFilePendenti = numeroFilePendenti;
	}

	public int getNoWorkingPeriod() {
		return noWorkingPeriod;
	}

	public int getNumeroFilePendenti() {
		return numeroFilePendenti;
	}
}
