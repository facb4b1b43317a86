/*
 * Holds one catalogue product as an immutable record plus a few mutable values: id, qty, price and
 * the attached menu. Every constructor funnels into the private one, which is the only place
 * fields are assigned and where each 0/1 integer flag becomes a boolean. The public constructors
 * fill different defaults for quantity, price and the product button. The derived constructors
 * also copy part of an existing product while replacing or blanking the rest. Menu data is
 * attached afterwards through setMenu, and the section lookup needs it. The sale type is kept as a
 * raw int and converted to VenditaProdottoType each time it is read.
 */
package it.brasabex.mobipos.models.products;

import it.brasabex.mobipos.evalue.VenditaProdottoType;
import it.brasabex.mobipos.models.products.menu.MenuAbstract;

public class Prodotto {
    public static final int ESCLUDI_FISCALE = 0;
    public static final int ESCLUDI_PRECONTO = 1;

    /**
     * Not final, unlike the other identity fields, so setId can assign it after construction, for
     * example after the copy constructor has left it at 0.
     */
    private long id;
    private final String codice;
    private final String descrizioneOriginale;
    private final String descrizione;
    private final String descrizioneScontrino;
    private final int idIva;
    private final int idIvaOriginale;
    private final int idRaggruppamentoPulsante;
    private final int idUm;
    private final boolean escludiFiscale;
    private final boolean abilitato;
    private final double scortaMin;
    private final double scortaMax;
    private final double esistenza;
    private final double pezziXconf;
    private final double peso;
    private final String note;
    private final boolean showAsButton;
    /**
     * Mutable; the constructors start it at 1 or 0 depending on the path taken, and setQty changes
     * it later.
     */
    private double qty;
    private final int idRagP1;
    private final int idRagP2;
    private final int idRagP3;
    private final int idRagP4;
    private final int idRagP5;
    private final String imageButton;
    /**
     * Kept as the raw integer passed in; getTipoDiVendita converts it through
     * VenditaProdottoType.fromInt on every call rather than caching the enum.
     */
    private final int tipoDiVendita;
    private final PulsanteProdotto pulsanteProdotto;
    private final boolean showAsButtonOrder;
    private final boolean escludiPreconto;
    private final int tipoCodiciBilancia;
    private final int idCategoriaMerceologica;
    private final int idSottoCategoriaMerceologica;
    private final boolean isMenu;
    private final int idlistino;
    /**
     * Mutable; both constructors that derive from an existing Prodotto start it at 0, so callers
     * must set it with setPrice.
     */
    private double price;
    private final String plu;
    private final boolean turnoImmediato;
    private final boolean prodottoCivetta;
    private final boolean distinta;
    private final boolean magazzino;
    private final String descrizioneScontrinoAggiuntiva;
    private final int qtaMinVendita;
    private final double importoMinVendita;
    /**
     * Stored unclamped; getQtaMulty and getFixedQtaMulty read it differently.
     */
    private final int qtaMulty;

    /**
     * No constructor assigns it, so it stays null until setMenu is called.
     */
    private MenuAbstract menuAbstract;

