/*
 * Sends orders, turn calls, row edits and cancellations from the point of sale to one kitchen
 * monitor over HTTP, and reports each outcome to the caller as true or false. Each public method
 * asks a private builder for a JSON body. The builder reads rows from DBHandler, keeps those that
 * createRowToSend routes to this monitor, fetches a session token from /Auth/New and assembles the
 * body. The public method then POSTs that body and writes a KitchenLogger entry on success. A
 * builder returns null for a missing token or a caught exception, and in several cases returns an
 * empty object when nothing is routed here. Callers check for null first and then for the
 * sessionToken key.
 */
package it.brasabex.mobipos.controllers;

import android.content.Context;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.KitchenLogger;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.OperatoreAbstract;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One controller serves one monitor: every URL is built from that monitor's IP address and port,
 * and its id is the key canKitchenProduct uses to decide which products reach it.
 */
public class KitchenMonitorsController {

    private static final String baseEndpoint = "/KitchenMonitorAPI/api";

    private final KitchenMonitor kitchenMonitor;

    private final Context mContext;

    /**
     * Singleton taken once in the constructor and used for every row, product, turn and cover
     * lookup.
     */
    private final DBHandler dbHandler;

    public KitchenMonitorsController(KitchenMonitor kitchenMonitor, Context mContext) {
        this.kitchenMonitor = kitchenMonitor;
        this.mContext = mContext;
        this.dbHandler = DBHandler.getInstance(mContext);
    }

