package it.brasabex.mobipos.printers.escpos;

import android.content.Context;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.configurazione.printers.LayoutTestoStp;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cameriere;
import it.brasabex.mobipos.models.users.OperatoreAbstract;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Prints kitchen order tickets on an ESC/POS thermal printer through IWriteTermic. Each method
 * connects, writes one ticket, cuts the paper and disconnects in finally.
 */
public class TermicPrinter {

    private final Context mContext;
    private final DBHandler dbHandler;
    private final PuntoVendita pv;
    private final IWriteTermic writeTermic;
    private final PuntoCassa pc;
    private final
    StpComanda stpComanda;
    private final int dimensioneChar;
    private final int spaceEnd;

    /**
     * Stampa la comanda di una pietanza modificata; con quantita' negativa stampa l'annullo.
     *
     * @return the termic reply packet data
     */
    public TermicReplyPacketData stampaEditPietanza(OperatoreAbstract operatore, Tavolo tavolo, Sala sala, int numeroConto, long idMovimento, long idComanda, double qta, ArrayList<Long> idVarianti, int filtroTurno) {
        String messageError;
        String message;
        TreeNode<MovimentoRisto> root;
        TreeNode<MovimentoRisto> movRisto;
        TermicReplyPacketData ris;
        boolean segueTurno;
        try {
            // This sets the account number on the caller's Tavolo object, not on a copy.
            tavolo.setnConto(numeroConto);
            boolean cashier = false;
            root = new TreeNode<>();
            movRisto = dbHandler.getMovimentBy(idMovimento);
            segueTurno = dbHandler.haveTurni(tavolo);
            createRowToPrint(movRisto, root, null, null, idVarianti, filtroTurno);
            // This check runs before connecting, so an empty selection never reaches the printer.
            if (root.isEmpty()) {
                /*NESSUN MOVIMENTO DA STAMPARE*/
                return new TermicReplyPacketData(-4, getString(R.string.noMovToPrint));
            }
            if (writeTermic.connection()) {
                // -1 makes the first row print a turn header whenever turns are in use, unless a
                // turn is itself -1.
                int turnoPrecedente = -1;

                writeTermic.newLine();
                /***PRINT INTESTAZIONE COMANDA*****************************************/
                if (qta > 0) {
                    String numeroComStr = "";
                    if (stpComanda.isStampaNumeroComanda()) {
                        // An idComanda of 0 is treated as having no number to show.
                        numeroComStr = (idComanda != 0 ? " " + idComanda : "");
                    }
                    writeTermic.writeText(getString(R.string.prComanda) + numeroComStr, new WritePrinterParams(true, true, true, WritePrinterParams.Alignment.CENTER));
                } else {
                    writeTermic.writeText(Utils.centerString(getString(R.string.prCancelPietanza), dimensioneChar), new WritePrinterParams(true, true, false, false, true, WritePrinterParams.Alignment.CENTER));
                }

                writeTermic.newLine();
                writeTermic.writeDividerLine();

                /** PRINT SALA E TAVOLO */
                printInfoTavolo(null, tavolo, sala, numeroConto, 0, stpComanda.getWriteParam(LayoutTestoStp.TestoValue.SALAETAV));

                /*STAMPA OPERATORE*/
                WritePrinterParams writePrinterCameriere = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.OPERATORI);
                if (writePrinterCameriere != null && operatore != null) {
                    if (operatore instanceof Cameriere)
                        writeTermic.writeText(getString(R.string.prCameriere) + operatore.getNominativo(), writePrinterCameriere);
                    else
                        writeTermic.writeText(getString(R.string.prCashier) + operatore.getNominativo(), writePrinterCameriere);
                    // The flag means an operator line was written, whether waiter or cashier. It
                    // decides the divider below.
                    cashier = true;
                }
                if (cashier) {
                    writeTermic.writeDividerLine();
                }
                /*FINE STAMPA OPERATORE*/
                /**
                 * PIETANZE E VARIANTI
                 */

                WritePrinterParams writePrinterPietanza = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.PIETANZE);
                WritePrinterParams writePrinterVariante = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.VARECOM);
                WritePrinterParams writePrinterTurno = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.TURNO);
                for (TreeNode<MovimentoRisto> r : root.getChildren()) {
                    MovimentoRisto mov = r.getValue();

                    //STAMPA TURNO
                    if (segueTurno && turnoPrecedente != mov.getnTurno()) {
                        writeTermic.newLine();
                        if (mov.getnTurno() == 0) {
                            writeTermic.writeText(pc.getDescrizioneTurnoImmediato(), writePrinterTurno);
                        } else
                            writeTermic.writeText(pv.getDescrizioneSegueTurnoComanda() + " " + mov.getnTurno(), writePrinterTurno);
                        writeTermic.newLine();
                    }

                    // Read the stored quantity before updateQty overwrites it. It is the divisor
                    // used to scale menu items and their variants.
                    double qtaFromDatabase = mov.getQty();
                    // The sign of qta only chooses between the order and cancellation banners.
                    // Every printed quantity uses its absolute value.
                    mov.updateQty(Math.abs(qta));
                    // Only P and PR (dish with variants) and ME (menu) rows are printed. Other
                    // types print nothing but still update turnoPrecedente.
                    if (mov.getTipo().equalsIgnoreCase("P") || mov.getTipo().equalsIgnoreCase("PR")) {
                        stampaRowWithParams(writePrinterPietanza, mov, stpComanda.isStampaPrezzi()); //STAMPA LA PIETANZA
                        for (TreeNode<MovimentoRisto> p : r.getChildren()) { //STAMPA LE VARIANTI
                            // Dish variants and menu modifiers take the edited quantity as is,
                            // with no scaling.
                            p.getValue().updateQty(Math.abs(qta));
                            stampaRowWithParams(writePrinterVariante, p.getValue(), stpComanda.isStampaPrezzi(), false);
                        }
                    } else {
                        if (mov.getTipo().equalsIgnoreCase("ME")) {
                            stampaRowWithParams(writePrinterPietanza, mov, stpComanda.isStampaPrezzi()); //STAMPA IL MENU

                            for (TreeNode<MovimentoRisto> pietMenu : r.getChildren()) { //STAMPA LE PIETANZE DEL MENU
                                if (pietMenu.getValue().isModifierType()) {
                                    pietMenu.getValue().updateQty(Math.abs(qta));
                                    stampaRowWithParams(writePrinterVariante, pietMenu.getValue(), stpComanda.isStampaPrezzi(), false);
                                } else {
                                    // Menu items scale with the edited quantity rather than taking
                                    // it directly. Per-menu amount is stored qty divided by the
                                    // menu's stored qty, then times |qta|. Example: menu stored as
                                    // 2 with an item at 4 gives 2 per menu, so editing to 3 prints
                                    // 6.
                                    pietMenu.getValue().updateQty(pietMenu.getValue().getQty() / qtaFromDatabase * Math.abs(qta));
                                    stampaRowWithParams(writePrinterVariante, pietMenu.getValue(), stpComanda.isStampaPrezzi(), false); //STAMPA LA PIETANZA DEL MENU
                                    for (TreeNode<MovimentoRisto> var : pietMenu.getChildren()) { //STAMPA LE VARIANTI DELLE PIETANZE DEL MENU
                                        // Variants of a menu item scale by the menu's stored
                                        // quantity, just like their parent item.
                                        var.getValue().updateQty(var.getValue().getQty() / qtaFromDatabase * Math.abs(qta));
                                        stampaRowWithParams(writePrinterVariante, var.getValue(), stpComanda.isStampaPrezzi(), true);
                                    }
                                }
                            }
                        }
                    }
                    // A header appears only when the turn changes from the previous row. A turn
                    // that comes back after another one gets a second header.
                    turnoPrecedente = mov.getnTurno();
                }

                writeTermic.writeDividerLine();
                /*DATA E NUMERO PEZZI*/
                WritePrinterParams writePrinterPezziData = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.DATAEPEZZI);
                if (writePrinterPezziData != null) {
                    writeTermic.newLine();
                    stampaCurrentData(writeTermic, writePrinterPezziData);
                }

                //FINE STAMPA

                writeTermic.newLine();
                if (qta < 0) {
                    // Negative quantities repeat the cancellation banner at the foot of the
                    // ticket.
                    writeTermic.writeText(Utils.centerString(getString(R.string.prCancelPietanza), dimensioneChar), new WritePrinterParams(true, true, false, false, true, WritePrinterParams.Alignment.CENTER));
                }

                writeTermic.newLine();
                // spaceEnd extra lines are fed before the paper is cut.
                writeTermic.newLine(spaceEnd);
                writeTermic.cutPaper();

                return new TermicReplyPacketData(0, "");
            } else {
                /*RITORNO COME KO*/
                message = mContext.getString(R.string.p_08);
                return new TermicReplyPacketData(-3, message);
            }
        } catch (IOException e) {
            /*RITORNO COME KO*/
            message = mContext.getString(R.string.p_08);
            return new TermicReplyPacketData(-3, message);
        } catch (Exception e) {
            /*RITORNO COME KO*/
            messageError = mContext.getString(R.string.errorExceptionMsg, e.getMessage());
            ris = new TermicReplyPacketData(-2, messageError);
        } finally {
            // This runs on every exit, including the -4 early return where no connection was
            // opened. Codes returned: 0 printed, -2 unexpected exception, -3 printer unreachable
            // or IOException, -4 nothing to print.
            if (writeTermic != null) {
                writeTermic.disableConnection();
            }
        }
        // ris is assigned only in the generic catch. Every other path has already returned.
        return ris;
    }

    /**
     * Prints a cancellation ticket for one movement and its selected variants, with quantities as
     * stored. The cancellation banner appears at both top and bottom. Return codes match
     * stampaEditPietanza.
     */
    public TermicReplyPacketData stampaAnnulloPietanza(OperatoreAbstract operatore, Tavolo tavolo, Sala sala, int numeroConto, long idMovimento, ArrayList<Long> idVarianti, int filtroTurno) {
        String message;
        TreeNode<MovimentoRisto> root;
        TreeNode<MovimentoRisto> movRisto;
        TermicReplyPacketData ris;
        boolean segueTurno;
        try {
            tavolo.setnConto(numeroConto);

            boolean cashier = false;

            root = new TreeNode<>();
            movRisto = dbHandler.getMovimentBy(idMovimento);
            segueTurno = dbHandler.haveTurni(tavolo);
            createRowToPrint(movRisto, root, null, null, idVarianti, filtroTurno);


            // Grouping happens only on the cancellation ticket and replaces root. The empty check
            // below therefore sees the grouped tree.
            if (stpComanda.isRaggruppaPietanze()) {
                root = MobiposController.raggruppaMovimentiVariantiETurno(root);
            }


            // Checked after grouping and before connecting, so nothing is opened when there is
            // nothing to print.
            if (root.isEmpty()) {
                /*NESSUN MOVIMENTO DA STAMPARE*/
                return new TermicReplyPacketData(-4, getString(R.string.noMovToPrint));
            }
            if (writeTermic.connection()) {
                int turnoPrecedente = -1;
                writeTermic.newLine();
                writeTermic.writeText(Utils.centerString(getString(R.string.prCancelPietanza), dimensioneChar), new WritePrinterParams(true, true, false, false, true, WritePrinterParams.Alignment.CENTER));

                writeTermic.newLine();
                writeTermic.writeDividerLine();

                /** PRINT SALA E TAVOLO */
                printInfoTavolo(null, tavolo, sala, numeroConto, 0, stpComanda.getWriteParam(LayoutTestoStp.TestoValue.SALAETAV));

                /*STAMPA OPERATORE*/
                WritePrinterParams writePrinterCameriere = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.OPERATORI);
                if (writePrinterCameriere != null && operatore != null) {
                    if (operatore instanceof Cameriere)
                        writeTermic.writeText(getString(R.string.prCameriere) + operatore.getNominativo(), writePrinterCameriere);
                    else
                        writeTermic.writeText(getString(R.string.prCashier) + operatore.getNominativo(), writePrinterCameriere);
                    cashier = true;
                }
                if (cashier) {
                    writeTermic.writeDividerLine();
                }
                /*FINE STAMPA OPERATORE*/
                /**
                 * PIETANZE E VARIANTI
                 */
                WritePrinterParams writePrinterPietanza = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.PIETANZE);
                WritePrinterParams writePrinterVariante = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.VARECOM);
                WritePrinterParams writePrinterTurno = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.TURNO);
                for (TreeNode<MovimentoRisto> r : root.getChildren()) {

                    MovimentoRisto mov = r.getValue();

                    // Same turn-header rule as the edit ticket: printed only when turns are in use
                    // and the turn differs from the previous row.
                    if (turnoPrecedente != mov.getnTurno() && segueTurno) {
                        writeTermic.newLine();
                        if (mov.getnTurno() == 0) {
                            writeTermic.writeText(pc.getDescrizioneTurnoImmediato(), writePrinterTurno);
                        } else
                            writeTermic.writeText(pv.getDescrizioneSegueTurnoComanda() + " " + mov.getnTurno(), writePrinterTurno);
                        writeTermic.newLine();
                    }

                    if (mov.getTipo().equalsIgnoreCase("P") || mov.getTipo().equalsIgnoreCase("PR")) {
                        stampaRowWithParams(writePrinterPietanza, mov, stpComanda.isStampaPrezzi()); //STAMPA LA PIETANZA
                        for (TreeNode<MovimentoRisto> p : r.getChildren()) { //STAMPA LE VARIANTI
                            stampaRowWithParams(writePrinterVariante, p.getValue(), stpComanda.isStampaPrezzi(), false);
                        }
                    } else {
                        if (mov.getTipo().equalsIgnoreCase("ME")) {
                            stampaRowWithParams(writePrinterPietanza, mov, stpComanda.isStampaPrezzi()); //STAMPA IL MENU
                            for (TreeNode<MovimentoRisto> pietMenu : r.getChildren()) { //STAMPA LE PIETANZE DEL MENU
                                if (pietMenu.getValue().isModifierType()) {
                                    stampaRowWithParams(writePrinterVariante, pietMenu.getValue(), stpComanda.isStampaPrezzi(), false);
                                } else {
                                    // Here menu items use the dish style. In stampaEditPietanza
                                    // they use the variant style.
                                    stampaRowWithParams(writePrinterPietanza, pietMenu.getValue(), stpComanda.isStampaPrezzi()); //STAMPA LA PIETANZA DEL MENU
                                    for (TreeNode<MovimentoRisto> var : pietMenu.getChildren()) { //STAMPA LE VARIANTI DELLE PIETANZE DEL MENU
                                        stampaRowWithParams(writePrinterVariante, var.getValue(), stpComanda.isStampaPrezzi(), true);
                                    }
                                }
                            }
                        }
                    }
                    // The optional blank line between rows exists only on the cancellation ticket.
                    if (stpComanda.isRigaVuota()) {
                        writeTermic.newLine();
                    }
                    turnoPrecedente = mov.getnTurno();
                }

                writeTermic.writeDividerLine();
                /*DATA E NUMERO PEZZI*/
                WritePrinterParams writePrinterPezziData = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.DATAEPEZZI);
                if (writePrinterPezziData != null) {
                    writeTermic.newLine();
                    stampaCurrentData(writeTermic, writePrinterPezziData);
                }

                writeTermic.newLine();
                writeTermic.writeText(Utils.centerString(getString(R.string.prCancelPietanza), dimensioneChar), new WritePrinterParams(true, true, false, false, true, WritePrinterParams.Alignment.CENTER));
                //FINE STAMPA
                writeTermic.newLine();
                writeTermic.newLine(spaceEnd);
                writeTermic.cutPaper();

                return new TermicReplyPacketData(0, "");
            } else {
                /*RITORNO COME KO*/
                message = mContext.getString(R.string.p_08);
                return new TermicReplyPacketData(-3, message);
            }
        } catch (IOException e) {
            /*RITORNO COME KO*/
            message = mContext.getString(R.string.p_08);
            return new TermicReplyPacketData(-3, message);
        } catch (Exception e) {
            /*RITORNO COME KO*/
            message = mContext.getString(R.string.errorExceptionMsg, e.getMessage());
            ris = new TermicReplyPacketData(-2, message);
        } finally {
            if (writeTermic != null) {
                writeTermic.disableConnection();
            }
        }
        // Reached only from the generic catch. Every other path returns inside the try.
        return ris;
    }

}
