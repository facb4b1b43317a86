/*
 * Turns a digital-menu order into rows of the table's bill and then sends the bill to kitchen
 * monitors and comanda printers. The JSON entry point first builds an OrdineMenuDigitale with
 * jsonToObjectConverter and then hands it to the object overload. That overload writes the rows
 * through ordineMenuDigitaleToMovimentiRisto before it updates the table state, refreshes the UI
 * and prints. All work goes through the shared DBHandler, and every method is static, so the class
 * keeps no state of its own.
 */
package it.brasabex.mobipos.controllers;

import android.content.Context;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.ServizioTipo;
import it.brasabex.mobipos.evalue.SorgenteTipo;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.loggers.OrdiniScDigitalLogger;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RiferimentoComanda;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.cards.fidelity.FidelitySaleObject;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineBodyMenuDigitale;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineMenuDigitale;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineRowVariantiMenuDigitale;
import it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers. Each call gets its context, database handler and
 * point-of-sale objects as arguments.
 */
public class MenuDigitaleController {


    //ORDINE DIGITALE IN MOVIMENTO RISTO
    public static MovimentoRisto ordineMenuDigitaleToMovimentiRisto(Context context, OrdineMenuDigitale ordine, Cassiere cassiere, DBHandler dbHandler,
                                                                    Tavolo tavolo, FidelitySaleObject fidelitySaleObject, PuntoVendita puntoVendita, Sala sala, int nTurno,
                                                                    double lastId, PuntoCassa puntoCassa) {
        // Writes the log entry under the given cashier, tagged with the remote order id.
        MainLogger.getInstance(context).writeLog(cassiere, "TRASFERIMENTO IN VENDITA DELL'ORDINE SELF " + ordine.getId());
        // Records the order against this table and bill number in the cloud-orders table before
        // any row is written. The lookup by table and bill in
        // trasmettiOrdineDigitaleToCentriProduzioni reads this record back for its printer calls
        // and logs.
        dbHandler.updateOrdiniCloud(new CloudOrdini(ordine.getId(), TipoOrdineCloud.MENU_DIGITALE, tavolo.getId(), tavolo.getnConto(),
                0, ordine.getDataOrdine(), ordine.getRiferimento(),
                ordine.getNote(), ordine.getTipoPagamento(), ordine.getNumero(), ordine.getSource(),
                1, 0));
        // The fidelity card number is an empty string when no sale object is passed or when it has
        // no card. The transmit path always passes null, so its rows carry no card.
        String numeroCard = fidelitySaleObject == null ? "" : (fidelitySaleObject.getFidelity() == null ? "" : fidelitySaleObject.getFidelity().getNumCard());
        // Holds the last menu or plain product row inserted. Component rows use it as their
        // parent, the service row inherits its price list and VAT from it, and it is returned when
        // no payment row is written. It stays null if no line resolves to a local product.
        MovimentoRisto movimentoRistoToReturn = null;
        // Receives the result of each parent insert. The value -1 is treated as a failed insert
        // and suppresses that line's variant rows.
        long idRecordMovimentoRistoPieno;
        // Lines are handled in list order, which matters because component rows attach to whatever
        // parent row came before them.
        for (OrdineBodyMenuDigitale productSale : ordine.getProdotti()) {
            // The product is looked up by id in the point of sale's country. A line with no local
            // product is only logged, in the final else, and writes no rows.
            Prodotto prodotto = dbHandler.getProductById(productSale.getIdProdotto(), puntoVendita.getCountryId(), 0);
            if (prodotto != null) {
                // Only menus of type 0 or 1 become a menu row ("ME"). A product flagged as a menu
                // with any other type falls to the else branch and is treated as a plain product
                // or a component.
                if (prodotto.isMenu() && (prodotto.getMenu().getTipoMenu() == 1 || prodotto.getMenu().getTipoMenu() == 0)) {
                    MainLogger.getInstance(context).writeLog(cassiere, "TRASFERIMENTO IN VENDITA DEL MENU " + productSale.getIdProdotto() + " " + productSale.getDescrizioneProdotto());
                    // Menu row with parent 0. The section id is forced to -1 for menu type 0 and
                    // taken from the order line for type 1. The total is rounded to 2 decimals,
                    // for example 12.345 becomes 12.35 if mode 4 is half-up.
                    MovimentoRisto menu = new MovimentoRisto(productSale.getIdProdotto(), prodotto.getIdIva(),
                            0, productSale.getIdListino(), cassiere.getId(), 0, 0, 0,
                            tavolo.getId(), sala.getId(), "ME", productSale.getDescrizioneProdotto(), productSale.getDescrizioneScontrinoProdotto(),
                            "", dbHandler.getBarcodeByProductId(prodotto.getId(), true), 0, productSale.getQty(),
                            productSale.getPrezzoSingolo(), productSale.getPrezzoSingolo(), Precision.round(productSale.getTotale(), 2, 4),
                            DateController.internToday(), DateController.internToday(), numeroCard, tavolo.getnConto(), nTurno,
                            1, lastId, 0, 0, "", 0, "",
                            0, 0, prodotto.getMenu().getTipoMenu() == 0 ? -1 : productSale.getIdSezione(), false, 0);

                    //INSERISCO IL MENU
                    idRecordMovimentoRistoPieno = dbHandler.newMovimentoRisto(menu);
                    // The menu becomes the current parent even when its insert returned -1.
                    movimentoRistoToReturn = menu;

                    //CONTROLLO CHE PER IL MENU CI SI SIANO VARIANTI ASSOCIATE
                    if (idRecordMovimentoRistoPieno != -1 && !productSale.getVarianti().isEmpty()) {
                        // Each variant row is attached to the menu's id and copies its VAT and
                        // color. The quantity comes from the order line, not from the variant, and
                        // prices and totals are rounded to 2 decimals.
                        for (OrdineRowVariantiMenuDigitale variante : productSale.getVarianti()) {
                            //INSERISCO PER CIASCUNA VARIANTE LA SUA ROW
                            MovimentoRisto rowVariante = new MovimentoRisto(variante.getIdVariante(), (int) menu.getIdIva(),
                                    (int) menu.getIdColore(), productSale.getIdListino(), cassiere.getId(), 0, menu.getId(), 0,
                                    tavolo.getId(), sala.getId(), variante.getTipoMov(), variante.getDescrizioneMov(),
                                    variante.getDescrizioneMov(), "", "", 0, productSale.getQty(), Precision.round(variante.getPrezzo(), 2, 4),
                                    Precision.round(variante.getPrezzo(), 2, 4), Precision.round(variante.getTotale(), 2, 4),
                                    DateController.internToday(), DateController.internToday(), numeroCard, tavolo.getnConto(), menu.getnTurno(),
                                    1, lastId, 0, 0, "", 0, "",
                                    0, 0, 0, false, 0);
                            dbHandler.newMovimentoRisto(rowVariante);
                        }
                    }

                    // A non-empty cooking note becomes a zero-priced, zero-quantity "C" row under
                    // the menu. Unlike the plain-product branch, it is written without checking
                    // the menu's insert id.
                    if (!StringUtils.isEmpty(productSale.getCottura())) {
                        // Creo cottura
                        MovimentoRisto cottura = new MovimentoRisto(productSale.getIdProdotto(), prodotto.getIdIva(),
                                0, productSale.getIdListino(), cassiere.getId(), 0, movimentoRistoToReturn.getId(), 0,
                                tavolo.getId(), sala.getId(), "C", productSale.getCottura(), productSale.getCottura(),
                                "", "", 0, 0, 0, 0,
                                0, DateController.internToday(),
                                DateController.internToday(), numeroCard, tavolo.getnConto(), nTurno,
                                1, lastId, 0, 0, "", 0, "",
                                0, 0, -1, false, 0);
                        dbHandler.newMovimentoRisto(cottura);
                    }

                } else {
                    // This log call carries no cashier, unlike the menu branch.
                    MainLogger.getInstance(context).writeLog("TRASFERIMENTO IN VENDITA DEL PRODOTTO " + productSale.getIdProdotto() + " - " + productSale.getDescrizioneProdotto());
                    // A line with neither a section nor a menu id is a stand-alone product ("P").
                    // Any non-zero value makes it a component of the current parent.
                    if (productSale.getIdSezione() == 0 && productSale.getIdMenu() == 0) {//PRODOTTO NORMALE
                        // The receipt description reuses the long description here, while the menu
                        // row uses the order line's receipt description.
                        MovimentoRisto prodottoNormale = new MovimentoRisto(productSale.getIdProdotto(), prodotto.getIdIva(),
                                0, productSale.getIdListino(), cassiere.getId(), 0, 0, 0,
                                tavolo.getId(), sala.getId(), "P", productSale.getDescrizioneProdotto(), productSale.getDescrizioneProdotto(),
                                "", dbHandler.getBarcodeByProductId(prodotto.getId(), true), 0, productSale.getQty(),
                                productSale.getPrezzoSingolo(), productSale.getPrezzoSingolo(), Precision.round(productSale.getTotale(), 2, 4),
                                DateController.internToday(), DateController.internToday(), numeroCard, tavolo.getnConto(), nTurno,
                                1, lastId, 0, 0, "", 0, "",
                                0, 0, productSale.getIdSezione(), false, 0);

                        //INSERISCO IL PRODOTTO
                        idRecordMovimentoRistoPieno = dbHandler.newMovimentoRisto(prodottoNormale);
                        // A plain product also becomes the current parent, so components that
                        // follow it in the list attach to it.
                        movimentoRistoToReturn = prodottoNormale;

                        //CONTROLLO CHE PER IL PRODOTTO CI SI SIANO VARIANTI ASSOCIATE
                        if (idRecordMovimentoRistoPieno != -1 && !productSale.getVarianti().isEmpty()) {
                            // Same variant layout as for menus, parented to this product's id and
                            // using its turn number.
                            for (OrdineRowVariantiMenuDigitale variante : productSale.getVarianti()) {
                                //INSERISCO PER CIASCUNA VARIANTE LA SUA ROW
                                MovimentoRisto rowVariante = new MovimentoRisto(variante.getIdVariante(),
                                        (int) prodottoNormale.getIdIva(), (int) prodottoNormale.getIdColore(), productSale.getIdListino(),
                                        cassiere.getId(), 0, prodottoNormale.getId(), 0,
                                        tavolo.getId(), sala.getId(), variante.getTipoMov(), variante.getDescrizioneMov(),
                                        variante.getDescrizioneMov(), "", "", 0, productSale.getQty(), Precision.round(variante.getPrezzo(), 2, 4),
                                        Precision.round(variante.getPrezzo(), 2, 4), Precision.round(variante.getTotale(), 2, 4),
                                        DateController.internToday(), DateController.internToday(), numeroCard, tavolo.getnConto(), prodottoNormale.getnTurno(),
                                        1, lastId, 0, 0, "", 0, "",
                                        0, 0, 0, false, 0);
                                // Each variant row is inserted separately, and a failed variant
                                // insert does not stop the loop.
                                dbHandler.newMovimentoRisto(rowVariante);
                            }
                        }

                        //CONTROLLO SE BISOGNA INSERIRE UNA COTTURA PER CIASCUN PRODOTTO
                        if (!StringUtils.isEmpty(productSale.getCottura()) && prodottoNormale.getId() != -1) {
                            // Creo cottura
                            MovimentoRisto cottura = new MovimentoRisto(prodottoNormale.getIdProdotto(), (int) prodottoNormale.getIdIva(),
                                    0, productSale.getIdListino(), cassiere.getId(), 0, prodottoNormale.getId(), 0,
                                    tavolo.getId(), sala.getId(), "C", productSale.getCottura(), productSale.getCottura(),
                                    "", "", 0, 0, 0, 0,
                                    0, DateController.internToday(),
                                    DateController.internToday(), numeroCard, tavolo.getnConto(), nTurno,
                                    1, lastId, 0, 0, "", 0, "",
                                    0, 0, -1, false, 0);
                            // The cooking row is written only when the product row's id is not -1,
                            // and it is parented to that row.
                            dbHandler.newMovimentoRisto(cottura);
                        }

                    } else { //PRODOTTO ASSOCIATO A UN MENU
                        // A menu component is linked to movimentoRistoToReturn, the last menu or
                        // plain product inserted before it, or to parent 0 when none was inserted
                        // yet. The order list must therefore carry
                        // the menu row before its components. Components do not reassign
                        // movimentoRistoToReturn, so consecutive components all attach to the same
                        // menu.
                        MovimentoRisto prodottoMenu = new MovimentoRisto(productSale.getIdProdotto(), (int) prodotto.getIdIva(), 0, productSale.getIdListino(), cassiere.getId(),
                                0, movimentoRistoToReturn == null ? 0 : movimentoRistoToReturn.getId(), 0, tavolo.getId(), sala.getId(), "MR", productSale.getDescrizioneProdotto(),
                                productSale.getDescrizioneProdotto(), "", dbHandler.getBarcodeByProductId(prodotto.getId(), true), 0, productSale.getQty(), productSale.getPrezzoSingolo(),
                                productSale.getPrezzoSingolo(), Precision.round(productSale.getTotale(), 2, 4), DateController.internToday(), DateController.internToday(),
                                numeroCard, tavolo.getnConto(), nTurno, 1, lastId, 0, 0, "", 0, "",
                                0, 0, productSale.getIdSezione(), false, 0);

                        //INSERISCO IL PRODOTTO
                        idRecordMovimentoRistoPieno = dbHandler.newMovimentoRisto(prodottoMenu);

                        //CONTROLLO SE IL PRODOTTO HA DELLE VARIANTI AD ESSO ASSOCIATE
                        if (idRecordMovimentoRistoPieno != -1 && !productSale.getVarianti().isEmpty()) {
                            for (OrdineRowVariantiMenuDigitale variante : productSale.getVarianti()) {
                                // Component variants take their turn number from the current
                                // parent when there is one, otherwise from nTurno.
                                MovimentoRisto rowVariante = new MovimentoRisto(variante.getIdVariante(),
                                        (int) prodottoMenu.getIdIva(), (int) prodottoMenu.getIdColore(), productSale.getIdListino(),
                                        cassiere.getId(), 0, prodottoMenu.getId(), 0,
                                        tavolo.getId(), sala.getId(), variante.getTipoMov(), variante.getDescrizioneMov(),
                                        variante.getDescrizioneMov(), "", "", 0, productSale.getQty(), Precision.round(variante.getPrezzo(), 2, 4),
                                        Precision.round(variante.getPrezzo(), 2, 4), Precision.round(variante.getTotale(), 2, 4),
                                        DateController.internToday(), DateController.internToday(), numeroCard, tavolo.getnConto(), movimentoRistoToReturn == null ? nTurno : movimentoRistoToReturn.getnTurno(),
                                        1, lastId, 0, 0, "", 0, "",
                                        0, 0, 0, false, 0);
                                dbHandler.newMovimentoRisto(rowVariante);
                            }
                        }
                    }
                }
            } else {
                // Unresolved products are skipped, so the rows written can be fewer than the order
                // lines.
                MainLogger.getInstance(context).writeLog("TRASFERIMENTO IN VENDITA - PRODOTTO NON TROVATO " + productSale.getIdProdotto() + " - "
                        + productSale.getDescrizioneProdotto());
            }
        }

        //CALCOLO I COSTI DI SERVIZIO
        long idMovimentoRisto_servizio = movimentoRistoToReturn == null ? -1 : movimentoRistoToReturn.getId();
        // The service row is written only when the order carries a non-zero service total and at
        // least one parent row exists. With no parent row, the service charge is logged but not
        // written.
        if (ordine.getTotaleServizio() != 0) {
            MainLogger.getInstance(context).writeLog("TRASFERIMENTO IN VENDITA COSTI DI SERVIZIO " + ordine.getTotaleServizio());
            if (movimentoRistoToReturn != null) {
                // The service VAT comes from the till's configured service VAT when it is
                // non-zero, otherwise from the last parent row. For example, a till setting of 0
                // and a last row with VAT id 3 give VAT id 3.
                int idIva_servizio = puntoCassa.getIdIvaServizio() != 0 ? puntoCassa.getIdIvaServizio() : (int) movimentoRistoToReturn.getIdIva();
                // Replaces the returned row with a one-unit "SRV" row priced at the service total,
                // on the last parent's price list, with no parent of its own.
                movimentoRistoToReturn = new MovimentoRisto(0, idIva_servizio, 0, movimentoRistoToReturn.getIdListino(), cassiere.getId(),
                        0, 0, 0, tavolo.getId(), sala.getId(), "SRV", context.getString(R.string.costiService), context.getString(R.string.costiService),
                        "", "", 0, 1, ordine.getTotaleServizio(), ordine.getTotaleServizio(), ordine.getTotaleServizio(),
                        DateController.internToday(), DateController.internToday(), numeroCard, tavolo.getnConto(), nTurno,
                        1, lastId, 0, 0, "", 0, "",
                        0, 0, -1, false, 0);
                // From here the payment row hangs under the service row's insert id instead of the
                // last product's id.
                idMovimentoRisto_servizio = dbHandler.newMovimentoRisto(movimentoRistoToReturn);
            }
        }

        //INSERISCO IL PAGAMENTO (SE PAGATO)
        if (idMovimentoRisto_servizio != -1 && ordine.getTipoPagamento() != 10 && ordine.getTipoPagamento() != 11 && ordine.getTipoPagamento() != 12) {
            // The payment is written as a zero-priced "C" note under the service row or the last
            // parent, with text like "PAGATO CON <method> eur <total>". It is skipped for payment
            // types 10, 11 and 12, or when nothing was inserted (-1). It carries no card number
            // and uses 0 where the other rows pass lastId.
            MovimentoRisto pagamento = new MovimentoRisto(-1, 0, 0, 0, cassiere.getId(), 0, idMovimentoRisto_servizio,
                    0, tavolo.getId(), sala.getId(), "C", "PAGATO CON " + OrdineMenuDigitale.getDescrizionePagamento(context, ordine.getTipoPagamento()) + " eur " + Utils.decimalFormat(ordine.getTotale()),
                    "PAGATO CON " + OrdineMenuDigitale.getDescrizionePagamento(context, ordine.getTipoPagamento()) + " eur " + Utils.decimalFormat(ordine.getTotale()),
                    "", "", 0, 0, 0, 0,
                    0, DateController.internToday(),
                    DateController.internToday(), "", tavolo.getnConto(), nTurno,
                    1, 0, 0, 0, "", 0, "",
                    0, 0, -1, false, 0);
            dbHandler.newMovimentoRisto(pagamento);
            // When the payment note is written, it is the row returned to the caller.
            return pagamento;
        }
        // Otherwise the service row, the last parent row, or null when no parent row was created.
        return movimentoRistoToReturn;
    }

