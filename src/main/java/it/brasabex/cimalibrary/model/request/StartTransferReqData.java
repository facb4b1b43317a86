package it.brasabex.cimalibrary.model.request;

import android.util.Log;

import it.brasabex.cimalibrary.model.TransferSource;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * StartTransferReqData is a class representing the data for a request to start a transfer.
 * This class is used to encapsulate the necessary information for initiating a transfer between sources.
 */
public class StartTransferReqData {

    /**
     * The list of sources involved in the transfer.
     */
    private final List<TransferSource> sources;

    /**
     * The index of the destination where the transfer will be directed.
     */
    private final int destinationIndex;

    /**
     * Constructs a new StartTransferReqData object with the specified sources and destination index.
     *
     * @param sources          The list of TransferSource objects involved in the transfer.
     * @param destinationIndex The index of the destination where the transfer will be directed.
     */
    public StartTransferReqData(List<TransferSource> sources, int destinationIndex) {
        // The list is stored as passed in, not copied, so later changes the caller makes to it
        // show up here and in equals and hashCode.
        this.sources = sources;
        this.destinationIndex = destinationIndex;
    }

    /**
     * Retrieves the list of sources for the transfer.
     *
     * @return A list of TransferSource objects.
     */
    public List<TransferSource> getSources() {
        return sources;
    }

    /**
     * Retrieves the index of the destination for the transfer.
     *
     * @return The destination index.
     */
    public Integer getDestinationIndex() {
        // The value is boxed from the primitive int field, so the result is never null.
        return destinationIndex;
    }

    /**
     * Compares two StartTransferReqData objects for equality. Two objects are considered equal
     * if they reference the same memory location or if all their fields (sources and destination index)
     * have the same values.
     * <p>
     * This method overrides the default equals() method to provide custom equality logic
     * based on the values of the fields.
     *
     * @param o The object to compare with the current object.
     * @return True if the two objects are equal, false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true; // Check if they are the same memory reference
        // The getClass comparison means a subclass instance never equals a StartTransferReqData,
        // even when its fields match.
        if (o == null || getClass() != o.getClass())
            return false; // Check if the object is null or of the wrong class

        StartTransferReqData that = (StartTransferReqData) o; // Cast to the correct type

        // Compare fields for equality
        return Objects.equals(sources, that.sources) &&
                Objects.equals(this.destinationIndex, that.destinationIndex);
    }

    /**
     * Generates a hash code for the StartTransferReqData object.
     * The hash code is computed based on the values of the fields (sources and destination index).
     * <p>
     * This method overrides the default hashCode() method to ensure consistent hashing
     * of objects based on their content.
     *
     * @return The hash code for the current object.
     */
    @Override
    public int hashCode() {
        return Objects.hash(sources, destinationIndex); // Generate the hash code based on the fields
    }

    /**
     * Returns a string representation of the StartTransferReqData object.
     * This method converts the object into a string in the form of a JSON object.
     *
     * @return A string representation of the current object.
     */
    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            // This needs the list's toString text to parse as a JSON array. A null list or
            // unparsable text throws here, which skips destinationIndex too, so the result is then
            // just {}.
            obj.put("sources", new JSONArray(sources.toString()));
            obj.put("destinationIndex", destinationIndex);
        } catch (Exception e) {
            e.printStackTrace(); // Prints the stack trace if an error occurs
        }
        Log.e("TAG", obj.toString());
        return obj.toString();
    }
}
