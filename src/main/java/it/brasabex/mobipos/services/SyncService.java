package it.brasabex.mobipos.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.CouponsController;
import it.brasabex.mobipos.controllers.CouponsController.CouponUsers;
import it.brasabex.mobipos.controllers.DisplayController;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.FileManagerController.SyncData;
import it.brasabex.mobipos.controllers.FiscalController;
import it.brasabex.mobipos.controllers.KitchenMonitorsController;
import it.brasabex.mobipos.controllers.MenuDigitaleController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.controllers.PushNotificationsController;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.controllers.SyncController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.MetodoRicezioneOrdiniCloud;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.interfaces.ISyncADV;
import it.brasabex.mobipos.loggers.AsportoLogger;
import it.brasabex.mobipos.loggers.GenerazioneCouponsLogger;
import it.brasabex.mobipos.loggers.OrdiniScDigitalLogger;
import it.brasabex.mobipos.loggers.SyncServiceLogger;
import it.brasabex.mobipos.loggers.estore.DeliverectOrdersLogger;
import it.brasabex.mobipos.loggers.estore.EstoreOrdersLogger;
import it.brasabex.mobipos.loggers.menudigitale.MenuDigitaleOrdersLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ContatoreTicket;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.IPaymentGen;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.ItemMonitorFiscale;
import it.brasabex.mobipos.models.ItemStatusService.ServiceType;
import it.brasabex.mobipos.models.ItemStatusService.StatusType;
import it.brasabex.mobipos.models.LastUpdate;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.OrdineCodaScDig;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.configurazione.puntocassa.ScontrinoDigitaleSelfOrderConfig;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineMenuDigitale;
import it.brasabex.mobipos.models.estore.mobipos.OrdineNoteEstore;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.model.ModelloEstore;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.printers.epson.EpsonFP81IIPrinter;
import it.brasabex.mobipos.printers.escpos.TermicPrinter;
import it.brasabex.mobipos.printers.rch.RCHPrinter;
import it.brasabex.mobipos.utils.Parameters;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servizio che gestisce gli aggiornamenti dal cloud, l'invio dei dati allo stesso e la stampa degli ordini (estore e in sala).
 */
public class SyncService extends Service {

