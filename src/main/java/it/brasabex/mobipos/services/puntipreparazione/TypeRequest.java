package it.brasabex.mobipos.services.puntipreparazione;

/**
 * The requests a preparation point sends to the till (Header.TypeOfRequest): a session token, the
 * data it prepares from, a container read and locked, a container written back and unlocked.
 */
public enum TypeRequest {
    TOKEN(1), SYNC(2), GETANDLOCK(3), SENDANDUNLOCK(4), UNKNOWN(0);

    private final int code;

    TypeRequest(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static TypeRequest getType(int code) {
        for (TypeRequest type : values())
            if (type.code == code)
                return type;
        return UNKNOWN;
    }
}
