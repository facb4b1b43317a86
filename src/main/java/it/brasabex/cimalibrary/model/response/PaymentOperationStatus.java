package it.brasabex.cimalibrary.model.response;

import it.brasabex.cimalibrary.denomination.CimaDenomination;
import it.brasabex.cimalibrary.evalue.ErrorCode;
import it.brasabex.cimalibrary.evalue.OperationStatusEnum;
import it.brasabex.cimalibrary.evalue.PaymentStatusEnum;
import it.brasabex.cimalibrary.model.CurrencyAmount;
import it.brasabex.cimalibrary.protocol.Utils;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the status of a payment operation.
 * This class contains information about the payment status, counting of denominations,
 * missing amounts, and any errors that may have occurred during the operation.
 */
public class PaymentOperationStatus extends DefaultResponse {

    /**
     * These fields are final and set only from the JSON. errorDescription hides the base field:
     * the inherited setters write the base copy, which getErrorDescription here does not read.
     */
    private final PaymentStatusEnum paymentStatus; // The status of the payment operation
    private final List<CimaDenomination> depositCounting; // List of denominations counted during the deposit
    private final List<CurrencyAmount> depositTotal; // Total amounts deposited
    private final List<CimaDenomination> dispenseCounting; // List of denominations counted during dispensing
    private final List<CurrencyAmount> dispenseTotal; // Total amounts dispensed
    private final CurrencyAmount missingAmount; // Amount that is missing from the payment
    private final OperationStatusEnum status; // The overall status of the operation
    private final ErrorCode errorDescription; // Error description if any errors occurred

    /**
     * Constructor to initialize a PaymentOperationStatus object from a JSON object.
     *
     * @param obj The JSON object containing operation data.
     * @throws JSONException If there is an error parsing the JSON or if required fields are missing.
     */
    public PaymentOperationStatus(JSONObject obj) throws JSONException {
        // paymentStatus, status and errorDescription are required. getString throws JSONException
        // when any of them is absent.
        this.paymentStatus = PaymentStatusEnum.fromValue(obj.getString("paymentStatus")); // Parse payment status
        // missingAmount is required as an object. getJSONObject throws JSONException when the key
        // is absent or JSON null, so it is never left unset.
        this.missingAmount = new CurrencyAmount(obj.getJSONObject("missingAmount")); // Parse missing amount
        this.status = OperationStatusEnum.fromValue(obj.getString("status")); // Parse operation status
        this.errorDescription = ErrorCode.fromValue(obj.getString("errorDescription")); // Parse error description

        // Determine whether to create new JSONArrays if the fields are null
        JSONArray depositCountingArray = obj.isNull("depositCounting") ? new JSONArray() : obj.getJSONArray("depositCounting");
        // The four list fields are optional. An absent or JSON-null key is parsed from an empty
        // array instead of throwing.
        this.depositCounting = Utils.traduceDenominationCounting(depositCountingArray); // Parse deposit counting

        // The dispense lists go through the same helpers as the deposit lists:
        // traduceDenominationCounting for counting, trauceCurrency for totals.
        JSONArray dispenseCountingArray = obj.isNull("dispenseCounting") ? new JSONArray() : obj.getJSONArray("dispenseCounting");
        this.dispenseCounting = Utils.traduceDenominationCounting(dispenseCountingArray); // Parse dispense counting

        JSONArray dispenseTotalArray = obj.isNull("dispenseTotal") ? new JSONArray() : obj.getJSONArray("dispenseTotal");
        // Totals become CurrencyAmount lists through trauceCurrency, while counting lists become
        // CimaDenomination lists.
        this.dispenseTotal = Utils.trauceCurrency(dispenseTotalArray); // Parse dispense total

        JSONArray depositTotalArray = obj.isNull("depositTotal") ? new JSONArray() : obj.getJSONArray("depositTotal");
        this.depositTotal = Utils.trauceCurrency(depositTotalArray); // Parse deposit total
    }

    /**
     * Retrieves the status of the payment operation.
     *
     * @return The payment status enum value.
     */
    public PaymentStatusEnum getPaymentStatus() {
        return paymentStatus;
    }

    /**
     * Retrieves the list of denominations counted during the deposit.
     *
     * @return A list of CimaDenomination objects.
     */
    public List<CimaDenomination> getDepositCounting() {
        return depositCounting;
    }

