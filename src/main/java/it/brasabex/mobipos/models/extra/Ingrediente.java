/*
 * Models an ingredient extra that adds nothing to ExtraAbstract and only forwards its id and
 * description.
 */
package it.brasabex.mobipos.models.extra;

public class Ingrediente extends ExtraAbstract {

    public Ingrediente(long id, String descrizione) {
        super(id, descrizione);
    }

}
