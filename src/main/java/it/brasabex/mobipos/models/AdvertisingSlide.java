package it.brasabex.mobipos.models;

/**
 * Una immagine pubblicitaria del display cliente: il file sta nella cartella della sua
 * campagna (advsId) sotto la cartella delle advs; resta a video duration secondi e entra con la
 * transizione data (1 dissolvenza in uscita e in entrata, 2 al contrario, altro nessuna).
 */
public class AdvertisingSlide {
    private final long advsId;
    private final String filename;
    private final int duration;
    private final int transition;

    public AdvertisingSlide(long advsId, String filename, int duration, int transition) {
        this.advsId = advsId;
        this.filename = filename;
        this.duration = duration;
        this.transition = transition;
    }

    public long getAdvsId() {
        return advsId;
    }

    public String getFilename() {
        return filename;
    }

    public int getDuration() {
        return duration;
    }

    public int getTransition() {
        return transition;
    }
}
