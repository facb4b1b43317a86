/*
 * Wraps the device's status reply, tagged with the ST command and the given result.
 */
package it.brasabex.pagaamicolibrary.model;

import org.json.JSONObject;

/**
 * Status of the device (ST).
 */
public class PagAmicoResultSituazione extends PagAmicoResultAbstract {
    public PagAmicoResultSituazione(JSONObject jsonObject, int error) {
        super(jsonObject, error, "ST");
    }
}
