package it.brasabex.cimalibrary.model.response;

import it.brasabex.cimalibrary.denomination.CimaDenomination;
import it.brasabex.cimalibrary.evalue.DepositStatus;
import it.brasabex.cimalibrary.evalue.ErrorCode;
import it.brasabex.cimalibrary.evalue.OperationStatusEnum;
import it.brasabex.cimalibrary.protocol.Utils;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the status of a deposit operation.
 * This class contains information about the deposit status, counting of denominations,
 * and any errors that occurred during the operation.
 */
public class DepositOperationStatus extends DefaultResponse {

    /**
     * These fields are final and set only from the JSON. errorDescription hides the base field:
     * the inherited setters write the base copy, which getErrorDescription here does not read.
     */
    private final DepositStatus depositStatus; // The status of the deposit operation
    private final List<CimaDenomination> counting; // List of denominations counted during the deposit
    private final OperationStatusEnum status; // The overall status of the operation
    private final ErrorCode errorDescription; // Error description if any errors occurred

    /**
     * Constructor to initialize a DepositOperationStatus object from a JSON object.
     *
     * @param obj The JSON object containing operation data.
     * @throws JSONException If there is an error parsing the JSON or if required fields are missing.
     */
    public DepositOperationStatus(JSONObject obj) throws JSONException {
        // getString throws JSONException when depositStatus, status or errorDescription is absent.
        // counting is optional: an absent or JSON-null key is parsed as an empty array instead of
        // throwing.
        this.depositStatus = DepositStatus.fromValue(obj.getString("depositStatus")); // Parse deposit status
        this.status = OperationStatusEnum.fromValue(obj.getString("status")); // Parse operation status
        this.errorDescription = ErrorCode.fromValue(obj.getString("errorDescription")); // Parse error description

        // Determine whether to create a new JSONArray if the "counting" field is null
        JSONArray countingArray = obj.isNull("counting") ? new JSONArray() : obj.getJSONArray("counting");

        // Convert the counting array into a list of CimaDenomination objects
        this.counting = Utils.traduceDenominationCounting(countingArray);
    }

    /**
     * Retrieves the status of the deposit operation.
     *
     * @return The deposit status enum value.
     */
    public DepositStatus getDepositStatus() {
        return depositStatus;
    }

    /**
     * Retrieves the list of denominations counted during the deposit.
     *
     * @return A list of CimaDenomination objects.
     */
    public List<CimaDenomination> getCounting() {
        return counting;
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
     * Two DepositOperationStatus objects are considered equal if they have the same deposit status,
     * counting, status, and error description.
     *
     * @param obj The object to compare with this instance.
     * @return true if the objects are equal, false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true; // Check for reference equality
        if (obj == null || getClass() != obj.getClass()) return false; // Check for null or different class

        // Only the fields declared here are compared. The base message and exception take no part.
        DepositOperationStatus that = (DepositOperationStatus) obj; // Cast to DepositOperationStatus

        // Compare all fields for equality
        return Objects.equals(this.depositStatus, that.depositStatus) &&
                Objects.equals(this.counting, that.counting) &&
                Objects.equals(this.status, that.status) &&
                Objects.equals(this.errorDescription, that.errorDescription);
    }

    /**
     * Generates a hash code for this object based on its fields.
     *
     * @return The hash code for the DepositOperationStatus object.
     */
    @Override
    public int hashCode() {
        // This hashes the same four fields equals compares, which keeps equal objects at equal
        // hashes.
        return Objects.hash(depositStatus, counting, status, errorDescription); // Generate hash based on fields
    }

    /**
     * Returns a string representation of this DepositOperationStatus object in JSON format.
     *
     * @return A string representation of the DepositOperationStatus object.
     */
    @Override
    public String toString() {
        JSONObject obj = new JSONObject(); // Create a new JSON object for the main object
        try {
            JSONObject inObj = new JSONObject(); // Create a new JSON object for the inner fields
            // put with a null value removes the key, so fields that are null are left out of the
            // output.
            inObj.put("depositStatus", depositStatus); // Add deposit status
            inObj.put("counting", counting); // Add counting information
            inObj.put("status", status); // Add operation status
            inObj.put("errorDescription", errorDescription); // Add error description
            obj.put("DepositOperationStatus", inObj); // Add the inner object to the main object
        } catch (Exception e) {
            e.printStackTrace(); // Print the stack trace if an error occurs
        }
        return obj.toString(); // Return the string representation of the main object
    }
}
