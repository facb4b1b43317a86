package it.brasabex.cimalibrary.model.response;

import it.brasabex.cimalibrary.evalue.ErrorCode;

import java.util.Objects;

import org.json.JSONObject;

/**
 * CommandFailedResponse is a class that extends DefaultResponse to handle failed commands.
 * It contains details about the error and any exceptions that occurred during the command execution.
 */
public class CommandFailedResponse extends DefaultResponse {

    /**
     * These fields hide the ones in DefaultResponse. Every accessor is overridden here, so the
     * inherited errorDescription and exception fields stay null. The inherited message(String)
     * still writes the base message field, which equals, hashCode and toString here never read.
     */
    private ErrorCode errorDescription;
    private String exception;

    /**
     * Constructor for CommandFailedResponse.
     * Initializes the fields with default null values.
     */
    public CommandFailedResponse() {
        this.errorDescription = null;
        this.exception = null;
    }

    /**
     * Sets the error description for the failed command.
     *
     * @param errorDescription The error description as an ErrorCode.
     * @return The current CommandFailedResponse object with updated error description.
     */
    @Override
    public CommandFailedResponse errorDescription(ErrorCode errorDescription) {
        // The covariant return type keeps chained calls typed as CommandFailedResponse rather than
        // DefaultResponse.
        this.errorDescription = errorDescription;
        return this;
    }

    /**
     * Retrieves the error description for the failed command.
     *
     * @return The error description as an ErrorCode.
     */
    @Override
    public ErrorCode getErrorDescription() {
        return errorDescription;
    }

    /**
     * Sets the error description for the failed command.
     *
     * @param errorDescription The error description as an ErrorCode.
     */
    @Override
    public void setErrorDescription(ErrorCode errorDescription) {
        this.errorDescription = errorDescription;
    }

    /**
     * Sets the exception message for the failed command.
     *
     * @param exception The exception message.
     * @return The current CommandFailedResponse object with updated exception message.
     */
    @Override
    public CommandFailedResponse exception(String exception) {
        this.exception = exception;
        return this;
    }

    /**
     * Retrieves the exception message for the failed command.
     *
     * @return The exception message.
     */
    @Override
    public String getException() {
        return exception;
    }

    /**
     * Sets the exception message for the failed command.
     *
     * @param exception The exception message.
     */
    @Override
    public void setException(String exception) {
        this.exception = exception;
    }

    /**
     * Compares two CommandFailedResponse objects for equality. Two objects are considered equal
     * if they reference the same memory location or if all their fields (errorDescription and exception)
     * have the same values.
     * <p>
     * This method overrides the default equals() method to provide custom equality logic.
     *
     * @param o The object to compare with the current object.
     * @return True if the two objects are equal, false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true; // Check if they are the same memory reference
        // The getClass check means this never equals a plain DefaultResponse, even when both
        // fields match.
        if (o == null || getClass() != o.getClass())
            return false; // Check if the object is null or of the wrong class

        // Only the two fields declared here are compared. The base message is ignored, so
        // responses that differ only in message compare equal.
        CommandFailedResponse that = (CommandFailedResponse) o; // Cast to the correct type

        // Compare fields for equality
        return Objects.equals(errorDescription, that.errorDescription) &&
                Objects.equals(exception, that.exception);
    }

    /**
     * Generates a hash code for the CommandFailedResponse object.
     * The hash code is computed based on the values of the fields (errorDescription and exception).
     * <p>
     * This method overrides the default hashCode() method to ensure consistent hashing
     * of objects based on their content.
     *
     * @return The hash code for the current object.
     */
    @Override
    public int hashCode() {
        return Objects.hash(errorDescription, exception); // Generate the hash code based on the fields
    }

    /**
     * Returns a string representation of the CommandFailedResponse object.
     * This method converts the object into a string in the form of a JSON object.
     *
     * @return A string representation of the current object.
     */
    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            JSONObject inObj = new JSONObject();
            // With org.json a null value removes the key, so unset fields are left out of the
            // output, e.g. {"CommandFailedResponse":{}} when both are null.
            inObj.put("exception", exception);
            inObj.put("errorDescription", errorDescription);
            obj.put("CommandFailedResponse", inObj);
        } catch (Exception e) {
            e.printStackTrace(); // Prints the stack trace if an error occurs
        }
        return obj.toString(); // Return the JSON representation
    }
}
