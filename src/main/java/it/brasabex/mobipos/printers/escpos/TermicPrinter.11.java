package it.brasabex.mobipos.printers.escpos;

import android.util.SparseBooleanArray;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.CategoriaMerceologica;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.utils.TreeNode;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Builds the content of an order ticket and writes it through IWriteTermic, splitting movements
 * between the printed part and the summary part.
 */
public class TermicPrinter {

    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams B_H_CENTER_PARAMS = new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER);

    private final IWriteTermic writeTermic;
    private final PuntoCassa pc;
    private final PuntoVendita pv;
    private final DBHandler dbHandler;

    private final StpComanda stpComanda;

    @SuppressWarnings("unchecked")
    private void createRowToPrint(TreeNode<MovimentoRisto> radice, TreeNode<MovimentoRisto> stampaNodo,
                                  TreeNode<MovimentoRisto> riepilogoNodo, LinkedList<CategoriaMerceologica> categorie,
                                  ArrayList<Long> idsStampabili, boolean bForceAll, int turno) {
        TreeNode<MovimentoRisto> sourceNode;
        if(radice.getValue() == null){
            sourceNode = radice;
        } else {
            sourceNode = new TreeNode<>(radice);
        }
        for (TreeNode<MovimentoRisto> movimento : sourceNode.getChildren()) {
            // Only ME is handled in this branch, so a type that is not P, PR or ME reaches neither
            // stampaNodo nor riepilogoNodo.
            if (!movimento.getValue().getTipo().equalsIgnoreCase("P") && !movimento.getValue().getTipo().equalsIgnoreCase("PR")) {//ciclo i prodotti del menù
                if (movimento.getValue().getTipo().equalsIgnoreCase("ME")) {
                    // Separate nodes for the print side and the summary side, so the same menu can
                    // contribute products to both.
                    TreeNode<MovimentoRisto> nodo = new TreeNode<>(new MovimentoRisto(movimento.getValue()), null);
                    TreeNode<MovimentoRisto> nodoRiepilogoMenu = new TreeNode<>(new MovimentoRisto(movimento.getValue()), null);
                    for (TreeNode<MovimentoRisto> prodotto : movimento.getChildren()) {
                        // Modifiers always take the else branch and so always follow the printed
                        // side of the menu.
                        if (!prodotto.getValue().isModifierType() && !dbHandler.canPrintProduct(prodotto.getValue().getIdProdotto(), stpComanda.getId(), idsStampabili, turno)) {//prodotto del menu non stampabile: eventuale riepilogo
                            if (riepilogoNodo != null && stpComanda.isRiepilogativa() && (prodotto.getValue().isModifierType() || dbHandler.canPrintRiepilogoProduct(prodotto.getValue().getIdProdotto(), stpComanda.getId()))) {
                                // When the product turn differs from the current group, the group
                                // is flushed and a new one starts with that turn. If turns
                                // alternate, for example 1, 2, 1, one menu yields three groups.
                                if (prodotto.getValue().getnTurno() != nodoRiepilogoMenu.getValue().getnTurno()) {
                                    if (!nodoRiepilogoMenu.getChildren().isEmpty()) {
                                        // A group holding only modifiers is dropped.
                                        if (nodoRiepilogoMenu.getChildren().stream().anyMatch(movimentoRistoTreeNode -> !movimentoRistoTreeNode.getValue().isModifierType())) {
                                            nodoRiepilogoMenu.getChildren().sort(new MovimentoRisto.TipoTreeComparator());
                                            riepilogoNodo.addChild(nodoRiepilogoMenu);
                                        }
                                    }
                                    MovimentoRisto mr = new MovimentoRisto(movimento.getValue());
                                    mr.setnTurno(prodotto.getValue().getnTurno());
                                    nodoRiepilogoMenu = new TreeNode<>(mr, null);
                                }
                                // The product node itself is attached, not a copy, so its modifier
                                // children come along.
                                nodoRiepilogoMenu.addChild(prodotto);
                                //Aggiunta / modifica categoria merceologica
                                if (categorie != null && stpComanda.getTipoRiepilogo() == 1 && prodotto.getValue().getIdProdotto() != 0) {
                                    CategoriaMerceologica cm = dbHandler.getCategoriaMerceologicaByMov(prodotto.getValue());
                                    if(cm != null) {
                                        CategoriaMerceologica cmCompare = categorie.stream().filter(res -> cm.getId() == res.getId() && res.getTurno() == cm.getTurno()).findFirst().orElse(null);
                                        if (cmCompare != null) {
                                            cmCompare.increaseQty(cm.getQty());
                                        } else {
                                            categorie.add(cm);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Printed menu products are split by turn only when bForceAll is set.
                            // Otherwise they all stay in one node under the menu turn.
                            if(bForceAll && prodotto.getValue().getnTurno() != nodo.getValue().getnTurno()){
                                if(!nodo.getChildren().isEmpty()){
                                    if(nodo.getChildren().stream().anyMatch(movimentoRistoTreeNode -> !movimentoRistoTreeNode.getValue().isModifierType())){
                                        nodo.getChildren().sort(new MovimentoRisto.TipoTreeComparator());
                                        stampaNodo.addChild(nodo);
                                    }
                                }
                                MovimentoRisto mr = new MovimentoRisto(movimento.getValue());
                                mr.setnTurno(prodotto.getValue().getnTurno());
                                nodo = new TreeNode<>(mr, null);
                            }
                            nodo.addChild(prodotto);
                        }
                    }
                    // Flushes the last open groups, which the loop only closes on a turn change.
                    if(!nodo.getChildren().isEmpty()){
                        if(nodo.getChildren().stream().anyMatch(movimentoRistoTreeNode -> !movimentoRistoTreeNode.getValue().isModifierType())){
                            nodo.getChildren().sort(new MovimentoRisto.TipoTreeComparator());
                            stampaNodo.addChild(nodo);
                        }
                    }
                    if (riepilogoNodo != null) {
                        if (!nodoRiepilogoMenu.getChildren().isEmpty()) {
                            if (nodoRiepilogoMenu.getChildren().stream().anyMatch(movimentoRistoTreeNode -> !movimentoRistoTreeNode.getValue().isModifierType())) {
                                nodoRiepilogoMenu.getChildren().sort(new MovimentoRisto.TipoTreeComparator());
                                riepilogoNodo.addChild(nodoRiepilogoMenu);
                            }
                        }
                    }
                }
            } else {
                if (dbHandler.canPrintProduct(movimento.getValue().getIdProdotto(), stpComanda.getId(), idsStampabili, turno)) {
                    // Adds the same node, shared with the source tree.
                    stampaNodo.addChild(movimento);//Prodotti stampabili
                } else if (riepilogoNodo != null && stpComanda.isRiepilogativa() && dbHandler.canPrintRiepilogoProduct(movimento.getValue().getIdProdotto(), stpComanda.getId())) {
                    riepilogoNodo.addChild(movimento);
                    if (categorie != null && stpComanda.getTipoRiepilogo() == 1 && movimento.getValue().getIdProdotto() != 0) {
                        CategoriaMerceologica cm = dbHandler.getCategoriaMerceologicaByMov(movimento.getValue());
                        if(cm != null) {
                            CategoriaMerceologica cmCompare = categorie.stream().filter(res -> cm.getId() == res.getId() && res.getTurno() == cm.getTurno()).findFirst().orElse(null);
                            if (cmCompare != null) {
                                cmCompare.increaseQty(cm.getQty());
                            } else {
                                categorie.add(cm);
                            }
                        }
                    }
                }
            }
        }

        // The turn headings in stampaRiepilogo are written whenever the turn differs from the
        // previous entry, so entries must be grouped by turn or a heading repeats.
        stampaNodo.getChildren().sort(new MovimentoRisto.TurnoTreeComparator());
        if(riepilogoNodo != null) riepilogoNodo.getChildren().sort(new MovimentoRisto.TurnoTreeComparator());
        if(categorie != null) categorie.sort(new CategoriaMerceologica.TurnoComparator());
    }

    private void stampaRiepilogo(TreeNode<MovimentoRisto> nodoRiepilogo, LinkedList<CategoriaMerceologica> categorie, int turno) throws Exception{
        // An empty array with -1 never matches the size check, and a missing key reads as true, so
        // every turn is allowed.
        stampaRiepilogo(nodoRiepilogo, categorie, turno, false, new SparseBooleanArray(), -1);
    }

    private void stampaRiepilogo(TreeNode<MovimentoRisto> nodoRiepilogo, LinkedList<CategoriaMerceologica> categorie,
                                 int turno, boolean bForceAll, SparseBooleanArray bTurnoRiepilogo, int iNElements) throws Exception{
        // A null categorie suppresses the summary even for summary type 0, which reads only the
        // tree.
        if(nodoRiepilogo == null || categorie == null || (bTurnoRiepilogo.size() == iNElements) || (nodoRiepilogo.isEmpty() && categorie.isEmpty()))
            return;
        int lastTurno = -1;
        // turno -1 means all turns. The title is printed only in that case.
        if (turno == -1) {
            writeTermic.writeText(getString(R.string.prRiepilogo), B_H_CENTER_PARAMS);
            writeTermic.writeDividerLine();
        }
        // Type 0 prints movement lines from the tree. Any other value prints categories, which
        // createRowToPrint fills only for type 1.
        if(stpComanda.getTipoRiepilogo() == 0){
            if(!nodoRiepilogo.isEmpty()) {
                writeTermic.newLine();
                for (TreeNode<MovimentoRisto> movimento : nodoRiepilogo.getChildren()) {//scorro il primo livello dei movimenti
                    MovimentoRisto mr = movimento.getValue();
                    // With a given turn, other turns and turns mapped to false in bTurnoRiepilogo
                    // are skipped.
                    if (turno != -1 && (turno != mr.getnTurno() || !bTurnoRiepilogo.get(mr.getnTurno(), true)))//Con turno indicato considero solo quel turno
                        continue;
                    // Turn 0 gets its own heading text. Other turns get a text followed by the
                    // number, for example turn 2 gives the text plus " 2".
                    if(turno == -1 && bForceAll && lastTurno != mr.getnTurno()){
                        if(mr.getnTurno() == 0){
                            writeTermic.writeText(pc.getDescrizioneTurnoImmediato(), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                        } else {
                            writeTermic.writeText(pv.getDescrizioneSegueTurnoComanda() + " " + mr.getnTurno(), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                        }
                        lastTurno = mr.getnTurno();
                    }
                    if (mr.getTipo().equalsIgnoreCase("P") || mr.getTipo().equalsIgnoreCase("PR")) {
                        //Altri prodotti stampabili
                        writeTermic.writeText(String.format("%3s", "") + printMovimentoStart(mr, true), NO_PARAMS);
                        for (TreeNode<MovimentoRisto> modifier : movimento.getChildren()) {
                            writeTermic.writeText(String.format("%4s", "") + modifier.getValue().getDescrizioneProdotto());
                        }
                    } else if (mr.getTipo().equalsIgnoreCase("ME")) {
                        writeTermic.writeText(String.format("%3s", "") + printMovimentoStart(mr, true), NO_PARAMS);
                        for (TreeNode<MovimentoRisto> prodotto : movimento.getChildren()) {
                            if (prodotto.getValue().isModifierType()) {
                                writeTermic.writeText(String.format("%4s", "") + prodotto.getValue().getDescrizioneProdotto());
                            } else {
                                writeTermic.writeText(String.format("%4s", "") + printMovimentoStart(prodotto.getValue(), true), NO_PARAMS);
                                for (TreeNode<MovimentoRisto> modifier : prodotto.getChildren()) {
                                    writeTermic.writeText(String.format("%6s", "") + modifier.getValue().getDescrizioneProdotto());
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if(!categorie.isEmpty()){
                writeTermic.newLine();
                for (CategoriaMerceologica mr : categorie) {
                    // This branch ignores bTurnoRiepilogo.
                    if ((turno != -1 && turno != mr.getTurno()))//Con turno indicato considero solo quel turno
                        continue;
                    if(turno == -1 && bForceAll && lastTurno != mr.getTurno()){
                        if(mr.getTurno() == 0){
                            writeTermic.writeText(pc.getDescrizioneTurnoImmediato(), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                        } else {
                            writeTermic.writeText(pv.getDescrizioneSegueTurnoComanda() + " " + mr.getTurno(), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                        }
                        lastTurno = mr.getTurno();
                    }
                    writeTermic.writeText(printMovimentoCategoria(mr));
                }
            }
        }
    }
}
