/*
 * Handoff provider whose session id and token are both the fixed string "ticket", traced before
 * each return.
 */
package app.sync;

import app.device.StringUtils;

public class TicketDescriptor extends ForceableHandoffProvider
{
    @Override
    public String getHandoffSessionId()
    {
        StringUtils.trace("ticket");
        return "ticket";
    }

    @Override
    public String getToken()
    {
        StringUtils.trace("ticket");
        return "ticket";
    }
}
