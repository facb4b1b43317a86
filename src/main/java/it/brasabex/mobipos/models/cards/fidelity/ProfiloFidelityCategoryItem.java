/*
 * Read-only rule tying a merchandise category to a loyalty profile by id. It holds a prendiPunti
 * and spendiEuro pair that mirrors the profile-wide pair in ProfiloFidelity. Every field is set
 * once in the constructor and exposed through a getter.
 */
package it.brasabex.mobipos.models.cards.fidelity;

public class ProfiloFidelityCategoryItem {
    private final int id;
    private final int prendiPunti;
    private final double spendiEuro;
    private final int idCategoriaMerceologica;
    private final int idProfiloFidelity;

    public ProfiloFidelityCategoryItem(int id, int prendiPunti, double spendiEuro, int idCategoriaMerceologica, int idProfiloFidelity) {
        this.id = id;
        this.prendiPunti = prendiPunti;
        this.spendiEuro = spendiEuro;
        this.idCategoriaMerceologica = idCategoriaMerceologica;
        this.idProfiloFidelity = idProfiloFidelity;
    }

    public int getId() {
        return id;
    }

    public int getPrendiPunti() {
        return prendiPunti;
    }

    public double getSpendiEuro() {
        return spendiEuro;
    }

    public int getIdCategoriaMerceologica() {
        return idCategoriaMerceologica;
    }

    public int getIdProfiloFidelity() {
        return idProfiloFidelity;
    }
}