    /**
     * The single place where fields are assigned. Each int flag parameter becomes true only when
     * it equals exactly 1, so 0, 2 or -1 all give false. Note the parameter order descrizione then
     * descrizioneOriginale, which differs from the field order; callers passing positional
     * arguments must follow the parameter list.
     */
    private Prodotto(long id, String codice, String descrizione, String descrizioneOriginale,
                     String descrizioneScontrino, int idIva, int idIvaOriginale,
                     int idRaggruppamentoPulsante, int idUm, int escludiFiscale,
                     int abilitato, double scortaMin, double scortaMax,
                     double esistenza, double pezziXconf, double peso,
                     String note, int showAsButton, double qty, int idRagP1, int idRagP2, int idRagP3,
                     int idRagP4, int idRagP5, String imageButton, int tipoDiVendita,
                     PulsanteProdotto pulsanteProdotto, int showAsButtonOrder, int escludiPreconto,
                     int tipoCodiciBilancia, int idCategoriaMerceologica,
                     int idSottoCategoriaMerceologica, int isMenu, int idlistino, double price,
                     String plu, int turnoImmediato, int prodottoCivetta, int magazzino,
                     int distinta, String descrizioneScontrinoAggiuntiva, int qtaMinVendita,
                     double importoMinVendita, int qtaMulty) {
        this.id = id;
        this.codice = codice;
        this.descrizioneOriginale = descrizioneOriginale;
        this.descrizione = descrizione;
        this.descrizioneScontrino = descrizioneScontrino;
        this.idIva = idIva;
        this.idIvaOriginale = idIvaOriginale;
        this.idRaggruppamentoPulsante = idRaggruppamentoPulsante;
        this.idUm = idUm;
        // Worked example: a flag stored as 1 gives true here, and a value of 2 gives false rather
        // than true.
        this.escludiFiscale = escludiFiscale == 1;
        this.abilitato = abilitato == 1;
        this.scortaMin = scortaMin;
        this.scortaMax = scortaMax;
        this.esistenza = esistenza;
        this.pezziXconf = pezziXconf;
        this.peso = peso;
        this.note = note;
        this.showAsButton = showAsButton == 1;
        this.qty = qty;
        this.idRagP1 = idRagP1;
        this.idRagP2 = idRagP2;
        this.idRagP3 = idRagP3;
        this.idRagP4 = idRagP4;
        this.idRagP5 = idRagP5;
        this.imageButton = imageButton;
        this.tipoDiVendita = tipoDiVendita;
        this.pulsanteProdotto = pulsanteProdotto;
        this.showAsButtonOrder = showAsButtonOrder == 1;
        this.escludiPreconto = escludiPreconto == 1;
        this.tipoCodiciBilancia = tipoCodiciBilancia;
        this.idCategoriaMerceologica = idCategoriaMerceologica;
        this.idSottoCategoriaMerceologica = idSottoCategoriaMerceologica;
        this.isMenu = isMenu == 1;
        this.idlistino = idlistino;
        this.price = price;
        this.plu = plu;
        this.turnoImmediato = turnoImmediato == 1;
        this.prodottoCivetta = prodottoCivetta == 1;
        this.distinta = distinta == 1;
        this.magazzino = magazzino == 1;
        this.descrizioneScontrinoAggiuntiva = descrizioneScontrinoAggiuntiva;
        this.qtaMinVendita = qtaMinVendita;
        this.importoMinVendita = importoMinVendita;
        this.qtaMulty = qtaMulty;
    }


    /**
     * Public form without a quantity parameter; it always starts the product with quantity 1 and
     * keeps the given pulsanteProdotto.
     */
    public Prodotto(long id, String codice, String descrizione, String descrizioneOriginale,
                    String descrizioneScontrino, int idIva, int idIvaOriginale,
                    int idRaggruppamentoPulsante, int idUm, int escludiFiscale,
                    int abilitato, double scortaMin, double scortaMax,
                    double esistenza, double pezziXconf, double peso,
                    String note, int showAsButton, int idRagP1, int idRagP2, int idRagP3,
                    int idRagP4, int idRagP5, String imageButton, int tipoDiVendita,
                    PulsanteProdotto pulsanteProdotto, int showAsButtonOrder, int escludiPreconto,
                    int tipoCodiciBilancia, int idCategoriaMerceologica,
                    int idSottoCategoriaMerceologica, int isMenu, int idlistino, double price,
                    String plu, int turnoImmediato, int prodottoCivetta, int magazzino,
                    int distinta, String descrizioneScontrinoAggiuntiva, int qtaMinVendita,
                    double importoMinVendita, int qtaMulty) {
        // The literal 1 lands in the qty slot of the private constructor, between showAsButton and
        // idRagP1.
        this(id, codice, descrizione, descrizioneOriginale, descrizioneScontrino, idIva, idIvaOriginale,
                idRaggruppamentoPulsante, idUm, escludiFiscale, abilitato, scortaMin, scortaMax, esistenza,
                pezziXconf, peso, note, showAsButton, 1, idRagP1, idRagP2, idRagP3, idRagP4, idRagP5,
                imageButton, tipoDiVendita, pulsanteProdotto, showAsButtonOrder, escludiPreconto,
                tipoCodiciBilancia, idCategoriaMerceologica, idSottoCategoriaMerceologica, isMenu,
                idlistino, price, plu, turnoImmediato, prodottoCivetta, magazzino, distinta,
                descrizioneScontrinoAggiuntiva, qtaMinVendita, importoMinVendita, qtaMulty);
    }

