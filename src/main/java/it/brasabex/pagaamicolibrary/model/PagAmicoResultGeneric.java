package it.brasabex.pagaamicolibrary.model;

import org.json.JSONObject;

/**
 * Reply to a command that returns only its outcome (AF, BT, AZ2).
 */
public class PagAmicoResultGeneric extends PagAmicoResultAbstract {
    public PagAmicoResultGeneric(JSONObject jsonObject, int error, String type) {
        super(jsonObject, error, type);
    }
}
