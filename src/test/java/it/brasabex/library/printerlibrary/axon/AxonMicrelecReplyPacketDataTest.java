/*
 * Checks how AxonMicrelecProtocolUtilities reads the leading reply code of a rejected reply, and
 * how a reply status drives the inactive-period check, the exception message and success.
 */
package it.brasabex.library.printerlibrary.axon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AxonMicrelecReplyPacketDataTest {

	@Test
	public void replyCodeIsTheFirstFieldOfTheRejectedReply() {
		assertEquals(109, AxonMicrelecProtocolUtilities.getReplyCode("109/0/"));
		// An empty or a null reply yields -1 instead of an exception.
		assertEquals(-1, AxonMicrelecProtocolUtilities.getReplyCode(""));
		assertEquals(-1, AxonMicrelecProtocolUtilities.getReplyCode(null));
	}

	@Test
	public void inactivePeriodAndErrorsComeFromTheStatus() {
		AxonMicrelecProtocolException exception = new AxonMicrelecProtocolException(new AxonMicrelecReplyPacketData(AxonMicrelecReplyPacketData.INACTIVE_PERIOD, ""));

		assertTrue(AxonMicrelecReplyPacketData.isInactivePeriod(exception.getAxonMicrelecReplyPacketData().getStatus()));
		// The exception takes its message from the error text that getErrors gives for the
		// packet's status.
		assertEquals(AxonMicrelecReplyPacketData.getErrors(AxonMicrelecReplyPacketData.INACTIVE_PERIOD), exception.getMessage());
		assertFalse(new AxonMicrelecReplyPacketData(-55003, null).isSuccess());
	}
}
