/*
 * Service callbacks: start for a session and id, incoming messages, per-id cancel, ack, refresh
 * and update, and stop.
 */
package app.sync;

import app.core.ServiceBase;
import app.location.api.RuleFilter;

public interface ServiceListener2 extends ServiceBase
{
    void notifyStart(MapHost session, String id);

    void onMessage(RuleFilter message);

    void onCancel(String id);

    void onAck(String id);

    void onRefresh(String id);

    void onUpdate(String id);

    void stop();
}