    /**
     * Posts to /Comanda/Annulla with an empty dettaglio array, whereas annulloPietanza fills it
     * with rows. No routing check is made, so any monitor receives this call. It returns false for
     * a missing token, a caught builder exception or a non-200 reply.
     */
    public boolean annulloComanda(OperatoreAbstract operatore, Tavolo tavolo, Sala sala, int nConto) {
        JSONObject jObj = createAnnulloComandaObj(operatore, tavolo, sala, nConto);

        if (jObj != null) {
            HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(
                    "http://" + kitchenMonitor.getIpAddress() + ":" + kitchenMonitor.getPort() + baseEndpoint + "/Comanda/Annulla",
                    jObj, null);

            if (response.getHttpCode() == 200) {
                KitchenLogger.getInstance(mContext).writeLog("Annullata Comanda - Tavolo " +
                        tavolo.getDescrizione() + " | Sala " + sala.getDescrizione() + " | Conto " + nConto + " | Kitchen Monitor " +
                        kitchenMonitor.getDescrizione() + " | Json Data : " + jObj);
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * The body carries the turn number and no rows. The rows of that turn are read only to decide
     * whether any of them is routed here through tablets and idZona. When none is, the POST is
     * skipped.
     */
    public boolean sendTurno(OperatoreAbstract operatore, Tavolo tavolo, Sala sala, int nConto, int nTurno, ArrayList<Integer> tablets, int idZona) {
        JSONObject jObj = createSetTurnoObj(operatore, tavolo, sala, nConto, nTurno, tablets, idZona);

        if (jObj != null) {
            if (!jObj.has("sessionToken"))
                return true;
            HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(
                    "http://" + kitchenMonitor.getIpAddress() + ":" + kitchenMonitor.getPort() + baseEndpoint + "/Comanda/SetTurno",
                    jObj, null);

            if (response.getHttpCode() == 200) {
                KitchenLogger.getInstance(mContext).writeLog("Richiesta Stampa Turno " + nTurno + " - Tavolo " +
                        tavolo.getDescrizione() + " | Sala " + sala.getDescrizione() + " | Conto " + nConto + " |  Kitchen Monitor " +
                        kitchenMonitor.getDescrizione() + " Json Data : " + jObj);
                return true;
            }

            return false;
        }

        // A null object means there was no token or an error. An empty object, when no row in this
        // turn is routed to this monitor, returns true.
        return false;
    }

    /**
     * Passes an empty queue list rather than null, so createRowToSend still looks up queue ids,
     * but no entry of the list can match them.
     */
    public boolean sendComanda(OperatoreAbstract oa, Tavolo tavolo, Sala sala, int nConto, long nPrintGroup, boolean computeConto, ArrayList<Integer> tablets) {
        return this.sendComanda(oa, tavolo, sala, nConto, nPrintGroup, computeConto, new ArrayList<>(), tablets);
    }

    /**
     * Sends the rows that DBHandler returns as ready to print for this bill, with computeConto
     * passed through to that query and nPrintGroup sent as the numero field. Routing uses the
     * table's own idZona, because this method takes no zona parameter.
     */
    public boolean sendComanda(OperatoreAbstract oa, Tavolo tavolo, Sala sala, int nConto, long nPrintGroup, boolean computeConto,
                               ArrayList<PreparazioneCode> preparazioneCodes, ArrayList<Integer> tablets) {
        JSONObject jObj = createComandaObj(oa, tavolo, sala, nConto, nPrintGroup, computeConto, preparazioneCodes, tablets);

        if (jObj != null) {
            // An empty object means no row is routed to this monitor. The POST is then skipped and
            // the method still returns true.
            if (jObj.has("sessionToken")) {
                HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(
                        "http://" + kitchenMonitor.getIpAddress() + ":" + kitchenMonitor.getPort() + baseEndpoint + "/Comanda/AddUpdate",
                        jObj, null);

                if (response.getHttpCode() == 200) {
                    KitchenLogger.getInstance(mContext).writeLog("Inviata Comanda - Tavolo " +
                            tavolo.getDescrizione() + " | Sala " + sala.getDescrizione() + " | Conto " + nConto + " | Kitchen Monitor " +
                            kitchenMonitor.getDescrizione() + " | Json Data: " + jObj);
                } else {
                    return false;
                }
            }
            // A non-200 response returns false, with no log entry. Otherwise the result is true.
            return true;
        }

        return false;
    }

    /**
     * Updates one row through /Comanda/UpdateRow with a body of only id, qta and the token. Unlike
     * the other senders, the log entry here is written with the operator.
     */
    public boolean editPietanza(OperatoreAbstract operatore, Tavolo tavolo, Sala sala, int nConto, MovimentoRisto movimentoRisto, ArrayList<Integer> idProducts, int idZona)
            throws JSONException {
        JSONObject jObj = createEditPietanzaObj(movimentoRisto, idProducts, idZona);

        if (jObj != null) {
            if (!jObj.has("sessionToken"))
                return true;
            HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(
                    "http://" + kitchenMonitor.getIpAddress() + ":" + kitchenMonitor.getPort() + baseEndpoint + "/Comanda/UpdateRow",
                    jObj, null);

            // A 200 status alone is not enough: the reply's result field must also be true.
            // getBoolean throws JSONException when that field is missing or not boolean, and the
            // exception leaves this method.
            if (response.getHttpCode() == 200 && response.getJsonObject().getBoolean("result")) {
                KitchenLogger.getInstance(mContext).writeLog(operatore, "Edit Pietanza - " +
                        movimentoRisto.getDescrizioneProdotto() + " | Tavolo " + tavolo.getDescrizione() + " | Sala " +
                        sala.getDescrizione() + " |Conto " + nConto + " | Kitchen Monitor " + kitchenMonitor.getDescrizione() + " | Json Data : " + jObj);

                return true;
            }

            return false;
        }

        // A null object (no token or an error) counts as failure. A row type other than P, PR, ME
        // or MR, or a product not routed here, gives an empty object and counts as success.
        return false;
    }

    /**
     * Uses the same Annulla endpoint as annulloComanda, but dettaglio holds the routed rows of
     * this one movement. The idProducts list is handed to the routing check as its tablets filter.
     * When nothing is routed here the builder returns null, so this method returns false, while
     * editPietanza returns true in that case.
     */
    public boolean annulloPietanza(OperatoreAbstract operatore, Tavolo tavolo, Sala sala, int nConto, MovimentoRisto movimentoRisto, ArrayList<Integer> idProducts, int idZona)
            throws JSONException {
        JSONObject jObj = createAnnulloPietanzaObj(operatore, tavolo, sala, nConto, movimentoRisto, idProducts, idZona);

        if (jObj != null) {
            HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(
                    "http://" + kitchenMonitor.getIpAddress() + ":" + kitchenMonitor.getPort() + baseEndpoint + "/Comanda/Annulla",
                    jObj, null);

            if (response.getHttpCode() == 200 && response.getJsonObject().getBoolean("result")) {
                KitchenLogger.getInstance(mContext).writeLog("Annullata Pietanza - " +
                        movimentoRisto.getDescrizioneProdotto() + " | Tavolo " + tavolo.getDescrizione() + " | Sala " +
                        sala.getDescrizione() + " |Conto " + nConto + " | Kitchen Monitor " + kitchenMonitor.getDescrizione() + " | Json Data : " + jObj);
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Fetches a fresh token with a GET to /Auth/New before each POST, and builders turn a null
     * token into a null body. Builders call this only after they know there is something to send,
     * so a call with nothing routed makes no network request.
     */
    private String getAuthCode() {
        return HttpRequestMaker.getInstance().makeGetTokenRequest(
                "http://" + kitchenMonitor.getIpAddress() + ":" + kitchenMonitor.getPort() + baseEndpoint + "/Auth/New");
    }

    /**
     * Joins a tag and the cash point, sala, table and bill numbers with no separators. The tag is
     * A for a table with no sala, T for a table with a sala, and B when the table id is 0. For
     * example, cash point 3, sala 2, table 15 and bill 1 give T32151.
     */
    private String getUniquId(PuntoCassa pcassa, Tavolo tavolo, Sala sala, int nConto) {
        String tag = "";
        if (tavolo.getId() != 0 && sala.getId() == 0)
            tag = "A";
        else if (tavolo.getId() != 0 && sala.getId() != 0)
            tag = "T";
        else
            tag = "B";

        return tag + pcassa.getId() + sala.getId() + tavolo.getId() + nConto;
    }

    /**
     * Loads the movement's tree by id and filters it with no queue list. It returns null both when
     * nothing is routed and when the token or a put fails.
     */
    private JSONObject createAnnulloPietanzaObj(OperatoreAbstract operatore, Tavolo tavolo, Sala sala, int nConto, MovimentoRisto movimentoRisto, ArrayList<Integer> tablets, int idZona) {
        try {
            TreeNode<MovimentoRisto> rows = new TreeNode<>();
            TreeNode<MovimentoRisto> source = dbHandler.getMovimentBy(movimentoRisto.getId());
            createRowToSend(source, rows, null, tablets, idZona);
            if (!rows.isEmpty()) {
                String token = getAuthCode();
                if (token != null) {
                    JSONObject jObj = new JSONObject();
                    jObj.put("sessionToken", token);
                    jObj.put("destinazione", getDestinazione(tavolo));
                    jObj.put("conto", nConto);
                    jObj.put("sala", sala.getDescrizione());
                    jObj.put("nominativo", operatore.getNominativo());
                    JSONArray jDetail = new JSONArray();
                    for (MovimentoRisto movimento : rows.toValueList()) {
                        jDetail.put(createMov(movimento));
                    }
                    jObj.put("dettaglio", jDetail);
                    return jObj;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Needs no row tree: routing is decided on the row's own product, and the body is only
     * createMovEdit's id and qta plus the token.
     */
    private JSONObject createEditPietanzaObj(MovimentoRisto movimentoRisto, ArrayList<Integer> tablets, int idZona) {
        try {
            Prodotto prodotto;
            // Only these row types can be edited on the monitor. For other types an empty object is returned.
            if (movimentoRisto.getTipo().equalsIgnoreCase("P") || movimentoRisto.getTipo().equalsIgnoreCase("PR") ||
                    movimentoRisto.getTipo().equalsIgnoreCase("ME") || movimentoRisto.getTipo().equalsIgnoreCase("MR")) {
                // menus of type 0, 1 and 4 skip the kitchen product check
                if (!(movimentoRisto.getTipo().equalsIgnoreCase("ME") &&
                        ((prodotto = dbHandler.getProductById(movimentoRisto.getIdProdotto(), 0, 0)).getMenu().getTipoMenu() == 1 ||
                                prodotto.getMenu().getTipoMenu() == 0 || prodotto.getMenu().getTipoMenu() == 4)) && !DBHandler.getInstance(mContext).canKitchenProduct(movimentoRisto.getIdProdotto(), kitchenMonitor.getId(), tablets, idZona)) {
                    // Reached when the row is not a menu of type 0, 1 or 4 and canKitchenProduct
                    // rejects it. The product is loaded only for ME rows, because && stops before
                    // the assignment for any other type. The empty object makes editPietanza
                    // report success.
                    return new JSONObject();
                }
                String token = getAuthCode();

                if (token != null) {
                    JSONObject jObj = createMovEdit(movimentoRisto);
                    jObj.put("sessionToken", token);
                    return jObj;
                }
            } else
                return new JSONObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the bill's rows for turn nTurno and runs them through createRowToSend only to learn
     * whether any is routed here. The rows are not put into the body, which carries the turn
     * number instead.
     */
    private JSONObject createSetTurnoObj(OperatoreAbstract operatore, Tavolo tavolo, Sala sala, int nConto, int nTurno, ArrayList<Integer> tablets, int idZona) {
        try {
            TreeNode<MovimentoRisto> rows = new TreeNode<>();
            TreeNode<MovimentoRisto> tmpData = dbHandler.getMovimentBy(tavolo.getId(), sala.getId(), nConto, nTurno);
            createRowToSend(tmpData, rows, null, tablets, idZona);
            if (!rows.isEmpty()) {
                String token = getAuthCode();
                if (token != null) {
                    JSONObject jObj = new JSONObject();
                    jObj.put("sessionToken", token);
                    jObj.put("destinazione", getDestinazione(tavolo));
                    jObj.put("conto", nConto);
                    jObj.put("sala", sala.getDescrizione());
                    jObj.put("nominativo", operatore.getNominativo());
                    jObj.put("turno", nTurno);
                    return jObj;
                }
            } else
                return new JSONObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the table's own idSala, not the Sala argument. A table with a non-zero id and idSala 0
     * is shown as ASPORTO; every other table, including one with id 0, is shown by its
     * description.
     */
    private String getDestinazione(Tavolo tavolo) {
        String destinazione = tavolo.getDescrizione();
        if (tavolo.getId() != 0 && tavolo.getIdSala() == 0) {
            destinazione = "ASPORTO";
        }
        return destinazione;
    }

    private JSONObject createAnnulloComandaObj(OperatoreAbstract operatore, Tavolo tavolo, Sala sala, int nConto) {
        try {
            String token = getAuthCode();

            if (token != null) {
                JSONObject jObj = new JSONObject();
                jObj.put("sessionToken", token);
                jObj.put("destinazione", getDestinazione(tavolo));
                jObj.put("conto", nConto);
                jObj.put("sala", sala.getDescrizione());
                jObj.put("nominativo", operatore.getNominativo());
                jObj.put("dettaglio", new JSONArray());
                return jObj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the queue whose id matches, or null when findItem gives a negative index. The result
     * goes as is to setPreparazioneCode in createRowToSend.
     */
    private static PreparazioneCode getPreprazioneByID(ArrayList<PreparazioneCode> source, int id) {
        int i = Utils.findItem(source, preparazioneCode -> preparazioneCode.getId() == id);

        return i >= 0 ? source.get(i) : null;
    }

    /**
     * Copies into rows the children of source that this monitor handles, as judged by
     * canKitchenProduct with the monitor id, tablets and idZona. Plain products (P, PR) are added
     * as their own nodes, with their subtrees. Menus (ME) are rebuilt into one new node per turn
     * that holds only their routed components. Any other top-level type is dropped. Queue codes
     * are attached only when a list is given and the row's table and sala are both 0.
     */
    private void createRowToSend(TreeNode<MovimentoRisto> source, TreeNode<MovimentoRisto> rows, ArrayList<PreparazioneCode> preparazioneCodes, ArrayList<Integer> tablets, int idZona) {
        for (TreeNode<MovimentoRisto> child : source.getChildren()) {
            MovimentoRisto movimento = child.getValue();

            if (movimento.getTipo().equalsIgnoreCase("P") || movimento.getTipo().equalsIgnoreCase("PR")) {
                if (dbHandler.canKitchenProduct(movimento.getIdProdotto(), kitchenMonitor.getId(), tablets, idZona)) {
                    if (preparazioneCodes != null && movimento.getIdTavolo() == 0 && movimento.getIdSala() == 0) {
                        int idCoda = dbHandler.getIDPreparazioneCodaByProdcut(movimento.getIdProdotto());

                        if (idCoda > 0) {
                            movimento.setPreparazioneCode(getPreprazioneByID(preparazioneCodes, idCoda));
                        }
                    }

                    rows.addChild(child);
                }
            } else if (movimento.getTipo().equalsIgnoreCase("ME")) {
                // The node's value is built from the menu row. It is added to rows only if a
                // routed component lands in it.
                TreeNode<MovimentoRisto> node = new TreeNode<>(new MovimentoRisto(movimento), null);

                if (preparazioneCodes != null && movimento.getIdTavolo() == 0 && movimento.getIdSala() == 0) {
                    int idCoda = dbHandler.getIDPreparazioneCodaByProdcut(movimento.getIdProdotto());

                    if (idCoda > 0) {
                        movimento.setPreparazioneCode(getPreprazioneByID(preparazioneCodes, idCoda));
                    }
                }

                // a menu is split into one node per turn of its components
                for (TreeNode<MovimentoRisto> mov : child.getChildren()) {
                    if (dbHandler.canKitchenProduct(mov.getValue().getIdProdotto(), kitchenMonitor.getId(), tablets, idZona)) {
                        // The table and sala test reads the menu row, not the component, while the
                        // queue id is looked up by the component's product.
                        if (preparazioneCodes != null && movimento.getIdTavolo() == 0 && movimento.getIdSala() == 0) {
                            int idCoda = dbHandler.getIDPreparazioneCodaByProdcut(mov.getValue().getIdProdotto());

                            if (idCoda > 0) {
                                mov.getValue().setPreparazioneCode(getPreprazioneByID(preparazioneCodes, idCoda));
                            }
                        }

                        // Suppose the node starts in turn 1 and the routed components have turns
                        // 1, 1 and 2. The first two go into the turn-1 node. The third adds that
                        // node to rows and opens a turn-2 node, which the check after the loop
                        // adds. If the first component is in another turn, the still-empty
                        // starting node is replaced and never added.
                        if (mov.getValue().getnTurno() != node.getValue().getnTurno()) {
                            if (!node.getChildren().isEmpty())
                                rows.addChild(node);
                            MovimentoRisto mr = new MovimentoRisto(movimento);
                            mr.setnTurno(mov.getValue().getnTurno());
                            node = new TreeNode<>(mr, null);
                        }
                        node.addChild(mov);
                    }
                }
                if (node.hasChildren())
                    rows.addChild(node);
            }
        }
    }

    /**
     * Builds the AddUpdate body from a given row tree and routes by the table's idZona. It returns
     * an empty object when no row is routed here, and null when the token is missing or a put or
     * lookup inside the try throws.
     */
    private JSONObject createComandaObj(OperatoreAbstract operatore, TreeNode<MovimentoRisto> movimentiRisto
            , Tavolo tavolo, Sala sala, int nConto, long nPrintGroup, ArrayList<PreparazioneCode> preparazioneCodes, ArrayList<Integer> tablets) {
        try {
            TreeNode<MovimentoRisto> movimenti = new TreeNode<>();
            createRowToSend(movimentiRisto, movimenti, preparazioneCodes, tablets, tavolo.getIdZona());
            if (!movimenti.isEmpty()) {
                String token = getAuthCode();
                if (token != null) {
                    JSONObject jObj = new JSONObject();
                    jObj.put("sessionToken", token);
                    jObj.put("destinazione", getDestinazione(tavolo));
                    jObj.put("numero", String.valueOf(nPrintGroup));
                    // For a table that is not an Asporto the value is null, and org.json's put
                    // with a null value removes the key, so data_consegna is then absent.
                    jObj.put("data_consegna", tavolo instanceof Asporto ? ((Asporto) tavolo).getDataOraConsegna() : null);
                    jObj.put("conto", nConto);
                    // turni is a flag: 0 when the table has at most one turn and 1 otherwise. For
                    // example, turns 1 and 2 give 1.
                    jObj.put("turni", dbHandler.getTurniByTavoloAndSala(tavolo).size() <= 1 ? 0 : 1);

                    // Covers are read with the table's own id, idSala and bill number, not with
                    // the sala and nConto arguments.
                    jObj.put("coperti", dbHandler.getCopertiFromTavoloAndSala(tavolo.getId(), tavolo.getIdSala(), tavolo.getnConto(), false));
                    jObj.put("sala", sala.getDescrizione());
                    jObj.put("nominativo", operatore.getNominativo());
                    jObj.put("id_transazione", tavolo.getRiferimentoComanda().getTransactionId());

                    // ordinal() follows the enum's declaration order, so reordering that enum
                    // changes the number sent; tipoServizio uses getValue instead.
                    jObj.put("tipoSorgente", tavolo.getRiferimentoComanda().getSorgenteTipo().ordinal());
                    jObj.put("tipoServizio", tavolo.getRiferimentoComanda().getServizioTipo().getValue());
                    jObj.put("riferimento", tavolo.getRiferimentoComanda().getRiferimento());
                    JSONArray jDetail = new JSONArray();
                    for (MovimentoRisto movimento : movimenti.toValueList()) {
                        jDetail.put(createMov(movimento));
                    }
                    jObj.put("dettaglio", jDetail);
                    return jObj;
                }
            } else
                return new JSONObject();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Loads the rows ready to print for the table id, the Sala argument's id and nConto, passes
     * computeConto to that query, and then delegates.
     */
    private JSONObject createComandaObj(OperatoreAbstract operatore, Tavolo tavolo, Sala sala, int nConto
            , long nPrintGroup, boolean computeConto, ArrayList<PreparazioneCode> preparazioneCodes, ArrayList<Integer> tablets) {
        TreeNode<MovimentoRisto> source = dbHandler.getMovimentiRistoByTavoloAndSalaToPrint(tavolo.getId(), sala.getId(), nConto, computeConto);

        return createComandaObj(operatore, source, tavolo, sala, nConto, nPrintGroup, preparazioneCodes, tablets);
    }

    /**
     * Edit body for one row: its id and its quantity, with a modifier row always sent as 1.00.
     */
    private JSONObject createMovEdit(MovimentoRisto rowMovimento) throws JSONException {
        JSONObject jObj = new JSONObject();

        jObj.put("id", rowMovimento.getId());
        jObj.put("qta", (rowMovimento.isModifierType() ? 1.00 : rowMovimento.getQty()));

        return jObj;
    }

    /**
     * Turns one row into a dettaglio entry. A modifier row gets qta 1.00 and an empty qta_alter.
     * The three queue fields appear only when the row has a queue code.
     */
    private JSONObject createMov(MovimentoRisto rowMovimento) throws JSONException {
        JSONObject jObj = new JSONObject();

        jObj.put("id", rowMovimento.getId());
        jObj.put("turno", rowMovimento.getnTurno());
        jObj.put("tipo", getTipo(rowMovimento));
        jObj.put("descrizione", rowMovimento.getDescrizioneProdotto());
        jObj.put("qta", (rowMovimento.isModifierType() ? 1.00 : rowMovimento.getQty()));
        jObj.put("qta_alter", (rowMovimento.isModifierType() ? "" : rowMovimento.getQtyToPrint()));
        jObj.put("maxTime", rowMovimento.getNotificaKitchenMonitor());
        jObj.put("stato", rowMovimento.getContrassegnaProntoKitchenMonitor());

        if (rowMovimento.getPreparazioneCode() != null) {
            jObj.put("idEliminaCoda", rowMovimento.getPreparazioneCode().getEliminaCode().getId());
            jObj.put("idCoda", rowMovimento.getPreparazioneCode().getId());
            jObj.put("numeroCoda", rowMovimento.getPreparazioneCode().getNumerazione());
        }

        return jObj;
    }

    private String getTipo(MovimentoRisto rowMovimento) {
        String ris = rowMovimento.getTipo();
        if (ris.equalsIgnoreCase("ME") || ris.equalsIgnoreCase("PR"))
            ris = "P";
        else if (ris.equalsIgnoreCase("I"))
            ris = "V";

        return ris;
    }
}
