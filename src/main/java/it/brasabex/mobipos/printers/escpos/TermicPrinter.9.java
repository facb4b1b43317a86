package it.brasabex.mobipos.printers.escpos;

import android.content.Context;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.CategoriaMerceologica;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.configurazione.printers.LayoutTestoStp;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cameriere;
import it.brasabex.mobipos.models.users.OperatoreAbstract;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Prints kitchen tickets (cancellations, course starts, table moves) on a thermal printer through
 * writeTermic, using the layout held in stpComanda.
 */
public class TermicPrinter {

    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);

    private static final WritePrinterParams D_HEIGHT_PARAMS = new WritePrinterParams(false, true);

    private static final WritePrinterParams B_H_CENTER_PARAMS = new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER);

    private final int dimensioneChar;
    private final IWriteTermic writeTermic;
    private final Context mContext;
    private final PuntoVendita pv;
    private final PuntoCassa pc;
    private final int spaceEnd;
    private final DBHandler dbHandler;

    private final StpComanda stpComanda;

    /**
     * Prints a cancellation ticket for the given listIds and returns its outcome: 0 printed, -4
     * nothing to print, -3 printer unreachable or I/O failure, -2 any other exception.
     */
    public TermicReplyPacketData stampaAnnulloComanda(OperatoreAbstract operatoreAbstract, Tavolo ntavolo, Sala nsala, int numconto, ArrayList<Long> listIds) {
        TermicReplyPacketData trpd;
        try {
            TreeNode<MovimentoRisto> comanda;

            // Only movements already printed for this table, room and bill are read, since only
            // those can be cancelled.
            TreeNode<MovimentoRisto> listaMovimentoToPrint = dbHandler.getMovimentiRistoByTavoloAndSalaPrinted(ntavolo.getId(), nsala.getId(), numconto);
            TreeNode<MovimentoRisto> listaMovimentoFinal = new TreeNode<>();
            TreeNode<MovimentoRisto> listaMovimentoTotale = new TreeNode<>();
            // Covers are read before any output so a failing query aborts the ticket before the
            // printer is touched.
            int coperti = dbHandler.getCopertiFromTavoloAndSala(ntavolo.getId(), nsala.getId(), numconto, false);

            LinkedList<CategoriaMerceologica> categorie = new LinkedList<>();
            //Recupera i movimenti da stampare
            createRowToPrint(listaMovimentoToPrint, listaMovimentoFinal, listaMovimentoTotale, categorie, listIds, false, ntavolo.getIdZona());

            // Grouping merges equal dishes with their variants and course; without it every
            // movement gets its own row.
            if (stpComanda.isRaggruppaPietanze()) {
                comanda = MobiposController.raggruppaMovimentiVariantiETurno(listaMovimentoFinal);
            } else {
                comanda = listaMovimentoFinal;
            }

            // The summary list is grouped only when a summary will actually be printed and
            // grouping is on.
            if (stpComanda.isRaggruppaPietanze() && stpComanda.isRiepilogativa()) {
                listaMovimentoTotale = MobiposController.raggruppaMovimentiVariantiETurno(listaMovimentoTotale);
            }

            //Recupera i movimenti da dare come righe di stampa
            if (!comanda.isEmpty()) {

                // The emptiness check comes first, so no connection is opened when there is
                // nothing to cancel; the finally block still calls disableConnection.
                if (!this.writeTermic.connection()) { //Controlla che la stampante sia raggiungibile
                    String label = mContext.getString(R.string.p_08);
                    trpd = new TermicReplyPacketData(-3, label);
                } else {

                    // Top margin from the layout, fed before the header logo.
                    this.writeTermic.newLine(stpComanda.getSpaceStart());

                    // Alignment is switched to center only for the logo and set back to START so
                    // later rows are not centered.
                    this.writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                    this.writeTermic.printIcon(stpComanda.getKeyLogoIntestazione());
                    this.writeTermic.setAllignament(WritePrinterParams.Alignment.START);

                    //STAMPIAMO L'INTESTAZIONE DI ANNULLO
                    this.writeTermic.newLine();
                    // The same banner is printed again as a footer, so the ticket reads as a
                    // cancellation from either end.
                    this.writeTermic.writeText(Utils.centerString(getString(R.string.prCancelComanda), dimensioneChar), new WritePrinterParams(true, true, false, false, true, WritePrinterParams.Alignment.CENTER));
                    this.writeTermic.newLine();
                    this.writeTermic.writeDividerLine();

                    //STAMPIAMO TAVOLO E SALA
                    printInfoTavolo(null, ntavolo, nsala, numconto, 0, stpComanda.getWriteParam(LayoutTestoStp.TestoValue.SALAETAV));

                    //STAMPIAMO ALTRE INFORMAZIONI
                    WritePrinterParams writeParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.OPERATORI);
                    // A null layout entry means the section is turned off, so both the text and
                    // its divider are skipped.
                    if (writeParams != null) {
                        //STAMPIAMO CAMERIERE O CASSIERE con dividerline
                        if (operatoreAbstract instanceof Cameriere)
                            this.writeTermic.writeText(getString(R.string.prCameriere) + operatoreAbstract.getNominativo(), writeParams);
                        else
                            this.writeTermic.writeText(getString(R.string.prCashier) + " : " + operatoreAbstract.getNominativo(), writeParams);
                        this.writeTermic.writeDividerLine();
                    }

                    //STAMPAMO IL NUMERO DI COPERTI (SE PRESENTI)
                    writeParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.COPERTO);
                    // Zero or negative covers print nothing, as does a disabled COPERTO entry.
                    if ((coperti > 0) && (writeParams != null)) {
                        this.writeTermic.writeText(getString(R.string.numofCoperti) + coperti, writeParams);
                        this.writeTermic.writeDividerLine();
                    }

                    WritePrinterParams writeParamsPiet = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.PIETANZE);
                    WritePrinterParams writeParamsVar = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.VARECOM);

                    // Sum of every printed row at every tree level, dishes, menus and variants
                    // alike.
                    double totale = 0.0;

                    //Cicliamo i movimenti da stampare - raggruppati o no per tipo eliminati primo livello in caso di presenza di varianti
                    for (TreeNode<MovimentoRisto> treeNode : comanda.getChildren()) {

                        MovimentoRisto tempFiglio = treeNode.getValue();

                        // Added before the type check, so a top-level row of a type other than P,
                        // PR or ME counts in the total even though it prints no row.
                        totale += tempFiglio.getTotale();

                        // P and PR rows have a single child level, always printed with the variant
                        // layout.
                        if (tempFiglio.getTipo().equalsIgnoreCase("P") || tempFiglio.getTipo().equalsIgnoreCase("PR")) {
                            //STAMPA SICURAMENTE PIETANZE NON VARIANTI
                            stampaRowWithParams(writeParamsPiet, tempFiglio, stpComanda.isStampaPrezzi());
                            for (TreeNode<MovimentoRisto> treeNode1 : treeNode.getChildren()) { //Cicla tutti i figli delle pietanze
                                MovimentoRisto inner = treeNode1.getValue();
                                totale += inner.getTotale();

                                // Direct children of a dish use false as the last flag, while
                                // variants nested under a menu item use true.
                                stampaRowWithParams(writeParamsVar, inner, stpComanda.isStampaPrezzi(), false);
                            }
                        } else if (tempFiglio.getTipo().equalsIgnoreCase("ME")) {
                            //PROCEDIAMO AL CONTROLLO DEI VARI CASI
                            stampaRowWithParams(writeParamsPiet, tempFiglio, stpComanda.isStampaPrezzi());
                            for (TreeNode<MovimentoRisto> treeNode1 : treeNode.getChildren()) { //Cicla tutti i figli dei menu per scovare le varianti
                                MovimentoRisto inner = treeNode1.getValue();
                                totale += inner.getTotale();
                                // Menu children are either modifiers, printed as variants, or menu
                                // items, which are printed as dishes and may have their own
                                // variants one level deeper.
                                if (inner.isModifierType()) {
                                    stampaRowWithParams(writeParamsVar, inner, stpComanda.isStampaPrezzi(), false);
                                } else {
                                    stampaRowWithParams(writeParamsPiet, inner, stpComanda.isStampaPrezzi());
                                    for (TreeNode<MovimentoRisto> treeNode2 : treeNode1.getChildren()) { //Cicla tutti i figli delle varianti
                                        MovimentoRisto innerInner = treeNode2.getValue();
                                        totale += innerInner.getTotale();
                                        stampaRowWithParams(writeParamsVar, innerInner, stpComanda.isStampaPrezzi(), true);
                                    }
                                }
                            }
                        }

                        // The blank line follows every top-level row, including types that printed
                        // nothing.
                        if (stpComanda.isRigaVuota())
                            this.writeTermic.newLine();
                    }

                    //STAMPA RIEPILOGO
                    if (stpComanda.isRiepilogativa()) {
                        // The -1 argument is passed unchanged to stampaRiepilogo.
                        stampaRiepilogo(listaMovimentoTotale, categorie, -1);
                    }

                    this.writeTermic.writeDividerLine();

                    // The total uses double arithmetic; e.g. rows of 2.5 and 1.2 sum to 3.7 before
                    // decimalFormat.
                    if (stpComanda.isTotalePrezzi()) {
                        this.writeTermic.writeText(getString(R.string.totalUpper) + " " + String.format(spaceStart(7), Utils.decimalFormat(totale)), D_HEIGHT_PARAMS);
                        this.writeTermic.writeDividerLine();
                    }

                    writeParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.DATAEPEZZI);
                    if (writeParams != null) {
                        this.writeTermic.newLine(1);
                        stampaCurrentData(this.writeTermic, writeParams);
                    }

                    //FOOTER ANNULLO
                    this.writeTermic.newLine();
                    this.writeTermic.writeText(Utils.centerString(getString(R.string.prCancelComanda), dimensioneChar), new WritePrinterParams(true, true, false, false, true, WritePrinterParams.Alignment.CENTER));
                    this.writeTermic.newLine();

                    this.writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                    this.writeTermic.printIcon(stpComanda.getKeyLogoPiePagina());
                    this.writeTermic.setAllignament(WritePrinterParams.Alignment.START);

                    // Feeds the device margin plus the layout margin before cutting.
                    this.writeTermic.newLine(spaceEnd + stpComanda.getSpaceEnd());

                    //Taglia CARTA
                    this.writeTermic.cutPaper();

                    // 0 marks success; the message is empty only in this case.
                    trpd = new TermicReplyPacketData(0, "");
                }

            } else {
                // -4 means no movement matched, and the printer was never contacted.
                String label = getString(R.string.noMovToPrint);
                trpd = new TermicReplyPacketData(-4, label);
            }
        } catch (IOException ex) {
            // IOException must be caught before Exception, being its subclass; in the other order
            // the code would not compile.
            String label = mContext.getString(R.string.p_08);
            trpd = new TermicReplyPacketData(-3, label);
        } catch (Exception ex) {
            String label = mContext.getString(R.string.errorExceptionMsg, ex.getMessage());
            trpd = new TermicReplyPacketData(-2, label);
        } finally {
            // Runs on every path, including when connection() failed or was never attempted.
            this.writeTermic.disableConnection();
        }
        return trpd;
    }

    /**
     * Prints a course-start ticket; modalita is passed to createRowToPrint to pick the rows.
     * Return codes match stampaAnnulloComanda. No total is computed here.
     */
    public TermicReplyPacketData stampaTurno(OperatoreAbstract operatoreAbstract, Tavolo ntavolo, Sala nsala, int numconto, int numTurno, ArrayList<Long> listIds, int modalita) {
        TermicReplyPacketData trpd;
        try {
            TreeNode<MovimentoRisto> listaMovimentoFinal = new TreeNode<>();
            TreeNode<MovimentoRisto> listaMovimentoTotale = new TreeNode<>();
            LinkedList<CategoriaMerceologica> categorie = new LinkedList<>();
            // Only movements of course numTurno are read.
            TreeNode<MovimentoRisto> listaMovimentoToPrint = dbHandler.getMovimentiRistoByTavoloAndSalaPrinted(ntavolo.getId(), nsala.getId(), numconto, numTurno);
            int coperti = dbHandler.getCopertiFromTavoloAndSala(ntavolo.getId(), nsala.getId(), numconto, false);

            //Recupera i movimenti da stampare
            createRowToPrint(listaMovimentoToPrint, listaMovimentoFinal, listaMovimentoTotale, categorie, listIds, modalita);

            TreeNode<MovimentoRisto> comanda;

            // Same grouping rule as the cancellation ticket.
            if (stpComanda.isRaggruppaPietanze()) {
                comanda = MobiposController.raggruppaMovimentiVariantiETurno(listaMovimentoFinal);
            } else {
                comanda = listaMovimentoFinal;
            }

            // The summary list is grouped according to stpComanda.isRiepilogativa, while whether
            // it is printed depends on pv.getStpTurnoRiepilogo.
            if (stpComanda.isRaggruppaPietanze() && stpComanda.isRiepilogativa()) {
                listaMovimentoTotale = MobiposController.raggruppaMovimentiVariantiETurno(listaMovimentoTotale);
            }

            //Recupera i movimenti da dare come righe di stampa
            if (!comanda.isEmpty()) {

                if (!this.writeTermic.connection()) { //Controlla che la stampante sia raggiungibile
                    String label = this.mContext.getString(R.string.p_08);
                    trpd = new TermicReplyPacketData(-3, label);
                } else {

                    this.writeTermic.newLine();

                    this.writeTermic.writeDividerLine();

                    this.writeTermic.writeText(stpComanda.getDescrizione(), new WritePrinterParams(true, true, true, WritePrinterParams.Alignment.CENTER));

                    // The next line shows the course: numTurno 0 uses the register's
                    // immediate-course text, any other number the shop's text plus the number,
                    // e.g. course 2 gives that text followed by " 2".
                    this.writeTermic.writeDividerLine();

                    //STAMPIAMO IL NUMERO DEL TURNO
                    this.writeTermic.writeText(getString(R.string.prInizio) + " " + ((numTurno == 0) ? pc.getDescrizioneTurnoImmediato() : pv.getDescrizioneSegueTurnoComanda() + " " + numTurno), B_H_CENTER_PARAMS);
                    this.writeTermic.newLine();

                    this.writeTermic.writeDividerLine();

                    //STAMPIAMO TAVOLO E SALA
                    printInfoTavolo(null, ntavolo, nsala, numconto, 0, stpComanda.getWriteParam(LayoutTestoStp.TestoValue.SALAETAV));

                    //STAMPIAMO ALTRE INFORMAZIONI
                    WritePrinterParams writeParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.OPERATORI);
                    // A null operator is allowed here and simply omits the operator line.
                    if ((operatoreAbstract != null) && (writeParams != null)) {
                        //SE OPERATORE !NULL STAMPIAMO CAMERIERE O CASSIERE
                        if (operatoreAbstract instanceof Cameriere)
                            this.writeTermic.writeText(getString(R.string.prCameriere) + operatoreAbstract.getNominativo(), writeParams);
                        else
                            this.writeTermic.writeText(getString(R.string.prCashier) + operatoreAbstract.getNominativo(), writeParams);
                    }

                    //STAMPAMO IL NUMERO DI COPERTI (SE PRESENTI)
                    writeParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.COPERTO);
                    if ((coperti > 0) && (writeParams != null)) {
                        this.writeTermic.writeText(getString(R.string.numofCoperti) + coperti, writeParams);
                    }

                    // When the shop prints course tickets without content, the header alone is
                    // printed, with no dish rows and no summary.
                    if (!pv.getStampaTurnoNoContenuto()) {
                        this.writeTermic.writeDividerLine();

                        WritePrinterParams writeParamsPiet = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.PIETANZE);
                        WritePrinterParams writeParamsVar = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.VARECOM);

                        //Cicliamo i movimenti da stampare - raggruppati o no per tipo eliminati primo livello in caso di presenza di varianti
                        for (TreeNode<MovimentoRisto> treeNode : comanda.getChildren()) {

                            MovimentoRisto tempFiglio = treeNode.getValue();
                            // Same tree walk as the cancellation ticket, without summing totals.
                            if (tempFiglio.getTipo().equalsIgnoreCase("P") || tempFiglio.getTipo().equalsIgnoreCase("PR")) {
                                //STAMPA SICURAMENTE PIETANZE NON VARIANTI
                                stampaRowWithParams(writeParamsPiet, tempFiglio, stpComanda.isStampaPrezzi());
                                for (TreeNode<MovimentoRisto> treeNode1 : treeNode.getChildren()) { //Cicla tutti i figli delle pietanze
                                    MovimentoRisto inner = treeNode1.getValue();
                                    stampaRowWithParams(writeParamsVar, inner, stpComanda.isStampaPrezzi(), false);
                                }
                            } else if (tempFiglio.getTipo().equalsIgnoreCase("ME")) {
                                //PROCEDIAMO AL CONTROLLO DEI VARI CASI
                                stampaRowWithParams(writeParamsPiet, tempFiglio, stpComanda.isStampaPrezzi());
                                for (TreeNode<MovimentoRisto> treeNode1 : treeNode.getChildren()) { //Cicla tutti i figli dei menu per scovare le varianti
                                    MovimentoRisto inner = treeNode1.getValue();
                                    if (inner.isModifierType()) {
                                        stampaRowWithParams(writeParamsVar, inner, stpComanda.isStampaPrezzi(), false);
                                    } else {
                                        stampaRowWithParams(writeParamsPiet, inner, stpComanda.isStampaPrezzi());
                                        for (TreeNode<MovimentoRisto> treeNode2 : treeNode1.getChildren()) { //Cicla tutti i figli delle varianti
                                            MovimentoRisto innerInner = treeNode2.getValue();
                                            stampaRowWithParams(writeParamsVar, innerInner, stpComanda.isStampaPrezzi(), true);
                                        }
                                    }
                                }
                            }

                            if (stpComanda.isRigaVuota())
                                this.writeTermic.newLine();
                        }

                        //STAMPA RIEPILOGO
                        if ((pv.getStpTurnoRiepilogo()) && (!listaMovimentoTotale.isEmpty())) {
                            // An empty summary list prints no summary block even when the shop
                            // asks for one.
                            stampaRiepilogo(listaMovimentoTotale, categorie, -1);
                        }
                    }

                    this.writeTermic.writeDividerLine();

                    writeParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.DATAEPEZZI);
                    if (writeParams != null) {
                        this.writeTermic.newLine();
                        stampaCurrentData(this.writeTermic, writeParams);
                    }
                    // Only the device margin is fed here, without the layout's own end margin.
                    this.writeTermic.newLine(spaceEnd);

                    //Taglia CARTA
                    this.writeTermic.cutPaper(stpComanda.isBeep());

                    // 0 marks success.
                    trpd = new TermicReplyPacketData(0, "");
                }

            } else {
                String label = getString(R.string.noMovToPrint);
                trpd = new TermicReplyPacketData(-4, label);
            }
        } catch (IOException ex) {
            String label = mContext.getString(R.string.p_08);
            trpd = new TermicReplyPacketData(-3, label);
        } catch (Exception ex) {
            String label = mContext.getString(R.string.errorExceptionMsg, ex.getMessage());
            trpd = new TermicReplyPacketData(-2, label);
        } finally {
            // Runs on every path, whatever the outcome above.
            if (this.writeTermic != null)
                this.writeTermic.disableConnection();
        }
        return trpd;
    }

    /**
     * Prints a table-move ticket. Nothing is returned; any exception is only logged, so the caller
     * never learns of a failure.
     */
    public void spostaTavoloTallon(OperatoreAbstract op, Tavolo oldTavolo, Tavolo newTavolo, int numConto) {
        try {
            if (!this.writeTermic.connection())
                this.writeTermic.newLine();

            this.writeTermic.writeDividerLine();
            this.writeTermic.writeText(getString(R.string.prComanda), B_H_CENTER_PARAMS);
            this.writeTermic.writeText(stpComanda.getDescrizione(), B_H_CENTER_PARAMS);
            this.writeTermic.writeDividerLine();

            this.writeTermic.writeText(getString(R.string.prSpostaTavolo), NO_PARAMS_CENTER);
            this.writeTermic.writeDividerLine();
            // A null old table means the order came from the counter, so no room or table is
            // printed for the source.
            if (oldTavolo == null) {
                this.writeTermic.writeText(getString(R.string.prFromBanco));
            } else {
                this.writeTermic.writeText(getString(R.string.prFromSala) + dbHandler.getSalaById(oldTavolo.getIdSala()).getDescrizione());
                this.writeTermic.writeText(getString(R.string.prFromTable) + oldTavolo.getDescrizionePrint());
            }
            // The bill number is printed only for bills after the first.
            if (numConto > 1)
                this.writeTermic.writeText(getString(R.string.prFromConto) + numConto);
            this.writeTermic.newLine();
            this.writeTermic.writeText(getString(R.string.prToSala) + dbHandler.getSalaById(newTavolo.getIdSala()).getDescrizione());
            this.writeTermic.writeText(getString(R.string.prToTavolo) + newTavolo.getDescrizionePrint());
            this.writeTermic.writeDividerLine();
            this.writeTermic.newLine();
            if (op instanceof Cameriere)
                this.writeTermic.writeText(getString(R.string.prCameriere) + op.getNominativo());
            else
                this.writeTermic.writeText(getString(R.string.prCashier) + op.getNominativo());

            // Null params make stampaCurrentData use its own default style.
            stampaCurrentData(this.writeTermic, null);

            this.writeTermic.newLine(spaceEnd);
            this.writeTermic.cutPaper(stpComanda.getBeep());
        } catch (Exception e) {
            // Every exception, I/O included, ends here after printing its stack trace.
            e.printStackTrace();
        } finally {
            // The connection is released on every path.
            this.writeTermic.disableConnection();
        }
    }

    /**
     * Overload that passes an empty PreparazioneCode list, so the call carries no preparation
     * queues.
     */
    public TermicReplyPacketData stampaComanda(OperatoreAbstract operatoreAbstract, TreeNode<MovimentoRisto> listaMovimento, Tavolo ntavolo, Sala nsala, int numconto, long coperti, long idPrenotazione, CloudOrdini cloudOrdini, boolean isVisualizza, ArrayList<Long> listIds) {
        return stampaComanda(operatoreAbstract, listaMovimento, ntavolo, nsala, numconto, coperti, idPrenotazione, cloudOrdini, new ArrayList<PreparazioneCode>(), isVisualizza, listIds);
    }
}