    /**
     * Form without a PulsanteProdotto; it passes null, so getPulsanteProdotto returns null for
     * products built this way, while qty is taken from the caller.
     */
    public Prodotto(long id, String codice, String descrizione, String descrizioneOriginale,
                    String descrizioneScontrino, int idIva, int idIvaOriginale,
                    int idRaggruppamentoPulsante, int idUm, int escludiFiscale,
                    int abilitato, double scortaMin, double scortaMax,
                    double esistenza, double pezziXconf, double peso,
                    String note, int showAsButton, double qty, int idRagP1, int idRagP2, int idRagP3,
                    int idRagP4, int idRagP5, String imageButton, int tipoDiVendita,
                    int showAsButtonOrder, int escludiPreconto,
                    int tipoCodiciBilancia, int idCategoriaMerceologica,
                    int idSottoCategoriaMerceologica, int isMenu, int idlistino, double price,
                    String plu, int turnoImmediato, int prodottoCivetta, int magazzino, int distinta,
                    String descrizioneScontrinoAggiuntiva, int qtaMinVendita,
                    double importoMinVendita, int qtaMulty) {
        this(id, codice, descrizione, descrizioneOriginale, descrizioneScontrino, idIva, idIvaOriginale,
                idRaggruppamentoPulsante, idUm, escludiFiscale, abilitato, scortaMin, scortaMax,
                esistenza, pezziXconf, peso, note, showAsButton, qty, idRagP1, idRagP2, idRagP3, idRagP4,
                idRagP5, imageButton, tipoDiVendita, null, showAsButtonOrder, escludiPreconto,
                tipoCodiciBilancia, idCategoriaMerceologica, idSottoCategoriaMerceologica, isMenu,
                idlistino, price, plu, turnoImmediato, prodottoCivetta, magazzino, distinta,
                descrizioneScontrinoAggiuntiva, qtaMinVendita, importoMinVendita, qtaMulty);
    }

    /**
     * Builds a variant of an existing product. The id, stock figures, note, image, grouping ids,
     * PLU, scale-code type and minimum-sale values come from prodotto. The code, VAT, unit,
     * categories, list id, stock and bill flags, sale type and button visibility come from the
     * arguments. All three descriptions receive the same descrizioneScontrino, and idIva and
     * idIvaOriginale both receive aliquotaIva. The quantity is fixed at 1, the price at 0 and the
     * button at null. The result shares the source's id.
     */
    public Prodotto(Prodotto prodotto, String coodiceBilancia, String descrizioneScontrino,
                    int aliquotaIva, int idRaggruppamentoPulsante, int idUm, int escludiFiscale,
                    int tipoVendita, int escludiPreconto, int idCategoriaMercalogica,
                    int idSottoCategoriaMercalogica, int idlistino, int magazzino, int distinta,
                    String descrizioneScontrinoAggiuntiva, int showAsButton) {
        // Boolean getters of the source are turned back into 1/0 here because the private
        // constructor only accepts int flags and converts them again; passing any other encoding
        // would break that round trip.
        this(
                prodotto.getId(),
                coodiceBilancia,
                descrizioneScontrino,
                descrizioneScontrino,
                descrizioneScontrino,
                aliquotaIva,
                aliquotaIva,
                idRaggruppamentoPulsante,
                idUm,
                escludiFiscale,
                prodotto.getAbilitato() ? 1 : 0,
                prodotto.getScortaMin(),
                prodotto.getScortaMax(),
                prodotto.getEsistenza(),
                prodotto.getPezziXconf(),
                prodotto.getPeso(),
                prodotto.getNote(),
                showAsButton,
                1, // quantity
                prodotto.getIdRagP1(),
                prodotto.getIdRagP2(),
                prodotto.getIdRagP3(),
                prodotto.getIdRagP4(),
                prodotto.getIdRagP5(),
                prodotto.getImageButton(),
                tipoVendita,
                null, // pulsanteProdotto
                prodotto.getShowAsButtonOrder() ? 1 : 0,
                escludiPreconto,
                prodotto.getTipoCodiciBilancia(),
                idCategoriaMercalogica,
                idSottoCategoriaMercalogica,
                prodotto.isMenu() ? 1 : 0,
                idlistino, 0, // price = 0
                prodotto.getPlu(),
                prodotto.isTurnoImmediato() ? 1 : 0,
                prodotto.isProdottoCivetta() ? 1 : 0,
                magazzino,
                distinta,
                descrizioneScontrinoAggiuntiva,
                prodotto.getQtaMinVendita(),
                prodotto.getImportoMinVendita(),
                prodotto.getQtaMulty()
        );
    }

