/*
 * Holds a read-only loyalty-profile configuration built from raw integer columns. Flag ints become
 * booleans, the type code is resolved through PFidelityType.getByValue, and the usage code indexes
 * the TypeOfUse enum. Getters hand the values back unchanged. The two item lists are kept and
 * returned as the same references. isRaccoltaPunti delegates to the resolved type's isRaccolta.
 */
package it.brasabex.mobipos.models.cards;

import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.models.cards.fidelity.ProfiloFidelityCategoryItem;
import it.brasabex.mobipos.models.cards.fidelity.ProfiloFidelityItem;

import java.util.ArrayList;

public class ProfiloFidelity {
    public static final int FID_VALID_UNTIL_TODAY = 0;
    public static final int FID_VALID_UNTIL_TODAY_TIME = 1;
    public static final int FID_UNUSABLE = 2;
    public static final int FID_METODO_APPLICATO_RIGO = 1;
    /**
     * The constructor maps the stored code by ordinal, so 0 is MULTIUSO and 1 is SCONTO_A_VALORE.
     * Reordering or inserting constants changes how existing codes are read.
     */
    public enum TypeOfUse{
        MULTIUSO, SCONTO_A_VALORE
    }

    /**
     * Delegates to the type resolved once in the constructor, so it follows the stored type code
     * rather than any separate flag.
     */
    public boolean isRaccoltaPunti(){
        return this.getTipo().isRaccolta();
    }

    private final int id;
    private final String descrizione;
    private final PFidelityType type;
    private final int prendiPunti;
    private final double spendiEuro;
    private final int metodoApplicato;
    private final boolean applicaPromo;
    private final double scontoApplicato;
    private final boolean venditaCorrenteRiscattoPunti;
    private final ArrayList<ProfiloFidelityItem> profiloFidelityItems;
    private final ArrayList<ProfiloFidelityCategoryItem> profiloFidelityCategoryItems;
    private final String prefix;
    private final boolean wallet;
    private final boolean stampaNumCard;
    private final boolean stampaRiepilogo;
    /**
     * Read by PayedCardBasic.haveScadenza, where a value above 0 counts as the profile imposing an
     * expiry.
     */
    private final int scadenza;
    private final TypeOfUse tipoUtilizzo;
    private final int idIva;
    private final int utilizzoFrequenza;

    public ProfiloFidelity(int id,
                           String descrizione,
                           int type,
                           int prendiPunti,
                           double spendiEuro,
                           int metodoApplicato,
                           int applicaPromo,
                           double scontoApplicato,
                           int venditaCorrenteRiscattoPunti,
                           ArrayList<ProfiloFidelityItem> profiloFidelityItems,
                           ArrayList<ProfiloFidelityCategoryItem> profiloFidelityCategoryItems,
                           String prefix,
                           int wallet,
                           int stampaNumCard,
                           int stampaRiepilogo,
                           int scadenza,
                           int tipoutilizzo,
                           int idIva,
                           int utilizzoFrequenza) {
        this.id = id;
        this.descrizione = descrizione;
        // The code is resolved once here; getTipo and isRaccoltaPunti return this resolved value.
        this.type = PFidelityType.getByValue(type);
        this.prendiPunti = prendiPunti;
        this.spendiEuro = spendiEuro;
        this.metodoApplicato =metodoApplicato;
        // Only exactly 1 counts as true; 0, 2 or -1 all give false. The other int flags below
        // follow the same rule.
        this.applicaPromo = applicaPromo == 1;
        this.scontoApplicato = scontoApplicato;
        this.venditaCorrenteRiscattoPunti = venditaCorrenteRiscattoPunti == 1;
        // Both lists are stored by reference, not copied, so changes made through the caller's
        // list or through the getters show up here.
        this.profiloFidelityItems = profiloFidelityItems;
        this.profiloFidelityCategoryItems = profiloFidelityCategoryItems;
        this.prefix = prefix;
        this.wallet = wallet == 1;
        this.stampaNumCard = stampaNumCard == 1;
        this.stampaRiepilogo = stampaRiepilogo == 1;
        this.scadenza = scadenza;
        // The code is used directly as an array index: 0 gives MULTIUSO and 1 gives
        // SCONTO_A_VALORE. Any other value, including a negative one, throws
        // ArrayIndexOutOfBoundsException and the object is never built.
        this.tipoUtilizzo = TypeOfUse.values()[tipoutilizzo];
        this.idIva = idIva;
        this.utilizzoFrequenza = utilizzoFrequenza;
    }

    public int getUtilizzoFrequenza() {
        return utilizzoFrequenza;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public PFidelityType getTipo() {
        return type;
    }

    public int getPrendiPunti() {
        return prendiPunti;
    }

    public double getSpendiEuro() {
        return spendiEuro;
    }

    public int getMetodoApplicato() {
        return metodoApplicato;
    }

    public boolean getApplicaPromo() {
        return applicaPromo;
    }

    public double getScontoApplicato() {
        return scontoApplicato;
    }

    public ArrayList<ProfiloFidelityItem> getProfiloFidelityItems() {
        return profiloFidelityItems;
    }

    public ArrayList<ProfiloFidelityCategoryItem> getProfiloFidelityCategoryItems() {
        return profiloFidelityCategoryItems;
    }

    public boolean isVenditaCorrenteRiscattoPunti() {
        return venditaCorrenteRiscattoPunti;
    }

    public int getScadenza() {
        return scadenza;
    }

    public TypeOfUse getTipoUtilizzo() {
        return tipoUtilizzo;
    }

    public int getIdIva() {
        return idIva;
    }

    public boolean isWallet() {
        return wallet;
    }

    public boolean isStampaNumCard() {
        return stampaNumCard;
    }

    public boolean isStampaRiepilogo() {
        return stampaRiepilogo;
    }
}
