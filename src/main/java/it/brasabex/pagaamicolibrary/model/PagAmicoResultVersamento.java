/*
 * Wraps a refill reply; the caller gives the command name, passed before the result code.
 */
package it.brasabex.pagaamicolibrary.model;

import org.json.JSONObject;

/**
 * End of a refill (FR).
 */
public class PagAmicoResultVersamento extends PagAmicoResultAbstract {
    public PagAmicoResultVersamento(JSONObject jsonObject, String type, int error) {
        super(jsonObject, error, type);
    }
}
