/*
 * Listener that keeps only the last name passed to onCancel and the last payload passed to
 * onMessage, returning them from getName and getData; data starts as a JsonValue(2) and the other
 * callbacks do nothing.
 */
package app.sync;

import app.location.api.RuleFilter;

public class CardEntity implements ServiceListener2
{
public String name;
public RuleFilter data = new JsonValue(2);

@Override
public void onCancel(String s) {this.name = s;}
@Override
public String getName() {return name;}
@Override
public void onUpdate(String payloadBody) {}
@Override
public void onMessage(RuleFilter payload) {this.data = payload;}
@Override
public RuleFilter getData() {return data;}
@Override
public void onRefresh(String payloadBody) {}
@Override
public void onAck(String payloadBody) {}
@Override
public void notifyStart(MapHost context, String route) {}
@Override
public void stop() {}
}
