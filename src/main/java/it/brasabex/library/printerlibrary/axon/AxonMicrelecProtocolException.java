/*
 * Checked exception that keeps the reply packet whose status caused the failure. Its message is
 * the error text that getErrors maps from that status, and callers can still read the packet's
 * status and data.
 */
package it.brasabex.library.printerlibrary.axon;

public class AxonMicrelecProtocolException extends Exception {

	private AxonMicrelecReplyPacketData axonMicrelecReplyPacketData;

	public AxonMicrelecProtocolException(AxonMicrelecReplyPacketData axonMicrelecReplyPacketData) {
		super(AxonMicrelecReplyPacketData.getErrors(axonMicrelecReplyPacketData.getStatus()));
		this.axonMicrelecReplyPacketData = axonMicrelecReplyPacketData;
	}

	public AxonMicrelecReplyPacketData getAxonMicrelecReplyPacketData() {
		return axonMicrelecReplyPacketData;
	}

}
