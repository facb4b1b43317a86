package it.brasabex.cimalibrary.model.response;

import it.brasabex.cimalibrary.denomination.CimaDenomination;
import it.brasabex.cimalibrary.evalue.ErrorCode;
import it.brasabex.cimalibrary.evalue.OperationStatusEnum;
import it.brasabex.cimalibrary.protocol.Utils;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the status of a transfer operation.
 * This class contains information about the counting of denominations,
 * the operation status, and any errors that may have occurred during the operation.
 */
public class TransferOperationStatus extends DefaultResponse {

    /**
     * These fields are final. counting is never parsed from null: an absent or JSON-null key
     * becomes an empty array before conversion. errorDescription hides the base field, so the
     * inherited setters do not change getErrorDescription.
     */
    private final List<CimaDenomination> counting; // List of denominations counted during the transfer
    private final OperationStatusEnum status; // The overall status of the operation
    private final ErrorCode errorDescription; // Error description if any errors occurred

    /**
     * Constructor to initialize a TransferOperationStatus object from a JSON object.
     *
     * @param obj The JSON object containing operation data.
     * @throws JSONException If there is an error parsing the JSON or if required fields are missing.
     */
    public TransferOperationStatus(JSONObject obj) throws JSONException {
        // Determine whether to create a new JSONArray if the "counting" field is null
        JSONArray countingArray = obj.isNull("counting") ? new JSONArray() : obj.getJSONArray("counting");

        // Convert the counting array into a list of CimaDenomination objects
        this.counting = Utils.traduceDenominationCounting(countingArray);

        // Parse the operation status and error description
        this.status = OperationStatusEnum.fromValue(obj.getString("status"));
        // status and errorDescription are required. getString throws JSONException when either key
        // is absent, after counting has already been parsed.
        this.errorDescription = ErrorCode.fromValue(obj.getString("errorDescription"));
    }

    /**
     * Retrieves the list of denominations counted during the transfer.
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
     * Two TransferOperationStatus objects are considered equal if they have the same counting,
     * operation status, and error description.
     *
     * @param obj The object to compare with this instance.
     * @return true if the objects are equal, false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true; // Check for reference equality
        if (obj == null || getClass() != obj.getClass()) return false; // Check for null or different class

        // Only the fields declared here are compared. The base message and exception take no part.
        TransferOperationStatus that = (TransferOperationStatus) obj; // Cast to TransferOperationStatus

        // Compare all fields for equality
        return Objects.equals(this.counting, that.counting) &&
                Objects.equals(this.status, that.status) &&
                Objects.equals(this.errorDescription, that.errorDescription);
    }

    /**
     * Generates a hash code for this object based on its fields.
     *
     * @return The hash code for the TransferOperationStatus object.
     */
    @Override
    public int hashCode() {
        // This hashes the same three fields equals compares, which keeps equal objects at equal
        // hashes.
        return Objects.hash(counting, status, errorDescription); // Generate hash based on fields
    }

    /**
     * Returns a string representation of this TransferOperationStatus object in JSON format.
     *
     * @return A string representation of the TransferOperationStatus object.
     */
    @Override
    public String toString() {
        JSONObject obj = new JSONObject(); // Create a new JSON object for the main object
        try {
            JSONObject inObj = new JSONObject(); // Create a new JSON object for the inner fields
            // put with a null value removes the key, so fields that are null are left out of the
            // output.
            inObj.put("counting", counting); // Add counting information
            inObj.put("status", status); // Add operation status
            inObj.put("errorDescription", errorDescription); // Add error description
            obj.put("TransferOperationStatus", inObj); // Add the inner object to the main object
        } catch (Exception e) {
            e.printStackTrace(); // Print the stack trace if an error occurs
        }
        return obj.toString(); // Return the string representation of the main object
    }
}
