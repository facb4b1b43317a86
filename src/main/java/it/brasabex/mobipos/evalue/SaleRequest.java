/*
 * Request constants, each holding a numeric code, with getType mapping a code back to its
 * constant.
 */
package it.brasabex.mobipos.evalue;

public enum SaleRequest {
    GET_TOKEN(10),
    DISABLE_CASSA(11),
    ACTIVE_CASSA(12),
    RESET_CASSA(13),
    GET_TAVOLO(20),
    GET_ALL_TAVOLO_MOV(25),
    UPDATE_TAVOLI(30),
    UPDATE_ALL_TAVOLI(35),
    UPDATE_UI_SALE(40),
    GET_ALL_STATI(45),
    GET_ALL_ASPORTO(50),
    GET_ALL_ASPORTO_MOV(55),
    DELETE_ASPORTO(60),
    UPDATE_STATO_ASPORTO(65);

    private final int req;

    SaleRequest(int req) {
        this.req = req;
    }

    public int getReq() {
        return req;
    }

    public static SaleRequest getType(int req) {
        for (SaleRequest e : SaleRequest.values()) {
            if (e.getReq() == req) {
                return e;
            }
        }
        // Unmatched codes, such as 15, return GET_TOKEN, so they cannot be told apart from a real
        // code 10.
        return GET_TOKEN; // default
    }
}
