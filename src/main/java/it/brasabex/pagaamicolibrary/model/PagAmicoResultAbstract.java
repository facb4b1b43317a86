package it.brasabex.pagaamicolibrary.model;

import org.json.JSONObject;

/**
 * A reply of the PagAmico device: result (0 ok, -1 error, 10 in progress), the device error
 * code, its error list (drawer states) and the command it answers.
 */
public abstract class PagAmicoResultAbstract {
    private final int result;
    private final String errorCode;
    private final String errorList;
    private final String operation;

    protected PagAmicoResultAbstract(JSONObject jsonObject, int result, String operation) {
        this.result = result;
        this.errorCode = jsonObject.optString(Parser.ERROR_CODE);
        this.errorList = jsonObject.optString(Parser.ERROR_LIST);
        this.operation = operation;
    }

    public int getResult() {
        return result;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorList() {
        return errorList;
    }

    public String getOperation() {
        return operation;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{result=" + result + ", errorCode=" + errorCode + ", errorList=" + errorList + ", operation=" + operation + "}";
    }
}
