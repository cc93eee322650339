/*
 * Applies a ticket lookup response to a Ticket. On success, and only if the callback's code
 * contains "tickcode", the data is parsed as a JSON string and copied into the ticket's fields,
 * then a Ticket.eventAction broadcast announces the change. Any failure along the way is
 * swallowed, so fields set before it keep their new values and no broadcast is sent.
 */
package app.map;

import app.data.AsyncLoader;

import com.welriria.app.TappedApp;

import app.plist.DictionaryText;
import app.plist.ObjectArray;

import org.json.JSONObject;

public class TicketCallback extends AsyncLoader.Callback {
			    public TicketCallback(Ticket ticket, String code) {
			    	this.ticket = ticket;
			    	this.code = code;
			    }
			
			    @Override
			    public void onSuccess(Object data) {
			    	
			    	if (this.code.contains("tickcode")) {
			    		try 
			    		{
			    			JSONObject json = new JSONObject((String)data);
			    			
			                // Day and time are joined and must parse as a positive int before
			                // Ticket.dateFormat reads them. A joined value above Integer.MAX_VALUE
			                // throws and ends the update.
			                String lastUsed = json.getString("LastUsedDay") + json.getString("LastUsedTime");
			                if (Integer.parseInt(lastUsed) > 0) {
			                    ticket.lastUsed = Ticket.dateFormat.parse(lastUsed);
			                }
			                
			                ticket.appId = json.getString("AppID");
			                ticket.daysUsed = json.getInt("DaysUsed");
			                ticket.daysRemaining = json.getInt("NumDays");
			                ticket.daysTotal = json.getInt("OfDays");
			                ticket.loadCount = json.getInt("LoadCount");
			                
			                String statusCode = json.getString("StatusCode");
			                
			                ObjectArray statusCodes = (ObjectArray)Ticket.prefs.map.get("statusCodes");
			                // The status becomes the index of the response's code in the stored
			                // statusCodes list, matched by equals, or -1 when the code is absent.
			                ticket.status = statusCodes.items.indexOf(new DictionaryText(statusCode));
			                ticket.description = json.getString("Description").trim();
			                
			                TappedApp.sendNoteBroadcast(Ticket.eventAction, -1);
			    		}
			    		catch (Exception e) {}
			           
			    	}
			    	
			    }
			
			    @Override
			    public void onError(Exception error) {
			    	
			    }
			
			    public final Ticket ticket;
			
			    public final String code;
	
}
