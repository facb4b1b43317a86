/*
 * Holds process-wide state in static fields: the activation, cash point and sales point loaded
 * lazily from the database, a per-id cache of price lists with the id in use, the caches of
 * category trees, products, function keys and operators, and the queue of orders waiting for a
 * digital receipt. Most accessors are static synchronized, so they share the class lock, and
 * nested calls such as resetPc into getAo re-enter it. The reset methods reread from the database
 * and replace the held value.
 */
package it.brasabex.mobipos.activities;

import android.app.Application;
import android.content.Context;

import it.brasabex.mobipos.controllers.CimaController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.OrdineCodaScDig;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RaggruppamentoPulsante;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.users.TastoFunzione;
import it.brasabex.mobipos.utils.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * L'applicazione: tiene in memoria l'attivazione, il punto cassa e il punto vendita letti dal
 * database (reset* li rilegge), il listino in uso e le cache dei pulsanti della vendita, più la
 * coda degli ordini in attesa di scontrino digitale.
 */
public class MobiPOSApplication extends Application {

    /**
     * These stay null until first read. A null from the database leaves them null, so each getter
     * call queries again until a row exists.
     */
    private static ActivationObject ao;
    private static PuntoCassa pc;
    private static PuntoVendita pv;
    private static int idListinoCorrente;
    private static final Map<Integer, Listino> listini = new HashMap<>();
    private static final Map<Integer, TreeNode<RaggruppamentoPulsante>> categorieCache = new HashMap<>();
    private static final Map<Object, ArrayList<?>> productsCache = new HashMap<>();
    private static final Map<Long, ArrayList<TastoFunzione>> tastiFunzioniCache = new HashMap<>();
    private static ArrayList<Cassiere> operatoriCache;

    public static List<OrdineCodaScDig> ordiniScDigitaleDaStampare;
    public static boolean couponsGenerationInProgress;
    public static boolean gloryOnStart;
    public static boolean stopCimaServce;
    public static final CimaController cimaController = new CimaController();

    public static synchronized ActivationObject getAo(Context context) {
        return ao != null ? ao : resetAo(context);
    }

    public static synchronized PuntoCassa getPc(Context context) {
        return pc != null ? pc : resetPc(context);
    }

    public static synchronized PuntoVendita getPv(Context context) {
        return pv != null ? pv : resetPv(context);
    }

    public static synchronized ActivationObject resetAo(Context context) {
        ao = DBHandler.getInstance(context).getActivation();
        return ao;
    }

    public static synchronized PuntoCassa resetPc(Context context) {
        // The cash point depends on the activation: with none, pc becomes null and no query is
        // made.
        ActivationObject activation = getAo(context);
        pc = activation != null ? DBHandler.getInstance(context).getPuntoCassa(activation.getIdPuntoCassa()) : null;
        return pc;
    }

    public static synchronized PuntoVendita resetPv(Context context) {
        pv = DBHandler.getInstance(context).getPuntoVendita();
        return pv;
    }

    /**
     * Listino per id (0 = quello in uso nell'applicazione), letto una volta dal database.
     */
    public static synchronized Listino getListino(Context context, int idListino) {
        // Example: getListino(ctx, 0) after updateListino(3) looks up and caches id 3. A list the
        // database does not return is not cached, so it is queried again on each call.
        int id = idListino != 0 ? idListino : idListinoCorrente;
        Listino listino = listini.get(id);
        if (listino == null) {
            listino = DBHandler.getInstance(context).getListinoById(id);
            if (listino != null)
                listini.put(id, listino);
        }
        return listino;
    }

    /**
     * Cambia il listino in uso: i prezzi dei pulsanti prodotto vanno riletti.
     */
    public static synchronized void updateListino(int idListino) {
        // Only the entry for the new current id is dropped, so its next getListino rereads it. The
        // whole product cache is emptied, while the category cache is kept.
        idListinoCorrente = idListino;
        listini.remove(idListino);
        productsCache.clear();
    }