    /**
     * Indica se il servizio è in esecuzione
     */
    public static boolean isAlive;
    /**
     * Thread che gestisce l'aggiornamento delle advs
     */
    private Thread DownloadAdvsThread;
    /**
     * Thread che gestisce la stampa delle comande asporto
     */
    private Thread PrintAsportoComanda;
    /**
     * Thread che gestisce la scrittura delle informazioni sul monitor fiscale
     */
    private Thread WriteMonitor;
    /**
     * Thread che stampa gli ordini (se configurati per la stampa)
     */
    private Thread PrintOrdersThread;
    /**
     * Thread che emette lo scontrino digitale dagli ordini presenti in coda
     */
    private Thread PrintScontrinoDigitaleThread;
    /**
     * Thread che scarica gli ordini estore
     */
    private Thread EstoreOrdersThread;
    /**
     * Thread che gestisce l'invio dei venban al cloud
     */
    private Thread SendVenbansThread;
    /**
     * Thread che gestisce l'invio delle fatture al cloud
     */
    private Thread SendInvoicesThread;
    /**
     * Thread che gestisce l'invio dei dati al cloud (inviati in un unico pacchetto)
     */
    private Thread SendDataThread;
    /**
     * Thread che gestisce gli aggiornamenti
     */
    private Thread updatesThread;
    /**
     * Bean che gestisce il database del punto cassa
     */
    private DBHandler dbHandler;
    /**
     * Oggetto di attivazione dell'impianto
     */
    private ActivationObject activationObject;
    /**
     * Oggetto che contiene le informazioni sul punto cassa che sta utilizzando l'app
     */
    private PuntoCassa puntoCassa;
    /**
     * Oggetto che contiene le informazioni sul punto vendita al quale appartiene il punto cassa che sta utilizzando l'app
     */
    private PuntoVendita pv;
    /**
     * Variabile che indica se il servizio di invio dei dati è ancora attivo
     * per evitare di concorrere con il servizio di download aggiornamenti
     */
    private volatile boolean transmIsActive = false;
    /**
     * Variabile che indica se il servizio di download aggiornamenti è ancora attivo
     * per evitare di concorrere con il servizio di invio dei dati
     */
    private volatile boolean downloadIsActive = false;
    /**
     * Coda accessibile in maniera concorrente nella quale memorizzare gli id degli ordini estore da stampare.
     * Verranno riprovati in automatico dal thread
     */
    private ConcurrentLinkedDeque<Long> idOrdiniEstoreDaStampare;
    /**
     * Coda accessibile in maniera concorrente nella quale memorizzare gli id degli ordini menu digitale da stampare.
     * Verranno riprovati in automatico dal thread
     */
    private ConcurrentLinkedDeque<Long> idOrdiniRistoMenuDaStampare;
    /**
     * Coda accessibile in maniera concorrente nella quale memorizzare gli id degli ordini deliverect da stampare.
     * Verranno riprovati in automatico dal thread
     */
    private ConcurrentLinkedDeque<Long> idOrdiniDeliverectDaStampare;
    /**
     * Coda accessibile in maniera concorrente nella quale memorizzare gli id degli ordini deliverect annullati da stampare.
     * Verranno riprovati in automatico dal thread
     */
    private ConcurrentLinkedDeque<Long> idOrdiniDeliverectDaAnnullare;
    /**
     * Coda accessibile in maniera concorrente nella quale memorizzare le note al volante da stampare.
     * Verranno riprovate in automatico dal thread
     */
    private ConcurrentLinkedDeque<OrdineNoteEstore> noteAlVolante;
    /**
     * Coda accessibile in maniera concorrente nella quale memorizzare i file delle advs da scaricare dal cloud
     */
    private ConcurrentLinkedDeque<JSONObject> advsFiles;
    /**
     * Controller che gestisce le cartelle dei file scaricati
     */
    private FileManagerController fileManagerController;
    /**
     * Intervallo tra due controlli degli aggiornamenti, in millisecondi
     */
    private final int downloaderTimer = 300000;
    /**
     * Intervallo tra due invii dei dati al cloud, in millisecondi
     */
    private final int senderTimer = 180000;
    /**
     * Listener con il quale accodare i file da scaricare nella coda delle advs
     */
    private final ISyncADV iSyncADV = object -> {
        // Adds each entry of the "files" array to the download queue, skipping entries the queue
        // already contains. The queue is created on the first call, so it stays null until the
        // first sync hands over files.
        try {
            JSONArray jsonArray = object.getJSONArray("files");
            if (advsFiles == null)
                advsFiles = new ConcurrentLinkedDeque<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                if (!advsFiles.contains(jsonArray.getJSONObject(i)))
                    advsFiles.add(jsonArray.getJSONObject(i));
            }
        } catch (JSONException e) {
            // The JSON failure is rethrown unchecked, so it reaches whoever invokes the listener
            // instead of being dropped here.
            throw new RuntimeException(e);
        }
    };

    /**
     * Android instantiates services through a public no-argument constructor, so this one must
     * stay.
     */
    public SyncService() {

    }

    /**
     * Quando il servizio viene avviato, lancia i vari thread configurati
     */
    @Override
    public void onCreate() {
        //ottengo gli oggetti fondamentali
        dbHandler = DBHandler.getInstance(getApplicationContext());
        // These references are read once at creation and every thread below uses them for the
        // whole life of the service.
        activationObject = MobiPOSApplication.getAo(getApplicationContext());
        puntoCassa = MobiPOSApplication.getPc(getApplicationContext());
        pv = MobiPOSApplication.getPv(getApplicationContext());
        fileManagerController = FileManagerController.getInstance(getApplicationContext());
        // Set before any thread starts: every loop below runs only while this is true, and
        // onDestroy clears it to stop them.
        isAlive = true;
        try {
            //inizializzo e deserializzo l'oggetto relativo alla gestione coupons
            CouponsController.initialize();
            CouponsController.unserialize(getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //avvio il thread per lo scaricamento e l'aggiornamento dei dati
        startUpdateThread();
        //avvio il thread per l'invio dei venban
        startSendVenbans();
        //avvio il thread per l'invio delle fatture
        startSendInvoices();
        //avvio il thread per l'invio dei dati al cloud
        startSendData();
        //se dispone del modulo relativo al display di presentazione
        if (activationObject.isModuloPresentationDisplay()) {
            //avvio il thread per lo scaricamento e l'aggiornamento delle advs in coda
            startDownloadThread();
        }
        //se il punto vendita non condivide le sale tra punti cassa in questo caso avvio il thread per la stampa delle comande asporto
        if (!pv.isCondividiSale() || puntoCassa.isNodeRecovery()){
            // The takeaway order-ticket thread starts only with a positive timeout. Zero or less
            // disables it even when the room condition above holds.
            if (puntoCassa.getTimeOutPrintComandaAsporto() > 0) {
                startPrintAsporto();
            }
        }
        //se dispone del modulo mobi menu e la configurazione è stata impostata avvio il thread per l'emissione dello scontrino digitale
        if (activationObject.isModuloMobiMenu() && puntoCassa.getScontrinoDigitaleSelfOrderConfig() != null) {
            startPrintFiscalOrdini();
        }
        //se dispone del modulo estore e il canale è attivo oppure dispone del modulo menu digitale
        if ((activationObject.getModuloEStore() && pv.getEstore()) || activationObject.isModuloMobiMenu()) {
            //avvio il thread di stampa degli ordini in comanda
            if (puntoCassa.getStampaOrdiniEstore() == MetodoRicezioneOrdiniCloud.AttivatoStampaAutomatica.ordinal() && puntoCassa.getIdModelloEstore() != 0) {
                // Automatic printing also needs a printer model id other than 0. Downloading runs
                // in every mode except Disattivato, so orders can arrive without being
                // auto-printed.
                startPrintOrdini();
            }
            if (puntoCassa.getStampaOrdiniEstore() != MetodoRicezioneOrdiniCloud.Disattivato.ordinal()) {
                //avvio il thread per il download degli ordini
                startDownloadOrdini();
            }
        }

        //se il modello ecr è correttamente configurato
        if (puntoCassa.getModelloEcr().isConfigured() && puntoCassa.getGestioneDisplay() > 0) {
            //avvio il thread per la scrittura sul monitor fiscale
            writeOnDisplayThread();
        }
    }

    /**
     * Thread che gestisce la scrittura sul monitor fiscale
     */
    private void writeOnDisplayThread() {
        // Each thread object is built once and reused on later calls, and is started only when not
        // alive. A Java Thread can be started only once, so calling start() on a finished thread
        // throws IllegalThreadStateException.
        if (WriteMonitor == null) {
            WriteMonitor = new Thread() {
                @Override
                public void run() {
                    //ottengo il modello ecr del punto cassa
                    ModelPrinter modelloECR = puntoCassa.getModelloEcr();
                    //istanzio gli oggetti delle stampanti
                    SF20Printer sf20Printer = null;
                    // The printer objects are created lazily, on the first item for their model,
                    // and then reused for every later item. The EPSONFP81 and RCHPRINTF ones come
                    // from getInstance.
                    EpsonFP81IIPrinter epsonFP81IIPrinter = null;
                    RCHPrinter rchPrinter = null;
                    //finchè il servizio risulta avviato
                    while (isAlive) {
                        //finchè il display fiscale non risulta bloccato
                        while (isAlive && !DisplayController.getInstance().isBlocked()) {
                            //eseguo un controllo
                            try {
                                //ottengo il primo item dalla coda
                                ItemMonitorFiscale item = DisplayController.getInstance().writeDequeus();
                                //se ho effettivamente trovato un item
                                if (item != null) {
                                    //check modello
                                    switch ((ModelloEcr) modelloECR.getModello()) {
                                        //axon
                                        case AXONSF20:
                                        // All three AXON cases drive the display through the same
                                        // SF20Printer object.
                                        case AXONDCRFISCAL:
                                        case AXONSERVICE:
                                            //se l'oggetto axon non è stato istanziato, lo costruisco
                                            if (sf20Printer == null)
                                                sf20Printer = new SF20Printer(getApplicationContext(), modelloECR);
                                            //chiamo il metodo scrivi sul display del modulo
                                            sf20Printer.writeOnDisplay(item);
                                            break;
                                        case EPSONFP81:
                                            if (epsonFP81IIPrinter == null)
                                                epsonFP81IIPrinter = EpsonFP81IIPrinter.getInstance(getApplicationContext(), modelloECR);
                                            epsonFP81IIPrinter.writeOnDisplay(item);
                                            break;
                                        // An item whose model matches none of these cases has
                                        // already been taken off the queue, so it is dropped
                                        // without being written.
                                        case RCHPRINTF:
                                            if (rchPrinter == null)
                                                rchPrinter = RCHPrinter.getInstance(getApplicationContext(), modelloECR);
                                            rchPrinter.writeOnDisplay(item);
                                            break;
                                    }
                                } else {
                                    //ritardo l'esecuzione di un decimo di secondo prima di riprovare per utilizzare meno cpu
                                    Thread.sleep(100);
                                }
                            } catch (Exception e) {
                                //stampo l'eccezione
                                e.printStackTrace();
                                if (e instanceof InterruptedException)
                                    return;
                            }
                        }
                        //il display è bloccato: riprovo dopo un secondo
                        try {
                            //ritardo di un secondo l'esecuzione
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (e instanceof InterruptedException)
                                return;
                        }
                    }
                }
            };
        }
        //se il thread non è attivo lo attivo
        if (!WriteMonitor.isAlive())
            WriteMonitor.start();
    }

    /**
     * Questo metodo stampa la nota al volante passatagli al pc assegnato
     *
     * @param nota    oggetto che contiene le informazioni della nota quali: id, numero ordine, descrizione nota
     * @param pvcassa oggetto che contiene le informazioni di configurazioni del punto cassa in utilizzo
     */
    private void printNotaAlVolante(final OrdineNoteEstore nota, final PuntoCassa pvcassa) {
        //stampo la nota solo se l'ordine non ha una vendita associata
        if (dbHandler.orderHasVenban(nota.getIdOrdine(), TipoOrdineCloud.DELIVERY_MOBIPOS) == null) {
            //istanzio classe per stampa comande calibrata
            StpComanda comanda = new StpComanda(0, "ESTORE", ModelloEstore.getModelloByID(pvcassa.getIdModelloEstore()), pvcassa.getIpModelloEstore());
            // A throwaway order-ticket printer with id 0 and description "ESTORE", built from the
            // estore model and IP of the given cash point. This runs only while the order has no
            // sale. Once a sale exists the note is neither printed nor removed, so it stays in the
            // queue.
            TermicPrinter p = new TermicPrinter(getApplicationContext(), comanda);

            //controllo che l'ordine estore esista
            if (dbHandler.getOrdineEstoreById(nota.getIdOrdine()) != null) {
                // The note is printed as part of the order, with the configured number of estore
                // copies.
                final TermicReplyPacketData dr = p.printOrdine(nota.getIdOrdine(), pvcassa.getCopieEstore(), TipoOrdineCloud.DELIVERY_MOBIPOS, nota);
                //se la stampa è andata a buon fine
                if (dr.isSuccess()) {
                    //rimuovo la nota dalla coda e dal database
                    noteAlVolante.remove(nota);
                    // Only a successful print removes the note, from both the queue and the
                    // database, so each note prints once. On failure it stays and is retried on
                    // the next pass of the print thread, after getSleepSpoolerEstore() seconds.
                    dbHandler.deleteNotaAlVolante(nota);
                    EstoreOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS PRINTER THREAD -  AL VOLANTE ORDINE #" + nota.getIdOrdine() + " - " + nota.getNota() + " STAMPATO CORRETTAMENTE");
                } else {
                    EstoreOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS PRINTER THREAD - ERRORE DURANTE LA STAMPA DELL'ORDINE AL VOLANTE #" + nota.getIdOrdine() + " - " + nota.getNota() + ". VERRA' EFFETTUATO UN NUOVO TENTATIVO TRA 2 sec");
                }
            } else {
                // The order is gone locally, so the note is discarded without printing.
                dbHandler.deleteNotaAlVolante(nota);
                noteAlVolante.remove(nota);
            }
        }
    }

    /**
     * Questo metodo stampa l'annullamento dell'ordine passatogli al pc assegnato
     *
     * @param pvcassa oggetto che contiene le informazioni di configurazioni del punto cassa in utilizzo
     */
    private void printOrdineCancellato(TipoOrdineCloud tipo, long idOrdine, final PuntoCassa pvcassa) {
        //istanzio classe per stampa comande calibrata
        StpComanda comanda = new StpComanda(0, "ESTORE", ModelloEstore.getModelloByID(pvcassa.getIdModelloEstore()), pvcassa.getIpModelloEstore());
        TermicPrinter p = new TermicPrinter(getApplicationContext(), comanda);
        TermicReplyPacketData dr;

        // Only DELIVERECT is handled. For any other type nothing is printed and the id stays in
        // its queue.
        switch (tipo) {
            case DELIVERECT:
                dr = p.printOrdineCancellato(idOrdine, TipoOrdineCloud.DELIVERECT);
                //se la stampa è andata a buon fine
                if (dr.isSuccess()) {
                    //rimuovo l'id dalla coda di stampa
                    idOrdiniDeliverectDaAnnullare.remove(idOrdine);
                    // After a successful cancellation print, the order's printed flag is set to 1,
                    // and the id leaves the queue so it is not printed again.
                    dbHandler.updatePrintedOrdine(idOrdine, 1, TipoOrdineCloud.DELIVERECT);
                    DeliverectOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERECT CANCELLED ORDERS PRINTER THREAD - ORDINE #" + idOrdine + " STAMPATO CORRETTAMENTE");
                } else {
                    DeliverectOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERECT CANCELLED ORDERS PRINTER THREAD - ERRORE DURANTE LA STAMPA DELL'ORDINE #" + idOrdine + ". VERRA' EFFETTUATO UN NUOVO TENTATIVO TRA 2 sec");
                }
                break;
        }


    }

    /**
     * Questo metodo stampa la comande di un asporto
     *
     * @param t       tavolo di cui stampare la comanda
     * @param pvcassa punto cassa
     * @return 1 se l'operazione è riuscita, -1 in caso di errore
     */
    private int printAsportoComanda(Asporto t, PuntoCassa pvcassa) {
        // Virtual takeaway room with zero values, passed to monitors and printers in place of a
        // real room.
        Sala banco = new Sala(getString(R.string.takeAway1), 0, 0, 0, 0.0);
        // Monitors and order-ticket printers are chosen from the ids linked to this table, room
        // and account number. Printers are also filtered by the cash point id.
        ArrayList<KitchenMonitor> kitchenMonitors = dbHandler.getKitchenMonitorsByIDs(dbHandler.getIdKitchenMonitors(t.getId(), t.getIdSala(), t.getnConto()));
        ArrayList<StpComanda> STPComande = dbHandler.getStpComande(dbHandler.getIdSTPComande(t.getId(), t.getIdSala(), t.getnConto()), pvcassa.getId());
        for (KitchenMonitor item : kitchenMonitors) {
            KitchenMonitorsController kitchenMonitorsController = new KitchenMonitorsController(item, getApplicationContext());
            // The order is sent on behalf of the first cashier in the database.
            boolean res = kitchenMonitorsController.sendComanda(dbHandler.getFirstCassiere(), t, banco, t.getnConto(), 0, false, null, null);
            AsportoLogger.getInstance(getApplicationContext()).writeLog("ASPORTO " + t.getId() + " - " + t.getDescrizione() + " |   TRASMETTI KITCHEN " + item.getDescrizione() + " - " + (res ? "Operazione completata" : "Si è verificato un errore"));
            // The method stops at the first monitor that fails. Nothing records which monitors
            // already received the order, so the next attempt sends it to all of them again.
            if (!res) {
                return -1;
            }
        }
        for(StpComanda item: STPComande){
            //istanzio classe per stampa comande calibrata
            TermicPrinter p = new TermicPrinter(getApplicationContext(), item);
            TermicReplyPacketData dr = p.stampaComanda(null, t, banco, t.getnConto(), 0, 0,  false, null, false, null);
            AsportoLogger.getInstance(getApplicationContext()).writeLog("ASPORTO " + t.getId() + " - " + t.getDescrizione()+ " | "+"STAMPA COMANDA "+item.getDescrizione()+" - " +dr.getErrorMessage() );
            // A reply with status -4 does not stop the loop even when isSuccess() is false. Any
            // other unsuccessful reply returns -1 and skips the remaining printers.
            if ((!dr.isSuccess() && dr.getStatus()!=-4 )) {
                return -1;
            }
        }
        // Reached only when every monitor and every printer succeeded.
        dbHandler.updateStampatoComandaByTavoloAndSala(t.getId(), t.getIdSala(), t.getnConto(), false);
        // The caller stores this value for the takeaway through updateStampatoAsporto.
        return 1;
    }

    /**
     * Funzione che emette lo scontrino digitale dall'ordine nel punto cassa
     * impostato nel punto cassa
     *
     * @param tipo     tipo di ordine
     * @param idOrdine id ordine da cui prendere le informazioni
     * @param pc       punto cassa per l'emissione del fiscale
     * @param pv       punto vendita
     * @param ao       activation object
     */
    private void emettiScontrinoDigitale(TipoOrdineCloud tipo, long idOrdine, PuntoCassa pc, PuntoVendita pv, ActivationObject ao) {
        //id dell'ordine da associare al venban
        long idOrdineVenban = idOrdine;
        //ottengo la configurazione
        ScontrinoDigitaleSelfOrderConfig item = pc.getScontrinoDigitaleSelfOrderConfig();
        //Se è null
        if (item == null) {
            // Without a configuration the method returns without touching the queue, so the order
            // is retried on every pass.
            OrdiniScDigitalLogger.getInstance(getApplicationContext()).writeLog("AVVIATA STAMPA SC DIGITALE ORDINE : " + idOrdine + " | NON E' STATO TROVATA NESSUNA CONFIGURAZIONE ATTIVA SUL PUNTO CASSA");
            return;
        } else {
            //altrimenti logghiamo la stampa
            OrdiniScDigitalLogger.getInstance(getApplicationContext()).writeLog("AVVIATA STAMPA SC DIGITALE ORDINE : " + idOrdine);
        }
        // Stays empty unless a MENU_DIGITALE order supplies an email. It is passed on to the
        // fiscal print.
        String email = "";
        //creo il tavolo virtuale del self-order
        Tavolo selfOrderTavolo = new Tavolo(0, getString(R.string.banco), 0, 0, 0, 0, 0, 0, 0, 0, 0);
        //creo oggetto conto punto vendita
        ContiPuntoVendita contiPuntoVendita = new ContiPuntoVendita(-(int) idOrdine, 0, "SELF", false);
        // The account number is the negated order id, so each order gets its own virtual account
        // and movements of different orders never mix. For example, order 57 uses account -57.
        selfOrderTavolo.setConto(contiPuntoVendita);
        //creo la sala banco
        Sala banco = new Sala(getString(R.string.banco), 0, 0, 0, 0.0);
        //inizializzo i movimenti del tavolo
        TreeNode<MovimentoRisto> movimenti = new TreeNode<>();
        //a seconda del tipo di ordine
        switch (tipo) {
            // Existing movements on the virtual account are reused. The order is transmitted only
            // when none exist, so a retry after a failed fiscal print does not send the order to
            // production a second time.
            case MENU_DIGITALE:
                OrdineMenuDigitale ordine = dbHandler.getOrdineMenuDigitaleById(idOrdine);
                //ottengo l'email, se presente
                email = ordine.getEmail();
                movimenti = dbHandler.getMovimentBy(selfOrderTavolo);
                //se non sono presenti movimenti per il tavolo
                if (movimenti.isEmpty()) {
                    //assegno tavolo e sala all'ordine
                    ordine.setTavolo(selfOrderTavolo);
                    ordine.setSala(banco);

                    //trasmetto l'ordine ai centri di produzione
                    if (ao.isModuloRistorazione()) {
                        // With the ristorazione module the order goes to the production centres;
                        // otherwise it is written straight to movements. Either way the movements
                        // are read back afterwards.
                        MenuDigitaleController.trasmettiOrdineDigitaleToCentriProduzioni(getApplicationContext(), dbHandler, ordine, pc, pv);
                    } else {
                        //trasferisco l'ordine negli ordini cliente "virtuali"
                        MenuDigitaleController.ordineMenuDigitaleToMovimentiRisto(getApplicationContext(), ordine, dbHandler.getFirstCassiere(), dbHandler, ordine.getTavolo(), null, pv, ordine.getSala(), 1, 0, pc);
                    }
                    //ottengo la lista della spesa appena inserita
                    movimenti = dbHandler.getMovimentBy(selfOrderTavolo);
                }
                break;
            default:
                // For other types no movements are loaded here and the sale is not linked to the
                // order (order id 0).
                idOrdineVenban = 0;
                break;
        }

        // With nothing to bill, the order leaves the digital receipt queue and is deleted for
        // good.
        if (movimenti.isEmpty()) {
            OrdiniScDigitalLogger.getInstance(getApplicationContext()).writeLog("NON E' STATO TROVATO NESSUN MOVIMENTO PER L'ORDINE " + idOrdine + ". ORDINE VERRA' CANCELLATO");
            //rimuovo l'ordine dalla coda di stampa e lo cancello
            MobiPOSApplication.RemoveOrdineDigitaleDaStampare(idOrdine);
            dbHandler.deleteOrdine(idOrdine, tipo);
        } else {
            // Two totals are built. totalTotalValue sums discounted price times quantity;
            // totalValue sums the row totals. Both are rounded half-up to 2 decimals. For example,
            // 2 x 3.50 + 1 x 1.20 gives 8.20, and a float sum of 8.199999 also rounds to 8.20.
            double totalValue = 0;
            double totalTotalValue = 0;
            double num_clienti = 0;
            //ottengo il valore dei movimenti
            for (MovimentoRisto item1 : movimenti.toValueList()) {
                // Only positive quantities count towards the customer number. Rows of 2 and 1 plus
                // a row of -1 give 3.
                if (item1.getQty() > 0) {
                    num_clienti += item1.getQty();
                }
                totalTotalValue += item1.getPrezzoScontato() * item1.getQty();
                totalValue += item1.getTotale();
            }
            totalValue = Precision.round(totalValue, 2, BigDecimal.ROUND_HALF_UP);
            totalTotalValue = Precision.round(totalTotalValue, 2, BigDecimal.ROUND_HALF_UP);
            //creo il venban
            ContatoreTicket numeroTicket = dbHandler.getNumeroTicket();
            //ottengo il contatore
            long tNumero = 0;
            // With no ticket counter the number stays 0. The counter is then neither written into
            // the sale nor advanced.
            if (numeroTicket != null) {
                tNumero = numeroTicket.getCounter();
            }

            //Ottengo cassiere
            Cassiere cassiere = dbHandler.getFirstCassiere();
            //creo oggetto venban
            final Venban venban = new Venban(0, ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), dbHandler.getLastVenbanNumber(), 2, 0, totalTotalValue, 0, 0, 0, 0, cassiere.getId(), DateController.internToday(),
                    DateController.internToday(),
                    DateController.internToday(), num_clienti, totalValue, 0, 0, 0, "SC", "", totalTotalValue, 0, 0, 0, 0, tNumero, 0, 0, 0, "", 0, 0, "", 0, 0, new ArrayList<>(), 0, 0, false, 0, "", DateController.internToday(), new VenbanFidelity(), idOrdineVenban, 1, 0);
            //inserisco il venban
            final long idVenban = dbHandler.newVenban(venban);
            // If the sale cannot be inserted, the error text is attached to the queued order. The
            // order stays in the queue and is retried on the next pass.
            if (idVenban == -1) {
                OrdiniScDigitalLogger.getInstance(getApplicationContext()).writeLog("IMPOSSIBILE CREARE IL VENDITA SCONTRINO DIGITIALE " + idOrdine);
                MobiPOSApplication.SetOrdineDigitaleDaStampareMessage(idOrdine, getString(R.string.errorCreateVenbanOrdine));
                return;
            }
            //setto l'id
            venban.setId(idVenban);
            //blocco il venban
            venban.setLocked(true);
            //aggiorno
            if (!dbHandler.updateVenbanById(venban)) {
                // The sale is locked before anything is printed. If that update fails, the order
                // keeps its error message and stays queued, as above.
                OrdiniScDigitalLogger.getInstance(getApplicationContext()).writeLog("IMPOSSIBILE CREARE IL VENDITA SCONTRINO DIGITIALE " + idOrdine);
                MobiPOSApplication.SetOrdineDigitaleDaStampareMessage(idOrdine, getString(R.string.errorCreateVenbanOrdine));
                return;
            }
            // The counter advances before the fiscal print, and ErrorOperation does not roll it
            // back.
            if (tNumero != 0) {
                dbHandler.incrementNumeroTicket();
            }
            //creo oggetto fiscale
            ModelPrinter item1 = new ModelPrinter(ModelloEcr.getModelloByID(item.getIdModelloEcr()), item.getIp());
            //inserisco i movimenti
            MobiposController.writeVenbanMovRisto(getApplicationContext(), venban, pc, pv, 0, 0.0, movimenti);
            //inizializzo l'item con le righe del venban
            ItemFiscaleStampa itemFiscaleStampa = new ItemFiscaleStampa(dbHandler.getFirstCassiere(), pc, pv, venban, dbHandler.getVenbanRowsBy(idVenban, 0, false), "", null, 0, totalTotalValue, 0, 0, 0, null, dbHandler.getCloudOrdini(selfOrderTavolo.getId(), selfOrderTavolo.getnConto()), null, email, null);
            //istanzio classe fiscale per la stampa
            new FiscalController(new IPaymentGen(getApplicationContext()), item1).stampaFiscaleMisti(itemFiscaleStampa, new FiscalController.IStampaFiscale() {
                // Only a successful fiscal print deletes the order and takes it out of the queue.
                @Override
                public void SuccessOperation(double resto, boolean copia, String numeroScontrino) {
                    //in caso di successo elimino l'ordine
                    dbHandler.deleteOrdine(idOrdine, tipo);
                    //lo rimuovo dalla coda di stampa
                    MobiPOSApplication.RemoveOrdineDigitaleDaStampare(idOrdine);
                    //registro la stampa nel log
                    OrdiniScDigitalLogger.getInstance(getApplicationContext()).writeLog(" SCONTRINO DIGITALE STAMPATO CORRETTAMENTE :" + idOrdine);
                }

                @Override
                public void ErrorOperation(int error, String message) {
                    // On a fiscal error the sale is deleted, so the next attempt builds a new one.
                    // The movements on the virtual account stay and are reused. The order stays
                    // queued with the printer's message.
                    dbHandler.deleteVenbanById(venban, "SYNC SERVICE", cassiere);
                    OrdiniScDigitalLogger.getInstance(getApplicationContext()).writeLog(" SCONTRINO DIGITALE ERRORE STAMPA : " + message + "(" + error + ")");
                    //imposto il messaggio di errore
                    MobiPOSApplication.SetOrdineDigitaleDaStampareMessage(idOrdine, message);

                }
            }, true);
        }

    }

    /**
     * Questo metodo stampa l'ordine passatogli al pc assegnato
     *
     * @param tipo     tipo di ordine
     * @param idOrdine id ordine da stampare
     * @param pvcassa  oggetto che contiene le informazioni di configurazioni del punto cassa in utilizzo
     */
    private void printOrdine(TipoOrdineCloud tipo, long idOrdine, final PuntoCassa pvcassa) {
        //istanzio classe per stampa comande calibrata
        StpComanda comanda = new StpComanda(0, "ESTORE", ModelloEstore.getModelloByID(pvcassa.getIdModelloEstore()), pvcassa.getIpModelloEstore());
        // A throwaway order-ticket printer with id 0 and description "ESTORE", built from the
        // estore model and IP of the cash point.
        TermicPrinter p = new TermicPrinter(getApplicationContext(), comanda);
        TermicReplyPacketData dr;

        // DELIVERECT and MENU_DIGITALE have their own branches. Every other type is printed as
        // DELIVERY_MOBIPOS and uses the estore queue.
        switch (tipo) {
            case DELIVERECT:
                //se l'ordine non ha una vendita associata lo stampo
                if (dbHandler.orderHasVenban(idOrdine, TipoOrdineCloud.DELIVERECT) == null) {
                    // Orders that already have a sale are not printed. They are only marked
                    // printed and dequeued in the else branch.
                    dr = p.printOrdine(idOrdine, pvcassa.getCopieEstore(), TipoOrdineCloud.DELIVERECT, null);
                    //se la stampa è andata a buon fine
                    if (dr.isSuccess()) {
                        //rimuovo l'id dalla coda di stampa
                        idOrdiniDeliverectDaStampare.remove(idOrdine);
                        JSONArray entries = new JSONArray();
                        entries.put(idOrdine);
                        //aggiorno lo stato dell'ordine a "stampato"
                        dbHandler.updatePrintedOrdine(idOrdine, 1, TipoOrdineCloud.DELIVERECT);
                        DeliverectOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERECT ORDERS PRINTER THREAD - ORDINE #" + idOrdine + " STAMPATO CORRETTAMENTE");
                    } else {
                        DeliverectOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERECT ORDERS PRINTER THREAD - ERRORE DURANTE LA STAMPA DELL'ORDINE #" + idOrdine + ". VERRA' EFFETTUATO UN NUOVO TENTATIVO TRA 2 sec");
                    }
                } else {
                    //aggiorno lo stato dell'ordine a "stampato"
                    dbHandler.updatePrintedOrdine(idOrdine, 1, TipoOrdineCloud.DELIVERECT);
                    //rimuovo l'id dalla coda di stampa
                    idOrdiniDeliverectDaStampare.remove(idOrdine);
                }
                break;
            // Unlike the other types, a printed MENU_DIGITALE order is normally deleted instead of
            // being marked printed.
            case MENU_DIGITALE:
                //se l'ordine non ha una vendita associata lo stampo
                if (dbHandler.orderHasVenban(idOrdine, TipoOrdineCloud.MENU_DIGITALE) == null) {
                    dr = p.printOrdine(idOrdine, pvcassa.getCopieEstore(), TipoOrdineCloud.MENU_DIGITALE, null);
                    //se la stampa è andata a buon fine
                    if (dr.isSuccess()) {
                        //rimuovo l'id dalla coda di stampa
                        idOrdiniRistoMenuDaStampare.remove(idOrdine);
                        JSONArray entries = new JSONArray();
                        entries.put(idOrdine);
                        //ottengo l'ordine
                        OrdineMenuDigitale ord = dbHandler.getOrdineMenuDigitaleById(idOrdine);
                        //se l'ordine è in coda di emissione dello scontrino digitale non lo elimino
                        if ((ord.getSource() == 20 && (ord.getTipoPagamento() != 10 && ord.getTipoPagamento() != 11)) ||
                                (ord.getTipoPagamento() != 12 && pvcassa.getScontrinoDigitaleSelfOrderConfig() != null && (((!StringUtils.isEmpty(ord.getEmail()) && pvcassa.getScontrinoDigitaleSelfOrderConfig().getMode() == 0)) || pvcassa.getScontrinoDigitaleSelfOrderConfig().getMode() == 1))) {
                            // The order is kept and only marked printed in two cases. The first is
                            // source 20 with a payment type other than 10 and 11. The second is a
                            // payment type other than 12 with a digital receipt configuration,
                            // when either the mode is 1, or the mode is 0 and the order has an
                            // email. Otherwise it is deleted below.
                            MenuDigitaleOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - SELF-ORDERS PRINTER THREAD - NON ELIMINO L'ORDINE " + idOrdine + ". POICHE' E' IN CODA DI EMISSIONE SCONTRINO DIGITALE");
                            //aggiorno lo stato dell'ordine a "stampato"
                            dbHandler.updatePrintedOrdine(idOrdine, 1, TipoOrdineCloud.MENU_DIGITALE);
                        } else {
                            //cancello l'ordine dal database
                            dbHandler.deleteOrdine(idOrdine, TipoOrdineCloud.MENU_DIGITALE);
                        }
                        MenuDigitaleOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - SELF-ORDERS PRINTER THREAD - ORDINE #" + idOrdine + " STAMPATO CORRETTAMENTE");
                    } else {
                        MenuDigitaleOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - SELF-ORDERS PRINTER THREAD - ERRORE DURANTE LA STAMPA DELL'ORDINE #" + idOrdine + ". VERRA' EFFETTUATO UN NUOVO TENTATIVO TRA 2 sec");
                    }
                } else {
                    //rimuovo l'id dalla coda di stampa
                    idOrdiniRistoMenuDaStampare.remove(idOrdine);
                    //controllo se l'id ordine non sia già in coda
                    if (!MobiPOSApplication.ContainsOrdineDigitaleDaStampare(idOrdine))
                        //cancello l'ordine esistente
                        dbHandler.deleteOrdine(idOrdine, TipoOrdineCloud.MENU_DIGITALE);
                }
                break;
            // Every type not listed above lands here and is handled as DELIVERY_MOBIPOS.
            default:
                //se l'ordine non ha una vendita associata lo stampo
                if (dbHandler.orderHasVenban(idOrdine, TipoOrdineCloud.DELIVERY_MOBIPOS) == null) {
                    dr = p.printOrdine(idOrdine, pvcassa.getCopieEstore(), TipoOrdineCloud.DELIVERY_MOBIPOS, null);
                    //se la stampa è andata a buon fine
                    if (dr.isSuccess()) {
                        //rimuovo l'id dalla coda di stampa
                        idOrdiniEstoreDaStampare.remove(idOrdine);
                        JSONArray entries = new JSONArray();
                        entries.put(idOrdine);
                        //aggiorno lo stato dell'ordine a "stampato"
                        dbHandler.updatePrintedOrdine(idOrdine, 1, TipoOrdineCloud.DELIVERY_MOBIPOS);
                        EstoreOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS PRINTER THREAD - ORDINE #" + idOrdine + " STAMPATO CORRETTAMENTE");
                    } else {
                        EstoreOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS PRINTER THREAD - ERRORE DURANTE LA STAMPA DELL'ORDINE #" + idOrdine + ". VERRA' EFFETTUATO UN NUOVO TENTATIVO TRA 2 sec");
                    }
                } else {
                    //aggiorno lo stato dell'ordine a "stampato"
                    dbHandler.updatePrintedOrdine(idOrdine, 1, TipoOrdineCloud.DELIVERY_MOBIPOS);
                    //rimuovo l'id dalla coda di stampa
                    idOrdiniEstoreDaStampare.remove(idOrdine);
                }
                break;
        }

    }

    /**
     * Questo metodo permette di creare ed installare notifiche relative al tipo di avviso indicato in input
     *
     * @param title Titolo della notifica da creare
     * @param msg   Messaggio della notifica da creare
     */
    private void createLocalPushNotification(String title, String msg) {
        // Builds a new controller for each notification, always with the same icon.
        new PushNotificationsController(getApplicationContext(), title, msg, true, R.drawable.ic_notifiche).createLocalPushNotification();
    }

    /**
     * Metodo che salva la lista di ordini arrivati dal provider sul database
     *
     * @param ordiniArray array di ordini da memorizzare
     * @param formerIds   array di id forniti dal cloud
     * @throws Exception exception
     */
    private synchronized void storeDeliverectOrders(JSONArray ordiniArray, JSONArray formerIds, ActivationObject ao, PuntoCassa pc) throws Exception {
        // The raw orders and ids are written to logcat on every call.
        Log.e("ORDERS DELIVERECT", String.valueOf(ordiniArray));
        Log.e("IDS DELIVERECT", String.valueOf(formerIds));
        //creo l'oggetto da inviare al cloud per rettificare gli stati
        JSONObject object = new JSONObject();
        String token;

        //ottengo il token
        token = MobiAPIController.getToken(ao.getWSEndpoint());
        //inizializzo la mappa degli header
        Map<String, String> mHeader = new HashMap<>();
        //inizializzo il token
        mHeader.put("X-Token", token);
        //costruisco l'oggetto JSON contenente le informazioni di accesso al ws
        object.put("authCode", ao.getDbName());
        object.put("IdPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
        object.put("IdPuntoCassa", String.valueOf(ao.getIdPuntoCassa()));
        object.put("Ids", formerIds);
        object.put("Platform", "deliverect");
        object.put("customerId", ao.getClId());
        // The local rows for these ids are deleted first, so the resync below inserts them afresh.
        dbHandler.deleteOrders(formerIds, TipoOrdineCloud.DELIVERECT);

        // The status sent back depends only on whether the local resync succeeded: 20 on success,
        // 2 on failure.
        if (dbHandler.resyncOrdersDeliverect(ordiniArray)) {
            // URLEncoder leaves digits unchanged, so the value sent is the plain string "20".
            object.put("Status", URLEncoder.encode(String.valueOf(20), "utf-8"));
            //effettuo la chiamata per aggiornare lo stato dell'ordine
            HttpResponse res = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/estore/orders/status/change", object, mHeader);
            // Only an HTTP 200 with a JSON body keeps the orders. Any other outcome deletes the
            // local rows again, so local state holds only orders whose status change was
            // acknowledged.
            if (res.getHttpCode() == 200) {
                if (res.getJsonObject() != null) {
                    // The local status is set to the same value just reported to the cloud.
                    dbHandler.updateStatusOrders(formerIds, 20, TipoOrdineCloud.DELIVERECT);
                    DeliverectOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS THREAD - DELIVERECT ORDERS " + formerIds + " SYNC COMPLETED");
                    // Action 3 with the ordinal of the order type asks the UI to refresh. The
                    // notification counts every order in the batch.
                    final JSONObject reviewNotify = new JSONObject();
                    final JSONObject dataJson = new JSONObject();
                    try {
                        reviewNotify.put("Action", Parameters.ACTION_EVENT_BUS_NOTIFY_DELIVERY);
                        dataJson.put("Tipo", TipoOrdineCloud.DELIVERECT.ordinal());
                        reviewNotify.put("Data", dataJson);

                        EventBus.getDefault().post(new RefreshUIEvent(reviewNotify.toString()));
                        createLocalPushNotification(getString(R.string.app_name) + " - DISPONIBILITA' NUOVI ORDINI ALTRI CANALI", "Ricevuti " + ordiniArray.length() + " nuovi ordini.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Ids are queued for printing only when the print setting equals 1 and the
                    // cash point has channel 1. The queue accepts an id even if it is already
                    // present.
                    if (pc.getStampaOrdiniEstore() == 1 && pc.hasCanale(1) && idOrdiniDeliverectDaStampare != null) {
                        for (int j = 0; j < formerIds.length(); j++)
                            idOrdiniDeliverectDaStampare.add(formerIds.getLong(j));
                    }
                } else {
                    dbHandler.deleteOrders(formerIds, TipoOrdineCloud.DELIVERECT);
                    DeliverectOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY DELIVERECT ORDERS THREAD - ORDERS " + formerIds + " SYNC ERROR - LOCAL DELETE");
                }
            } else {
                dbHandler.deleteOrders(formerIds, TipoOrdineCloud.DELIVERECT);
                DeliverectOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY DELIVERECT ORDERS THREAD - ORDERS " + formerIds + " SYNC ERROR - LOCAL DELETE");
            }
        } else {
            object.put("Status", URLEncoder.encode(String.valueOf(2), "utf-8"));
            HttpResponse res = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/estore/orders/status/change", object, mHeader);
            // This is the only reply that is null-checked here. A null reply is logged as 500.
            DeliverectOrdersLogger.getInstance(getApplicationContext()).writeLog("Update Status Received Request - received " + (res != null ? res.getHttpCode() : 500));
        }
    }

    /**
     * Salva la lista di ordini da rimuovere in quanto cancellati
     *
     * @param ordiniArray lista ordini da cancellare
     * @throws Exception exception
     */
    private synchronized void storeDeliverectCancelledOrders(JSONArray ordiniArray, PuntoCassa pc, ActivationObject ao) throws Exception {

        //aggiorno lo stato
        dbHandler.updateStatusOrders(ordiniArray, 110, TipoOrdineCloud.DELIVERECT);
        //se il punto cassa ha impostato la stampa ordini estore
        if (pc.getStampaOrdiniEstore() == 1 && idOrdiniDeliverectDaAnnullare != null) {
            // Local status 110 was already set above, before the cloud call and whatever its
            // outcome. The ids are queued for a cancellation print only when the print setting
            // equals 1.
            for (int j = 0; j < ordiniArray.length(); j++)
                idOrdiniDeliverectDaAnnullare.add(ordiniArray.getLong(j));
        }

        String token;
        //ottengo il token
        token = MobiAPIController.getToken(ao.getWSEndpoint());
        //inizializzo la mappa degli header
        Map<String, String> mHeader = new HashMap<>();
        //inizializzo il token
        mHeader.put("X-Token", token);
        JSONObject object = new JSONObject();
        //costruisco l'oggetto JSON contenente le informazioni di accesso al ws
        object.put("authCode", ao.getDbName());
        object.put("IdPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
        object.put("IdPuntoCassa", String.valueOf(ao.getIdPuntoCassa()));
        object.put("Ids", ordiniArray);
        object.put("Platform", "deliverect");
        object.put("customerId", ao.getClId());
        // Here the status is sent as a plain string without URL encoding. For digits this is the
        // same value.
        object.put("Status", String.valueOf(110));
        //effettuo la chiamata per aggiornare lo stato dell'ordine
        HttpResponse res = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/estore/orders/status/change", object, mHeader);
        // The reply is only logged, and a null reply shows as 500. No local state depends on it.
        DeliverectOrdersLogger.getInstance(getApplicationContext()).writeLog("Update Status Canceled Request - received " + (res != null ? res.getHttpCode() : 500));
    }

    /**
     * Metodo che salva la lista di ordini arrivati dal provider sul database
     *
     * @param ordiniArray array di ordini da memorizzare
     * @param formerIds   array di id forniti dal cloud
     * @throws Exception exception
     */
    private synchronized void storeMobiposDeliveryOrders(JSONArray ordiniArray, JSONArray formerIds, ActivationObject ao, PuntoCassa pc) throws Exception {
        Log.e("ORDERS MOBIPOS", String.valueOf(ordiniArray));
        Log.e("IDS MOBIPOS", String.valueOf(formerIds));

        //creo l'oggetto da inviare al cloud per rettificare gli stati
        JSONObject object = new JSONObject();
        String token;

        //ottengo il token
        token = MobiAPIController.getToken(ao.getWSEndpoint());
        //inizializzo la mappa degli header
        Map<String, String> mHeader = new HashMap<>();
        //inizializzo il token
        mHeader.put("X-Token", token);
        //costruisco l'oggetto JSON contenente le informazioni di accesso al ws
        object.put("authCode", ao.getDbName());
        object.put("IdPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
        object.put("IdPuntoCassa", String.valueOf(ao.getIdPuntoCassa()));
        object.put("Ids", formerIds);
        object.put("customerId", ao.getClId());
        object.put("Platform", "mobipos");
        // Existing local rows for these ids are deleted first, so the resync inserts them afresh.
        dbHandler.deleteOrders(formerIds, TipoOrdineCloud.DELIVERY_MOBIPOS);

        if (dbHandler.resyncOrdersEstore(ordiniArray)) {
            // Status 10 is reported when the local resync succeeds, and 5 when it fails.
            object.put("Status", URLEncoder.encode(String.valueOf(10), "utf-8"));
            //effettuo la chiamata per aggiornare lo stato dell'ordine
            HttpResponse res = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/estore/orders/status/change", object, mHeader);
            // Only an HTTP 200 with a JSON body keeps the orders. Otherwise the local rows are
            // deleted again.
            if (res.getHttpCode() == 200) {
                if (res.getJsonObject() != null) {
                    dbHandler.updateStatusOrders(formerIds, 10, TipoOrdineCloud.DELIVERY_MOBIPOS);
                    EstoreOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS THREAD - ORDERS " + formerIds + " SYNC COMPLETED");
                    final JSONObject reviewNotify = new JSONObject();
                    final JSONObject dataJson = new JSONObject();
                    try {
                        reviewNotify.put("Action", Parameters.ACTION_EVENT_BUS_NOTIFY_DELIVERY);
                        dataJson.put("Tipo", TipoOrdineCloud.DELIVERY_MOBIPOS.ordinal());
                        reviewNotify.put("Data", dataJson);

                        // Action 3 with the DELIVERY_MOBIPOS ordinal asks the UI to refresh. The
                        // notification counts every order in the batch.
                        EventBus.getDefault().post(new RefreshUIEvent(reviewNotify.toString()));
                        createLocalPushNotification(getString(R.string.app_name) + " - DISPONIBILITA' NUOVI ORDINI MOBIPOS", "Ricevuti " + ordiniArray.length() + " nuovi ordini.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Ids are queued only in automatic print mode, when the cash point has
                    // channel 0 and the print thread made its queue.
                    if (pc.getStampaOrdiniEstore() == MetodoRicezioneOrdiniCloud.AttivatoStampaAutomatica.ordinal() && pc.hasCanale(0) && idOrdiniEstoreDaStampare != null) {
                        for (int j = 0; j < formerIds.length(); j++)
                            idOrdiniEstoreDaStampare.add(formerIds.getLong(j));
                    }
                } else {
                    dbHandler.deleteOrders(formerIds, TipoOrdineCloud.DELIVERY_MOBIPOS);
                    EstoreOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS THREAD - ORDERS " + formerIds + " SYNC ERROR - LOCAL DELETE");
                }
            } else {
                dbHandler.deleteOrders(formerIds, TipoOrdineCloud.DELIVERY_MOBIPOS);
                EstoreOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS THREAD - ORDERS " + formerIds + " SYNC ERROR - LOCAL DELETE");
            }
        } else {
            object.put("Status", URLEncoder.encode(String.valueOf(5), "utf-8"));
            // The reply to the failure status is neither checked nor logged.
            HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/estore/orders/status/change", object, mHeader);
        }
    }

    /**
     * Metodo che salva la lista di ordini arrivati dal provider sul database
     *
     * @param ordiniArray array di ordini da memorizzare
     * @param formerIds   array di id forniti dal cloud
     * @throws Exception exception
     */
    private synchronized void storeMenuDigitaleOrders(JSONArray ordiniArray, JSONArray formerIds, ActivationObject ao, PuntoVendita pv, PuntoCassa pc) throws Exception {

        //creo l'oggetto da inviare al cloud per rettificare gli stati
        JSONObject object = new JSONObject();
        String token;

        //ottengo il token
        token = MobiAPIController.getToken(ao.getWSEndpoint());
        //inizializzo la mappa degli header
        Map<String, String> mHeader = new HashMap<>();
        //inizializzo il token
        mHeader.put("X-Token", token);
        //costruisco l'oggetto JSON contenente le informazioni di accesso al ws
        object.put("authCode", ao.getDbName());
        object.put("IdPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
        object.put("IdPuntoCassa", String.valueOf(ao.getIdPuntoCassa()));
        object.put("Ids", formerIds);
        object.put("Platform", "menuDigitale");
        object.put("customerId", ao.getClId());

        // This method deletes nothing beforehand. GetOrders removes the local rows for these ids
        // just before calling it.
        if (dbHandler.resyncOrdersMenuDigitale(ordiniArray, ao, pv, pc)) {
            object.put("Status", URLEncoder.encode(String.valueOf(10), "utf-8"));
            //effettuo la chiamata per aggiornare lo stato dell'ordine
            HttpResponse res = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/estore/orders/status/change", object, mHeader);
            if (res.getHttpCode() == 200) {
                if (res.getJsonObject() != null) {
                    dbHandler.updateStatusOrders(formerIds, 10, TipoOrdineCloud.MENU_DIGITALE);
                    MenuDigitaleOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - SELF-ORDERS THREAD - ORDERS " + formerIds + " SYNC COMPLETED");
                    //ottengo il numero di ordini con source 20
                    int num_ordini = 0;
                    // ordiniArray and formerIds are read as parallel arrays: the i-th id belongs
                    // to the i-th order. Each order must carry source, tipo_pagamento and email,
                    // because a missing key throws.
                    for (int i = 0; i < ordiniArray.length(); i++) {
                        //se l'ordine è stato pagato online oppure il source è 10 e la stampa automatica è attiva effettuo la stampa
                        if (((ordiniArray.getJSONObject(i).getInt("source") == 20 && OrdineMenuDigitale.isPaymentOnline(ordiniArray.getJSONObject(i).getInt("tipo_pagamento"))) || ordiniArray.getJSONObject(i).getInt("source") == 10) && pc.getStampaOrdiniEstore() == 1 && pc.hasCanale(ordiniArray.getJSONObject(i).getInt("source")) && idOrdiniRistoMenuDaStampare != null)
                            idOrdiniRistoMenuDaStampare.add(formerIds.getLong(i));
                        //se l'ordine ha info utili alla generazione dello scontrino digitale
                        if (MobiposController.stampaScontrinoDigitaleOrdine(ordiniArray.getJSONObject(i).getInt("tipo_pagamento"), ordiniArray.getJSONObject(i).getInt("source"), ordiniArray.getJSONObject(i).getString("email"), TipoOrdineCloud.MENU_DIGITALE, pc)) {
                            //lo aggiungo alla coda di stampa
                            MobiPOSApplication.AddOrdineDigitaleDaStampare(formerIds.getLong(i));
                        }
                        //incremento il numero di ordini al banco
                        if (ordiniArray.getJSONObject(i).getInt("source") == 20) {
                            // Only source 20 orders count towards the notification. A batch
                            // without them raises no UI refresh and no notification.
                            num_ordini++;
                        }
                    }
                    //se sono stati ricevuti ordini
                    if (num_ordini > 0) {
                        final JSONObject reviewNotify = new JSONObject();
                        final JSONObject dataJson = new JSONObject();
                        try {
                            reviewNotify.put("Action", Parameters.ACTION_EVENT_BUS_NOTIFY_DELIVERY);
                            dataJson.put("Tipo", TipoOrdineCloud.MENU_DIGITALE.ordinal());
                            reviewNotify.put("Data", dataJson);

                            EventBus.getDefault().post(new RefreshUIEvent(reviewNotify.toString()));
                            createLocalPushNotification(getString(R.string.app_name) + " - DISPONIBILITA' NUOVI SELF-ORDERS AL BANCO", "Ricevuti " + num_ordini + " nuovi self-orders.");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    dbHandler.deleteOrders(formerIds, TipoOrdineCloud.MENU_DIGITALE);
                    MenuDigitaleOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - SELF-ORDERS THREAD - ORDERS " + formerIds + " SYNC ERROR - LOCAL DELETE");
                }
            } else {
                dbHandler.deleteOrders(formerIds, TipoOrdineCloud.MENU_DIGITALE);
                MenuDigitaleOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - SELF-ORDERS THREAD - ORDERS " + formerIds + " SYNC ERROR - LOCAL DELETE");
            }
        } else {
            object.put("Status", URLEncoder.encode(String.valueOf(5), "utf-8"));
            HttpResponse res = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/estore/orders/status/change", object, mHeader);
            MenuDigitaleOrdersLogger.getInstance(getApplicationContext()).writeLog("Update Status Received Request - " + (res != null ? res.getHttpCode() : 500));
        }
    }

    /**
     * Scarica, controlla e salva gli ordini arrivati dal provider delivery
     *
     * @param ao oggetto AO
     */
    private synchronized void GetOrders(ActivationObject ao, PuntoCassa pc, PuntoVendita pv) {
        // Declared outside the try so the catch can delete whatever id sets were already read.
        JSONArray formerIds = null;
        JSONArray formerIdsDeliverect = null;
        JSONArray formerIdsRistoMenu = null;
        try {
            String token;

            //ottengo il token
            token = MobiAPIController.getToken(ao.getWSEndpoint());
            //inizializzo la mappa degli header
            Map<String, String> mHeader = new HashMap<>();
            //inizializzo il token
            mHeader.put("X-Token", token);
            JSONObject object = new JSONObject();
            //costruisco l'oggetto JSON contenente le informazioni di accesso al ws
            object.put("authCode", ao.getDbName());
            object.put("IdPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
            object.put("IdPuntoCassa", String.valueOf(ao.getIdPuntoCassa()));
            HttpResponse res = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/estore/orders/get", object, mHeader);
            //se il codice ritornato è 200
            if (res.getHttpCode() == 200) {
                final JSONObject jsonObject = res.getJsonObject();
                //se l'oggetto ritornato è diverso da null
                if (jsonObject != null) {
                    // The "alvolante" key must be present even when notes are not used. A missing
                    // key throws into the catch below.
                    JSONArray ordiniAlVolante = jsonObject.getJSONArray("alvolante");
                    //se è stata stabilita la stampa ordini automatica
                    if (ordiniAlVolante.length() > 0 && pc.getStampaOrdiniEstore() == MetodoRicezioneOrdiniCloud.AttivatoStampaAutomatica.ordinal() && pc.hasCanale(0)) {
                        //controllo se il resync della tabella note al volante risulta andato a buon fine
                        if (dbHandler.resyncNoteAlVolante(ordiniAlVolante)) {
                            // The note queue is replaced with the database's current list of
                            // printable notes.
                            noteAlVolante = dbHandler.getPrintableNoteAlVolante();
                            EstoreOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS THREAD - NOTE AL VOLANTE " + ordiniAlVolante + " SYNC COMPLETED");
                        } else {
                            EstoreOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS THREAD - ERRORE DURANTE LA SINCRONIZZAZIONE");
                        }
                    } else {
                        EstoreOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS THREAD - NESSUNA NOTA AL VOLANTE PRESENTE");
                    }
                    JSONArray ordiniMobipos = jsonObject.getJSONArray("ordersMobipos");
                    // Mobipos orders are stored only when both the orders and the ids are
                    // non-empty.
                    formerIds = jsonObject.getJSONArray("idsMobipos");
                    //se entrambi gli array risultano non vuoti procedo con il salvataggio degli ordini Mobipos
                    if (ordiniMobipos.length() > 0 && formerIds.length() > 0) {
                        //salvo gli ordini Mobipos
                        storeMobiposDeliveryOrders(ordiniMobipos, formerIds, ao, pc);
                    } else {
                        EstoreOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS THREAD - NO MOBIPOS ORDERS AVAILABLE");
                    }
                    // The DELIVERECT keys are read only when the shop has it enabled, so they may
                    // be absent otherwise.
                    if (pv.isDeliverect()) {
                        JSONArray ordiniDeliverect = jsonObject.getJSONArray("ordersDeliverect");
                        formerIdsDeliverect = jsonObject.getJSONArray("idsDeliverect");
                        //se entrambi gli array risultano non vuoti procedo con il salvataggio degli ordini Deliverect
                        if (ordiniDeliverect.length() > 0 && formerIdsDeliverect.length() > 0) {
                            //salvo gli ordini Deliverect
                            storeDeliverectOrders(ordiniDeliverect, formerIdsDeliverect, ao, pc);
                        } else {
                            DeliverectOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS THREAD - NO DELIVERECT ORDERS AVAILABLE");
                        }
                        //se è presente la lista degli id da cancellare
                        JSONArray ordiniDaCancellare = jsonObject.getJSONArray("ordersDeliverectToCancel");
                        // Cancellations are handled even when the same response brings no new
                        // orders.
                        if (ordiniDaCancellare.length() > 0) {
                            //salvo l'id per cancellare
                            storeDeliverectCancelledOrders(ordiniDaCancellare, pc, ao);
                        } else {
                            DeliverectOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS THREAD - NO DELIVERECT ORDERS TO CANCEL");
                        }
                    } else {
                        DeliverectOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS THREAD - DELIVERECT IS DISABLED ON THIS SHOP");
                    }
                    //se il modulo mobimenù è attivo
                    if (ao.isModuloMobiMenu()) {
                        // The MENU_DIGITALE keys are read only when the MobiMenu module is active.
                        JSONArray ordiniRistoMenu = jsonObject.getJSONArray("ordersMenuDigitale");
                        formerIdsRistoMenu = jsonObject.getJSONArray("idsMenuDigitale");
                        //se entrambi gli array risultano non vuoti procedo con il salvataggio degli ordini RistoMenu
                        if (ordiniRistoMenu.length() > 0 && formerIdsRistoMenu.length() > 0) {
                            Log.e("ORDERS MENU DIGITALE", String.valueOf(ordiniRistoMenu));
                            Log.e("IDS MENU DIGITALE", String.valueOf(formerIdsRistoMenu));
                            // The local rows for these ids are deleted here because
                            // storeMenuDigitaleOrders does not do it itself.
                            dbHandler.deleteOrders(formerIdsRistoMenu, TipoOrdineCloud.MENU_DIGITALE);
                            //salvo gli ordini RistoMenu
                            storeMenuDigitaleOrders(ordiniRistoMenu, formerIdsRistoMenu, ao, pv, pc);
                        } else {
                            MenuDigitaleOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - SELF-ORDERS THREAD - NO  ORDERS AVAILABLE");
                        }

                    }
                } else {
                    //se il modulo mobimenù è attivo
                    if (ao.isModuloMobiMenu()) {
                        MenuDigitaleOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - SELF-ORDERS THREAD - ERROR DURING DOWNLOAD ORDERS");
                    }
                    if (pv.isDeliverect())
                        DeliverectOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERECT ORDERS THREAD - ERROR DURING DOWNLOAD ORDERS");
                    EstoreOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS THREAD - ERROR DURING DOWNLOAD ORDERS");

                }

            } else {
                //se il modulo mobimenù è attivo
                if (ao.isModuloMobiMenu()) {
                    MenuDigitaleOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - SELF-ORDERS THREAD - ERROR DURING DOWNLOAD ORDERS");
                }
                if (pv.isDeliverect())
                    DeliverectOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERECT ORDERS THREAD - ERROR DURING DOWNLOAD ORDERS");
                EstoreOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS THREAD - ERROR DURING DOWNLOAD ORDERS");
            }
        } catch (Exception e) {
            //se il modulo mobimenù è attivo
            if (ao.isModuloMobiMenu()) {
                MenuDigitaleOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - SELF-ORDERS THREAD -  ERROR " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            }
            if (pv.isDeliverect())
                DeliverectOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERECT ORDERS THREAD - ERROR " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            EstoreOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS THREAD - ERROR " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            // Every id set read before the failure is deleted locally, whether or not its store
            // step had already completed.
            if (formerIdsRistoMenu != null)
                dbHandler.deleteOrders(formerIdsRistoMenu, TipoOrdineCloud.MENU_DIGITALE);
            if (formerIds != null)
                dbHandler.deleteOrders(formerIds, TipoOrdineCloud.DELIVERY_MOBIPOS);
            if (formerIdsDeliverect != null)
                dbHandler.deleteOrders(formerIdsDeliverect, TipoOrdineCloud.DELIVERECT);
        }
    }

    /**
     * Scarica l'aggiornamento incrementale ed aggiorna il database locale
     *
     * @param ao    activation object
     * @param lastU oggetto last update
     */
    private synchronized void donwloadIncrementalUpdate(ActivationObject ao, LastUpdate lastU) throws Exception {

        //costruisco l'oggetto da inviare al cloud
        JSONObject object = new JSONObject();
        // Every local revision is sent, and the response carries the cloud's current revision for
        // each of them.
        object.put("authCode", ao.getDbName());
        object.put("idPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
        object.put("idPuntoCassa", String.valueOf(ao.getIdPuntoCassa()));
        object.put("revClienti", String.valueOf(lastU.getLastRevClienti()));
        object.put("revProdotti", String.valueOf(lastU.getLastRevProdotti()));
        object.put("revFidelity", String.valueOf(lastU.getLastRevFidelity()));
        object.put("revCasse", String.valueOf(lastU.getLastRevCasse()));
        object.put("revCassieri", String.valueOf(lastU.getLastRevCassieri()));
        // The categorie revision is the one stored as RaggruppamentiPulsante. The equality check
        // below uses the same pairing.
        object.put("revCategorie", String.valueOf(lastU.getLastRevRaggruppamentiPulsante()));
        object.put("revIva", String.valueOf(lastU.getLastRevIva()));
        object.put("revListini", String.valueOf(lastU.getLastRevListini()));
        object.put("revNegozi", String.valueOf(lastU.getLastRevNegozi()));
        object.put("revUom", String.valueOf(lastU.getLastRevMisure()));
        object.put("revTastiFunzioni", String.valueOf(lastU.getLastRevTastiFunzioni()));
        object.put("revPagamenti", String.valueOf(lastU.getLastRevPagamenti()));
        object.put("revPromo", String.valueOf(lastU.getLastRevPromo()));
        object.put("revPromoArticles", String.valueOf(lastU.getLastRevPromoArticoli()));
        object.put("revIntestazioni", String.valueOf(lastU.getLastRevIntestazioni()));
        object.put("revCamerieri", String.valueOf(lastU.getLastRevCamerieri()));
        object.put("revCommenti", String.valueOf(lastU.getLastRevCommenti()));
        object.put("revVarianti", String.valueOf(lastU.getLastRevVarianti()));
        object.put("revSale", String.valueOf(lastU.getLastRevSale()));
        object.put("revTavoli", String.valueOf(lastU.getLastRevTavoli()));
        object.put("revStpProdotti", String.valueOf(lastU.getLastRevStpProdotti()));
        object.put("revCatmerceologiche", String.valueOf(lastU.getLastRevCategorieMerc()));
        object.put("revSottoCatmerceologiche", String.valueOf(lastU.getLastRevSottoCategorieMerc()));
        object.put("revCausaliScarto", String.valueOf(lastU.getLastRevCausaliScarto()));
        object.put("revComunicazioni", String.valueOf(lastU.getLastRevComunicazioni()));
        object.put("revAdvs", String.valueOf(lastU.getLastRevAdvs()));
        object.put("revAdvsScheduling", String.valueOf(lastU.getLastRevAdvsScheduling()));
        object.put("revKitchenMonitors", String.valueOf(lastU.getLastRevKitchenMonitors()));
        object.put("revKitchenMonitorsProducts", String.valueOf(lastU.getLastRevKitchenMonitorsProducts()));
        object.put("revTipologie", String.valueOf(lastU.getLastRevTipologie()));
        object.put("revEliminaCode", String.valueOf(lastU.getLastRevEliminaCode()));
        object.put("revZone", String.valueOf(lastU.getLastRevZone()));
        object.put("revValoriNutrizionali", String.valueOf(lastU.getLastRevValoriNutrizionali()));
        object.put("revStpComande", String.valueOf(lastU.getLastRevStpComande()));
        object.put("customerId", ao.getClId());
        //creo mappa headers
        Map<String, String> mHeader = new HashMap<>();
        //aggiungo token
        mHeader.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));
        //effettuo la chiamata al cloud
        HttpResponse res = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/sync/torevision", object, mHeader);
        //se il responso dalla chiamata è 200
        if (res.getHttpCode() == 200) {
            //ottengo oggetto JSON
            final JSONObject RevisionObject = res.getJsonObject();
            if (RevisionObject != null) {
                //ottengo i valori delle revisioni da controllare
                String remote_md5 = RevisionObject.getString("checksum");
                long remote_rev_clienti = RevisionObject.getInt("rev_clienti");
                long remote_rev_fidelity = RevisionObject.getInt("rev_fidelity");
                long remote_rev_casse = RevisionObject.getInt("rev_casse");
                long remote_rev_categorie = RevisionObject.getInt("rev_categorie");   //categorie prodotti
                long remote_rev_iva = RevisionObject.getInt("rev_iva");
                long remote_rev_listini = RevisionObject.getInt("rev_listini");
                long remote_rev_uom = RevisionObject.getInt("rev_uom");
                long remote_rev_cassieri = RevisionObject.getInt("rev_cassieri");
                long remote_rev_prodotti = RevisionObject.getInt("rev_prodotti");
                long remote_rev_negozi = RevisionObject.getInt("rev_negozi");
                long remote_rev_pagamenti = RevisionObject.getInt("rev_pagamenti");
                long remote_rev_promo = RevisionObject.getInt("rev_promo");
                long remote_rev_promo_articles = RevisionObject.getInt("rev_promo_articoli");
                long remote_rev_intestazioni = RevisionObject.getInt("rev_intestazioni");
                long remote_rev_camerieri = RevisionObject.getInt("rev_camerieri");
                long remote_rev_commenti = RevisionObject.getInt("rev_commenti");
                long remote_rev_varianti = RevisionObject.getInt("rev_varianti");
                long remote_rev_sale = RevisionObject.getInt("rev_sale");
                long remote_rev_tavoli = RevisionObject.getInt("rev_tavoli");
                long remote_rev_stp_prodotti = RevisionObject.getInt("rev_stp_prodotti");
                long remote_scartirev = RevisionObject.getInt("rev_causali_scarto"); //ultima rev relativa alle cause di scarto
                long remote_rev_catmerceologiche = RevisionObject.getInt("rev_categorie_merceologiche");
                long remote_rev_sottocatmerceologiche = RevisionObject.getInt("rev_sottocategorie_merceologiche");
                long remote_rev_comunicazioni = RevisionObject.getInt("rev_comunicazioni");
                // This value is passed to the incremental file sync only. The full sync receives
                // an empty string.
                String nonStrCassieri = RevisionObject.getString("not_in_str_cassieri");

                long remote_rev_advs = RevisionObject.getInt("rev_advs");
                long remote_rev_advs_scheduling = RevisionObject.getInt("rev_advs_scheduling");
                long remote_rev_kitchenmonitor = RevisionObject.getInt("revKitchenMonitors");
                long remote_rev_kitchenmonitor_products = RevisionObject.getInt("revKitchenMonitorsProducts");
                long remote_tipologieRev = RevisionObject.getLong("revTipologie");
                long remote_contenitoriRev = RevisionObject.getLong("revContenitoriPreparazione");
                long remote_eliminacodeRev = RevisionObject.getLong("revEliminaCode");
                long remote_revZone = RevisionObject.getLong("revZone");
                long remote_valoriNutrizionaliRev = RevisionObject.getLong("revValoriNutrizionali");
                // Only revStpComande is optional here and defaults to 0. Every other key must
                // exist, or getInt/getLong throws.
                long remote_stpComandeRev = RevisionObject.has("revStpComande") ? RevisionObject.getLong("revStpComande") : 0;
                //controllo se TUTTI gli indici sono uguali agli indici delle revisioni salvate localmente
                if (remote_rev_clienti == lastU.getLastRevClienti() && remote_rev_fidelity == lastU.getLastRevFidelity() && remote_rev_casse == lastU.getLastRevCasse() && remote_rev_categorie == lastU.getLastRevRaggruppamentiPulsante()
                        && remote_rev_iva == lastU.getLastRevIva() && remote_rev_listini == lastU.getLastRevListini() && remote_rev_uom == lastU.getLastRevMisure() && remote_rev_cassieri == lastU.getLastRevCassieri() && remote_rev_prodotti == lastU.getLastRevProdotti()
                        && remote_rev_negozi == lastU.getLastRevNegozi() && remote_rev_intestazioni == lastU.getLastRevIntestazioni() && remote_rev_pagamenti == lastU.getLastRevPagamenti() && remote_rev_promo == lastU.getLastRevPromo()
                        && remote_rev_promo_articles == lastU.getLastRevPromoArticoli() && remote_rev_camerieri == lastU.getLastRevCamerieri() && remote_rev_commenti == lastU.getLastRevCommenti() && remote_rev_varianti == lastU.getLastRevVarianti()
                        && remote_rev_sale == lastU.getLastRevSale() && remote_rev_tavoli == lastU.getLastRevTavoli() && remote_rev_stp_prodotti == lastU.getLastRevStpProdotti() && remote_rev_catmerceologiche == lastU.getLastRevCategorieMerc()
                        && remote_rev_sottocatmerceologiche == lastU.getLastRevSottoCategorieMerc() && remote_scartirev == lastU.getLastRevCausaliScarto() && remote_rev_comunicazioni == lastU.getLastRevComunicazioni()
                        && remote_rev_advs == lastU.getLastRevAdvs() && remote_rev_advs_scheduling == lastU.getLastRevAdvsScheduling() && remote_rev_kitchenmonitor == lastU.getLastRevKitchenMonitors() && remote_rev_kitchenmonitor_products == lastU.getLastRevKitchenMonitorsProducts()
                        && remote_tipologieRev == lastU.getLastRevTipologie() && remote_contenitoriRev == lastU.getLastRevContenitoriPreparazione() && remote_eliminacodeRev == lastU.getLastRevEliminaCode()
                        && remote_revZone == lastU.getLastRevZone() && remote_valoriNutrizionaliRev == lastU.getLastRevValoriNutrizionali() && remote_stpComandeRev == lastU.getLastRevStpComande()) {
                    // Every remote revision equals the local one, so nothing is downloaded. Only
                    // the date and the remote incremental checksum are stored; the full checksum
                    // is kept from lastU.
                    final String refData = DateController.internToday();
                    //se tutti gli indici sono uguali aggiorno semplicemente con le revisioni salvate
                    final LastUpdate lastUpdate = new LastUpdate(1, refData, lastU.getLastFullMD5(), remote_md5, remote_rev_clienti, remote_rev_fidelity, remote_rev_prodotti, remote_rev_cassieri, remote_rev_iva, remote_rev_listini, remote_rev_uom, remote_rev_negozi, remote_rev_categorie, remote_rev_casse, 0, remote_rev_pagamenti, remote_rev_promo, remote_rev_promo_articles, remote_rev_intestazioni, remote_rev_camerieri, remote_rev_commenti, remote_rev_varianti, remote_rev_sale, remote_rev_tavoli, remote_rev_stp_prodotti, remote_rev_catmerceologiche, remote_rev_sottocatmerceologiche, remote_scartirev, remote_rev_comunicazioni,
                            remote_rev_advs, remote_rev_advs_scheduling, remote_rev_kitchenmonitor, remote_rev_kitchenmonitor_products, remote_tipologieRev, remote_contenitoriRev, remote_eliminacodeRev, remote_revZone, remote_valoriNutrizionaliRev, remote_stpComandeRev);
                    //aggiorno il last update
                    dbHandler.insertLastUpdate(lastUpdate, true);
                    SyncServiceLogger.getInstance(getApplicationContext()).writeLog("NO CHANGES ON INCREMENTAL UPDATES");
                } else {
                    //elimino i file dell'aggiornamento incrementale precedente e la relativa cartella
                    File directory = new File(fileManagerController.getIncDir());
                    // The previous incremental files are removed. File.delete removes a directory
                    // only when it is empty, so a nested subfolder keeps the folder in place.
                    if (directory.isDirectory()) {
                        String[] children = directory.list();
                        for (String child : children) {
                            new File(directory, child).delete();
                        }
                        if (directory.exists())
                            directory.delete();
                    }

                    //effettuo la chiamata al servizio web per scaricare il file inc-data.zip
                    int count;
                    // On Android File.separator is "/", so it also serves as the URL path
                    // separator. The path is client id, sale point, cash point, then
                    // inc/inc-data.zip.
                    final URL url = new URL(ao.getWSEndpoint() + MobiAPIController.WREMOTE_SYNC_DATA_FILE + ao.getClId() + File.separator + ao.getIdPuntoVendita() + File.separator + ao.getIdPuntoCassa() + File.separator + "inc" + File.separator + "inc-data.zip");
                    final URLConnection connection = url.openConnection();
                    connection.connect();

                    // crea l'inputstream per leggere il file sul web
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    OutputStream output = null;
                    try {
                        //costruisco la cartella file se necessario
                        File file = new File(fileManagerController.getIncDir());
                        if (!file.exists())
                            file.mkdir();
                        // crea l'output stream per scrivere nel file inc-data.zip
                        output = new FileOutputStream(fileManagerController.getIncDir() + "inc-data.zip");
                        // The body is copied in 1 KB chunks through an 8 KB buffered stream.
                        byte[] data = new byte[1024];
                        //scrive il file
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        output.flush();
                    } finally {
                        //chiudo le risorse
                        if (output != null)
                            output.close();
                        input.close();
                    }

                    //eseguo controllo checksum
                    String checksum = Utils.md5Checksum(fileManagerController.getIncDir() + "inc-data.zip");
                    //se il checksum corrisponde
                    if (checksum.equalsIgnoreCase(remote_md5)) {
                        // The state is INSYNC while the file is applied. A non-zero result marks
                        // ERROR and returns before LastUpdate is written, so the revisions are not
                        // advanced and the next cycle tries again.
                        SyncController.updateLastStato(getApplicationContext(), ServiceType.INCREMENTALE, StatusType.INSYNC);
                        //effettuo aggiornamento dal file
                        int rsync = SyncController.syncByFile(ao, getApplicationContext(), SyncData.INCREMENTAL, iSyncADV, nonStrCassieri);
                        if (rsync != 0) {
                            SyncController.updateLastStato(getApplicationContext(), ServiceType.INCREMENTALE, StatusType.ERROR);
                            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("UPDATES - THERE WAS AN ERROR DURING UPDATE LOCAL DATA : " + SyncController.TypeError(rsync));
                            return;
                        }
                        final String refData = DateController.internToday();
                        //aggiorno il lastUpdate inserendo le revisioni
                        final LastUpdate lastUpdate = new LastUpdate(1, refData, lastU.getLastFullMD5(), remote_md5, remote_rev_clienti, remote_rev_fidelity, remote_rev_prodotti, remote_rev_cassieri, remote_rev_iva, remote_rev_listini, remote_rev_uom, remote_rev_negozi, remote_rev_categorie, remote_rev_casse, 0, remote_rev_pagamenti, remote_rev_promo, remote_rev_promo_articles, remote_rev_intestazioni, remote_rev_camerieri, remote_rev_commenti, remote_rev_varianti, remote_rev_sale, remote_rev_tavoli, remote_rev_stp_prodotti, remote_rev_catmerceologiche, remote_rev_sottocatmerceologiche, remote_scartirev, remote_rev_comunicazioni,
                                remote_rev_advs, remote_rev_advs_scheduling, remote_rev_kitchenmonitor, remote_rev_kitchenmonitor_products, remote_tipologieRev, remote_contenitoriRev, remote_eliminacodeRev, remote_revZone, remote_valoriNutrizionaliRev, remote_stpComandeRev);
                        // LastUpdate is saved before the monitor report. A failed report is only
                        // logged and does not undo the update.
                        dbHandler.insertLastUpdate(lastUpdate, true);
                        //costruisco l'oggetto JSON per il monitor degli aggiornamenti
                        JSONObject toMonitor = new JSONObject();
                        toMonitor.put("authCode", ao.getDbName());
                        toMonitor.put("customerId", ao.getClId());
                        // The version strings are literals, and the same pair appears in the full
                        // update report. Keep both in step.
                        toMonitor.put("app_version", "2.0.3.1");
                        toMonitor.put("build_app_version", "250422.0535");
                        toMonitor.put("android_version", Build.VERSION.RELEASE);
                        toMonitor.put("device_id", Utils.getDeviceId(getApplicationContext()));
                        toMonitor.put("id_punto_vendita", String.valueOf(ao.getIdPuntoVendita()));
                        toMonitor.put("id_punto_cassa", String.valueOf(ao.getIdPuntoCassa()));
                        toMonitor.put("last_full_checksum", lastU.getLastFullMD5());
                        // The reported incremental checksum is the one just computed from the
                        // downloaded file. The full checksum is the one already stored.
                        toMonitor.put("last_inc_checksum", checksum);
                        toMonitor.put("type", "I");
                        toMonitor.put("locale", Locale.getDefault());
                        //creo mappa headers con un nuovo token
                        Map<String, String> mHeaderMonitor = new HashMap<>();
                        mHeaderMonitor.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));

                        HttpResponse monitorResult = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/sync/updatestatus", toMonitor, mHeaderMonitor);
                        if (monitorResult.getHttpCode() == 200) {
                            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("UPDATES - MONITOR UPDATED SUCCESSFULLY");
                        } else {
                            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("UPDATES - ERROR DURING UPDATE MONITOR");
                        }
                        SyncController.updateLastStato(getApplicationContext(), ServiceType.INCREMENTALE, StatusType.NOT_EDIT);
                        SyncController.updateLastUpdate(getApplicationContext(), ServiceType.INCREMENTALE);
                    } else {
                        // On a checksum mismatch nothing is applied and LastUpdate is unchanged,
                        // so the next cycle downloads again.
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("UPDATES - CORRUPTED UPDATES");
                    }
                }
            } else {
                SyncServiceLogger.getInstance(getApplicationContext()).writeLog("UPDATES - INC ERROR ");
            }
        } else {
            // 404 and 423 are only logged differently. No branch here changes local state.
            if (res.getHttpCode() == 404) {
                SyncServiceLogger.getInstance(getApplicationContext()).writeLog("UPDATES - NO INC UPDATES AVAILABLE");
            } else {
                if (res.getHttpCode() == 423) {
                    SyncServiceLogger.getInstance(getApplicationContext()).writeLog("UPDATES - UPDATES ARE LOCKED");
                } else {
                    SyncServiceLogger.getInstance(getApplicationContext()).writeLog("UPDATES - INC ERROR ");
                }
            }
        }
    }

    /**
     * Scarica l'aggiornamento completo ed aggiorna il database locale
     *
     * @param ao  oggetto activation object
     * @param md5 checksum da controllare
     */
    private synchronized void donwloadForcedUpdate(ActivationObject ao, String md5, JSONObject RevisionObject) throws Exception {
        //ottengo i valori delle revisioni da controllare
        long remote_rev_clienti = RevisionObject.getLong("rev_clienti");
        // The full response names the merchandise category keys rev_catmerceologica and
        // rev_sottocatmerceologica, unlike the incremental response. Only revZone,
        // revValoriNutrizionali and revStpComande are optional.
        long remote_rev_fidelity = RevisionObject.getLong("rev_fidelity");
        long remote_rev_prodotti = RevisionObject.getLong("rev_prodotti");
        long remote_rev_cassieri = RevisionObject.getLong("rev_cassieri");
        long remote_rev_iva = RevisionObject.getLong("rev_iva");
        long remote_rev_listini = RevisionObject.getLong("rev_listini");
        long remote_rev_uom = RevisionObject.getLong("rev_uom");
        long remote_rev_negozi = RevisionObject.getLong("rev_negozi");
        long remote_rev_categorie = RevisionObject.getLong("rev_categorie");   //categorie prodotti
        long remote_rev_casse = RevisionObject.getLong("rev_casse");
        long remote_rev_pagamenti = RevisionObject.getLong("rev_pagamenti");
        long remote_rev_promo = RevisionObject.getLong("rev_promo");
        long remote_rev_promo_articles = RevisionObject.getLong("rev_promo_articoli");
        long remote_rev_intestazioni = RevisionObject.getLong("rev_intestazioni");
        long remote_rev_camerieri = RevisionObject.getLong("rev_camerieri");
        long remote_rev_commenti = RevisionObject.getLong("rev_commenti");
        long remote_rev_varianti = RevisionObject.getLong("rev_varianti");
        long remote_rev_sale = RevisionObject.getLong("rev_sale");
        long remote_rev_tavoli = RevisionObject.getLong("rev_tavoli");
        long remote_rev_stp_prodotti = RevisionObject.getLong("rev_stp_prodotti");
        long remote_rev_catmerceologiche = RevisionObject.getLong("rev_catmerceologica");   //categorie merceologiche prodotti
        long remote_rev_sottocatmerceologiche = RevisionObject.getLong("rev_sottocatmerceologica");   //sottocategorie merceologiche prodotti
        long remote_rev_causaliscarto = RevisionObject.getLong("rev_causali_scarto");
        long remote_rev_comunicazioni = RevisionObject.getLong("rev_comunicazioni");
        long remote_rev_advs = RevisionObject.getLong("rev_advs");
        long remote_rev_advs_scheduling = RevisionObject.getLong("rev_advs_scheduling");
        long remote_rev_kitchenmonitor = RevisionObject.getLong("revKitchenMonitors");
        long remote_rev_kitchenmonitor_products = RevisionObject.getLong("revKitchenMonitorsProducts");
        long remote_tipologieRev = RevisionObject.getLong("revTipologie");
        long remote_contenitoriRev = RevisionObject.getLong("revContenitoriPreparazione");
        long remote_eliminacodeRev = RevisionObject.getLong("revEliminaCode");
        long remote_revZone = RevisionObject.has("revZone") ? RevisionObject.getLong("revZone") : 0;
        long remote_valoriNutrizionaliRev = RevisionObject.has("revValoriNutrizionali") ? RevisionObject.getLong("revValoriNutrizionali") : 0;
        long remote_stpComandeRev = RevisionObject.has("revStpComande") ? RevisionObject.getLong("revStpComande") : 0;


        //se la directory è una cartella
        File directory = new File(fileManagerController.getFullDir());
        // The files in the full folder are deleted; the folder itself is kept.
        if (directory.isDirectory()) {
            //elimino tutti i files
            String[] children = directory.list();
            for (String child : children) {
                new File(directory, child).delete();
            }
        }

        //effettuo la chiamata al servizio web per scaricare il file full-data.zip
        int count;
        // The same URL layout as the incremental download, ending in full/full-data.zip.
        final URL url = new URL(ao.getWSEndpoint() + MobiAPIController.WREMOTE_SYNC_DATA_FILE + "" + ao.getClId() + File.separator + ao.getIdPuntoVendita() + File.separator + ao.getIdPuntoCassa() + File.separator + "full" + File.separator + "full-data.zip");
        final URLConnection connection = url.openConnection();
        connection.connect();

        // crea l'inputstream per leggere il file sul web
        InputStream input = new BufferedInputStream(url.openStream(), 8192);
        //costruisco la cartella file se necessario
        File file = new File(fileManagerController.getFullDir());
        if (!file.exists())
            file.mkdir();
        // crea l'output stream per scrivere nel file full-data.zip; entrambi gli stream si chiudono anche in caso di errore
        try (input; OutputStream output = new FileOutputStream(fileManagerController.getFullDir() + "full-data.zip")) {
            byte[] data = new byte[1024];
            //scrive il file
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
        }

        //eseguo controllo checksum
        String checksum = Utils.md5Checksum(fileManagerController.getFullDir() + "full-data.zip");
        //se il checksum corrisponde
        if (checksum.equalsIgnoreCase(md5)) {
            //aggiorno costruendo il database
            SyncController.updateLastStato(getApplicationContext(), ServiceType.COMPLETO, StatusType.INSYNC);
            //effettuo aggiornamento del file
            int rsync = SyncController.syncByFile(ao, getApplicationContext(), SyncData.FULL, iSyncADV, "");
            // On a sync error the state is ERROR and LastUpdate is not written, so the next OK
            // response with a different checksum forces the download again.
            if (rsync != 0) {
                SyncController.updateLastStato(getApplicationContext(), ServiceType.COMPLETO, StatusType.ERROR);
                SyncServiceLogger.getInstance(getApplicationContext()).writeLog("UPDATES - THERE WAS AN ERROR DURING UPDATE LOCAL DATA : " + SyncController.TypeError(rsync));
            } else {
                //creo un nuovo lastupdate
                final String refData = DateController.internToday();
                // Read after the file sync. Its incremental checksum is carried into the new
                // record and into the monitor report, while the full checksum becomes the new one.
                LastUpdate lastInc = dbHandler.getLastUpdate();
                //aggiorno il lastUpdate inserendo le revsioni
                LastUpdate mLastUpdate = new LastUpdate(1, refData, md5, lastInc.getLastIncMD5(), remote_rev_clienti, remote_rev_fidelity, remote_rev_prodotti, remote_rev_cassieri, remote_rev_iva, remote_rev_listini, remote_rev_uom,
                        remote_rev_negozi, remote_rev_categorie, remote_rev_casse, 0, remote_rev_pagamenti, remote_rev_promo, remote_rev_promo_articles, remote_rev_intestazioni, remote_rev_camerieri, remote_rev_commenti,
                        remote_rev_varianti, remote_rev_sale, remote_rev_tavoli, remote_rev_stp_prodotti, remote_rev_catmerceologiche, remote_rev_sottocatmerceologiche, remote_rev_causaliscarto,
                        remote_rev_comunicazioni, remote_rev_advs, remote_rev_advs_scheduling, remote_rev_kitchenmonitor, remote_rev_kitchenmonitor_products, remote_tipologieRev, remote_contenitoriRev, remote_eliminacodeRev, remote_revZone, remote_valoriNutrizionaliRev, remote_stpComandeRev);
                //memorizzare il LastUpdate
                dbHandler.insertLastUpdate(mLastUpdate, true);
                //inizializzo la mappa degli header
                Map<String, String> mHeader = new HashMap<>();
                //inizializzo il token
                mHeader.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));
                JSONObject toMonitor = new JSONObject();
                //costruisco l'oggetto JSON contenente le informazioni di accesso al ws
                toMonitor.put("authCode", ao.getDbName());
                toMonitor.put("customerId", ao.getClId());
                toMonitor.put("app_version", "2.0.3.1");
                toMonitor.put("build_app_version", "250422.0535");
                toMonitor.put("android_version", Build.VERSION.RELEASE);
                toMonitor.put("device_id", Utils.getDeviceId(getApplicationContext()));
                toMonitor.put("id_punto_vendita", String.valueOf(ao.getIdPuntoVendita()));
                toMonitor.put("id_punto_cassa", String.valueOf(ao.getIdPuntoCassa()));
                toMonitor.put("last_full_checksum", checksum);
                toMonitor.put("last_inc_checksum", lastInc.getLastIncMD5());
                toMonitor.put("type", "F");
                toMonitor.put("locale", Locale.getDefault());

                HttpResponse res1 = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/sync/updatestatus", toMonitor, mHeader);
                if (res1.getHttpCode() == 200) {
                    SyncServiceLogger.getInstance(getApplicationContext()).writeLog("UPDATES - MONITOR UPDATED SUCCESSFULLY");
                } else {
                    SyncServiceLogger.getInstance(getApplicationContext()).writeLog("UPDATES - ERROR DURING UPDATE MONITOR");
                }
                SyncController.updateLastStato(getApplicationContext(), ServiceType.COMPLETO, StatusType.NOT_EDIT);
                SyncController.updateLastUpdate(getApplicationContext(), ServiceType.COMPLETO);
            }
        } else {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("UPDATES - CORRUPTED UPDATES");
        }
    }


    /**
     * Metodo che gestisce l'invio dei venban al cloud
     *
     * @throws Exception operazioni rete
     */
    private synchronized void SendVenbans() throws Exception {
        // A null or empty result sends nothing and is only logged.
        JSONArray venban = dbHandler.getVenbanToTransmitt(activationObject);
        LastUpdate lastUpdate = dbHandler.getLastUpdate();

        if (venban != null) {
            if (venban.length() > 0) {
                //creo l'object da inviare al cloud
                JSONObject object = new JSONObject();
                object.put("authCode", activationObject.getDbName());
                object.put("venban", venban);
                object.put("resync", 0);
                object.put("idPuntoVendita", activationObject.getIdPuntoVendita());
                object.put("customerId", activationObject.getClId());
                // 0 is sent when there is no LastUpdate yet.
                object.put("lastRevFidelity", lastUpdate != null ? lastUpdate.getLastRevFidelity() : 0L);
                object.put("modulo_magazzino", activationObject.isModuloMagazzino() ? 1 : 0);
                //creo mappa headers
                Map<String, String> mHeader = new HashMap<>();
                //aggiungo token
                mHeader.put("X-Token", MobiAPIController.getToken(activationObject.getWSEndpoint()));

                // The whole payload, every sale included, is written to the sync log.
                SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER - TRANSMITT VENBANS " + object);
                //effettuo la chiamata al cloud
                HttpResponse res = HttpRequestMaker.getInstance().makeJPostRequest(activationObject.getWSEndpoint() + "/ws/punto-cassa-api.php/sync/transfer/venbans/v2", object, mHeader);
                JSONObject RevisionObject = res.getJsonObject();
                // The code is looked at only when the reply has a JSON body. Without a body the
                // attempt is logged as a server error, whatever the HTTP code.
                if (RevisionObject != null) {
                    SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER VENBANS - RECEIVED " + RevisionObject);
                    switch (res.getHttpCode()) {
                        //Unauthorized
                        case 401:
                        // -1 is handled like 401, and 0 like 200. Both values come from
                        // HttpRequestMaker.
                        case -1:
                            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER VENBANS - UNAUTHORIZED");
                            break;
                        //risposta valida
                        case 0:
                        case 200:
                            // Sales are marked synchronized only on 0 or 200. In every other case
                            // they stay unmarked.
                            final boolean isUpdated = dbHandler.updateVenbanJustSyncronized(venban);
                            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER VENBANS - VENBAN ROWS " + (isUpdated ? "" : "NOT") + "UPDATED");
                            break;
                        default:
                            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER VENBANS - THERE WAS A REMOTE SERVER ERROR");
                            break;
                    }
                } else {
                    SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER VENBANS - THERE WAS A REMOTE SERVER ERROR");
                }
            } else {
                SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER VENBANS - THERE IS NO VENBANS TO TRANSMITT");
            }
        } else {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER VENBANS - THERE IS NO VENBANS TO TRANSMITT");
        }
    }

    /**
     * Metodo che gestisce l'invio delle fatture al cloud
     *
     * @throws Exception operazioni rete
     */
    private synchronized void SendInvoices() throws Exception {
        // Invoices are marked only after an HTTP 200 with a JSON body. A null or empty list sends
        // nothing.
        JSONArray fatture = dbHandler.getFattureToTransmitt();
        if (fatture != null) {
            if (fatture.length() > 0) {
                JSONObject object = new JSONObject();
                object.put("authCode", activationObject.getDbName());
                object.put("fatture", fatture);
                object.put("resync", 0);
                object.put("modulo_magazzino", activationObject.isModuloMagazzino() ? 1 : 0);
                //creo mappa headers
                Map<String, String> mHeader = new HashMap<>();
                //aggiungo token
                mHeader.put("X-Token", MobiAPIController.getToken(activationObject.getWSEndpoint()));
                SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER - TRANSMITT FATTURE " + object);
                //effettuo la chiamata al cloud
                HttpResponse res = HttpRequestMaker.getInstance().makeJPostRequest(activationObject.getWSEndpoint() + "/ws/punto-cassa-api.php/sync/transfer/invoices", object, mHeader);
                //se il responso dalla chiamata è 200
                if (res.getHttpCode() == 200) {
                    JSONObject RevisionObject = res.getJsonObject();
                    if (RevisionObject != null) {
                        if (dbHandler.updateFattureJustSyncronized(fatture)) {
                            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER FATTURE - FATTURE  UPDATED");
                        } else {
                            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER FATTURE - FATTURE NOT UPDATED");
                        }
                    } else {
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER FATTURE - THERE WAS A REMOTE SERVER ERROR");
                    }
                } else {
                    SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER FATTURE - THERE WAS A REMOTE SERVER ERROR " + res.getHttpCode());
                }
            } else {
                SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER FATTURE - THERE IS NO FATTURE TO TRANSMITT");
            }
        } else {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER FATTURE - THERE IS NO FATTURE TO TRANSMITT");
        }
    }

    /**
     * Metodo che gestisce l'invio dei vari dati (eccetto i venban) al cloud
     *
     * @throws Exception operazioni di rete
     */
    private synchronized void SendData() throws Exception {
        // The four lists are sent together in one payload.
        JSONArray scarti = dbHandler.getMovimentiScartoToTransmitt(activationObject.getIdPuntoVendita(), activationObject.getIdPuntoCassa());
        JSONArray annulli = dbHandler.getMovimentiAnnulloContiToTransmitt();
        JSONArray comunicazioni = dbHandler.getStatoComunicazioniToTransmitt(activationObject.getIdPuntoVendita()); //aggiorno stato comunicazioni
        JSONArray movCassa = dbHandler.getMovimentiCassaTransmit(activationObject.getIdPuntoVendita(), activationObject.getIdPuntoCassa(), 0);
        // A null in any of the first three lists skips the whole transfer for this cycle.
        if (scarti != null && annulli != null && comunicazioni != null) {
            // One non-empty list is enough to send. The empty ones are included as they are.
            if (scarti.length() > 0 || annulli.length() > 0 || comunicazioni.length() > 0 || movCassa.length() > 0) {
                //creo l'object da inviare al cloud
                JSONObject object = new JSONObject();
                object.put("authCode", activationObject.getDbName());
                object.put("scarto", scarti);
                object.put("annullo_conti", annulli);
                object.put("stato_comunicazioni", comunicazioni);
                object.put("operazioni_cassa", movCassa);
                object.put("resync", 0);
                object.put("modulo_magazzino", activationObject.isModuloMagazzino() ? 1 : 0);
                SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER - TRANSMITT DATA " + object);
                //creo mappa headers
                Map<String, String> mHeader = new HashMap<>();
                //aggiungo token
                mHeader.put("X-Token", MobiAPIController.getToken(activationObject.getWSEndpoint()));
                //effettuo la chiamata al cloud
                HttpResponse res = HttpRequestMaker.getInstance().makeJPostRequest(activationObject.getWSEndpoint() + "/ws/punto-cassa-api.php/sync/transfer/data", object, mHeader);
                switch (res.getHttpCode()) {
                    case 401:
                    case -1:
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER - UNAUTHORIZED");
                        break;
                    //risposta valida
                    case 0:
                    case 200:
                        // Each list is marked synchronized separately. Success is logged only when
                        // all four updates report true.
                        if (res.getJsonObject() != null) {
                            final boolean isUpdatedScarti = dbHandler.updateMovimentiScartoJustSyncronized(scarti);
                            final boolean isUpdatedAnnullo = dbHandler.updateAnnulloContiJustSyncrhonized(annulli);
                            final boolean isUpdatedComunicazioni = dbHandler.updateStatoComunicazioniJustSynchronized(comunicazioni);
                            final boolean isUpdatedMovCassa = dbHandler.updateMovCassaJustSynchronized(movCassa);
                            if (isUpdatedScarti && isUpdatedAnnullo && isUpdatedComunicazioni && isUpdatedMovCassa) {
                                SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER SCARTI|ANNULLO CONTI|STATO COMUNICAZIONI|MOV CASSA - ROWS UPDATED");
                            } else {
                                SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER SCARTI|ANNULLO CONTI|STATO COMUNICAZIONI|MOV CASSA  - ROWS NOT UPDATED");
                            }
                        } else {
                            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER SCARTI|ANNULLO CONTI|STATO COMUNICAZIONI|MOV CASSA - THERE WAS A REMOTE SERVER ERROR");
                        }
                        break;
                    default:
                        //notifico via LOG l'errore del server
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER SCARTI|ANNULLO CONTI|STATO COMUNICAZIONI|MOV CASSA - THERE WAS A REMOTE SERVER ERROR");
                        break;
                }
            } else {
                SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER - THERE IS NO SCARTI|ANNULLO CONTI|STATO COMUNICAZIONI TO TRANSMITT");
            }
        } else {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("TRANSFER - THERE IS NO SCARTI|ANNULLO CONTI|STATO COMUNICAZIONI|MOV CASSA TO TRANSMITT");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Verifica che il file indicato si trovi all'interno della cartella indicata
     */
    private static boolean isInsideDirectory(File directory, File target) throws IOException {
        // Both paths are made canonical, resolving ".." and links, and the target must start with
        // the base plus a separator. With base "/advs/12", the name "../13/x" resolves to
        // "/advs/13/x" and fails, and "/advs/123/x" also fails because the prefix checked is
        // "/advs/12/".
        String basePath = directory.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Returns null when there is no LastUpdate or no activation object. The update loop then skips
     * the response. The coupon lists go to the cloud for validation.
     */
    public synchronized HttpResponse checkForUpdates(ActivationObject ao, JSONArray coupons, JSONArray couponsDB) throws Exception {
        //ottengo l'LU dal database
        LastUpdate lastU = dbHandler.getLastUpdate();
        if (lastU != null && ao != null) {
            //costruisco l'oggetto da inviare al cloud
            JSONObject object = new JSONObject();
            object.put("authCode", ao.getDbName());
            object.put("idPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
            object.put("idPuntoCassa", String.valueOf(ao.getIdPuntoCassa()));
            object.put("couponsUnknownUsers", coupons);
            object.put("couponsFidelityUsers", couponsDB);
            object.put("customerId", ao.getClId());
            object.put("platform", "0");
            object.put("locale", Locale.getDefault());

            // Only with the ristorazione module does the request also carry today's date as
            // yyyy-MM-dd and the table accounts.
            if (ao.isModuloRistorazione()) {
                object.put("dataPuntoCassa", DateController.todayFile("yyyy-MM-dd"));
                object.put("tavoliConti", dbHandler.getContiTavoli());
            }

            //creo mappa headers
            Map<String, String> mHeader = new HashMap<>();
            //aggiungo token
            mHeader.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));
            //effettuo la chiamata al cloud
            return HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/sync/checkupdates", object, mHeader);
        }
        // Reached when there is no LastUpdate or no activation object.
        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("UPDATES - THERE IS NO CHANGES ON CUSTOMER's DATA");
        return null;
    }

    /**
     * Ferma i thread del servizio e ne richiede il riavvio
     */
    @Override
    public void onDestroy() {
        // isAlive is cleared first, so every loop exits instead of starting a new cycle.
        // interrupt() only wakes threads blocked in sleep.
        try {
            //termino il servizio di aggiornamento
            isAlive = false;

            //termino i thread relativi agli aggiornamenti
            if (updatesThread != null)
                updatesThread.interrupt();
            //termino il thread relativo al download
            if (DownloadAdvsThread != null)
                DownloadAdvsThread.interrupt();
            //termino il thread relativo all'invio dei venban
            if (SendVenbansThread != null)
                SendVenbansThread.interrupt();
            //termino il thread relativo alla stampa asporto comanda
            if (PrintAsportoComanda != null)
                PrintAsportoComanda.interrupt();
            //termino il thread relativo alla scrittura sul display fiscale
            if (WriteMonitor != null)
                WriteMonitor.interrupt();
            //termino il thread relativo all'invio delle fatture
            if (SendInvoicesThread != null)
                SendInvoicesThread.interrupt();
            //termino il thread relativo alla stampa degli ordini
            if (PrintOrdersThread != null)
                PrintOrdersThread.interrupt();
            //termino il thread relativo alla stampa dell'emissione fiscale
            if (PrintScontrinoDigitaleThread != null)
                PrintScontrinoDigitaleThread.interrupt();
            //termino il thread relativo al download degli ordini
            if (EstoreOrdersThread != null)
                EstoreOrdersThread.interrupt();
            //termino il thread relativo all'invio dei dati al cloud
            if (SendDataThread != null)
                SendDataThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - STOPPED EXCEPTION " + e.getMessage() + " | " + Arrays.toString(e.getStackTrace()));
        }
        //riavvio il servizio di aggiornamento
        ActivityController.restartService(SyncServiceLogger.getInstance(this), this);
        // The restart is requested before super.onDestroy(), on every destroy.
        super.onDestroy();
    }

    /**
     * Funzione che gestisce il thread per l'aggiornamento generale dei dati
     */
    private void startUpdateThread() {
        try {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("UPDATES THREAD - TRY TO START");
            //se il thread non è stato ancora istanziato
            if (updatesThread == null) {
                // The update thread checks the cloud every downloaderTimer milliseconds; 300000 ms
                // is 5 minutes.
                updatesThread = new Thread() {
                    public void run() {
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("UPDATES THREAD - STARTED");
                        //finchè l'applicazione è in esecuzione
                        while (isAlive) {
                            // It works only while no sender is transmitting. It raises
                            // downloadIsActive for the whole cycle so the three sender threads
                            // skip their turn.
                            try {
                                //se il thread per la trasmissione non è attivo
                                if (!transmIsActive) {
                                    //indico che il thread è attivo
                                    downloadIsActive = true;
                                    //se è presente la connessione ad internet e varie funzioni per verificare la connessione internet restituiscono true
                                    if (Utils.checkConnectivity(getApplicationContext()) && Utils.internetAvailability()) {
                                        // controllo se il DB è lockato da altri Thread
                                        if (!dbHandler.getReadableDatabase().isDbLockedByOtherThreads() && !dbHandler.getReadableDatabase().isDbLockedByCurrentThread()) {
                                            // The cycle is skipped while the database is locked by
                                            // this or another thread, and the thread still sleeps
                                            // the full interval.
                                            JSONArray couponsToCheck = CouponsController.getCouponsToCheck(true, CouponUsers.UNKNOWN, getApplicationContext());
                                            JSONArray couponsToCheckDB = CouponsController.getCouponsToCheck(true, CouponUsers.FIDELITY, getApplicationContext());
                                            GenerazioneCouponsLogger.getInstance(getApplicationContext()).writeLog("Send request to cloud to validate " + couponsToCheck + " coupons unknown users and " + couponsToCheckDB + " coupons fidelity users");
                                            //ottengo il responso da parte del cloud
                                            HttpResponse res = checkForUpdates(activationObject, couponsToCheck, couponsToCheckDB);
                                            //ottengo i dati dell'ultimo aggiornamento presenti nel database
                                            LastUpdate lastU = dbHandler.getLastUpdate();
                                            //aggiorno l'istante della chiamata effettuata nella table meta info
                                            SyncController.updateLastRequest(getApplicationContext(), ServiceType.COMPLETO);
                                            // The request times are updated and both states reset
                                            // to NOT_EDIT on every cycle, before the response is
                                            // examined.
                                            SyncController.updateLastRequest(getApplicationContext(), ServiceType.INCREMENTALE);
                                            SyncController.updateLastStato(getApplicationContext(), ServiceType.INCREMENTALE, StatusType.NOT_EDIT);
                                            SyncController.updateLastStato(getApplicationContext(), ServiceType.COMPLETO, StatusType.NOT_EDIT);
                                            //se il responso da il codice di ritorno 200
                                            if (res != null && lastU != null && res.getHttpCode() == 200) {
                                                //ottengo l'oggetto JSON contenuto nell'oggetto HttpResponse
                                                final JSONObject RevisionObject = res.getJsonObject();
                                                // Coupons, price list schedules and bookings are
                                                // handled for both NOT_FOUND and OK.
                                                if (RevisionObject.getString("status").equalsIgnoreCase("NOT_FOUND") || RevisionObject.getString("status").equalsIgnoreCase("OK")) {
                                                    try {
                                                        // The flag keeps this block from overlapping coupon
                                                        // generation elsewhere. It is cleared afterwards in
                                                        // every case.
                                                        if (!MobiPOSApplication.couponsGenerationInProgress) {
                                                            MobiPOSApplication.couponsGenerationInProgress = true;
                                                            GenerazioneCouponsLogger.getInstance(getApplicationContext()).writeLog("Received from cloud -> " + RevisionObject.getJSONObject("generazioneCoupon"));
                                                            CouponsController.removeExpiredCoupons(RevisionObject.getJSONObject("generazioneCoupon"), getApplicationContext());
                                                            CouponsController.enqueueNewCoupons(RevisionObject.getJSONObject("generazioneCoupon"), getApplicationContext());
                                                        }
                                                        if (RevisionObject.has("schedulazioneListini") && !RevisionObject.isNull("schedulazioneListini"))
                                                            dbHandler.resyncPianificazioniListini(RevisionObject.getJSONArray("schedulazioneListini"));
                                                        // An absent or null "bookings" key still triggers a
                                                        // resync, with an empty array. The room UI refresh
                                                        // is posted only when the resync returns true.
                                                        if ((RevisionObject.has("bookings") && !RevisionObject.isNull("bookings")) ? dbHandler.resyncBookings(RevisionObject.getJSONArray("bookings")) : dbHandler.resyncBookings(new JSONArray()))
                                                            EventBus.getDefault().post(new RefreshUIEvent(SaleController.createNotifyUpdateUIGestioneSale(0, Parameters.ACTION_EVENT_BUS_NOTIFY_GESTIONE_SALE_UI, false).toString()));
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        GenerazioneCouponsLogger.getInstance(getApplicationContext()).writeLog("Error during manage coupons -> " + e.getMessage() + "|" + Arrays.toString(e.getStackTrace()));
                                                    }
                                                    MobiPOSApplication.couponsGenerationInProgress = false;
                                                }
                                                // With OK, a matching full checksum leads to an
                                                // incremental update and a different one forces the
                                                // full download. Any other status goes straight to
                                                // the incremental check.
                                                if (RevisionObject.getString("status").equalsIgnoreCase("OK")) {
                                                    //trovo il valore md5
                                                    String remote_md5 = RevisionObject.getString("checksum");
                                                    //se i md5 corrispondono
                                                    if (lastU.getLastFullMD5().equalsIgnoreCase(remote_md5)) {
                                                        //eseguo l'update incrementale
                                                        donwloadIncrementalUpdate(activationObject, lastU);
                                                    } else {
                                                        //eseguo l'update forzato
                                                        donwloadForcedUpdate(activationObject, remote_md5, RevisionObject);
                                                    }
                                                } else {
                                                    donwloadIncrementalUpdate(activationObject, lastU);
                                                }
                                            }
                                        }
                                    } else {
                                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE UPDATES - NO CONNECTION AVAILABLE ");
                                    }
                                    //indico che il thread non è più attivo
                                    downloadIsActive = false;
                                    //faccio eseguire il thread ogni 5'
                                    Thread.sleep(downloaderTimer);
                                }
                            } catch (Exception e) {
                                //indico che il thread non è più attivo
                                downloadIsActive = false;
                                // After an exception the flag is cleared. An interrupt ends the
                                // thread; otherwise it waits a full interval before retrying.
                                if (e instanceof InterruptedException)
                                    break;
                                SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE UPDATES - EXCEPTION " + e.getMessage() + " | " + Arrays.toString(e.getSuppressed()));
                                try {
                                    Thread.sleep(downloaderTimer);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                    break;
                                }
                            }
                        }
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("UPDATES THREAD - FINISH");
                    }
                };
            }
            //se il thread non è attivo lo attivo
            if (!updatesThread.isAlive())
                updatesThread.start();
        } catch (Exception e) {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("UPDATES THREAD -" + "EXCEPTION START - " + e.getMessage() + " | " + Arrays.toString(e.getSuppressed()));
        }
    }

    /**
     * Funzione che gestisce il thread per il download delle Advs dal cloud
     */
    private void startDownloadThread() {
        try {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("ADV THREAD - TRY TO START");
            //se il thread non è stato ancora istanziato
            if (DownloadAdvsThread == null) {
                DownloadAdvsThread = new Thread() {
                    public void run() {
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("ADV THREAD - STARTED");
                        //finchè l'applicazione è in esecuzione
                        while (isAlive) {
                            try {
                                // Null until the sync listener delivers its first list of files.
                                if (advsFiles != null) {
                                    if (!advsFiles.isEmpty()) {
                                        // ConcurrentLinkedDeque iterators tolerate removal during
                                        // iteration and never throw
                                        // ConcurrentModificationException.
                                        for (JSONObject item : advsFiles) {
                                            if (item != null) {
                                                // The entry leaves the queue before the download. A
                                                // failed download is not retried unless a later sync
                                                // queues the file again.
                                                advsFiles.remove(item);
                                                //se la cartella relativa alle advs non esiste
                                                final File directory = new File(fileManagerController.getAdvsDir());
                                                if (!directory.exists()) {
                                                    directory.mkdir();
                                                }

                                                //se la cartella relativa all'adv corrente non esiste
                                                final File currDirectory = new File(fileManagerController.getAdvsDir() + item.getLong("AdvsId"));
                                                if (!currDirectory.exists()) {
                                                    currDirectory.mkdir();
                                                }

                                                //file di destinazione all'interno della cartella dell'adv corrente
                                                File mFile = new File(fileManagerController.getAdvsDir() + item.getLong("AdvsId") + File.separator + item.getString("Filename"));
                                                // Names that would land outside this adv's folder,
                                                // such as "../x", are logged and skipped.
                                                if (!isInsideDirectory(currDirectory, mFile)) {
                                                    SyncServiceLogger.getInstance(getApplicationContext()).writeLog("DOWNLAOD ADVS THREAD - INVALID FILENAME " + item.getString("Filename"));
                                                    continue;
                                                }

                                                int count;
                                                //costruisco l'url per la risorsa nel backend tramite il nome del file
                                                final URL url = new URL(activationObject.getWSEndpoint() + MobiAPIController.WREMOTE_SYNC_DATA_FILE + "" + activationObject.getClId() + "/Advs/" + item.getLong("AdvsId") + "/" + item.getString("Filename"));
                                                //apro la connessione con il servizio web
                                                final URLConnection connection = url.openConnection();
                                                // Any existing copy of the file is deleted before it
                                                // is written again.
                                                connection.connect();

                                                //creo l'input stream
                                                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                                                OutputStream output = null;
                                                try {
                                                    //elimino il file se già presente
                                                    if (mFile.exists())
                                                        mFile.delete();

                                                    //istanzio l'output stream verso il file
                                                    output = new FileOutputStream(fileManagerController.getAdvsDir() + item.getLong("AdvsId") + File.separator + item.getString("Filename"));

                                                    //buffer contentente i dati in input
                                                    byte[] data = new byte[1024];
                                                    //scrive il file
                                                    while ((count = input.read(data)) != -1) {
                                                        //scrivo nel file
                                                        output.write(data, 0, count);
                                                    }
                                                    output.flush();
                                                } finally {
                                                    //chiudo le risorse
                                                    if (output != null)
                                                        output.close();
                                                    input.close();
                                                }
                                            }
                                        }
                                    }
                                }
                                //attendo 10 secondi
                                Thread.sleep(10000);
                            } catch (Exception e) {
                                SyncServiceLogger.getInstance(getApplicationContext()).writeLog("DOWNLAOD ADVS THREAD ERROR " + e.getMessage() + "|" + Arrays.toString(e.getStackTrace()));
                            }
                        }
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("ADV THREAD - FINISH");
                    }
                };
            }
            //se il thread non è attivo lo attivo
            if (!DownloadAdvsThread.isAlive())
                DownloadAdvsThread.start();
        } catch (Exception e) {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("ADV THREAD - EXCEPTION START - " + e.getMessage() + " | " + Arrays.toString(e.getSuppressed()));
        }
    }

    /**
     * Funzione che gestisce il thread la stampa ordini asporto
     */
    private void startPrintAsporto() {

        try {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("PRINT ASPORTO THREAD - TRY TO START");
            //se il thread non è stato ancora istanziato
            if (PrintAsportoComanda == null) {
                PrintAsportoComanda = new Thread() {
                    public void run() {
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("PRINT ASPORTO THREAD - STARTED");
                        // The list is reused across passes and emptied after each one.
                        final ArrayList<Asporto> asports = new ArrayList<>();
                        //finchè l'applicazione è in esecuzione
                        while (isAlive) {
                            try {
                                //se deve scaricare i dati degli asporti
                                if (pv.isActiveCondividiSale(getApplicationContext())) {
                                    // With shared rooms, takeaways and cash movements are pulled
                                    // over the socket first, so the selection below sees the other
                                    // cash points' data.
                                    SyncServiceLogger.getInstance(getApplicationContext()).writeLog("PRINT ASPORTO THREAD - CONDIVIDI SALE - GET ALL ASPORTO E MOVIMENTI CASSA");
                                    SaleController.sincronizzaAsportiEMovimentiSocket(getApplicationContext(), true, puntoCassa, FilterAsporto.syncFilter());
                                }
                                //ottengo gli asporti da stampare
                                asports.addAll(dbHandler.getAsportoToPrintBeforeDate(puntoCassa.getTimeOutPrintComandaAsporto()));
                                //stampo la comanda di ogni asporto
                                for (Asporto x : asports) {
                                    // The result, 1 or -1, is stored for each takeaway whether or
                                    // not it succeeded.
                                    int res = printAsportoComanda(x, puntoCassa);
                                    AsportoLogger.getInstance(getApplicationContext()).writeLog("ASPORTO UPDATE STATO STAMPATO -> " + x.getId() + " - " + x.getDescrizione() + "| Res " + res);
                                    dbHandler.updateStampatoAsporto(x, res);
                                }
                                asports.clear();
                                // The next check comes after 60 seconds, or 30 seconds after an
                                // exception.
                                Thread.sleep(60000);
                            } catch (Exception e) {
                                if (e instanceof InterruptedException)
                                    break;
                                AsportoLogger.getInstance(getApplicationContext()).writeLog("PRINT ASPORTO CHECK EXCEPTION : " + e.getMessage() + " | " + Arrays.toString(e.getSuppressed()));
                                try {
                                    Thread.sleep(30000);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                    break;
                                }
                            }
                        }
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("PRINT ASPORTO THREAD - FINISH");
                    }
                };
            }
            //se il thread non è attivo lo attivo
            if (!PrintAsportoComanda.isAlive())
                PrintAsportoComanda.start();
        } catch (Exception e) {
            AsportoLogger.getInstance(getApplicationContext()).writeLog("PRINT ASPORTO CHECK EXCEPION : " + e.getMessage());
        }
    }

    /**
     * Funzione che gestisce il thread per l'invio dei venbans al cloud
     */
    private void startSendVenbans() {
        try {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC VEN THREAD - TRY TO START");
            //se il thread non è stato ancora istanziato
            if (SendVenbansThread == null) {
                SendVenbansThread = new Thread() {
                    public void run() {
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC VEN THREAD - STARTED");
                        //finchè l'applicazione è in esecuzione
                        while (isAlive) {
                            // This sender, like the other two, runs only while the update thread
                            // is idle. It raises transmIsActive so the update thread waits, then
                            // sleeps senderTimer, 180000 ms or 3 minutes.
                            try {
                                //se il thread di download non è attivo
                                if (!downloadIsActive) {
                                    //indico che il thread di invio è attivo
                                    transmIsActive = true;
                                    //se è presente la connessione ad internet e varie funzioni per verificare la connessione internet restituiscono true
                                    if (Utils.checkConnectivity(getApplicationContext()) && Utils.internetAvailability()) {
                                        //chiamo il metodo dell'invio venban
                                        SendVenbans();
                                    } else {
                                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE TRANSFER - NO CONNECTION AVAILABLE ");
                                    }
                                    //indico che il thread non è più attivo
                                    transmIsActive = false;
                                    //attendo 3' prima del prossimo invio
                                    Thread.sleep(senderTimer);
                                }
                            } catch (Exception e) {
                                //indico che il thread non è più attivo
                                transmIsActive = false;
                                if (e instanceof InterruptedException)
                                    break;
                                SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE TRANSFER - EXCEPTION " + e.getMessage() + " | " + Arrays.toString(e.getSuppressed()));
                                try {
                                    Thread.sleep(senderTimer);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                    break;
                                }
                            }
                        }
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC VEN THREAD - FINISH");
                    }
                };
            }
            //se il thread non è attivo lo attivo
            if (!SendVenbansThread.isAlive())
                SendVenbansThread.start();
        } catch (Exception e) {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE TRANSFER - EXCEPTION " + e.getMessage() + " | " + Arrays.toString(e.getSuppressed()));
        }
    }

    /**
     * Funzione che gestisce il thread per l'invio delle fatture al cloud
     */
    private void startSendInvoices() {
        try {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC INVOICE THREAD - TRY TO START");
            //se il thread non è stato ancora istanziato
            if (SendInvoicesThread == null) {
                SendInvoicesThread = new Thread() {
                    public void run() {
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC INVOICE THREAD - STARTED");
                        //finchè l'applicazione è in esecuzione
                        while (isAlive) {
                            try {
                                //se il thread di download non è attivo
                                if (!downloadIsActive) {
                                    //indico che il thread di invio è attivo
                                    transmIsActive = true;
                                    //se è presente la connessione ad internet e varie funzioni per verificare la connessione internet restituiscono true
                                    if (Utils.checkConnectivity(getApplicationContext()) && Utils.internetAvailability()) {
                                        //chiamo il metodo dell'invio fatture
                                        SendInvoices();
                                    } else {
                                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE TRANSFER - NO CONNECTION AVAILABLE ");
                                    }
                                    //indico che il thread non è più attivo
                                    transmIsActive = false;
                                    //attendo 3' prima del prossimo invio
                                    Thread.sleep(senderTimer);
                                }
                            } catch (Exception e) {
                                //indico che il thread non è più attivo
                                transmIsActive = false;
                                if (e instanceof InterruptedException)
                                    break;
                                SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE TRANSFER - EXCEPTION " + e.getMessage() + " | " + Arrays.toString(e.getSuppressed()));
                                try {
                                    Thread.sleep(senderTimer);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                    break;
                                }
                            }
                        }
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC INVOICE THREAD - FINISH");
                    }
                };
            }
            //se il thread non è attivo lo attivo
            if (!SendInvoicesThread.isAlive())
                SendInvoicesThread.start();
        } catch (Exception e) {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE TRANSFER - EXCEPTION " + e.getMessage() + " | " + Arrays.toString(e.getSuppressed()));
        }
    }

    /**
     * Funzione che gestisce il thread per l'invio dei dati al cloud
     */
    private void startSendData() {
        try {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC DATA THREAD - TRY TO START");
            //se il thread non è stato ancora istanziato
            if (SendDataThread == null) {
                SendDataThread = new Thread() {
                    public void run() {
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC DATA THREAD - STARTED");
                        //finchè l'applicazione è in esecuzione
                        while (isAlive) {
                            try {
                                //se il thread di download non è attivo
                                if (!downloadIsActive) {
                                    //indico che il thread di invio è attivo
                                    transmIsActive = true;
                                    //se è presente la connessione ad internet e varie funzioni per verificare la connessione internet restituiscono true
                                    if (Utils.checkConnectivity(getApplicationContext()) && Utils.internetAvailability()) {
                                        SendData();
                                    } else {
                                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - TRANSFER - NO CONNECTION AVAILABLE");
                                    }
                                    //indico che il thread non è più attivo
                                    transmIsActive = false;
                                    //faccio eseguire il thread ogni 3'
                                    Thread.sleep(senderTimer);
                                }
                            } catch (Exception e) {
                                //indico che il thread non è più attivo
                                transmIsActive = false;
                                if (e instanceof InterruptedException)
                                    break;
                                SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE TRANSFER - EXCEPTION " + e.getMessage() + " | " + Arrays.toString(e.getSuppressed()));
                                try {
                                    Thread.sleep(senderTimer);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                    break;
                                }
                            }
                        }
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC DATA THREAD - FINISH");
                    }
                };
            }
            //se il thread non è attivo lo attivo
            if (!SendDataThread.isAlive())
                SendDataThread.start();
        } catch (Exception e) {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE TRANSFER - EXCEPTION " + e.getMessage() + " | " + Arrays.toString(e.getSuppressed()));
        }
    }

    /**
     * Funzione che controlla scarica e salva i nuovi ordini del provider delivery
     */
    private void startDownloadOrdini() {
        try {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog(" DELIVERY ORDERS THREAD - TRY TO START");
            //se il thread non è stato ancora istanziato
            if (EstoreOrdersThread == null) {
                EstoreOrdersThread = new Thread() {
                    public void run() {
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("DELIVERY ORDERS THREAD - STARTED");
                        //finchè il servizio è in esecuzione
                        while (isAlive) {
                            try {
                                //se è presente la connessione ad internet e varie funzioni per verificare la connessione internet restituiscono true
                                if (Utils.checkConnectivity(getApplicationContext()) && Utils.internetAvailability()) {
                                    //effettuo il get degli ordini
                                    GetOrders(activationObject, puntoCassa, pv);
                                } else {
                                    MenuDigitaleOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - SELF-ORDERS THREAD  - NO INTERNET CONNECTION AVAILABLE");
                                    DeliverectOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERECT ORDERS THREAD - NO INTERNET CONNECTION AVAILABLE");
                                    EstoreOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS THREAD - NO INTERNET CONNECTION AVAILABLE");
                                }
                                // The interval is configured in seconds. The long literal keeps
                                // the multiplication in long, so 30 gives 30000 ms.
                                Thread.sleep(puntoCassa.getSleepNewOrdersEstore() * 1000L);
                            } catch (Exception e) {
                                MenuDigitaleOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - SELF-ORDERS THREAD - ERROR " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()) + " CAUSE " + e.getCause() + " LINE NUMBER " + e.getStackTrace()[0].getLineNumber());
                                DeliverectOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERECT ORDERS THREAD - ERROR " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()) + " CAUSE " + e.getCause() + " LINE NUMBER " + e.getStackTrace()[0].getLineNumber());
                                EstoreOrdersLogger.getInstance(getApplicationContext()).writeLog("SYNC SERVICE - DELIVERY ORDERS THREAD - ERROR " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()) + " CAUSE " + e.getCause() + " LINE NUMBER " + e.getStackTrace()[0].getLineNumber());
                            }
                        }
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("DELIVERY ORDERS THREAD - FINISH");
                    }
                };
            }
            //se il thread non è attivo lo attivo
            if (!EstoreOrdersThread.isAlive())
                EstoreOrdersThread.start();
        } catch (Exception e) {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog(" DELIVERY ORDERS THREAD - ERROR " + e.getMessage());
        }
    }

    /**
     * Funzione che carica le code degli ordini da stampare e avvia il relativo thread di stampa
     */
    private void startPrintOrdini() {
        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("PRINT DELIVERY ORDERS THREAD - TRY TO START");
        //ottengo gli id degli ordini idonei alla stampa
        idOrdiniDeliverectDaStampare = dbHandler.getPrintableOrdersId(TipoOrdineCloud.DELIVERECT);
        idOrdiniDeliverectDaAnnullare = dbHandler.getCancellableOrdersId(TipoOrdineCloud.DELIVERECT);
        idOrdiniEstoreDaStampare = dbHandler.getPrintableOrdersId(TipoOrdineCloud.DELIVERY_MOBIPOS);
        idOrdiniRistoMenuDaStampare = dbHandler.getPrintableOrdersId(TipoOrdineCloud.MENU_DIGITALE);
        noteAlVolante = dbHandler.getPrintableNoteAlVolante();
        //lancio il thread
        try {
            if (PrintOrdersThread == null) {
                PrintOrdersThread = new Thread() {
                    public void run() {
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("PRINT DELIVERY ORDERS THREAD - STARTED");
                        //finchè il servizio è in esecuzione
                        while (isAlive) {
                            try {
                                // Each pass handles, in order: estore orders, curbside notes,
                                // DELIVERECT orders, DELIVERECT cancellations, then MENU_DIGITALE
                                // orders. Ids leave their queue only inside the print methods.
                                if (!idOrdiniEstoreDaStampare.isEmpty()) {
                                    for (long s : idOrdiniEstoreDaStampare) {
                                        printOrdine(TipoOrdineCloud.DELIVERY_MOBIPOS, s, puntoCassa);
                                    }
                                }
                                if (!noteAlVolante.isEmpty()) {
                                    for (OrdineNoteEstore s : noteAlVolante) {
                                        printNotaAlVolante(s, puntoCassa);
                                    }
                                }

                                if (!idOrdiniDeliverectDaStampare.isEmpty()) {
                                    for (long s : idOrdiniDeliverectDaStampare) {
                                        printOrdine(TipoOrdineCloud.DELIVERECT, s, puntoCassa);
                                    }
                                }
                                if (!idOrdiniDeliverectDaAnnullare.isEmpty()) {
                                    for (long s : idOrdiniDeliverectDaAnnullare) {
                                        printOrdineCancellato(TipoOrdineCloud.DELIVERECT, s, puntoCassa);
                                    }
                                }
                                if (!idOrdiniRistoMenuDaStampare.isEmpty()) {
                                    for (long s : idOrdiniRistoMenuDaStampare) {
                                        printOrdine(TipoOrdineCloud.MENU_DIGITALE, s, puntoCassa);
                                    }
                                }
                                // The spooler interval is in seconds, multiplied as a long.
                                Thread.sleep(puntoCassa.getSleepSpoolerEstore() * 1000L);
                            } catch (Exception e) {
                                if (e instanceof InterruptedException)
                                    break;
                                SyncServiceLogger.getInstance(getApplicationContext()).writeLog("PRINT DELIVERY ORDERS THREAD - ERROR " + e.getMessage() + " | " + Arrays.toString(e.getStackTrace()));
                                try {
                                    Thread.sleep(puntoCassa.getSleepSpoolerEstore() * 1000L);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                    break;
                                }
                            }
                        }
                        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("PRINT DELIVERY ORDERS THREAD - FINISH");
                    }
                };
            }
            //se il thread della stampa non è attivo lo attivo
            if (!PrintOrdersThread.isAlive())
                PrintOrdersThread.start();
        } catch (Exception e) {
            SyncServiceLogger.getInstance(getApplicationContext()).writeLog("PRINT DELIVERY ORDERS THREAD - ERROR " + e.getMessage());
        }
    }

    /**
     * Funzione che carica la coda degli scontrini digitali da emettere e avvia il relativo thread
     */
    private void startPrintFiscalOrdini() {
        SyncServiceLogger.getInstance(getApplicationContext()).writeLog("PRINT FISCAL ORDERS THREAD - TRY TO START");
        //ottengo gli id degli ordini idonei all'emissione dello scontrino digitale
        MobiPOSApplication.ordiniScDigitaleDaStampare = dbHandler.getPrintableDigitalReceiptsOrdersId(TipoOrdineCloud.MENU_DIGITALE, puntoCassa.getScontrinoDigitaleSelfOrderConfig().getMode());

        //lancio il thread
        try {
            if (PrintScontrinoDigitaleThread == null) {
                PrintScontrinoDigitaleThread = new Thread() {
                    public void run() {
                        OrdiniScDigitalLogger.getInstance(getApplicationContext()).writeLog("PRINT FISCAL ORDERS THREAD - STARTED");
                        while (isAlive) {
                            try {
                                //se la coda non è vuota
                                if (MobiPOSApplication.ordiniScDigitaleDaStampare != null && !MobiPOSApplication.ordiniScDigitaleDaStampare.isEmpty()) {
                                    //lancio il processo di emissione
                                    for (OrdineCodaScDig item : MobiPOSApplication.ordiniScDigitaleDaStampare) {
                                        // Each queued order is attempted on every pass until a
                                        // successful print removes it or a missing-movements check
                                        // deletes it. A failure leaves it queued with its error
                                        // message.
                                        emettiScontrinoDigitale(TipoOrdineCloud.MENU_DIGITALE, item.getIdOrdine(), puntoCassa, pv, activationObject);
                                    }
                                }
                                Thread.sleep(puntoCassa.getSleepSpoolerEstore() * 1000L);
                            } catch (Exception e) {
                                OrdiniScDigitalLogger.getInstance(getApplicationContext()).writeLog("ERRORE THREAD PER ORDINI SCONTRINO DIGITALE | " + e.getMessage() + " | " + Arrays.toString(e.getStackTrace()));
                            }
                        }
                        OrdiniScDigitalLogger.getInstance(getApplicationContext()).writeLog("PRINT FISCAL ORDERS THREAD - FINISH");
                    }
                };
            }
            //se il thread della stampa non è attivo lo attivo
            if (!PrintScontrinoDigitaleThread.isAlive())
                PrintScontrinoDigitaleThread.start();
        } catch (Exception e) {
            OrdiniScDigitalLogger.getInstance(getApplicationContext()).writeLog("PRINT FISCAL ORDERS THREAD -  ERROR " + e.getMessage());
        }
    }
}
