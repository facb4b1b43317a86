/*
 * Models one row of a printer's payment table as a value object. row, posTipo, codDM,
 * tipoPagamentoNR and seven flags are fixed at construction, while tipoPagamento, both
 * descriptions and flagAttivo can be edited. Flags arrive as integers and are kept as booleans,
 * and bit turns them back into 1 or 0 for copy and for the string getters. copy gives a separate
 * row that equals the source, so an edited row can be compared with an untouched one through
 * equals.
 */
package it.brasabex.mobipos.models.axon;

import java.util.Objects;

/**
 * Una riga della tabella pagamenti della stampante Axon (righe 1-20): descrizioni, tipo di
 * pagamento associato, codice DM, tipo NR e POS, e gli otto flag delle proprietà (attivo per
 * primo).
 */
public class AxonPagamento {
    private final int row;
    private int tipoPagamento;
    private final int posTipo;
    private final int codDM;
    private String descrizione;
    private String descrizioneBreve;
    /**
     * Only flag1 has a boolean getter; flag2 to flag7 can be read only as "1" or "0" strings.
     */
    private final boolean flag1, flag2, flag3, flag4, flag5, flag6, flag7;
    private final int tipoPagamentoNR;
    private boolean flagAttivo;

    public AxonPagamento(int row, int tipoPagamento, int posTipo, int codDM, String descrizione, String descrizioneBreve,
                         int flag1, int flag2, int flag3, int flag4, int flag5, int flag6, int flag7,
                         int tipoPagamentoNR, int flagAttivo) {
        this.row = row;
        this.tipoPagamento = tipoPagamento;
        this.posTipo = posTipo;
        this.codDM = codDM;
        this.descrizione = descrizione;
        this.descrizioneBreve = descrizioneBreve;
        // Only the exact value 1 counts as set; 0 or any other integer stores false, so a 2 passed
        // in reads back through bit as 0.
        this.flag1 = flag1 == 1;
        this.flag2 = flag2 == 1;
        this.flag3 = flag3 == 1;
        this.flag4 = flag4 == 1;
        this.flag5 = flag5 == 1;
        this.flag6 = flag6 == 1;
        this.flag7 = flag7 == 1;
        this.tipoPagamentoNR = tipoPagamentoNR;
        this.flagAttivo = flagAttivo == 1;
    }

    /**
     * Sends every field back through the constructor, re-encoding the booleans with bit. The
     * result equals this row, but later setter calls on either object do not affect the other.
     */
    public AxonPagamento copy() {
        return new AxonPagamento(row, tipoPagamento, posTipo, codDM, descrizione, descrizioneBreve, bit(flag1), bit(flag2), bit(flag3),
                bit(flag4), bit(flag5), bit(flag6), bit(flag7), tipoPagamentoNR, bit(flagAttivo));
    }

    private static int bit(boolean flag) {
        return flag ? 1 : 0;
    }

    public int getRow() {
        return row;
    }

    public int getTipoPagamento() {
        return tipoPagamento;
    }

    /**
     * Il tipo di pagamento associato (4 = ticket).
     */
    public int getPagamento() {
        return tipoPagamento;
    }

    public void setTipoPagamento(int tipoPagamento) {
        this.tipoPagamento = tipoPagamento;
    }

    public int getPosTipo() {
        return posTipo;
    }

    public int getCodDM() {
        return codDM;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getDescrizioneBreve() {
        return descrizioneBreve;
    }

    public void setDescrizioneBreve(String descrizioneBreve) {
        this.descrizioneBreve = descrizioneBreve;
    }

    public int getTipoPagamentoNR() {
        return tipoPagamentoNR;
    }

    public boolean isFlagAttivo() {
        return flagAttivo;
    }

    public void setFlagAttivo(boolean flagAttivo) {
        this.flagAttivo = flagAttivo;
    }

    public boolean isFlag1() {
        return flag1;
    }

    /**
     * Each of these getters turns a flag into "1" or "0", the same integer encoding the
     * constructor takes.
     */
    public String isFlagAttivoToString() {
        return String.valueOf(bit(flagAttivo));
    }

    public String isFlag1ToString() {
        return String.valueOf(bit(flag1));
    }

    public String isFlag2ToString() {
        return String.valueOf(bit(flag2));
    }

    public String isFlag3ToString() {
        return String.valueOf(bit(flag3));
    }

    public String isFlag4ToString() {
        return String.valueOf(bit(flag4));
    }

    public String isFlag5ToString() {
        return String.valueOf(bit(flag5));
    }

    public String isFlag6ToString() {
        return String.valueOf(bit(flag6));
    }

    public String isFlag7ToString() {
        return String.valueOf(bit(flag7));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AxonPagamento)) return false;
        AxonPagamento that = (AxonPagamento) o;
        // Compares every field, the editable ones included, so changing tipoPagamento, a
        // description or flagAttivo makes a row differ from its copy.
        return row == that.row && tipoPagamento == that.tipoPagamento && posTipo == that.posTipo && codDM == that.codDM
                && flag1 == that.flag1 && flag2 == that.flag2 && flag3 == that.flag3 && flag4 == that.flag4
                && flag5 == that.flag5 && flag6 == that.flag6 && flag7 == that.flag7
                && tipoPagamentoNR == that.tipoPagamentoNR && flagAttivo == that.flagAttivo
                && Objects.equals(descrizione, that.descrizione) && Objects.equals(descrizioneBreve, that.descrizioneBreve);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, so equal rows always get equal
        // hashes. tipoPagamento and both descriptions can change through setters, and the hash
        // changes with them, so a row should be edited only while it is outside hashed
        // collections.
        return Objects.hash(row, tipoPagamento, descrizione, descrizioneBreve);
    }
}
