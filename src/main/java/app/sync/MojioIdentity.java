/*
 * Handoff provider whose session id and token are always the same fixed literal, whatever its
 * state.
 */
package app.sync;

import app.device.StringUtils;

public class MojioIdentity extends ForceableHandoffProvider {
    public MojioIdentity() {
    }

    @Override
    public String getHandoffSessionId() {
        StringUtils.touch("mojio");
        return "mojio";
    }

    @Override
    public String getToken() {
        StringUtils.touch("mojio");
        return "mojio";
    }
}