    /**
     * Builds the order model from the cloud JSON. Missing required keys or wrong types raise
     * JSONException, and only "email" is optional, defaulting to "".
     */
    public static OrdineMenuDigitale jsonToObjectConverter(JSONObject jsonObject, DBHandler dbHandler, PuntoVendita puntoVendita) throws JSONException {
        ArrayList<OrdineBodyMenuDigitale> prodotti = new ArrayList<>();
        // The "prodotti" array is re-read by key on every pass, so the JSON must not change during
        // conversion.
        for (int i = 0; i < jsonObject.getJSONArray("prodotti").length(); i++) {
            JSONObject prodotto = jsonObject.getJSONArray("prodotti").getJSONObject(i);
            ArrayList<OrdineRowVariantiMenuDigitale> varianti = new ArrayList<>();
            // Each line is matched to a local product by "id_prodotto_associato". Lines without a
            // match are dropped silently, with their variants.
            Prodotto p = dbHandler.getProductById(prodotto.getLong("id_prodotto_associato"), puntoVendita.getCountryId(), 0);
            // Variant fields are read in this order: id, description, type, quantity, unit price,
            // total.
            if (p != null) {
                for (int z = 0; z < prodotto.getJSONArray("varianti").length(); z++) {
                    varianti.add(new OrdineRowVariantiMenuDigitale(prodotto.getJSONArray("varianti").getJSONObject(z).getLong("id_variante"),
                            prodotto.getJSONArray("varianti").getJSONObject(z).getString("descrizione"),
                            prodotto.getJSONArray("varianti").getJSONObject(z).getInt("tipo"),
                            prodotto.getJSONArray("varianti").getJSONObject(z).getInt("qty"),
                            prodotto.getJSONArray("varianti").getJSONObject(z).getDouble("prezzo_singolo"),
                            prodotto.getJSONArray("varianti").getJSONObject(z).getDouble("totale")));
                }
                // The descriptions come from the local product record, not from the JSON. The JSON
                // supplies ids, quantity, price list, prices, menu section, cooking note and menu
                // id.
                prodotti.add(new OrdineBodyMenuDigitale(prodotto.getLong("id"),
                        prodotto.getLong("id_prodotto_associato"),
                        prodotto.getInt("qty"),
                        p.getDescrizione(),
                        p.getDescrizioneScontrino(),
                        prodotto.getInt("id_listino"),
                        prodotto.getDouble("prezzo_singolo"),
                        prodotto.getDouble("totale"),
                        prodotto.getInt("id_sezione_menu"),
                        varianti,
                        prodotto.getString("cottura"),
                        prodotto.getLong("id_menu")));
            }
        }
        // The table is resolved locally. When it is unknown, both table and room are null, and
        // trasmettiOrdineDigitaleToCentriProduzioni then skips the order.
        Tavolo tavolo = dbHandler.getTavoloById(jsonObject.getInt("id_tavolo"));
        // The two literal zeros fill constructor slots that the JSON does not provide.
        return new OrdineMenuDigitale(jsonObject.getLong("id"),
                jsonObject.getString("data_ordine"),
                tavolo,
                tavolo == null ? null : dbHandler.getSalaById(tavolo.getIdSala()),
                jsonObject.getDouble("totale"),
                jsonObject.getDouble("totale_netto"),
                jsonObject.getDouble("totale_sconti"),
                jsonObject.getDouble("totale_servizio"),
                jsonObject.getInt("tipo_pagamento"),
                jsonObject.getInt("ordine_mode"),
                jsonObject.getInt("source"),
                jsonObject.getInt("piattaforma"),
                jsonObject.getInt("numero"),
                jsonObject.getString("lingua"),
                jsonObject.getString("note"),
                jsonObject.getString("riferimento"),
                0,
                0,
                prodotti,
                jsonObject.getInt("stato"),
                jsonObject.has("email") ? jsonObject.getString("email") : "");

    }

