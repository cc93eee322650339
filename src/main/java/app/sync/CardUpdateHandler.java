/*
 * Turns one labelled update value into changes on a record handled as a Ticket. Each non-null
 * value whose type is not 64 is first stored as a TicketEntry built from time, pid and label. Only
 * for pid 0 does the label then set a ticket field: message text, destination point, owning app,
 * travel mode, ETA pair or completion, while visibility only notifies.
 */
package app.sync;

import app.location.api.RuleFilter;
import app.gogo.session.json.JsonSource;
import app.device.StringUtils;

public class CardUpdateHandler extends TripParser.UpdateParser
{
public ExpiringRecord target;

/**
Create a new data parser for the given record.
*/
public CardUpdateHandler(JsonSource s, ExpiringRecord l)
	{this.callback = s; this.target = l;}

@Override
public void applyValue(final RuleFilter bmr3)
	{
	if (null == bmr3) {return;}

	JsonValue dr = (JsonValue)bmr3;
	if (64 == dr.type) {return;}

	ExpiringRecord l0 = target;
	TicketEntry e1 = new TicketEntry(time, this.pid, label, bmr3);
	((Ticket)l0).putItem(e1);
	// Entries with a non-zero pid are kept as items only; ticket fields follow pid 0 alone.
	if (0L != this.pid) {return;}
	if (label.equals("message"))
		{((Ticket)target).message = dr.text;}
	else if (label.equals("destination"))
		{
		StringUtils.checkKey("lat");
		double d1 = dr.getDouble("lat");
		double d2 = dr.getDouble("lng");
		String s1 = dr.getString("name");
		((Ticket)target).destination = new LocationPoint2(d1, d2, s1);
		}
	else if (label.equals("app"))
		{
		StringUtils.checkKey("id");
		String s_1 = dr.getString("id");
		String s_2 = dr.getString("name");
		String s_3 = dr.getString("icon");
		((Ticket)target).setOwner(new IconItem(s_1, s_2, s_3));
		}
	else if (label.equals("travel_mode"))
		{
		StringUtils.checkKey("type");
		int j1 = TravelMode.modeFromName(dr.getString("type"));
		RuleFilter d2 = dr.getElement("settings");
		((Ticket)target).transitMode = new TravelMode(j1, d2);
		}
	else if (label.equals("eta"))
		{
		StringUtils.checkKey("eta");
		long h1 = dr.getLong("eta");
		long h2 = dr.getLong("eta_ts");
		Ticket l1 = (Ticket)target;
		l1.etaTime = h1;
		l1.etaTimestamp = h2;
		}
	else if (label.equals("completed"))
		{
		((Ticket)target).setCompleted();
		}
	else if (label.equals("visibility"))
		{
		// Visibility sets no field: the listener is refreshed and, with a session attached, event
		// 4 with flag 8 is sent.
		Ticket l1 = (Ticket)target;
		CardUpdateListener k1 = l1.listener;
		if (null != k1) {k1.onRefresh();}
		MapHost i4 = l1.session;
		if (null != i4)
			{
			StringUtils.checkNotNull(l1);
			l1.onEvent(i4, 4, 8, l1);
			}
		}
	}
}