    /**
     * The only way to change the id after construction; it is typically needed after the copy
     * constructor, which always uses 0.
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Copies classification data from p but blanks identity and stock. VAT ids, grouping ids,
     * unit, categories, sale type, flags and minimum-sale values are kept. The id becomes 0, and
     * the code, descriptions, note, image and PLU become empty strings. Stock, weight, quantity,
     * scale-code type, list id and price become 0, and the button becomes null. The menu is not
     * copied either, so setMenu must be called again if the new product needs one.
     */
    public Prodotto(Prodotto p) {
        this(0, "", "", "", "", p.getIdIva(), p.getIdIvaOriginale(),
                p.getIdRaggruppamentoPulsante(), p.getIdUm(),
                p.getEscludiFiscale() ? 1 : 0, p.getAbilitato() ? 1 : 0,
                0, 0, 0, 0, 0, "",
                p.getShowAsButton() ? 1 : 0, 0, p.getIdRagP1(), p.getIdRagP2(), p.getIdRagP3(),
                p.getIdRagP4(), p.getIdRagP5(), "", p.getTipoDiVenditaInt(),
                null, p.getShowAsButtonOrder() ? 1 : 0, p.getEscludiPreconto() ? 1 : 0,
                0, p.getIdCategoriaMerceologica(), p.getIdSottoCategoriaMerceologica(),
                p.isMenu ? 1 : 0, 0, 0,
                "", p.isTurnoImmediato() ? 1 : 0, p.isProdottoCivetta() ? 1 : 0,
                p.getMagazzino() ? 1 : 0, p.getDistinta() ? 1 : 0, "",
                p.getQtaMinVendita(), p.getImportoMinVendita(), p.getQtaMulty());
    }

    public int getIdlistino() {
        return idlistino;
    }

    public double getPrice() {
        return price;
    }

    public boolean isMenu() {
        return isMenu;
    }

    public MenuAbstract getMenu() {
        return menuAbstract;
    }

    /**
     * Delegates with a header id of 0, so it returns -1 for a menu of type 0 and 0 for any other
     * menu type.
     */
    public long getSezioneMenuEsplosione() {
        return getSezioneMenuEsplosione(0);
    }


    /**
     * Dereferences getMenu() directly, so setMenu must have been called with a non-null menu
     * first. Example: with tipoMenu 0 and intestazioneId 42 the result is -1; with tipoMenu 2 and
     * the same 42 the result is 42.
     */
    public long getSezioneMenuEsplosione(long intestazioneId) {
        // menu type 0 has no section: -1
        return (getMenu().getTipoMenu() == 0) ? -1 : intestazioneId;
    }

    public void setMenu(MenuAbstract menu) {
        this.menuAbstract = menu;
    }

    public int getIdCategoriaMerceologica() {
        return idCategoriaMerceologica;
    }

