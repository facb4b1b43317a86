package it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest;

import java.util.Arrays;
import java.util.List;

/**
 * Opens a session for the user; the reply gives the session id the next requests carry.
 */
public class GloryOpenSessionRequest extends GloryRequest {
    private final String user;
    private final String password;

    public GloryOpenSessionRequest(String seqNo, String user, String password) {
        super("OpenOperation", "OpenRequest", seqNo);
        this.user = user;
        this.password = password;
    }

    @Override
    protected List<String> fields() {
        return Arrays.asList(field("User", user), field("UserPwd", password));
    }
}
