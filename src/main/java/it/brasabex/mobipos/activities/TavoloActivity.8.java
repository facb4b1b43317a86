package it.brasabex.mobipos.activities;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.evalue.RichiestaOpType;
import it.brasabex.mobipos.evalue.ServizioTipo;
import it.brasabex.mobipos.evalue.SorgenteTipo;
import it.brasabex.mobipos.evalue.StatoPreparazioneType;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.AnnulloConto;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.RiferimentoComanda;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.coupons.Coupon;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.menu.SezioneProdotto;
import it.brasabex.mobipos.models.puntipreparazione.Contenitore;
import it.brasabex.mobipos.models.puntipreparazione.Riga;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TavoloActivity extends BancoAbstractActivity {
    private RowRistoCustomAdapter rowCustomAdapter;
    private Tavolo thisTavolo;
    private Sala thisSala;
    private int nTurno;
    private boolean CLICK_ON_BACK_TO_SALE = false;

    /**
     * Method to add maggiorazione on total
     * @param isPercent boolean
     * @param fixValue double
     * @param perValue double
     * @param totalVendita double
     */
    private void aggiungiMaggiorazioneSulTotale(double fixValue, double perValue, double totalVendita, boolean isPercent) {
        if (rowCustomAdapter.isEmpty()) {
            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.addProdutBeforeSconto, view -> barcodeRequestFocus());
            return;
        }

        // The percent limit applies to fixValue, the rate itself; perValue and totalVendita only
        // form the base.
        if (isPercent && fixValue > 100.0) {
            MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.maggiorazioneCantOver100, view -> barcodeRequestFocus());
            return;
        }


        // Base for a percent surcharge. Only a percent surcharge is stopped on a zero base; a
        // fixed one still goes through.
        double finalV = perValue + totalVendita;
        if (finalV == 0 && isPercent) {
            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.totaleVenditaEqualZero, view -> barcodeRequestFocus());
            return;
        }

        if (isPercent) {
            // Percent of the base, rounded to 2 decimals. Example: perValue 10, totalVendita 40,
            // fixValue 10 gives 50 * 10 / 100 = 5.00.
            finalV = Precision.round(finalV * fixValue / 100, 2, 4);
        } else {
            finalV = fixValue;
        }
        String descrizione = getString(R.string.maggiorazione) + "";
        if (isPercent) {
            // The rate is cast to int in the text, so 12.5 shows as "12 %" while the amount uses
            // 12.5.
            descrizione += (int) fixValue + " %";
        }
        // The surcharge is stored as an "MG" row with quantity 1 and a positive price; discounts
        // use the same row type with a negative price.
        MovimentoRisto movimentoRisto = createMovimento(-1L,
                dbHandler.getLastIdIvaFromMovimentiRisto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), 0),
                1, 0L, 0, "MG", descrizione, descrizione, "", 0, 1.0, finalV, finalV, nTurno, 0.0, 0L, false);

        if (dbHandler.newMovimentoRisto(movimentoRisto) != -1) {
            resetDigits();
            aggiornaListViewMovimenti(true, true);
            WriteOnPresentationDisplay(movimentoRisto, pc, 0, 0);
            manageDisplaySconto(movimentoRisto, 0.0);
        } else {
            showErrorDialogAndBarcodeFocus();
        }
    }

    /**
     * Metodo per aggiungere lo sconto sul totale
     * @param value double
     * @param totalVendita double
     */
    private void aggiungiScontoSulTotale(double value, double totalVendita, boolean isPercent) {
        // Percent discounts get a description that embeds the formatted rate; fixed ones use a
        // fixed text.
        aggiungiScontoSulTotale(value, totalVendita, isPercent? getString(R.string.scontoPercTotal, Utils.decimalFormat(value)) : getString(R.string.p_04), isPercent);
    }

    /**
     * Metodo per aggiungere lo sconto sul totale
     * @param value double
     * @param totalVendita double
     * @param descrizione String
     */
    private void aggiungiScontoSulTotale(double value, double totalVendita, String descrizione, boolean isPercent) {
        if (rowCustomAdapter.isEmpty()) {
            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.addProdutBeforeSconto, view -> barcodeRequestFocus());
            return;
        }

        // The table's existing rows (NONINCONTO filter) plus totalVendita form the base both for
        // the percent and for the upper limit.
        double totaleVenditaTavolo = dbHandler.getTotaleTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), FilterMovTavolo.NONINCONTO);

        double sconto = value;
        if (isPercent) {
            // Example: table 80, totalVendita 20, value 15 gives 100 * 15 / 100 = 15.00.
            sconto = Precision.round((totaleVenditaTavolo + totalVendita) * value / 100, 2, 4);
        }

        if (isPercent && value > 100.0) {
            MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.scontoCantOver100, view -> barcodeRequestFocus());
            return;
        }

        // A discount larger than the whole base is refused, whether fixed or percent.
        if (sconto > totaleVenditaTavolo + totalVendita) {
            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.totalScontoOverTotal, view -> barcodeRequestFocus());
            return;
        }


        // A zero discount, for example a percent of a zero base, is refused and the typed digits
        // are cleared.
        if (sconto == 0) {
            showDialogWrongFunction();
            resetDigits();
            return;
        }

        MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "AGGIUNTO RIGO DI " + descrizione);
        // The amount is stored negated, so the row lowers the total.
        MovimentoRisto movimentoRisto = createMovimento(-1L,
                dbHandler.getLastIdIvaFromMovimentiRisto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), 0),
                1, 0L, 0, "MG", descrizione, descrizione, "", 0, 1.0, -sconto, -sconto, nTurno, 0.0, 0L, false);

        if (dbHandler.newMovimentoRisto(movimentoRisto) != -1) {
            resetDigits();
            aggiornaListViewMovimenti(true, true);
            WriteOnPresentationDisplay(movimentoRisto, pc, 0, 0);
            // The display gets the rate only for percent discounts, otherwise 0.
            manageDisplaySconto(movimentoRisto, isPercent? value : 0.0);
        } else {
            showDialogWrongFunction();
        }
    }

    /**
     * Method for insert contenitore
     * @param contenitore Contenitore
     */
    private void insertContenitore(Contenitore contenitore) {
        try {
            // If reading the body fails, the error is shown but the loop still runs on whatever
            // rows the container already holds.
            JSONArray jro = fileManagerController.getJSon(fileManagerController.getContenitoriDir() + contenitore.getBarcode() + ".json").getJSONArray("Corpo");
            contenitore.addAllRighe(jro);
        } catch (Exception e) {
            catchExceptionAndShow("CONTENITORE ERRORE - LETTURA DEL CORPO", e);
        }

        // Holds the last "ME" row created. Every other row type is linked to it as parent and
        // takes its turn, so the body must list a menu row before its sections.
        MovimentoRisto movimentoRisto = null;
        for (Riga riga : contenitore.getCorpo()) {
            if (riga.getTipo().equalsIgnoreCase("ME")) {
                Prodotto produtti = dbHandler.getProductById(riga.getIdProdotto(), getContryID(), getIdListino());
                if (produtti != null) {
                    movimentoRisto = createMovimento(produtti.getId(), produtti.getIdIva(),
                            0, 0L, 0, riga.getTipo(), produtti.getDescrizione(), produtti.getDescrizioneScontrino(), "",
                            0, 1.0, produtti.getPrice(), produtti.getPrice(), getTurnoByProd(produtti), getTaraByTaraObj(), 0L, false);
                    dbHandler.newMovimentoRisto(movimentoRisto);
                } else {
                    MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "INSERIMENTO CONTENITORE IN VENDITA - PRODOTTO NON TROVATO - Prodotto " + riga.getIdProdotto() + " | LISTINO " + getIdListino());
                }
            } else {
                SezioneProdotto sezioneProdotto = dbHandler.getSezioneProdottoByIdSezione(riga.getIdSezioneMenu(), riga.getIdProdotto(), getContryID(), getIdListino(), riga.isExtraMenu() ? 1 : 0);
                if (sezioneProdotto != null) {
                    MovimentoRisto rigaSezione = createMovimento(sezioneProdotto.getProdotto().getId(), sezioneProdotto.getProdotto().getIdIva(),
                            0, movimentoRisto.getId(), 0, riga.getTipo(), sezioneProdotto.getProdotto().getDescrizione(), sezioneProdotto.getProdotto().getDescrizioneScontrino(), "",
                            0, 1.0, sezioneProdotto.getPrezzo(), sezioneProdotto.getPrezzo(), movimentoRisto.getnTurno(), getTaraByTaraObj(), riga.getIdSezioneMenu(), riga.isExtraMenu());
                    dbHandler.newMovimentoRisto(rigaSezione);
                } else {
                    MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "INSERIMENTO CONTENITORE IN VENDITA - SEZIONE PRODOTTO NON TROVATA - Prodotto " + riga.getIdProdotto() + " | SEZIONE " + riga.getIdSezioneMenu());
                }
            }
        }

        // The state moves to VENDITA only after the rows are inserted. destroyTavolo puts back
        // getOldStato for containers in contenitoriWork.
        contenitore.setStato(StatoPreparazioneType.VENDITA);
        dbHandler.updateContenitore(contenitore);

        aggiornaListViewMovimenti(true);
        MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "INSERITO IN VENDITA CONTENITORE : " + contenitore.getDescrizione() + " | " + contenitore.getBarcode());
    }

    /**
     * Method for get last row
     * @return RigaVenditaAbstract
     */
    @Override
    public RigaVenditaAbstract getLastRow() {
        // Null when the adapter is not built yet or has no rows.
        if (rowCustomAdapter != null && !rowCustomAdapter.isEmpty()) {
            return rowCustomAdapter.getLast();
        } else {
            return null;
        }
    }

    /**
     * Method to complete order kiosk
     *
     * @param jsonObject JSONObject
     * @param kioskName  String
     * @throws JSONException Exception for JSON conversion
     */
    @Override
    public void completeOrderKiosk(JSONObject jsonObject, String kioskName) throws JSONException {
        // The payload is nested under "order"; from here on only that object is read.
        jsonObject = jsonObject.getJSONObject("order");

        cloudOrdini = new CloudOrdini(0, TipoOrdineCloud.KIOSK, thisTavolo.getId(), thisTavolo.getnConto(), 0, "",
                jsonObject.getString("riferimento"),
                jsonObject.has("kiosk") ? jsonObject.getString("kiosk") : "",
                0,
                jsonObject.getInt("idOrdine"),
                -1,
                0,
                jsonObject.getInt("tipoServizio")
        );

        // Parent ids for the rows being inserted. "MR" rows link to the last "ME" row, all others
        // to the last non-variant row.
        long lastRigaRisto = 0, lastRigaMenu = 0;
        for (int i = 0; i < jsonObject.getJSONArray("rows").length(); i++) {
            JSONObject jO = jsonObject.getJSONArray("rows").getJSONObject(i);
            // Kiosk "VE" rows are stored as "P".
            String tipo = jO.getString("tipo").equalsIgnoreCase("VE") ? "P" : jO.getString("tipo");
            Prodotto prodotto = null;
            // "V" and "I" rows have no product lookup and keep the descriptions sent in the JSON.
            if (!(jO.getString("tipo").equalsIgnoreCase("V") || jO.getString("tipo").equalsIgnoreCase("I"))) {
                prodotto = dbHandler.getProductById(jO.getLong("idProdotto"), getContryID(), jO.getInt("idListino"));
            }
            MovimentoRisto risto = createMovimento(jO.getLong("idProdotto"), jO.getInt("idIva"), jO.getInt("idListino"),
                    0,
                    tipo.equalsIgnoreCase("MR") ? lastRigaMenu : lastRigaRisto, 0,
                    tipo, prodotto != null ? prodotto.getDescrizione() : jO.getString("descrizione"), prodotto != null ? prodotto.getDescrizioneScontrino() : jO.getString("descrizioneEcr"), "",
                    jO.getDouble("sconto"), jO.getDouble("qty"), jO.getDouble("prezzo"), jO.getDouble("prezzoScontato"),
                    jO.getDouble("prezzoTotale"), getTurnoByProd(prodotto), getTaraByTaraObj(), jO.getInt("idSezioneMenu"), false);
            long idRisto = dbHandler.newMovimentoRisto(risto);
            // A failed insert (-1) leaves both parent ids unchanged, so later rows link to the
            // previous parent.
            if (idRisto != -1) {
                if (risto.getTipo().equalsIgnoreCase("ME")) {
                    lastRigaMenu = idRisto;
                }

                if (!risto.isTipoVariante()) {
                    lastRigaRisto = idRisto;
                }
            }
        }

        if (jsonObject.getJSONArray("coupons").length() > 0) {
            for (int i = 0; i < jsonObject.getJSONArray("coupons").length(); i++) {
                Coupon coupon = new Coupon(jsonObject.getJSONArray("coupons").getJSONObject(i));

                // Both totals are read again for each coupon, after the rows inserted so far.
                double totaleBanco = getTotaleBanco();
                // The sign of the returns total is flipped before it is added to the base.
                // Example: totaleBanco 50, totalResi 10, a 10 % coupon gives 60 * 10 / 100 = 6.00.
                double totalResi = dbHandler.getTotaleReso(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto()) * -1;
                String descrizione =
                        "COUPON " + Utils.decimalFormat(coupon.getValore()) + (coupon.getUseType() == 1 ? " % " : " " + DigitUtils.currencySymbol() + " ");
                double value = coupon.getValore();

                // use type 1 means a percentage coupon
                if (coupon.getUseType() == 1) {
                    value = Precision.round((totaleBanco + totalResi) * value / 100, 2, 4);
                }

                MovimentoRisto movimentoRisto = createMovimento(-1L,
                        dbHandler.getLastIdIvaFromMovimentiRisto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), 0),
                        1, 0L, 0, "SCC", descrizione, descrizione, "", 0, 1.0, -value, -value, nTurno, 0.0, 0L, false);

                long risto = dbHandler.newMovimentoRisto(movimentoRisto);
                // The coupon is linked to the row only when the insert returned a positive id.
                if (risto > 0) {
                    dbHandler.writeVenbanCouponRisto(coupon, risto);
                }

            }
        }

        setBottomStatusbar();

        // The fidelity discount becomes a negative "SCF" row, and only when it is present and
        // non-zero.
        if (jsonObject.has("scontoFidelity") && jsonObject.getDouble("scontoFidelity") != 0) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA SCONTO FIDELITY EURO " + jsonObject.getDouble("scontoFidelity"));
            addRowServizioFromOrdine(kioskName, 1.0, -jsonObject.getDouble("scontoFidelity"), -jsonObject.getDouble("scontoFidelity"), "SCF", 0);
        }

        thisTavolo.setRiferimentoComanda(dbHandler.updateRiferimentoTavolo(new RiferimentoComanda("", SorgenteTipo.KIOSK,
                ServizioTipo.getTipo(jsonObject.getInt("tipoServizio")), jsonObject.getString("riferimento")),
                thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto()));
        reloadRows();
    }

    /**
     * Method to complete load conto
     *
     * @param conto ContiPuntoVendita
     */
    @Override
    public void completeLoadConto(ContiPuntoVendita conto) {
        // The conto is replaced only when a different one is loaded; null keeps the current one.
        if (conto != null && conto.getId() != thisTavolo.getnConto()) {
            thisTavolo.setConto(conto);
        }

        // The order reference and the cloud order both depend on the current conto number, so they
        // are read after it is set.
        thisTavolo.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(this, thisTavolo, thisTavolo.getnConto()));
        cloudOrdini = dbHandler.getCloudOrdini(thisTavolo.getId(), thisTavolo.getnConto());
        dbHandler.updateWriteCassiereLogged(cassiere, thisTavolo);

        checkScontrinoEnabled();
        aggiornaListViewMovimenti(true);
        setBottomStatusbar();
        retryLastBillOrCreateNew();

        new TotalWorker(this, true, true, false).execute();
    }

    /**
     * Method to return current conto
     *
     * @return ContiPuntoVendita
     */
    @Override
    public ContiPuntoVendita getCurentConto() {
        return thisTavolo.getConto();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Cleanup runs on every finish path and before super.finish.
        destroyTavolo();

        super.finish();
    }

    /**
     * Method for destroy tavolo on finish method
     */
    private void destroyTavolo() {
        // When containers were moved into the sale, all rows of this table and conto are deleted
        // and each container goes back to its previous state.
        if (contenitoriWork != null && !contenitoriWork.isEmpty()) {
            dbHandler.deleteAllMovimentiRistoBySalaAndTavolo(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto());
            for (Contenitore contenitore : contenitoriWork) {
                contenitore.setStato(contenitore.getOldStato());
                dbHandler.updateContenitore(contenitore);
            }
        }

        dbHandler.removePrepagateTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
        removeGiftCardInVendita();

        // The conto is unlocked in memory first, then the lock state is written.
        thisTavolo.setLockedCurrentConto(false);

        dbHandler.updateLockedTavolo(thisTavolo);

        // The case depends on the ids. Table and room both set: table state and conti are checked.
        // Both zero: the rows are marked as not in conto. Only one set: an Asporto not yet
        // SCONTRINATO gets its state updated.
        if ((thisTavolo.getId() != 0) && (thisTavolo.getIdSala() != 0)) {
            dbHandler.checkStatoTavolo(thisTavolo, pc.getAggiornaStatoTavoloChiusuraConto(), CLICK_ON_BACK_TO_SALE);
            dbHandler.checkValueConti(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.currentBooking());
        } else if ((thisTavolo.getId() == 0) && (thisTavolo.getIdSala() == 0)) {
            dbHandler.updateMovimentiRistoInConto(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto(), false);
        } else if ((thisTavolo instanceof Asporto) && (thisTavolo.getStato() != Asporto.Stato.SCONTRINATO.ordinal())) {
            dbHandler.updateStatoAsporto(thisTavolo);
        }
    }

    /**
     * Method action on annulla operation
     */
    private void annullaOperazione() {
        // Rows count as transmitted only with the ristorazione module active; without transmitted
        // rows no print is asked.
        boolean isTrasmit = ao.isModuloRistorazione() && dbHandler.checkMovimentiRistoIsTrasmit(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
        boolean impostazioneStampaOpAnnulla = cassiere.getOpAnnullaComanda().equals(RichiestaOpType.A_RICHIESTA) ;

        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(R.string.annullaOp);
        dialog.setSubtitle(getString(R.string.deleteMovConto, thisTavolo.getDescrizioneConto()));
        dialog.setPositiveButton(R.string.yesDelete, v -> {
            MainLogger.getInstance(this).writeLog(cassiere, "AVVIATA PROCEDURA RIMOZIONE PRODOTTI AL CONTO " + thisTavolo.getConto());
            if (isTrasmit) {
                // The main button prints only with SEMPRE. A_RICHIESTA gets the separate
                // delete-and-print button below.
                switch (cassiere.getOpAnnullaComanda()) {
                    case A_RICHIESTA:
                    case MAI:
                        launchAnnullaConto(
                                new AnnulloConto(pv.getId(), pc.getId(), cassiere.getId(), DateController.internToday(),
                                        thisTavolo.getnConto(), 0, new ArrayList<>(), 0),
                                false
                        );
                        break;
                    case SEMPRE:
                        launchAnnullaConto(
                                new AnnulloConto(pv.getId(), pc.getId(), cassiere.getId(), DateController.internToday(),
                                        thisTavolo.getnConto(), 0, new ArrayList<>(), 0),
                                true
                        );
                        break;
                }
            } else {
                launchAnnullaConto(
                        new AnnulloConto(pv.getId(), pc.getId(), cassiere.getId(), DateController.internToday(),
                                thisTavolo.getnConto(), 0, new ArrayList<>(), 0),
                        false
                );
            }
        });

        // With the second delete button in the negative slot, cancel moves to its own button.
        if (isTrasmit && impostazioneStampaOpAnnulla) {
            dialog.setNegativeButton(R.string.yesDeletePrint, v -> {
                MainLogger.getInstance(this).writeLog(cassiere, "AVVIATA PROCEDURA RIMOZIONE PRODOTTI AL CONTO " + thisTavolo.getConto());
                launchAnnullaConto(
                        new AnnulloConto(pv.getId(), pc.getId(), cassiere.getId(), DateController.internToday(),
                                thisTavolo.getnConto(), 0, new ArrayList<>(), 0),
                        true
                );
            }, R.drawable.accent_button_selector);

            dialog.setCancelButton(R.string.cancel, v -> barcodeRequestFocus());
        } else {
            dialog.setNegativeButton(R.string.cancel, v -> barcodeRequestFocus());
        }

        dialog.show();
    }
}
