package it.brasabex.cimalibrary.model.response;

import it.brasabex.cimalibrary.evalue.ErrorCode;

import java.util.Objects;

import org.json.JSONObject;

/**
 * DefaultResponse is a base class that represents the default structure of a response in CIMA.
 * It includes fields for error description, exception information, and a message.
 * This class is designed to be extended or used as a base for other response types.
 */
public class DefaultResponse {

    /**
     * The description of the error, represented by an ErrorCode enum value.
     */
    private ErrorCode errorDescription;

    /**
     * The exception message if an exception occurred during processing.
     */
    private String exception;

    /**
     * A general message associated with the response.
     */
    private String message;

    /**
     * Constructor for DefaultResponse.
     * Initializes the fields with default null values.
     */
    public DefaultResponse() {
        // message is not assigned here and keeps its default of null.
        this.errorDescription = null; // Default to null
        this.exception = null;        // Default to null
    }

    /**
     * Sets the error description of the response and returns the current instance.
     * This method allows for method chaining.
     *
     * @param errorDescription The error description as an ErrorCode.
     * @return The current DefaultResponse object with updated error description.
     */
    public DefaultResponse errorDescription(ErrorCode errorDescription) {
        // Returns this for chaining. Subclasses may override this with a narrower return type, as
        // CommandFailedResponse does.
        this.errorDescription = errorDescription;
        return this;
    }

    /**
     * Sets the message for the response and returns the current instance.
     * This method allows for method chaining.
     *
     * @param message The message string.
     * @return The current DefaultResponse object with updated message.
     */
    public DefaultResponse message(String message) {
        this.message = message;
        return this;
    }

    /**
     * Retrieves the error description of the response.
     *
     * @return The error description as an ErrorCode.
     */
    public ErrorCode getErrorDescription() {
        return errorDescription;
    }

    /**
     * Sets the error description of the response.
     *
     * @param errorDescription The error description as an ErrorCode.
     */
    public void setErrorDescription(ErrorCode errorDescription) {
        this.errorDescription = errorDescription;
    }

    /**
     * Sets the exception message of the response and returns the current instance.
     * This method allows for method chaining.
     *
     * @param exception The exception message.
     * @return The current DefaultResponse object with updated exception message.
     */
    public DefaultResponse exception(String exception) {
        this.exception = exception;
        return this;
    }

    /**
     * Retrieves the exception message of the response.
     *
     * @return The exception message as a string.
     */
    public String getException() {
        return exception;
    }

    /**
     * Sets the exception message of the response.
     *
     * @param exception The exception message.
     */
    public void setException(String exception) {
        this.exception = exception;
    }

    /**
     * Compares two DefaultResponse objects for equality. Two objects are considered equal
     * if they reference the same memory location or if all their fields (errorDescription and exception)
     * have the same values.
     * <p>
     * This method overrides the default equals() method to provide custom equality logic based on
     * the values of the fields.
     *
     * @param o The object to compare with the current object.
     * @return True if the two objects are equal, false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true; // Check if they are the same memory reference
        // The getClass check means a DefaultResponse never equals a subclass instance, and a
        // subclass never equals a DefaultResponse.
        if (o == null || getClass() != o.getClass())
            return false; // Check if the object is null or of the wrong class

        // message is not compared, so two responses that differ only in message are equal.
        DefaultResponse that = (DefaultResponse) o; // Cast to the correct type

        // Compare fields for equality
        return Objects.equals(errorDescription, that.errorDescription) &&
                Objects.equals(exception, that.exception);
    }

    /**
     * Generates a hash code for the DefaultResponse object.
     * The hash code is computed based on the values of the fields (errorDescription and exception).
     * <p>
     * This method overrides the default hashCode() method to ensure consistent hashing
     * of objects based on their content.
     *
     * @return The hash code for the current object.
     */
    @Override
    public int hashCode() {
        // This hashes the same two fields that equals compares. Any field added to equals must be
        // added here too, or equal objects could hash differently.
        return Objects.hash(errorDescription, exception); // Generate the hash code based on the fields
    }

    /**
     * Returns a string representation of the DefaultResponse object.
     * This method converts the object into a string in the form of a JSON object.
     *
     * @return A string representation of the current object in JSON format.
     */
    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            JSONObject inObj = new JSONObject();
            // put with a null value removes the key, so an empty response prints as
            // {"DefaultResponse":{}} rather than with null entries.
            inObj.put("message", message);
            inObj.put("exception", exception);
            inObj.put("errorDescription", errorDescription);
            obj.put("DefaultResponse", inObj);
        } catch (Exception e) {
            e.printStackTrace(); // Prints the stack trace if an error occurs
        }
        return obj.toString(); // Return the JSON representation
    }
}
