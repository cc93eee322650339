/*
 * Keeps the list of ticket codes the user holds and stores it as TicketList.plist. Construction
 * copies settings from the "Tickets" plist into Ticket's static fields and reloads saved tickets.
 * It also registers a receiver that saves the list on every Ticket.eventAction broadcast.
 * redeemTicket pulls a code out of an '&'-separated string, and addTicket puts the new ticket
 * first, broadcasts that event (which saves the list) and fetches a URL whose response goes to
 * TicketCallback.
 */
package app.data;

import app.plist.ObjectArray;
import app.plist.Dictionary;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welriria.app.TappedApp;

import app.map.Ticket;
import app.map.TicketCallback;


import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class TicketManager {
    /**
     * Not assigned here.
     */
    public static TicketManager shared;

    public Dictionary ticketStore = (Dictionary) AppUtils.loadPlist((File) null, "Tickets");
    public ArrayList<Ticket> tickets = new ArrayList<>(4);

    public IntentFilter ticketFilter = new IntentFilter(Ticket.eventAction);
    public BroadcastReceiver ticketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Ticket.eventAction.equals(action)) {
                saveTickets();
            }
        }
    };

    public TicketManager() {
        // Ticket's static settings are shared by every Ticket, so they are set before any Ticket
        // below is built.
        Ticket.prefs = ticketStore;
        Ticket.validPattern = Pattern.compile(Ticket.prefs.getString("ticketCodeFormat"));
        Ticket.dateFormat = new SimpleDateFormat(Ticket.prefs.getString("ticketDateFormat"));
        // The first three characters of this dash-free instance id are placed into every fetch URL
        // in addTicket.
        Ticket.prefix = FirebaseInstanceId.getInstance().getId().replaceAll("-","");

        ObjectArray plist = (ObjectArray) AppUtils.loadPlist(TappedApp.filesDir, "TicketList.plist");
        if (plist != null) {
            for (Dictionary settings : plist) {
                Ticket ticket = new Ticket(settings);
                // Saved entries whose code comes back null are dropped, so every stored ticket has
                // a non-null code.
                if(ticket.code != null) {
                    tickets.add(ticket);
                }
            }
        }

        TappedApp.localBroadcastManager.registerReceiver(ticketReceiver, ticketFilter);
    }

    /**
     * Rebuilds and rewrites the whole list on every call, keeping the order of tickets.
     */
    public final void saveTickets() {
        // Serialize the ticket array
        ObjectArray plist = new ObjectArray(4);
        for(Ticket ticket : tickets) {
            Dictionary settings = ticket.toSettings();
            plist.items.add(settings);
        }
        AppUtils.savePlist("TicketList.plist", plist);
    }

    /**
     * Returns -1 if the code is already held and 0 once it is added. It returns -2 when no term
     * contains "tickcode=", every such code is rejected, or an exception occurs. For example,
     * "a=1&tickcode=XYZ" yields the code "XYZ".
     */
    public int redeemTicket(String code) {
        try {
            // Get the ticket code
            String[] parts = code.split("&");
            for(String term : parts) {
                if (term.contains("tickcode=")) {
                    // Takes everything after the term's first '=', so "tickcode=AB=C" gives
                    // "AB=C".
                    String ticketCode = term.substring(term.indexOf('=')+1);

                    // now validate the result. It will query in to the background
                    // if this is a unique ticket and cache the result.
                    Ticket ticket = null;
                    for(Ticket t : tickets) {
                        if (t.code.equals(ticketCode)) {
                            ticket = t;
                            break;
                        }
                    }

                    if (ticket != null) {
                        return -1;
                    }
                    else if (addTicket(ticketCode)) {
                        return 0;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    /**
     * Returns false when Ticket leaves code null. Otherwise the ticket goes in at index 0, so the
     * newest appears first, and the broadcast makes the receiver save the list.
     */
    public boolean addTicket(String code) {
        Ticket t = new Ticket(code);
        if (t.code != null) {
            tickets.add(0,t);
            TappedApp.sendNoteBroadcast(Ticket.eventAction, -1);

            // The code sent is prefixPart, middlePart, three prefix characters, loadCount padded
            // to two digits (7 becomes "07") and suffixPart upper-cased by %S.
            String

            url = String.format("%s&tickcode=%s", Ticket.prefs.getString("urlRoot"),

                    String.format("%s%s%s%02d%S", t.prefixPart, t.middlePart, Ticket.prefix.substring(0,3), t.loadCount, t.suffixPart));
            TappedApp.sessionData.fetch(url, 0, new TicketCallback(t, url));
            return true;
        }
        else {
            return false;
        }
    }
}