    /**
     * Retrieves the total amounts deposited.
     *
     * @return A list of CurrencyAmount objects.
     */
    public List<CurrencyAmount> getDepositTotal() {
        return depositTotal;
    }

    /**
     * Retrieves the list of denominations counted during dispensing.
     *
     * @return A list of CimaDenomination objects.
     */
    public List<CimaDenomination> getDispenseCounting() {
        return dispenseCounting;
    }

    /**
     * Retrieves the total amounts dispensed.
     *
     * @return A list of CurrencyAmount objects.
     */
    public List<CurrencyAmount> getDispenseTotal() {
        return dispenseTotal;
    }

    /**
     * Retrieves the missing amount from the payment.
     *
     * @return The CurrencyAmount object representing the missing amount.
     */
    public CurrencyAmount getMissingAmount() {
        return missingAmount;
    }

    /**
     * Retrieves the overall status of the operation.
     *
     * @return The operation status enum value.
     */
    public OperationStatusEnum getStatus() {
        return status;
    }

    /**
     * Retrieves the error description of the operation.
     *
     * @return The error code.
     */
    @Override
    public ErrorCode getErrorDescription() {
        return errorDescription;
    }

    /**
     * Checks if this object is equal to another object.
     * Two PaymentOperationStatus objects are considered equal if they have the same payment status,
     * deposit counting, deposit total, dispense counting, dispense total, missing amount, operation status,
     * and error description.
     *
     * @param obj The object to compare with this instance.
     * @return true if the objects are equal, false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true; // Check for reference equality
        if (obj == null || getClass() != obj.getClass()) return false; // Check for null or different class

        // Only the fields declared here are compared. The base message and exception take no part.
        PaymentOperationStatus that = (PaymentOperationStatus) obj; // Cast to PaymentOperationStatus

        // Compare all fields for equality
        return Objects.equals(this.paymentStatus, that.paymentStatus) &&
                Objects.equals(this.depositCounting, that.depositCounting) &&
                Objects.equals(this.depositTotal, that.depositTotal) &&
                Objects.equals(this.dispenseCounting, that.dispenseCounting) &&
                Objects.equals(this.dispenseTotal, that.dispenseTotal) &&
                Objects.equals(this.missingAmount, that.missingAmount) &&
                Objects.equals(this.status, that.status) &&
                Objects.equals(this.errorDescription, that.errorDescription);
    }

    /**
     * Generates a hash code for this object based on its fields.
     *
     * @return The hash code for the PaymentOperationStatus object.
     */
    @Override
    public int hashCode() {
        // This hashes all eight fields equals compares. Any field added to one must be added to
        // the other.
        return Objects.hash(paymentStatus, depositCounting, depositTotal, dispenseCounting, dispenseTotal, missingAmount, status, errorDescription); // Generate hash based on fields
    }

    /**
     * Returns a string representation of this PaymentOperationStatus object in JSON format.
     *
     * @return A string representation of the PaymentOperationStatus object.
     */
    @Override
    public String toString() {
        JSONObject obj = new JSONObject(); // Create a new JSON object for the main object
        try {
            JSONObject inObj = new JSONObject(); // Create a new JSON object for the inner fields
            // put with a null value removes the key, so fields that are null are left out of the
            // output.
            inObj.put("paymentStatus", paymentStatus); // Add payment status
            inObj.put("depositCounting", depositCounting); // Add deposit counting information
            inObj.put("depositTotal", depositTotal); // Add deposit total
            inObj.put("dispenseCounting", dispenseCounting); // Add dispense counting information
            inObj.put("dispenseTotal", dispenseTotal); // Add dispense total
            inObj.put("missingAmount", missingAmount); // Add missing amount
            inObj.put("status", status); // Add operation status
            inObj.put("errorDescription", errorDescription); // Add error description
            // The outer key is the text PaymentStatusOperationStatus, not the class name. Anything
            // matching on this string must use that exact text.
            obj.put("PaymentStatusOperationStatus", inObj); // Add the inner object to the main object
        } catch (Exception e) {
            e.printStackTrace(); // Print the stack trace if an error occurs
        }
        return obj.toString(); // Return the string representation of the main object
    }
}
