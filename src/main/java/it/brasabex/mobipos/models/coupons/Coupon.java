/*
 * Coupon data with its discount type, value, minimum spend and loyalty scope, built from several
 * JSON shapes or plain values and written back out as JSON. Every constructor chains to the
 * eight-argument one, filling fields it lacks with zero; the fields are final, so a coupon never
 * changes after construction.
 */
package it.brasabex.mobipos.models.coupons;

import android.content.Context;

import it.brasabex.mobipos.R;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Coupon implements Serializable {
    private static final long serialVersionUID = 4332980612194789669L;

    /**
     * Values for fidelizzati, the customer group the coupon applies to.
     */
    public static final int TUTTI = 0;
    public static final int FIDELIZZATI = 1;
    public static final int FIDELIZZATI_CLUSTER = 2;

    /**
     * Values for useType.
     */
    public static final int TIPO_SCONTO_PERCENTUALE = 1;
    public static final int TIPO_SCONTO_VALORE = 2;

    /**
     * Values for oneTimeType; only the constructor that reads one_time and the eight-argument one
     * can set anything other than ONE_TIME_NO.
     */
    public static final int ONE_TIME_NO = 0;
    public static final int ONE_TIME = 1;
    public static final int ONE_TIME_USER = 2;

    /**
     * Any value other than the three constants falls back to the same label as TUTTI.
     */
    public static String getLabelFidelizzati(Context ctx, int fidelizzati) {
        switch (fidelizzati) {
            case Coupon.TUTTI:
                return ctx.getString(R.string.tutti);

            case Coupon.FIDELIZZATI:
                return ctx.getString(R.string.couponFidelitizzati);

            case Coupon.FIDELIZZATI_CLUSTER:
                return ctx.getString(R.string.couponFidelitizzatiCluster);
        }

        return ctx.getString(R.string.tutti);
    }

    private final String coupon;
    private final int useType;
    private final int oneTimeType;
    private final double valore;
    private final double spesaMinima;
    private final long idVenban;
    private final long idVenbanRow;
    private final int fidelizzati;

    /**
     * The code comes from the argument, not the JSON; loyalty is read from "fidelizzati", and both
     * ids stay 0.
     */
    public Coupon(String coupon, JSONObject coup) throws JSONException {
        this(coupon, coup.getInt("tipo"), coup.getInt("one_time"), coup.getDouble("valore"), coup.getDouble("spesa_minima"), 0, 0, coup.getInt("fidelizzati"));
    }

    /**
     * Unlike the previous constructor, this reads the code from "coupon" and loyalty from the
     * singular "fidelizzato", and leaves oneTimeType at 0.
     */
    public Coupon(long idVenban, JSONObject coup) throws JSONException {
        this(coup.getString("coupon"), coup.getInt("tipo"), 0, coup.getDouble("valore"), coup.getDouble("spesa_minima"), idVenban, 0, coup.getInt("fidelizzato"));
    }

    public Coupon(String coupon, int useType, int oneTimeType, double valore, double spesaMinima, long idVenban, long idVenbanRow, int fidelizzati) {
        this.coupon = coupon;
        this.useType = useType;
        this.oneTimeType = oneTimeType;
        this.valore = valore;
        this.spesaMinima = spesaMinima;
        this.idVenban = idVenban;
        this.idVenbanRow = idVenbanRow;
        this.fidelizzati = fidelizzati;
    }

    public Coupon(String coupon, int useType, double valore, double spesaMinima, long idVenban, long idVenbanRow, int fidelizzati) {
        this(coupon, useType, 0, valore, spesaMinima, idVenban, idVenbanRow, fidelizzati);
    }

    /**
     * Reads the code from "codice"; ids and oneTimeType default to 0, and a missing key throws
     * JSONException.
     */
    public Coupon(JSONObject obj) throws JSONException {
        this(obj.getString("codice"), obj.getInt("tipo"), obj.getDouble("valore"), obj.getDouble("spesa_minima"), 0, 0, obj.getInt("fidelizzato"));
    }

    public Coupon(JSONObject obj, long idVenban) throws JSONException {
        this(obj.getString("codice"), obj.getInt("tipo"), obj.getDouble("valore"), obj.getDouble("spesa_minima"), idVenban, 0, obj.getInt("fidelizzato"));
    }

    /**
     * Leaves idVenbanRow and fidelizzati at 0, the latter matching TUTTI.
     */
    public Coupon(String key, int tipo, double valore, double spesaMinima, long idVenban) {
        this(key, tipo, valore, spesaMinima, idVenban, 0, 0);
    }

    public int getUseType() {
        return useType;
    }

    public int getOneTimeType() {
        return oneTimeType;
    }

    public int getFidelizzati() {
        return fidelizzati;
    }

    public double getValore() {
        return valore;
    }

    public double getSpesaMinima() {
        return spesaMinima;
    }

    public String getCoupon() {
        return coupon;
    }

    public long getIdVenban() {
        return idVenban;
    }

    public long getIdVenbanRow() {
        return idVenbanRow;
    }

    /**
     * Uses camelCase keys and leaves out idVenbanRow, oneTimeType and fidelizzati; a failing put
     * is printed and the object is returned with whatever was added before it.
     */
    public JSONObject getJsonObject() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("idVenban", this.idVenban);
            obj.put("couponCode", this.coupon);
            obj.put("valore", this.valore);
            obj.put("tipo", this.useType);
            obj.put("spesaMinima", this.spesaMinima);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Writes snake_case keys that match the names the JSON constructors read for tipo, valore,
     * spesa_minima and fidelizzato; if a put throws, the loop stops and the array holds only the
     * coupons written so far.
     */
    public static JSONArray getCouponArray(ArrayList<Coupon> coupons) {
        JSONArray array = new JSONArray();

        try {
            for (Coupon coupon : coupons) {
                JSONObject obj = new JSONObject();

                obj.put("id_venban", coupon.getIdVenban());
                obj.put("id_venban_row", coupon.getIdVenbanRow());
                obj.put("coupon", coupon.getCoupon());
                obj.put("tipo", coupon.getUseType());
                obj.put("valore", coupon.getValore());

                obj.put("fidelizzato", coupon.fidelizzati);
                obj.put("spesa_minima", coupon.getSpesaMinima());
                array.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array;
    }
}
