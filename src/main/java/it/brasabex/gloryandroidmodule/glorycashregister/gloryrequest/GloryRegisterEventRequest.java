/*
 * Builds the event registration request; its four fields go into the body in the order Url, Port,
 * DestinationType, RequireEventList.
 */
package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

import java.util.Arrays;
import java.util.List;

/**
 * Asks the drawer to send its events to the till at ip:port.
 */
public class GloryRegisterEventRequest extends GloryRequest {
    private final String ip;
    private final int port;
    private final int destinationType;
    private final int requireEventList;

    public GloryRegisterEventRequest(String seqNo, String ip, int port, int destinationType, int requireEventList) {
        super("RegisterEventOperation", "RegisterEventRequest", seqNo);
        this.ip = ip;
        this.port = port;
        this.destinationType = destinationType;
        this.requireEventList = requireEventList;
    }

    @Override
    protected List<String> fields() {
        // The ip goes into the Url element, escaped like every field; numbers are written as
        // decimal text, so port 8080 becomes <bru:Port>8080</bru:Port>.
        return Arrays.asList(field("Url", ip), field("Port", port), field("DestinationType", destinationType), field("RequireEventList", requireEventList));
    }
}
