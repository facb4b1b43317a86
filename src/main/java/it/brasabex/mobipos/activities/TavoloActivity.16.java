package it.brasabex.mobipos.activities;

import android.content.Context;
import android.os.AsyncTask;
import it.brasabex.messages.operatori.GestioneOperatoriRequest;
import it.brasabex.messages.operatori.GestioneOperatoriResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.CloseOperation;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ContatoreTicket;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.coupons.Coupon;
import it.brasabex.mobipos.models.filters.FiltroPuntoCassa;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class TavoloActivity extends BancoAbstractActivity {

    private long numeroTicket = 0;
    private int UPDATE_STATE_SALA = 0;
    private int inConto;//Contiene il conto che ha un articolo selezionato

    private Sala thisSala;//sala su cui si sta lavorando
    private Tavolo thisTavolo;//tavolo su cui si sta lavorando

    private TreeNode<MovimentoRisto> copyOfMovimentiRisto = null;

    private class TotalWorker extends AsyncTask<Void, Boolean, TreeNode<MovimentoRisto>> {

        private final Context mContext;
        private CustomProgressDialog pd;
        private double totale;
        private final boolean writeOnDisplay;
        private final boolean rewriteVenbanRows;
        private MovimentoRisto vr;
        private final boolean firstTime;
        private boolean haveTurni;

        public TotalWorker(Context context, boolean denovo, boolean writeOnDisplay, boolean rewriteVenbanRows) {
            mContext = context;
            totale = 0;
            this.firstTime = denovo;
            this.writeOnDisplay = writeOnDisplay;
            this.rewriteVenbanRows = rewriteVenbanRows;
            vr = null;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        protected TreeNode<MovimentoRisto> doInBackground(final Void... params) {
            try {
                if (UPDATE_STATE_SALA > 0) {
                    if (pv.isActiveCondividiSale(mContext)) {
                        Sala s = dbHandler.getSalaById(UPDATE_STATE_SALA);
                        SaleController.sendUpdateUIGestioneSaleRequestSocket(mContext, pc, s);
                    }
                    UPDATE_STATE_SALA = 0;
                }
                TreeNode<MovimentoRisto> temp = null;
                if (firstTime) {
                    temp = dbHandler.getMovimentBy(thisTavolo);
                }

                if (rewriteVenbanRows) {
                    if (copyOfMovimentiRisto != null) {
                        dbHandler.deleteAllMovimentiRistoBySalaAndTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
                        copyOfMovimentiRisto.doOperationTree((risto, prec) -> {
                            risto.setInConto(0);
                            risto.setRiferimento(prec != null ? prec.getId() : 0L);
                            dbHandler.newMovimentoRisto(risto);
                            if (risto.getTipo().equalsIgnoreCase("MN")) {
                                dbHandler.writeVenbanMance(risto);
                            } else if (risto.getTipo().equalsIgnoreCase("AC")) {
                                dbHandler.writeVenbanAcconto(risto);
                            }
                        });
                        if (currentFidelitySaleObject != null) {
                            currentFidelitySaleObject.setPuntiUsati(0);
                            currentFidelitySaleObject.setPuntiGuadagnati(0);
                            currentFidelitySaleObject.setPuntiDisponibili(0);
                        }
                        temp = dbHandler.getMovimentBy(thisTavolo);
                        inConto = 0;
                    }
                }

                haveTurni = dbHandler.haveTurni(thisTavolo);

                totale = getTotaleBanco();
                if (writeOnDisplay && temp != null && !temp.isEmpty()) {
                    vr = dbHandler.lastMovimentoRisto(thisTavolo);
                }

                return temp;
            } catch (final Exception ex) {
                MainLogger.getInstance(mContext).writeLog(cassiere, thisTavolo, "ERROR - TOTAL WORKER TASK -  " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
            }
            return null;
        }

        @Override
        protected void onPostExecute(TreeNode<MovimentoRisto> temp) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            if (temp != null) {
                rowCustomAdapter.resetMovimentiRisto(temp, haveTurni);
                rowCustomAdapter.listViewPostionToLast();
            }

            if (writeOnDisplay) {
                if (rowCustomAdapter.isEmpty()) {
                    manageDisplayOpen();
                } else if (vr != null) {
                    manageDisplayNewRow(vr);
                }
            }

            checkStatusCassa();
            barcodeRequestFocus();

            setLockedMovimentiRisto(false);

            if (firstTime) {
                loadNavigationView();
                reloadCassiereFunction();

                checkListinoPianificazione(true);

                WriteOnPresentationDisplay(pc, 0.0, 0.0);
                WriteTotaleVenditaOnPresentationDisplay(totale, pc, getTotaleRestoFromDigit());
                new TastiFunzioneWorker(mContext, thisTavolo, thisSala, compleCategoriLoader).execute();
            }
            updateTotalImport();
        }
    }


    private class SpostaContiOperatoreWorker extends AsyncTask<Void, Integer, Integer> {

        private final Context mContext;
        private CustomProgressDialog pd;
        private final Cassiere operatore;
        private final boolean noErrorConnection;
        private ContiPuntoVendita contoDaVisualizzare;

        public SpostaContiOperatoreWorker(Context context, final Cassiere operatore) {
            this(context, operatore, false);
        }

        public SpostaContiOperatoreWorker(Context context, final Cassiere operatore, final boolean noErrorConnection) {
            this.mContext = context;
            this.operatore = operatore;
            this.noErrorConnection = noErrorConnection;
        }

        //Before starting background thread Show Progress Dialog
        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(this.mContext);
            pd.setTitle(getResources().getString(R.string.waiting));
            pd.setMessage(getResources().getString(R.string.recuperaContiOp, operatore.getNominativo()));
            pd.show();
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            try {
                if (usaBilanciaInLocale) {
                    return -4;
                }

                if (Utils.checkConnectivity(this.mContext)) {
                    final ArrayList<Integer> stateResponseList = new ArrayList<>();
                    final ArrayList<PuntoCassa> puntiCassa = dbHandler.getPuntiCassa(new FiltroPuntoCassa(ao.getIdPuntoVendita(), 0, ""));
                    for (PuntoCassa cassa : puntiCassa) {
                        if (!cassa.getIpPuntoCassa().isEmpty() && cassa.getId() != pc.getId() && cassa.getPortaGestioneOperatori() != 0) {

                            final Socket socket = new Socket();
                            socket.connect(new InetSocketAddress(cassa.getIpPuntoCassa(), cassa.getPortaGestioneOperatori()), 10000);
                            socket.setSoTimeout(60000);

                            final GestioneOperatoriRequest request = new GestioneOperatoriRequest(operatore.getId());

                            final ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));

                            os.writeObject(request);
                            os.flush();

                            final ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
                            final GestioneOperatoriResponse gor = (GestioneOperatoriResponse) in.readObject();

                            os.close();
                            in.close();
                            socket.close();

                            if (gor.getResponse().equalsIgnoreCase("NO_DATA")) {
                                stateResponseList.add(-4);
                            } else {
                                dbHandler.updateContiStampato(gor.getConti());
                                dbHandler.updateOrdiniCloud(gor.getCloudOrdinis());
                                dbHandler.updateTrasferScoresFidelity(gor.getScoresFidelities());
                                final HashMap<Long, ArrayList<Coupon>> coupons = gor.getCoupons();
                                final TreeNode<MovimentoRisto> originData = gor.getData();
                                originData.doOperationTree((risto, prec) -> {
                                    if (contoDaVisualizzare == null && pc.getFunzionePreconto() != 2) {
                                        contoDaVisualizzare = dbHandler.getContoById(risto.getnConto());
                                    }

                                    risto.setRiferimento(prec != null ? prec.getId() : 0L);

                                    //cerco se le risorse da costare contengono anche i coupon della precedente risorsa
                                    final long prevId = risto.getId();

                                    final MovimentoRisto mr = new MovimentoRisto(0, risto);
                                    long newId = dbHandler.newMovimentoRisto(mr);
                                    risto.setId(newId);

                                    if (coupons != null && coupons.containsKey(prevId) && coupons.get(prevId) != null) {
                                        final ArrayList<Coupon> tempCoupons = coupons.get(prevId);
                                        for (final Coupon cp : tempCoupons) {
                                            dbHandler.writeVenbanCouponRisto(cp, risto.getId());
                                        }
                                    }
                                });

                                if (pc.getStampaNumeroTicket()) {
                                    ContatoreTicket ct = dbHandler.getNumeroTicket();
                                    if (dbHandler.incrementNumeroTicket()) {
                                        numeroTicket = ct.getCounter();
                                    }
                                }

                                stateResponseList.add(0);
                            }
                            socket.close();
                        }
                    }

                    if (stateResponseList.size() == 1 && stateResponseList.get(0) == -4) {
                        return -4;
                    } else {
                        for (final Integer stateResponse : stateResponseList) {
                            if (stateResponse != -4) {
                                return 0;
                            }
                        }
                        return -4;
                    }
                } else {
                    return -3;
                }
            } catch (final Exception e) {
                return -2;
            }
        }

        @Override
        protected void onPostExecute(final Integer stateResponse) {
            if (pd.isShowing()) {
                pd.dismiss();
            }

            switch (stateResponse) {
                case 0:
                    cassiere = operatore;

                    if (contoDaVisualizzare == null) {
                        thisTavolo.setConto(getContoFromConf());
                    } else {
                        thisTavolo.setConto(contoDaVisualizzare);
                    }
                    cloudOrdini = dbHandler.getCloudOrdini(thisTavolo.getId(), thisTavolo.getnConto());
                    dbHandler.updateWriteCassiereLogged(cassiere, thisTavolo);

                    checkScontrinoEnabled();

                    WriteOnPresentationDisplay(pc, 0.0, 0.0);

                    updateSelected();

                    checkAddCopertiOnLoad(true);

                    setBottomStatusbar();
                    break;
                case -4:
                    cassiere = operatore;

                    thisTavolo.setConto(getContoFromConf());
                    cloudOrdini = dbHandler.getCloudOrdini(thisTavolo.getId(), thisTavolo.getnConto());
                    dbHandler.updateWriteCassiereLogged(cassiere, thisTavolo);

                    checkScontrinoEnabled();

                    if (thisTavolo.getConto() != null) {
                        WriteOnPresentationDisplay(pc, 0.0, 0.0);

                        updateSelected();

                        checkAddCopertiOnLoad(true);

                        setBottomStatusbar();
                    } else {
                        showErrorDialogAndBarcodeFocus();
                    }
                    break;
                case -3:
                case -2:
                    if (noErrorConnection) {
                        MainLogger.getInstance(mContext).writeLog(thisTavolo, "GESTIONE OPERATORI - RECUPERO CONTI AL LOGIN FALLITO PER MANCATA COMUNICAZIONE DI RETE - OPERATORE " + operatore.getId() + " - " + operatore.getNominativo());

                        checkAddCopertiOnLoad(true);

                        barcodeRequestFocus();
                    } else {
                        MainLogger.getInstance(mContext).writeLog(thisTavolo, "GESTIONE OPERATORI - RECUPERO CONTI FALLITO PER MANCATA COMUNICAZIONE DI RETE - OPERATORE " + operatore.getId() + " - " + operatore.getNominativo());

                        final ConfirmDialog attenzioneBilancia = new ConfirmDialog(mContext);
                        attenzioneBilancia.setTitle(getResources().getString(R.string.warning));
                        attenzioneBilancia.setSubtitle(getResources().getString(R.string.bil09));

                        attenzioneBilancia.setPositiveButton(getResources().getString(R.string.yes), view -> {
                            MainLogger.getInstance(mContext).writeLog("GESTIONE OPERATORI - CLICCATO SI - GESTIONE OFFLINE");

                            usaBilanciaInLocale = true;
                            setStatusBalance(true);

                            cassiere = operatore;

                            thisTavolo.setConto(getContoFromConf());
                            cloudOrdini = dbHandler.getCloudOrdini(thisTavolo.getId(), thisTavolo.getnConto());

                            checkScontrinoEnabled();

                            dbHandler.updateWriteCassiereLogged(cassiere, thisTavolo);

                            if (thisTavolo.getConto() != null) {
                                reloadRows();

                                WriteOnPresentationDisplay(pc, 0.0, 0.0);

                                updateSelected();

                                checkAddCopertiOnLoad(true);

                                setBottomStatusbar();
                            } else {
                                showErrorDialogAndBarcodeFocus();
                            }
                        });

                        attenzioneBilancia.setNegativeButton(getResources().getString(R.string.no), view -> {
                            MainLogger.getInstance(mContext).writeLog("GESTIONE OPERATORI - CLICCATO NO - GESTIONE ONLINE");

                            barcodeRequestFocus();

                            checkAddCopertiOnLoad(true);
                        });
                        attenzioneBilancia.show();
                    }
                    break;
            }
        }
    }

    protected MovimentoRisto createMovimento(long id, final int quantita, int level, long fidelityScore, final int stampante, String barcode, String codArt, String descrizione, String reparto, final double prezzo, final double totale, double importoIva, double ivaSuListino, int ivaEsclusa, final double totaleSconto, final long idScontrinoWith, final boolean isUsccza) {
        return createMovimento(id, quantita, getIdListino(), level, fidelityScore, stampante, barcode, codArt, descrizione, "", reparto, prezzo, totale, importoIva, ivaSuListino, totale * ivaSuListino, ivaEsclusa, totaleSconto, idScontrinoWith, isUsccza);
    }

    protected MovimentoRisto createMovimento(long id, int quantita, int level, long fidelityScore, int stampante, String barcode, String codArt, String descrizione, String reparto, double prezzo, double totale, double importoIva, double ivaSuListino, double ivaSuSconto, int ivaEsclusa, double totaleSconto, long idScontrinoWith, boolean isUsccza) {
        return createMovimento(id, quantita, getIdListino(), level, fidelityScore, stampante, barcode, codArt, descrizione, "", reparto, prezzo, totale, importoIva, ivaSuListino, ivaSuSconto, ivaEsclusa, totaleSconto, idScontrinoWith, isUsccza);
    }

    protected MovimentoRisto createMovimento(long id, final int quantita, final int idListino, final int level, long fidelityScore, final int stampante, final String barcode, final String codArt, final String descrizione, final String reparto, final double prezzo, final double totale, final double importoIva, final double ivaSuListino, final double ivaSuSconto, final int ivaEsclusa, final double totaleSconto, final long idScontrinoWith, final boolean isUsccza) {
        return createMovimento(id, quantita, idListino, level, fidelityScore, stampante, barcode, codArt, descrizione, "", reparto, prezzo, totale, importoIva, ivaSuListino, ivaSuSconto, ivaEsclusa, totaleSconto, idScontrinoWith, isUsccza);
    }

    protected MovimentoRisto createMovimento(long id, final int quantita, int level, long fidelityScore, final int stampante, String barcode, String codArt, String descrizione, String descRep, String reparto, final double prezzo, final double totale, double importoIva, double ivaSuListino, double ivaSconto, int ivaEsclusa, final double totaleSconto, final long idScontrinoWith, final boolean isUsccza) {
        return createMovimento(id, quantita, getIdListino(), level, fidelityScore, stampante, barcode, codArt, descrizione, descRep, reparto, prezzo, totale, importoIva, ivaSuListino, ivaSconto, ivaEsclusa, totaleSconto, idScontrinoWith, isUsccza);
    }

    protected MovimentoRisto createMovimento(long id, final int quantita, final int idListino, final int level, long fidelityScore, final int stampante, final String barcode, final String codArt, final String descrizione, final String descRep, final String reparto, final double prezzo, final double totale, final double importoIva, final double ivaSuListino, final double ivaSuSconto, final int ivaEsclusa, final double totaleSconto, final long idScontrinoWith, final boolean isUsccza) {
        return new MovimentoRisto(id, quantita, 0, idListino, cassiere.getId(), level, fidelityScore, stampante, thisTavolo.getId(), thisSala.getId(), barcode, codArt, descrizione, descRep, reparto, prezzo, totale, importoIva, ivaSuListino, Precision.round(ivaSuSconto, 2, 4), DateController.internToday(), DateController.internToday(), getNumCardFidelity(), thisTavolo.getnConto(), ivaEsclusa, 1, totaleSconto, 0L, 0L, "", 0, "", 0, 0L, idScontrinoWith, isUsccza, 0);
    }

    enum OperationType {
        GOTOGESTIONESALE, NOTHING, LOGOUT, SUBTOTALE, CONTANTI, DIVCONTO, CARTE, BANCO, ASPORTO;

        static OperationType getByCloseOperation(final CloseOperation closeOperation) {
            switch (closeOperation) {
                case SUBTOTAL:
                    return SUBTOTALE;
                case DIVCONTO:
                    return DIVCONTO;
                case CARTE:
                    return CARTE;
                default:
                    return CONTANTI;
            }
        }
    }

    private RowRistoCustomAdapter rowCustomAdapter;
}