    public static synchronized TreeNode<RaggruppamentoPulsante> getCategorieCache(int idListino) {
        TreeNode<RaggruppamentoPulsante> categorie = categorieCache.get(idListino);
        // A missing tree is created empty and stored, so the caller fills the same instance that
        // later calls return; addCategorieCache replaces it outright.
        if (categorie == null) {
            categorie = new TreeNode<>();
            categorieCache.put(idListino, categorie);
        }
        return categorie;
    }

    public static synchronized void addCategorieCache(int idListino, TreeNode<RaggruppamentoPulsante> categorie) {
        categorieCache.put(idListino, categorie);
    }

    /**
     * This method is not synchronized and returns the shared map itself, so callers read and write
     * the cache directly.
     */
    public static Map<Object, ArrayList<?>> getProductsCache() {
        return productsCache;
    }

    public static synchronized ArrayList<TastoFunzione> getTastiFunzioniCache(long idCassiere) {
        // Returns null when no keys were cached for this cashier id.
        return tastiFunzioniCache.get(idCassiere);
    }

    public static synchronized void addTastiFunzioniCache(long idCassiere, ArrayList<TastoFunzione> tasti) {
        tastiFunzioniCache.put(idCassiere, tasti);
    }

    public static synchronized ArrayList<Cassiere> getOperatoriCache() {
        // Null until addOperatoriCache stores a list; the stored list itself is what comes back.
        return operatoriCache;
    }

    public static synchronized void addOperatoriCache(ArrayList<Cassiere> operatori) {
        operatoriCache = operatori;
    }

    /**
     * Vale la preferenza salvata da chi attiva la condivisione delle sale.
     */
    public static boolean getActiveSale(Context context) {
        // Reads the preferences file named after the package and falls back to false when the key
        // was never written.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(it.brasabex.mobipos.utils.Parameters.ACTIVE_CONDIVIDI_SALE, false);
    }

    // ******************* CODA ORDINI SCONTRINO DIGITALE *********************

    private static synchronized List<OrdineCodaScDig> coda() {
        // The queue is created on first use, so it is never null inside these methods; the public
        // field itself can still be null when read directly.
        if (ordiniScDigitaleDaStampare == null)
            ordiniScDigitaleDaStampare = new ArrayList<>();
        return ordiniScDigitaleDaStampare;
    }

    private static synchronized OrdineCodaScDig findOrdine(long idOrdine) {
        for (OrdineCodaScDig item : coda())
            if (item.getIdOrdine() == idOrdine)
                return item;
        return null;
    }

    public static synchronized void AddOrdineDigitaleDaStampare(long idOrdine) {
        // An id already in the queue is not added again, whatever its type, and new entries always
        // get type MENU_DIGITALE.
        if (findOrdine(idOrdine) == null)
            coda().add(new OrdineCodaScDig(idOrdine, TipoOrdineCloud.MENU_DIGITALE));
    }

    public static synchronized boolean ContainsOrdineDigitaleDaStampare(long idOrdine) {
        return findOrdine(idOrdine) != null;
    }

    public static synchronized void RemoveOrdineDigitaleDaStampare(long idOrdine) {
        OrdineCodaScDig item = findOrdine(idOrdine);
        if (item != null)
            coda().remove(item);
    }

    public static synchronized void SetOrdineDigitaleDaStampareMessage(long idOrdine, String message) {
        OrdineCodaScDig item = findOrdine(idOrdine);
        if (item != null)
            item.setMessage(message);
    }

    public static synchronized String GetOrdineDigitaleDaStampareMessage(long idOrdine) {
        OrdineCodaScDig item = findOrdine(idOrdine);
        // Returns the empty string both for an unknown order and for one that has no message.
        return item != null && item.getMessage() != null ? item.getMessage() : "";
    }

    public static synchronized void removeOrdineByIDTipo(long idOrdine, TipoOrdineCloud tipo) {
        // RemoveOrdineDigitaleDaStampare drops only the first entry with the id, whereas this
        // removes every entry that matches both the id and the type.
        coda().removeIf(item -> item.getIdOrdine() == idOrdine && item.getTipo() == tipo);
    }
}
