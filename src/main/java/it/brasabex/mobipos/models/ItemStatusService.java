/*
 * Models the sync status of one data-update service for display. The name comes from the service
 * type's localized label. getStatus derives OK or ERROR from the last request time, the last
 * update time and an allowed interval, unless an explicit status was stored. Instances are
 * immutable: the JSON constructor reads the stored timestamps and status, and the other
 * constructors start from NOT_EDIT, which means no explicit status.
 */
package it.brasabex.mobipos.models;

import android.content.Context;

import it.brasabex.mobipos.R;
import it.brasabex.utilslibrary.DateController;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemStatusService {

    private final String name;
    private final StatusType statoInterno;
    private final long lastRequest;
    private final long lastUpdate;
    private final long timeRequest;
    private final ServiceType type;

    public ItemStatusService(Context ctx, ServiceType type, int lastRequest, int lastUpdate) {
        // Uses the type's default interval from ServiceType.getTime.
        this(ctx, type, lastRequest, lastUpdate, type.getTime());
    }

    public ItemStatusService(Context ctx, ServiceType type, int lastRequest, int lastUpdate, long time) {
        this.lastRequest = lastRequest;
        this.lastUpdate = lastUpdate;
        this.statoInterno = StatusType.NOT_EDIT;
        this.type = type;
        this.name = type.getName(ctx);
        this.timeRequest = time;
    }

    /**
     * Missing lastRequest or lastUpdate keys default to 0. stato is read as a StatusType ordinal,
     * so 1 gives OK, and a number outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public ItemStatusService(Context ctx, ServiceType type, JSONObject obj, long time) throws JSONException {
        this.lastRequest = obj.has("lastRequest") ? obj.getLong("lastRequest") : 0;
        this.lastUpdate = obj.has("lastUpdate") ? obj.getLong("lastUpdate") : 0;
        this.statoInterno = obj.has("stato") ? StatusType.values()[obj.getInt("stato")] : StatusType.NOT_EDIT;
        this.type = type;
        this.name = type.getName(ctx);
        this.timeRequest = time;
    }

    public String getName() {
        return name;
    }

    public long getLastRequest() {
        return lastRequest;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public long getTimeRequest() {
        return timeRequest;
    }

    public String getTimeRequestFormat(Context ctx) {
        // Splits the interval into whole hours, minutes and seconds, dropping leftover millis and
        // any zero part. For example 3725000 ms gives 1 hour, 2 minutes and 5 seconds, each with
        // its singular or plural label. An interval under one second gives an empty string.
        long totalSeconds = getTimeRequest() / 1000;

        int hour = (int) (totalSeconds / 3600);
        int minute = (int) (totalSeconds / 60 % 60);
        int second = (int) (totalSeconds % 60);
        String message = "";
        if (hour > 0)
            message += hour + " " + ctx.getString(hour == 1 ? R.string.ora : R.string.hour) + " ";
        if (minute > 0)
            message += minute + " " + ctx.getString(minute == 1 ? R.string.minuto : R.string.minuti) + " ";
        if (second > 0)
            message += second + " " + ctx.getString(second == 1 ? R.string.secondo : R.string.secondi);
        return message.trim();
    }

    public String getTimeRequestRemainFormat(long time) {
        long totalSeconds = time / 1000;

        // Uses the same split as getTimeRequestFormat, but for any given duration, and leaves the
        // formatting to DateController; for example 90000 ms passes 0, 1 and 30.
        return DateController.traduceTimeToInternationFormat((int) (totalSeconds / 3600), (int) (totalSeconds / 60 % 60), (int) (totalSeconds % 60)).trim();
    }


    public ServiceType getType() {
        return type;
    }

    public StatusType getStatus() {
        // A stored status other than NOT_EDIT wins, and a service with lastUpdate 0 counts as OK.
        // Otherwise the status is ERROR once lastRequest plus the interval has passed: lastRequest
        // 1000000 with an interval of 300000 turns ERROR from clock time 1300000 ms.
        if (statoInterno.ordinal() != StatusType.NOT_EDIT.ordinal())
            return statoInterno;

        if (lastUpdate == 0)
            return StatusType.OK;

        if (lastRequest + timeRequest <= System.currentTimeMillis())
            return StatusType.ERROR;

        return StatusType.OK;
    }

    public enum StatusType {
        ERROR,
        OK,
        INSYNC, NOT_EDIT,
    }

    public enum ServiceType {
        COMPLETO, INCREMENTALE;

        public String getName(Context ctx) {
            switch (this) {
                case COMPLETO:
                    return ctx.getString(R.string.aggDatiCompleto);
                case INCREMENTALE:
                    return ctx.getString(R.string.aggDatiIncrementale);
            }
            return "";
        }

        public long getTime() {
            switch (this) {
                case COMPLETO:
                case INCREMENTALE:
                    // Both types share the same default interval of 300000 ms, which is 5 minutes.
                    return 5 * 60 * 1000;
            }
            return 0;
        }

        public String getNameJson() {
            switch (this) {
                case COMPLETO:
                    return "completo";
                case INCREMENTALE:
                    return "incrementale";
            }
            return "";
        }
    }
}