    public int getIdSottoCategoriaMerceologica() {
        return idSottoCategoriaMerceologica;
    }

    public int getTipoCodiciBilancia() {
        return tipoCodiciBilancia;
    }

    public boolean getEscludiPreconto() {
        return escludiPreconto;
    }

    public boolean getShowAsButtonOrder() {
        return showAsButtonOrder;
    }

    public PulsanteProdotto getPulsanteProdotto() {
        return pulsanteProdotto;
    }

    /**
     * True only when the stored sale-type integer maps, through fromInt, to
     * VenditaProdottoType.PESO; the conversion is redone on each call.
     */
    public boolean getaPeso() {
        return getTipoDiVendita().equals(VenditaProdottoType.PESO);
    }

    public String getImageButton() {
        return this.imageButton;
    }

    public int getIdRagP1() {
        return idRagP1;
    }

    public int getIdRagP2() {
        return idRagP2;
    }

    public int getIdRagP3() {
        return idRagP3;
    }

    public int getIdRagP4() {
        return idRagP4;
    }

    public int getIdRagP5() {
        return idRagP5;
    }

    /**
     * Mutable after construction; nothing here checks the sign or range of the value.
     */
    public void setQty(double qty) {
        this.qty = qty;
    }

    public double getQty() {
        return qty;
    }

    public boolean getShowAsButton() {
        return this.showAsButton;
    }

    public long getId() {
        return id;
    }

    public String getCodice() {
        return codice;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getDescrizioneScontrino() {
        return descrizioneScontrino;
    }

    public int getIdIva() {
        return idIva;
    }

    public int getIdRaggruppamentoPulsante() {
        return idRaggruppamentoPulsante;
    }

    public int getIdUm() {
        return idUm;
    }

    public boolean getEscludiFiscale() {
        return this.escludiFiscale;
    }

    public boolean getAbilitato() {
        return this.abilitato;
    }

    public double getScortaMin() {
        return scortaMin;
    }

    public double getScortaMax() {
        return scortaMax;
    }

    public double getEsistenza() {
        return esistenza;
    }

    public double getPezziXconf() {
        return pezziXconf;
    }

    public double getPeso() {
        return peso;
    }

    public String getNote() {
        return note;
    }

    public String getPlu() {
        return plu;
    }

    public boolean isTurnoImmediato() {
        return turnoImmediato;
    }

    public String getDescrizioneOriginale() {
        return descrizioneOriginale;
    }

    public boolean isProdottoCivetta() {
        return prodottoCivetta;
    }

    public int getIdIvaOriginale() {
        return idIvaOriginale;
    }

    public boolean getDistinta() {
        return distinta;
    }

    public boolean getMagazzino() {
        return magazzino;
    }

    public int getTipoDiVenditaInt() {
        return tipoDiVendita;
    }

    /**
     * Converts the stored integer on each call, so a value set by any constructor is interpreted
     * only when read.
     */
    public VenditaProdottoType getTipoDiVendita() {
        return VenditaProdottoType.fromInt(getTipoDiVenditaInt());
    }

    /**
     * Overrides the constructor price, which is 0 for both constructors derived from an existing
     * product.
     */
    public void setPrice(double price) {
        this.price = price;
    }

    public String getDescrizioneScontrinoAggiuntiva() {
        return descrizioneScontrinoAggiuntiva;
    }

    public int getQtaMinVendita() {
        return qtaMinVendita;
    }

    public double getImportoMinVendita() {
        return importoMinVendita;
    }

    
    /**
     * Clamps the stored multiple to at least 1, so callers can always use it as a step. For
     * example, 0 and -3 both return 1, while 4 returns 4.
     */
    public int getQtaMulty() {
        return qtaMulty < 1 ? 1 : qtaMulty;
    }


    /**
     * Returns the stored value unclamped, so 0 or a negative number comes through as it is,
     * letting callers tell an unset multiple apart from an explicit 1.
     */
    public int getFixedQtaMulty() {
        return qtaMulty;
    }
}
