package it.brasabex.mobipos.printers.escpos;

import android.content.Context;
import android.util.SparseBooleanArray;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.WritePrinterParams.Alignment;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.CategoriaMerceologica;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.Intestazione;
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
import java.util.Locale;

public class TermicPrinter {
    // parametri stampa
    private final static WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(Alignment.CENTER);
    private final static WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);
    private final static WritePrinterParams D_HEIGHT_PARAMS = new WritePrinterParams(false, true);

    private final PuntoCassa pc;
    private final StpComanda stpComanda;
    private final DBHandler dbHandler;
    private final IWriteTermic writeTermic;
    private final Context mContext;
    private final ActivationObject ao;
    private final PuntoVendita pv;
    private final int spaceEnd;

    /**
     * Return codes are 0 for printed, -4 for nothing to print, -3 for a failed connection or I/O
     * error, and -2 for any other exception. The finally block calls disableConnection on every
     * path, including the early -4 return where connection() was never attempted.
     */
    public TermicReplyPacketData stampaComanda(OperatoreAbstract o, TreeNode<MovimentoRisto> res, Tavolo t, Sala s, int turnoType, long nCopyRoom, long nExit,
            CloudOrdini co, ArrayList<PreparazioneCode> elencoCodici, boolean forceCodeOfTavolo,
            ArrayList<Long> turniAnalizzati) {
        Intestazione hs = null; //intestazione della comanda
        TreeNode<MovimentoRisto> movimenti; //movimenti da stampare normali
        TreeNode<MovimentoRisto> movimentiF; //movimenti da stampare per la riepilogativa
        LinkedList<CategoriaMerceologica> catMerc; //categorie da stampare
        TermicReplyPacketData reply;
        int copie;
        int turnoPrec = -1;
        double qtyPezziGlob = 0L;
        double totalePrezzi = 0;
        int coperti;
        WritePrinterParams paramDataEPezzi, paramTurno, paramOperatori, paramCoperto, paramVarianti, paramPietanze;
        double qty;
        boolean firstTurno;

        try {
            firstTurno = dbHandler.haveTurni(t);
            movimenti = new TreeNode<>();
            catMerc = new LinkedList<>();
            movimentiF = new TreeNode<>();
            copie = 1;

            // This fills movimenti (ticket rows), movimentiF (summary rows) and catMerc from res.
            // It must run before grouping and before the empty check.
            createRowToPrint(res, movimenti, movimentiF, catMerc, turniAnalizzati, t.getIdZona());

            coperti = dbHandler.getCopertiFromTavoloAndSala(t.getId(), s.getId(), turnoType, false); //numero di coperti

            if (stpComanda.isRaggruppaPietanze())
                movimenti = MobiposController.raggruppaMovimentiVariantiETurno(movimenti);

            // The summary tree is grouped only when summaries are enabled, since otherwise it is
            // never printed.
            if (stpComanda.isRiepilogativa() && stpComanda.isRaggruppaPietanze())
                movimentiF = MobiposController.raggruppaMovimentiVariantiETurno(movimentiF);

            // The course count is taken after grouping and is passed to the overall summary.
            int totalTurni = MobiposController.countTurniByTurni(movimentiF);

            // This check comes before connection(), so an empty ticket never opens the printer.
            if (movimenti.isEmpty()) {
                return new TermicReplyPacketData(-4,getString(R.string.noMovToPrint));
            }

            if (!writeTermic.connection()) {
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
            }

            paramTurno = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.TURNO);
            paramVarianti = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.VARECOM);
            paramPietanze = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.PIETANZE);
            // copie starts at 1, so a configured copy count of 0 or less prints nothing and still
            // returns 0. Each pass prints the whole ticket, from header to cut.
            while (copie <= stpComanda.getCopie()) {
                // stampiamo lo spaziatore
                writeTermic.newLine(stpComanda.getSpaceStart());
                // stampa dell'intestazione
                writeTermic.setAllignament(Alignment.CENTER);
                writeTermic.printIcon(stpComanda.getKeyLogoIntestazione());
                writeTermic.setAllignament(Alignment.START);
                writeTermic.newLine();
                // The header is read again for each copy. A missing header skips all five rows,
                // and rows that are blank after trimming are left out.
                hs = dbHandler.getIntestazione(ao.getIdPuntoCassa(), 0);
                if (hs != null) {
                    if (!hs.getRow1().trim().isEmpty())
                        writeTermic.writeText(hs.getRow1().trim(), NO_PARAMS_CENTER);
                    if (!hs.getRow2().trim().isEmpty())
                        writeTermic.writeText(hs.getRow2().trim(), NO_PARAMS_CENTER);
                    if (!hs.getRow3().trim().isEmpty())
                        writeTermic.writeText(hs.getRow3().trim(), NO_PARAMS_CENTER);
                    if (!hs.getRow4().trim().isEmpty())
                        writeTermic.writeText(hs.getRow4().trim(), NO_PARAMS_CENTER);
                    if (!hs.getRow5().trim().isEmpty())
                        writeTermic.writeText(hs.getRow5().trim(), NO_PARAMS_CENTER);
                }

                // stampiamo il numero della comanda
                if (!stpComanda.isStampaNumeroComanda())
                    nExit = 0;

                // A forced table code replaces the order title entirely, and in that case no order
                // number is printed.
                if (forceCodeOfTavolo) {
                    writeTermic.writeText(getString(R.string.f14).toUpperCase(Locale.ROOT), new WritePrinterParams(true, true, true, Alignment.CENTER));
                } else {
                    writeTermic.writeText(getString(R.string.prComanda) + ((nExit != 0) ? " " + nExit : ""), new WritePrinterParams(true, true, true, Alignment.CENTER));
                }

                writeTermic.writeText(stpComanda.getDescrizione(), new WritePrinterParams(true, true, true, Alignment.CENTER));
                writeTermic.writeDividerLine();
                printInfoTavolo(co, t, s, turnoType, nCopyRoom, stpComanda.getWriteParam(LayoutTestoStp.TestoValue.SALAETAV));

                // stampa dettagli operatori
                paramOperatori = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.OPERATORI);
                // A null layout param means this section is switched off in the layout. The same
                // rule applies to the covers and the date/pieces block.
                if (o != null && paramOperatori != null) {
                    if (o instanceof Cameriere) {
                        writeTermic.writeText(getString(R.string.prCameriere) + o.getNominativo(), paramOperatori);
                    } else {
                        writeTermic.writeText(getString(R.string.prCashier) + o.getNominativo(), paramOperatori);
                    }
                    writeTermic.writeDividerLine();
                }

                // stampiamo il numero dei coperti
                paramCoperto = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.COPERTO);
                // The covers line is skipped when there are no covers.
                if (coperti > 0 && paramCoperto != null) {
                    writeTermic.writeText(getString(R.string.numofCoperti) + coperti, paramCoperto);
                    writeTermic.writeDividerLine();
                }

                // Rows of type "ME" are counted once per id in the totals and piece count, but
                // printed every time they appear. The id is narrowed to int for the key. The map
                // is rebuilt for each copy.
                SparseBooleanArray idStampati = new SparseBooleanArray();
                SparseBooleanArray riepilogoStampato = new SparseBooleanArray();
                // stampa movimenti ordine
                for (TreeNode<MovimentoRisto> m : movimenti.getChildren()) {
                    MovimentoRisto mov = m.getValue();
                    // Course headers appear only when the table has courses (firstTurno). Course 0
                    // uses the cash point's immediate description; the others use the shop's
                    // follow-up text plus the course number.
                    if (turnoPrec != mov.getnTurno() && firstTurno) {
                        // turnoPrec >= 0 keeps an end-of-course summary from printing before any
                        // course has been seen.
                        if (stpComanda.isRiepilogativa() && turnoPrec >= 0 && stpComanda.getReportTurnoOrdinal() == StpComanda.TypeReportTurno.A_FINE_TURNO.ordinal()) {
                            stampaRiepilogo(movimentiF, catMerc, turnoPrec);
                            riepilogoStampato.put(turnoPrec, false);
                        }

                        writeTermic.newLine();
                        if (mov.getnTurno() == 0) {
                            writeTermic.writeText(pc.getDescrizioneTurnoImmediato(), paramTurno);
                        } else {
                            writeTermic.writeText(pv.getDescrizioneSegueTurnoComanda() + " " + mov.getnTurno(), paramTurno);
                        }
                        writeTermic.newLine();
                    }

                    // For "P" and "PR" rows, only the parent quantity counts as pieces. The
                    // children are variants whose totals are added to the price but not to the
                    // piece count.
                    if (mov.getTipo().equalsIgnoreCase("P") || mov.getTipo().equalsIgnoreCase("PR")) {
                        qty = mov.getQty();
                        totalePrezzi += mov.getTotale();
                        qtyPezziGlob += qty;
                        stampaRowWithParams(paramPietanze, mov, stpComanda.isStampaPrezzi());

                        for (TreeNode<MovimentoRisto> child : m.getChildren()) {
                            totalePrezzi += child.getValue().getTotale();
                            stampaRowWithParams(paramVarianti, child.getValue(), stpComanda.isStampaPrezzi(), false);
                        }
                    } else if (mov.getTipo().equalsIgnoreCase("ME")) {
                        if (!idStampati.get((int) mov.getId(), false)) {
                            qty = mov.getQty();
                            totalePrezzi += mov.getTotale();
                            qtyPezziGlob += qty;
                            idStampati.put((int) mov.getId(), true);
                        }

                        stampaRowWithParams(paramPietanze, mov, stpComanda.isStampaPrezzi());

                        // A menu child is either a modifier, printed as a variant, or a component
                        // dish. A component's quantity joins the piece count unless it is a mix
                        // row. Its own children are variants, printed with the last flag set to
                        // true.
                        for (TreeNode<MovimentoRisto> childP : m.getChildren()) {
                            totalePrezzi += childP.getValue().getTotale();
                            if (childP.getValue().isModifierType()) {
                                stampaRowWithParams(paramVarianti, childP.getValue(), stpComanda.isStampaPrezzi(), false);
                            } else {
                                if (!childP.getValue().isRowMix())
                                    qtyPezziGlob += childP.getValue().getQty(); //aggiorna il numero di pezzi
                                stampaRowWithParams(paramPietanze, childP.getValue(), stpComanda.isStampaPrezzi());
                                for (TreeNode<MovimentoRisto> child : childP.getChildren()) {
                                    totalePrezzi += child.getValue().getTotale();
                                    stampaRowWithParams(paramVarianti, child.getValue(), stpComanda.isStampaPrezzi(), true);
                                }
                            }
                        }
                    }

                    if (stpComanda.isRigaVuota()) {
                        writeTermic.newLine();
                    }
                    turnoPrec = mov.getnTurno();
                }

                // With A_FINE_TURNO, the loop only prints a course summary when the course
                // changes, so the last course's summary is printed here. Lower report ordinals
                // print one overall summary (course -1) instead. Higher ordinals print no summary
                // here.
                if (stpComanda.isRiepilogativa()) {
                    if (stpComanda.getReportTurnoOrdinal() == StpComanda.TypeReportTurno.A_FINE_TURNO.ordinal()) {
                        stampaRiepilogo(movimentiF, catMerc, turnoPrec);
                        riepilogoStampato.put(turnoPrec, false);
                    }

                    if (stpComanda.getReportTurnoOrdinal() < StpComanda.TypeReportTurno.A_FINE_TURNO.ordinal())
                        stampaRiepilogo(movimentiF, catMerc, -1, firstTurno, riepilogoStampato, totalTurni);
                }

                writeTermic.writeDividerLine();
                if (stpComanda.isTotalePrezzi()) {
                    // The label is followed by the total right-aligned in 12 columns, so the line
                    // is 24 characters wide.
                    writeTermic.writeText(String.format(allignStart(12), getString(R.string.totalUpper)) + String.format("%12s", Utils.decimalFormat(totalePrezzi)), D_HEIGHT_PARAMS);
                    writeTermic.writeDividerLine();
                }

                if (elencoCodici != null && !elencoCodici.isEmpty()) {
                    writeTermic.newLine();
                    writeTermic.writeText("Code", new WritePrinterParams(true, Alignment.CENTER));
                    for (PreparazioneCode pc : elencoCodici) {
                        // The loop variable pc hides the cash point field inside this loop.
                        // Descriptions are cut to 35 characters.
                        writeTermic.writeText(Utils.substring(pc.getDescrizione().trim(), 35) + " : " + pc.getNumerazione(), BOLD_PARAMS);
                    }
                }

                writeTermic.newLine();
                paramDataEPezzi = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.DATAEPEZZI);
                if (paramDataEPezzi != null) {
                    // The singular/plural word is chosen on the truncated count, so 1.5 pieces
                    // takes the singular word. Whole counts print without decimals; any fraction
                    // goes through threeDecimalFormat.
                    String pezzi = " " + getString(((int) qtyPezziGlob == 1) ? R.string.pezzoLower : R.string.pezziLower);
                    if (qtyPezziGlob % 1 == 0)
                        pezzi = ((int) qtyPezziGlob) + pezzi;
                    else
                        pezzi = Utils.threeDecimalFormat(qtyPezziGlob) + pezzi;
                    writeTermic.writeText(pezzi, paramDataEPezzi);
                    writeTermic.newLine();
                    stampaCurrentData(writeTermic, paramDataEPezzi);
                }

                writeTermic.setAllignament(Alignment.CENTER);
                writeTermic.printIcon(stpComanda.getKeyLogoPiePagina());
                writeTermic.setAllignament(Alignment.START);

                // The bottom feed adds the printer's own spaceEnd to the layout's value. The paper
                // is cut once per copy.
                writeTermic.newLine(spaceEnd + stpComanda.getSpaceEnd());
                writeTermic.cutPaper(stpComanda.getBeep());

                copie++;
            }
            reply = new TermicReplyPacketData(0, "");
        } catch (IOException e) {
            // An I/O error while writing reports the same code and message as a failed connection.
            reply = new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            reply = new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            // disabilitiamo la connessione
            writeTermic.disableConnection();
        }
        return reply;
    }

    public TermicReplyPacketData stampaComanda(OperatoreAbstract o, Tavolo t, Sala s, int turnoType, long nCopyRoom, long nExit,
            boolean rePrint, CloudOrdini co, boolean forceTavolo, ArrayList<Long> turniAnalizzati) {
        TreeNode<MovimentoRisto> dbMov = dbHandler.getMovimentiRistoByTavoloAndSalaToPrint(t.getId(), s.getId(), turnoType, rePrint);
        return stampaComanda(o, dbMov, t, s, turnoType, nCopyRoom, nExit, co, forceTavolo, turniAnalizzati);
    }

    /**
     * This overload reads the movements for the table, room and course type from the database;
     * rePrint is passed through to that query.
     */
    public TermicReplyPacketData stampaComanda(OperatoreAbstract o, Tavolo t, Sala s, int turnoType, long nCopyRoom, long nExit,
            boolean rePrint, CloudOrdini co, ArrayList<PreparazioneCode> elencoCodici, boolean forceTavolo, ArrayList<Long> turniAnalizzati) {
        return stampaComanda(o, dbHandler.getMovimentiRistoByTavoloAndSalaToPrint(t.getId(), s.getId(), turnoType, rePrint), t, s, turnoType, nCopyRoom, nExit, co, elencoCodici, forceTavolo, turniAnalizzati);
    }

    // creazione delle righe da stampare
    private void createRowToPrint(final TreeNode<MovimentoRisto> res, TreeNode<MovimentoRisto> movimenti, TreeNode<MovimentoRisto> movimentiF, LinkedList<CategoriaMerceologica> catMerc, ArrayList<Long> turniAnalizzati, int idZona) {
        createRowToPrint(res, movimenti, movimentiF, catMerc, turniAnalizzati, true, idZona);
    }
}
