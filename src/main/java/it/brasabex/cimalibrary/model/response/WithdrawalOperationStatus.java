package it.brasabex.cimalibrary.model.response;

import it.brasabex.cimalibrary.denomination.CimaDenomination;
import it.brasabex.cimalibrary.evalue.DispenseStatus;
import it.brasabex.cimalibrary.evalue.ErrorCode;
import it.brasabex.cimalibrary.evalue.OperationStatusEnum;
import it.brasabex.cimalibrary.protocol.Utils;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the status of a withdrawal operation.
 * This class contains information about the dispense status, counting of denominations,
 * operation status, and any errors that may have occurred during the operation.
 */
public class WithdrawalOperationStatus extends DefaultResponse {

    /**
     * These fields are final. The constructor fills dispenseCounting from the depositCounting key,
     * and an absent or JSON-null key gives an empty array. errorDescription hides the base field,
     * so the inherited setters do not change getErrorDescription.
     */
    private final List<CimaDenomination> dispenseCounting; // List of denominations counted during dispensing
    private final DispenseStatus dispenseStatus; // The status of the dispensing operation
    private final OperationStatusEnum status; // The overall status of the operation
    private final ErrorCode errorDescription; // Error description if any errors occurred

    /**
     * Constructor to initialize a WithdrawalOperationStatus object from a JSON object.
     *
     * @param object The JSON object containing operation data.
     * @throws JSONException If there is an error parsing the JSON or if required fields are missing.
     */
    public WithdrawalOperationStatus(JSONObject object) throws JSONException {
        // Determine whether to create a new JSONArray if the "depositCounting" field is null
        JSONArray depositCountingArray = object.isNull("depositCounting") ? new JSONArray() : object.getJSONArray("depositCounting");

        // Convert the deposit counting array into a list of CimaDenomination objects
        this.dispenseCounting = Utils.traduceDenominationCounting(depositCountingArray);

        // Parse the dispense status, operation status, and error description
        this.dispenseStatus = DispenseStatus.fromValue(object.getString("dispenseStatus"));
        // status is required. getString throws JSONException when the key is absent, as it does
        // for dispenseStatus above.
        this.status = OperationStatusEnum.fromValue(object.getString("status"));
        // errorDescription is required in the same way. Any exception here leaves no partially
        // built object.
        this.errorDescription = ErrorCode.fromValue(object.getString("errorDescription"));
    }

    /**
     * Retrieves the list of denominations counted during the dispensing operation.
     *
     * @return A list of CimaDenomination objects.
     */
    public List<CimaDenomination> getDispenseCounting() {
        return dispenseCounting;
    }

    /**
     * Retrieves the status of the dispensing operation.
     *
     * @return The dispense status enum value.
     */
    public DispenseStatus getDispenseStatus() {
        return dispenseStatus;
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
     * Two WithdrawalOperationStatus objects are considered equal if they have the same dispense counting,
     * dispense status, operation status, and error description.
     *
     * @param obj The object to compare with this instance.
     * @return true if the objects are equal, false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true; // Check for reference equality
        if (obj == null || getClass() != obj.getClass()) return false; // Check for null or different class

        // Only the fields declared here are compared. The base message and exception take no part.
        WithdrawalOperationStatus that = (WithdrawalOperationStatus) obj; // Cast to WithdrawalOperationStatus

        // Compare all fields for equality
        return Objects.equals(this.dispenseCounting, that.dispenseCounting) &&
                Objects.equals(this.dispenseStatus, that.dispenseStatus) &&
                Objects.equals(this.status, that.status) &&
                Objects.equals(this.errorDescription, that.errorDescription);
    }

    /**
     * Generates a hash code for this object based on its fields.
     *
     * @return The hash code for the WithdrawalOperationStatus object.
     */
    @Override
    public int hashCode() {
        // This hashes the same four fields equals compares. Keep the two lists in step when adding
        // a field.
        return Objects.hash(dispenseCounting, dispenseStatus, status, errorDescription); // Generate hash based on fields
    }

    /**
     * Returns a string representation of this WithdrawalOperationStatus object in JSON format.
     *
     * @return A string representation of the WithdrawalOperationStatus object.
     */
    @Override
    public String toString() {
        JSONObject obj = new JSONObject(); // Create a new JSON object for the main object
        try {
            JSONObject inObj = new JSONObject(); // Create a new JSON object for the inner fields
            // put with a null value removes the key, so fields that are null are left out of the
            // output.
            inObj.put("dispenseCounting", dispenseCounting); // Add dispense counting information
            inObj.put("dispenseStatus", dispenseStatus); // Add dispense status
            inObj.put("status", status); // Add operation status
            inObj.put("errorDescription", errorDescription); // Add error description
            obj.put("WithdrawalOperationStatus", inObj); // Add the inner object to the main object
        } catch (Exception e) {
            e.printStackTrace(); // Print the stack trace if an error occurs
        }
        return obj.toString(); // Return the string representation of the main object
    }
}
