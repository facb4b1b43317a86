package it.brasabex.cimalibrary.api;

import it.brasabex.cimalibrary.evalue.ErrorCode;
import it.brasabex.cimalibrary.model.response.CommandFailedResponse;
import it.brasabex.cimalibrary.model.response.DefaultResponse;
import it.brasabex.cimalibrary.protocol.Response;

import org.json.JSONObject;

/**
 * Base of the api clients: turns a reply into a response. An unsuccessful reply becomes a
 * CommandFailedResponse with the error and exception the device sent; a successful one an empty
 * DefaultResponse, which each api replaces with its own parse.
 */
public abstract class CallApi {

    public DefaultResponse handleResponse(Response response) {
        if (response.isSuccessful())
            return new DefaultResponse();
        CommandFailedResponse failed = new CommandFailedResponse().exception(response.body());
        try {
            JSONObject obj = new JSONObject(response.body());
            failed.exception(obj.optString("exception", response.body()));
            if (obj.has("errorDescription"))
                failed.errorDescription(ErrorCode.fromValue(obj.getString("errorDescription")));
        } catch (Exception ignored) {
            // not a JSON body: the body itself is the exception text
        }
        return failed;
    }
}