    /**
     * JSON entry point. It converts with jsonToObjectConverter, so unknown products are already
     * filtered out, then delegates to the object overload.
     */
    public static void trasmettiOrdineDigitaleToCentriProduzioni(Context context, DBHandler dbHandler, JSONObject ordineObject, PuntoCassa puntoCassa, PuntoVendita puntoVendita) throws JSONException {
        OrdineMenuDigitale ordine = MenuDigitaleController.jsonToObjectConverter(ordineObject, dbHandler, puntoVendita);
        MenuDigitaleController.trasmettiOrdineDigitaleToCentriProduzioni(context, dbHandler, ordine, puntoCassa, puntoVendita);
    }

    /**
     * Does nothing unless both table and room were resolved. Rows are written first, then the
     * table state, the UI refresh and, for qualifying orders, the print run.
     */
    public static void trasmettiOrdineDigitaleToCentriProduzioni(Context context, DBHandler dbHandler,
                                                                 OrdineMenuDigitale ordine, PuntoCassa puntoCassa,
                                                                 PuntoVendita puntoVendita) {
        // Rows are written as the first cashier in the database, with no fidelity object, turn 1
        // and lastId 0. The returned row is ignored.
        if (ordine.getTavolo() != null && ordine.getSala() != null) {
            //INSERISCO IL MOVIMENTO PIENO
            MenuDigitaleController.ordineMenuDigitaleToMovimentiRisto(context, ordine,
                    dbHandler.getFirstCassiere(), dbHandler,
                    ordine.getTavolo(), null, puntoVendita, ordine.getSala(), 1, 0, puntoCassa);
            // The new table state is derived by OrdineMenuDigitale from the order mode and the
            // payment type together.
            dbHandler.updateStatoTavolo(OrdineMenuDigitale.getStatoTavoloFromOrdineModeAndPaymentType(ordine.getOrdineMode(), ordine.getTipoPagamento()), ordine.getTavolo().getId(), ordine.getTavolo().getnConto());

            //REFRESHO LA UI DELLA GESTIONE TAVOLI IN ASSASSO
            dbHandler.checkValueConti(ordine.getTavolo().getId(), ordine.getTavolo().getIdSala(), 0L);
            // checkValueConti runs first so the room refresh posted next reflects the new rows.
            // Event code 23 is passed through unchanged.
            EventBus.getDefault().post(new RefreshUIEvent(SaleController.createNotifyUpdateUIGestioneSale(ordine.getSala().getId(), 23, false).toString()));

            //PROVVEDO A MANDARE IN STAMPA LO SCONTRINO
            if (ordine.getOrdineMode() == 10 || (ordine.getOrdineMode() == 30 && ordine.getTipoPagamento() != 10 && ordine.getTipoPagamento() != 12 && ordine.getTipoPagamento() != 11)) {

                //AGGIORNO IL NUMERO BREVE
                RiferimentoComanda riferimentoComanda = new RiferimentoComanda("", SorgenteTipo.TAVOLO, ServizioTipo.MANGIAQUI, ordine.getRiferimento());
                // Stores the order's reference as the table's short comanda number, and keeps the
                // value returned by the database on the in-memory table for the print calls below.
                ordine.getTavolo().setRiferimentoComanda(dbHandler.updateRiferimentoTavolo(riferimentoComanda, ordine.getTavolo().getId(), ordine.getTavolo().getIdSala(), ordine.getTavolo().getnConto()));

                // Reads back the cloud-order record written at the start of row creation. The
                // printers receive it, and its order id tags every log line.
                CloudOrdini cloudOrdini = dbHandler.getCloudOrdini(ordine.getTavolo().getId(), ordine.getTavolo().getnConto());
                // Ids of devices already reached in the zone pass. They stay empty when the table
                // has no zone, and both lists are passed to the second pass.
                ArrayList<Integer> listaKitchenAbilitatiZoneUpdate = new ArrayList<>();
                ArrayList<Long> listaStpComandeAbilitateZoneUpdate = new ArrayList<>();

                // First pass: a table with a non-zero zone sends the comanda to every kitchen
                // monitor and comanda printer of that zone.
                if (ordine.getTavolo().getIdZona() != 0) {
                    final ArrayList<KitchenMonitor> kitchenMonitorsByZona = dbHandler.getKitchenMonitorsByIdZona(ordine.getTavolo().getId(), ordine.getTavolo().getIdSala(), ordine.getTavolo().getnConto(), ordine.getTavolo().getIdZona(), false);
                    final ArrayList<StpComanda> stpComandasByZona = dbHandler.getStpComandeByIdZona(ordine.getTavolo().getId(), ordine.getTavolo().getIdSala(), ordine.getTavolo().getnConto(), ordine.getTavolo().getIdZona(), false);

                    // Each monitor id is recorded before sending, so it is in the list whether or
                    // not the send succeeds.
                    for (KitchenMonitor kitchenMonitor : kitchenMonitorsByZona) {
                        listaKitchenAbilitatiZoneUpdate.add(kitchenMonitor.getId());
                        boolean inviato = new KitchenMonitorsController(kitchenMonitor, context).sendComanda(dbHandler.getFirstCassiere(), ordine.getTavolo(), ordine.getSala(), ordine.getTavolo().getnConto(),
                                0, false, null);
                        OrdiniScDigitalLogger.getInstance(context).writeLog("ORDINE " + cloudOrdini.getIdOrdine() + " |  STAMPA SCONTRINO DIGITALE | TRASMETTI KITCHEN " + kitchenMonitor.getDescrizione() + " - " + (inviato ? "Operazione completata" : "Si è verificato un errore"));
                    }

                    // Printer ids are recorded the same way. The log always includes the reply's
                    // error message, even when it is empty.
                    for (StpComanda stpComanda : stpComandasByZona) {
                        listaStpComandeAbilitateZoneUpdate.add(stpComanda.getId());
                        final TermicPrinter termicPrinter = new TermicPrinter(context, stpComanda);
                        final TermicReplyPacketData data = termicPrinter.stampaComanda(null, ordine.getTavolo(), ordine.getSala(), ordine.getTavolo().getnConto(), 0, 0, false, cloudOrdini, false, null);
                        OrdiniScDigitalLogger.getInstance(context).writeLog("ORDINE " + cloudOrdini.getIdOrdine() + " |  STAMPA SCONTRINO DIGITALE |  STAMPA COMANDA " + stpComanda.getDescrizione() + " - ERROR -> " + data.getErrorMessage());
                    }
                }

                // Second pass: monitors whose ids are returned for this table, room and bill.
                final ArrayList<KitchenMonitor> kitchenMonitorsByIds = dbHandler.getKitchenMonitorsByIDs(dbHandler.getIdKitchenMonitors(ordine.getTavolo().getId(), ordine.getTavolo().getIdSala(), ordine.getTavolo().getnConto()));
                // Comanda printers resolved the same way and limited to this till.
                final ArrayList<StpComanda> stpComandasByIds = dbHandler.getStpComande(dbHandler.getIdSTPComande(ordine.getTavolo().getId(), ordine.getTavolo().getIdSala(), ordine.getTavolo().getnConto()), puntoCassa.getId());

                // Each send gets the zone-pass monitor list as its last argument. Success or
                // failure is only logged and never stops the loop.
                for (KitchenMonitor kitchenMonitor : kitchenMonitorsByIds) {
                    boolean inviato = new KitchenMonitorsController(kitchenMonitor, context).sendComanda(dbHandler.getFirstCassiere(), ordine.getTavolo(), ordine.getSala(), ordine.getTavolo().getnConto(),
                            0, false, listaKitchenAbilitatiZoneUpdate);
                    OrdiniScDigitalLogger.getInstance(context).writeLog("ORDINE " + cloudOrdini.getIdOrdine() + " |  STAMPA SCONTRINO DIGITALE | TRASMETTI KITCHEN " + kitchenMonitor.getDescrizione() + " - " + (inviato ? "Operazione completata" : "Si è verificato un errore"));
                }

                // Each print gets the zone-pass printer list. Failures are logged through the
                // reply's error message and never stop the loop.
                for (StpComanda stpComanda : stpComandasByIds) {
                    final TermicPrinter termicPrinter = new TermicPrinter(context, stpComanda);
                    final TermicReplyPacketData data = termicPrinter.stampaComanda(null, ordine.getTavolo(), ordine.getSala(), ordine.getTavolo().getnConto(), 0, 0, false, cloudOrdini, false, listaStpComandeAbilitateZoneUpdate);
                    OrdiniScDigitalLogger.getInstance(context).writeLog("ORDINE " + cloudOrdini.getIdOrdine() + " |  STAMPA SCONTRINO DIGITALE |  STAMPA COMANDA " + stpComanda.getDescrizione() + " - ERROR -> " + data.getErrorMessage());
                }

                // Runs after every device in both passes has been tried, regardless of the
                // outcomes, and updates the printed flag for this table, room and bill with false.
                dbHandler.updateStampatoComandaByTavoloAndSala(ordine.getTavolo().getId(), ordine.getTavolo().getIdSala(), ordine.getTavolo().getnConto(), false);
            }
        }
    }


}
