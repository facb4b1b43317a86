package it.brasabex.cimalibrary.model.response;

import it.brasabex.cimalibrary.denomination.CimaDenomination;
import it.brasabex.cimalibrary.evalue.DispenseStatus;
import it.brasabex.cimalibrary.evalue.ErrorCode;
import it.brasabex.cimalibrary.evalue.OperationStatusEnum;
import it.brasabex.cimalibrary.protocol.Utils;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the status of an operation that empties the output.
 * This class contains information about the dispense status, counting of denominations,
 * operation status, and any errors that may have occurred during the operation.
 */
public class EmptyOutOperationStatus extends DefaultResponse {

    /**
     * These fields are final and set only from the JSON. errorDescription hides the base field:
     * the inherited setters write the base copy, which getErrorDescription here does not read.
     */
    private final DispenseStatus dispenseStatus; // The status of the dispensing operation
    private final List<CimaDenomination> counting; // List of denominations counted during the operation
    private final OperationStatusEnum status; // The overall status of the operation
    private final ErrorCode errorDescription; // Error description if any errors occurred

    /**
     * Constructor to initialize an EmptyOutOperationStatus object from a JSON object.
     *
     * @param obj The JSON object containing operation data.
     * @throws JSONException If there is an error parsing the JSON or if required fields are missing.
     */
    public EmptyOutOperationStatus(JSONObject obj) throws JSONException {
        // dispenseStatus, status and errorDescription are required. getString throws JSONException
        // when any of them is absent.
        this.dispenseStatus = DispenseStatus.fromValue(obj.getString("dispenseStatus")); // Parse dispense status
        this.status = OperationStatusEnum.fromValue(obj.getString("status")); // Parse operation status
        this.errorDescription = ErrorCode.fromValue(obj.getString("errorDescription")); // Parse error description
        // counting has no null guard here: an absent or JSON-null counting key makes getJSONArray
        // throw JSONException, so the whole object fails to build.
        this.counting = Utils.traduceDenominationCounting(obj.getJSONArray("counting")); // Convert counting to list of denominations
    }

    /**
     * Retrieves the status of the dispense operation.
     *
     * @return The dispense status enum value.
     */
    public DispenseStatus getDispenseStatus() {
        return dispenseStatus;
    }

    /**
     * Retrieves the list of denominations counted during the operation.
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
     * Two EmptyOutOperationStatus objects are considered equal if they have the same dispense status,
     * counting, operation status, and error description.
     *
     * @param obj The object to compare with this instance.
     * @return true if the objects are equal, false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true; // Check for reference equality
        if (obj == null || getClass() != obj.getClass()) return false; // Check for null or different class

        // Only the fields declared here are compared. The base message and exception take no part.
        EmptyOutOperationStatus that = (EmptyOutOperationStatus) obj; // Cast to EmptyOutOperationStatus

        // Compare all fields for equality
        return Objects.equals(this.dispenseStatus, that.dispenseStatus) &&
                Objects.equals(this.counting, that.counting) &&
                Objects.equals(this.status, that.status) &&
                Objects.equals(this.errorDescription, that.errorDescription);
    }

    /**
     * Generates a hash code for this object based on its fields.
     *
     * @return The hash code for the EmptyOutOperationStatus object.
     */
    @Override
    public int hashCode() {
        // This hashes the same four fields equals compares. Keep the two lists in step when adding
        // a field.
        return Objects.hash(dispenseStatus, counting, status, errorDescription); // Generate hash based on fields
    }

    /**
     * Returns a string representation of this EmptyOutOperationStatus object in JSON format.
     *
     * @return A string representation of the EmptyOutOperationStatus object.
     */
    @Override
    public String toString() {
        JSONObject obj = new JSONObject(); // Create a new JSON object for the main object
        try {
            JSONObject inObj = new JSONObject(); // Create a new JSON object for the inner fields
            // put with a null value removes the key, so fields that are null are left out of the
            // output.
            inObj.put("dispenseStatus", dispenseStatus); // Add dispense status
            inObj.put("counting", counting); // Add counting information
            inObj.put("status", status); // Add operation status
            inObj.put("errorDescription", errorDescription); // Add error description
            obj.put("EmptyOutOperationStatus", inObj); // Add the inner object to the main object
        } catch (Exception e) {
            e.printStackTrace(); // Print the stack trace if an error occurs
        }
        return obj.toString(); // Return the string representation of the main object
    }
}
