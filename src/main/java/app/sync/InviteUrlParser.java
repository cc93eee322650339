/*
 * Collects the settings carried by a launch or invite URL. parseParameter is called once per
 * name/value pair and stores each value in a field, including the inherited timestamp, title and
 * destination* fields. addCode and addGroup build case-insensitively deduplicated lists of invite
 * codes and groups. JSON-valued parameters pass through parseJsonObject and then parseDestination
 * or parseRecipients. These produce a LocationPoint2 and a list of ShareTarget recipients, each of
 * which may carry a nested Ticket built from a "request" object. timestamp starts at -1 and keeps
 * that value unless a duration parameter is parsed.
 */
package app.sync;

import app.core.Invite;
import app.core.ItemVersion;
import app.shared.Helpers;
import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.RuleFilter;
import java.util.Hashtable;
import java.util.Vector;


public class InviteUrlParser extends Route {
    /**
     * Normalized invite codes, null until the first code is accepted.
     */
    public SortableVector<String> inviteCodes;
    public SortableVector<Invite> invitees;
    /**
     * Normalized group addresses, null until the first valid group arrives.
     */
    public SortableVector<String> groups;
    
    public String context;
    public String launchMode;
    
    public String callbackPackage;
    public String callbackAction;
    
    public String source;
    public String server;
    public String viewer;
    public String name;
    
    public String screen;
    public String initialAvatar;
    public String initialNickname;
    
    /**
     * Set only by the "destination" parameter; it is null when the JSON is missing, is not an
     * object or has no fix.
     */
    public ItemVersion destination;
    
    public String returnUrl;
    public String cancelUrl;
    public String reserved;
    
    public String logLevel;
    
    public long flags;

    // Read by Session2.openUrl: the launch URL and when it came, the word before the matched
    // prefix's slash (sourceName), the text before '?' (path), and the campaign parameters that
    // become ticket properties.
    public String url;
    public long launchTime;
    public String sourceName;
    public String sourceDetail;
    public String path;
    public String referrer;
    public String medium;
    public String campaign;
    public String content;
    public String term;
       
    /**
     * Returns false for empty text, an unparseable code or a code already held, ignoring case. A
     * code whose first character is a prefix character goes to the group list instead, and that
     * path always returns true, even when addGroup drops the value.
     */
    public boolean addCode(String code) {
        if (StringUtils.isEmpty(code)) {
            return false;
        }
        
        if (ShareTarget.isPrefixChar(code.charAt(0))) {
            addGroup(code);
        }
        else {
            String uniquePart = IdParser.normalize(code);
            
            if (uniquePart == null) {
                Log2.log(4,
                    "[UrlParser] Unknown value: [" + code + "]");
                return false;
            }
            Log2.log(3,
                "[UrlParser] Invite code found: " + uniquePart);
            
            if (inviteCodes == null) {
                inviteCodes = new SortableVector<String>();
            }
            
            // Linear, case-insensitive scan, so two codes that normalize to the same text apart
            // from case are kept only once.
            int count = inviteCodes.size();
            for (int i = 0; i < count; i++) {
                if (inviteCodes.elementAt(i).equalsIgnoreCase(uniquePart)) {
                    return false;
                }
            }
            inviteCodes.addElement(uniquePart);
        }
        return true;
    }
    
    public final void setServer(String value) {
        if (value != null) {
            if (0 == value.indexOf("www.", 0)) {
                server = StringUtils.substring(value, 4);
            }
            else {
                server = value;
            }
        }
    }
    
    /**
     * A value that normalizeAddress rejects (null) is dropped silently. The list is created lazily
     * on the first valid value, and later duplicates, ignoring case, are skipped.
     */
    public final void addGroup(String value) {
        SortableVector<String> v = groups;
        String normalized = ShareTarget.normalizeAddress(value, true);
        
        if (normalized == null) {
            return;
        }
        
        if (v == null) {
            groups = v = new SortableVector<String>();
        }
        else {
            int count = v.size();
            
            for (int i = 0; i < count; i++) {
                if (v.elementAt(i).equalsIgnoreCase(normalized)) {
                    return;
                }
            }
        }
        v.addElement(normalized);
    }
    
    public InviteUrlParser() {
        this.timestamp = -1;
        this.flags = 0;
    }
    
    /**
     * Names match case-insensitively, and a later value overwrites an earlier one. "message" and
     * "msg_text" both set title, and "source" and "src" both set source. Returns false only for
     * an unrecognized name; index picks the waypoint for rec_* names.
     */
    public boolean parseParameter(String name,
            int index,
            String value) {
       
        if (name.equalsIgnoreCase("initial_avatar")) {
            this.initialAvatar = value;
        }
        else if (name.equalsIgnoreCase("initial_nickname")) {
            this.initialNickname = value;
        }
        else if (name.equalsIgnoreCase("duration")) {
            // Stored exactly as parsed, unlike the dur_* names below, which scale their value to
            // milliseconds.
            this.timestamp = StringUtils.parseLong(value);
        }
        else if (name.equalsIgnoreCase("recipients")) {
            // Replaces any earlier recipient list as a whole; empty or unparseable JSON leaves it
            // null.
            this.invitees = parseRecipients(parseJsonObject(value));
        }
        else if (name.equalsIgnoreCase("message")) {
            this.title = value;
        }
        else if (name.equalsIgnoreCase("destination")) {
            this.destination = parseDestination(parseJsonObject(value));
        }
        else if (name.equalsIgnoreCase("source") || 
                name.equalsIgnoreCase("src")) {
            this.source = value;
        }
        else if (name.equalsIgnoreCase("name")) {
            this.name = value;
        }
        else if (name.equalsIgnoreCase("flags")) {
            this.flags = StringUtils.parseLong(value);
        }
        else if (name.equalsIgnoreCase("callback_package")) {
            this.callbackPackage = value;
        }
        else if (name.equalsIgnoreCase("callback_action")) {
            this.callbackAction = value;
        }
        else if (name.equalsIgnoreCase("ret_url")) {
            this.returnUrl = value;
        }
        else if (name.equalsIgnoreCase("ret_cancel_url")) {
            this.cancelUrl = value;
        }
        else if (name.equalsIgnoreCase("context")) {
            this.context = value;
        }
        else if (name.equalsIgnoreCase("launch_mode")) {
            this.launchMode = value;
        }
        else if (name.equalsIgnoreCase("group")) {
            addGroup(value);
        }
        else if (name.equalsIgnoreCase("server")) {
            setServer(value);
        }
        else if (name.equalsIgnoreCase("codes")) {
            // Only a JSON array (type 1) is used, and each element goes through addCode. A
            // non-array or empty value is ignored and still counts as recognized.
            RuleFilter jso =
                parseJsonObject(value
            );
            
            if (jso != null) {
                JsonValue jsa = (JsonValue)jso;
                
                if (1 == jsa.type) {
                    int count = jsa.size();
                    
                    for (int i = 0; i < count; i++) {
                        addCode(jsa.getStringAt(i));
                    }
                }
            }
        }
        else if (name.equalsIgnoreCase("viewer")) {
            this.viewer = value;
        }
        else if (name.equalsIgnoreCase("screen")) {
            this.screen = value;
        }
        else if (name.equalsIgnoreCase("log_level")) {
            this.logLevel = value;
        } 
        else if (name.equalsIgnoreCase("source_detail")) {
            this.sourceDetail = value;
        }
        else if (name.equalsIgnoreCase("referrer")) {
            this.referrer = value;
        }
        else if (name.equalsIgnoreCase("medium")) {
            this.medium = value;
        }
        else if (name.equalsIgnoreCase("campaign")) {
            this.campaign = value;
        }
        else if (name.equalsIgnoreCase("content")) {
            this.content = value;
        }
        else if (name.equalsIgnoreCase("term")) {
            this.term = value;
        }
        else {
            // The rarer names sit in a second chain; recognized records whether any of them
            // matched, so that only a truly unknown name returns false.
            boolean recognized = false;
            
            if (name.equalsIgnoreCase("rec_type")) {
                recognized = true;
                findOrAddWaypoint(index).type = value;
            }
            else if (name.equalsIgnoreCase("rec_addr")) {
                recognized = true;
                findOrAddWaypoint(index).address = value;
            }
            else if (name.equalsIgnoreCase("rec_name")) {
                recognized = true;
                findOrAddWaypoint(index).name = value;
            }
            else if (name.equalsIgnoreCase("dur_secs")) {
                recognized = true;
                // For example dur_secs=90 gives 90000, dur_mins=5 gives 300000 and dur_hrs=2 gives
                // 7200000. Very large values overflow the long multiplication.
                this.timestamp = StringUtils.parseLong(value) * 1000;
            }
            else if (name.equalsIgnoreCase("dur_mins")) {
                recognized = true;
                this.timestamp = StringUtils.parseLong(value) * 60 * 1000;
            }
            else if (name.equalsIgnoreCase("dur_hrs")) {
                recognized = true;
                this.timestamp = StringUtils.parseLong(value) * 60 * 60 * 1000;
            }
            else if (name.equalsIgnoreCase("dest_type")) {
                // The dest_* names map onto destinationType, destinationAddress and destinationName.
                recognized = true;
                this.destinationType = value;
            }
            else if (name.equalsIgnoreCase("dest_addr")) {
                recognized = true;
                this.destinationAddress = value;
            }
            else if (name.equalsIgnoreCase("dest_name")) {
                recognized = true;
                this.destinationName = value;
            }
            else if (name.equalsIgnoreCase("msg_text")) {
                recognized = true;
                this.title = value;
            }
            // The whole pair is logged at level 4 before returning false.
            if (!recognized) {
                Log2.log(4,
                    "[UrlParser] Unknown name/value pair: [" + name + "]=[" + value + "]"
                );
                return false;
            }
        }
        return true;
    }
    
    /**
     * Empty text returns null without calling the parser; otherwise the result is whatever
     * TimeFormat.parse returns.
     */
    public static RuleFilter parseJsonObject(String jsonText) {
        RuleFilter result = null;
        
        if (!StringUtils.isEmpty(jsonText)) {
            result = TimeFormat.parse(jsonText);
        }
        return result;
    }
    
    /**
     * Only a JSON object (type 2) is read. The point is discarded when hasFix fails, so callers
     * get null both for missing input and for a point without a fix.
     */
    public static ItemVersion parseDestination(
            RuleFilter record) {
        LocationPoint2 result = null;
        
        if (null != record) {
            JsonValue jso = (JsonValue)record;
            
            if (2 == jso.type) {
                StringUtils.tag("latitude");
                double latitude =
                    jso.getDouble("latitude");
                
                double longitude = jso.getDouble("longitude");
                
                String name = jso.getString("name");
                
                result = new LocationPoint2(latitude, longitude, name);
                
                if (!result.hasFix()) {
                    result = null;
                }
            }
        }
        return result;
    }
    
    /**
     * Returns null for a null record, a non-array or an empty array. Otherwise it returns a
     * vector, which is empty if every element was skipped. An element is skipped when it is not an
     * object, has an empty "type" or ShareTarget.create returns null for it.
     */
    public static SortableVector<Invite> parseRecipients(RuleFilter record) {
        SortableVector<Invite> result = null;
        
        if (record == null) {
            return result;
        }
        
        JsonValue jsa = (JsonValue)record;
        int count = jsa.size();
        
        if (1 == jsa.type && count != 0) {
            result = new SortableVector<Invite>(count);
            
            for (int i = 0; i < count; i++) {
                JsonValue jso =
                    (JsonValue)jsa.getElement(i);
                
                if (2 == jso.type) {
                    StringUtils.tag("type");
                    String type = jso.getString("type");
                    
                    if (!StringUtils.isEmpty(type)) {
                        int channel = ShareTarget.parseChannel(type);
                        
                        String subtype = jso.getString("subtype");
                        String name = jso.getString("name");
                        String address = jso.getString("address");
                        
                        
                        ShareTarget recipient =
                            (ShareTarget)ShareTarget.create(channel, subtype, name, address);
                        
                        if (null != recipient) {
                            Hashtable members = jso.members;
                            
                            // create_only is read only when the key is present; when it is absent,
                            // locked keeps the value that create gave it.
                            boolean test = (members != null
                                ? members.containsKey("create_only")
                                : false);
                            
                            if (test) {
                                boolean isLocked = jso.getBoolean("create_only");
                                
                                // only recipients that were not created yet take the flag
                                if (0 == recipient.status) {
                                    recipient.locked = isLocked;
                                }
                                
                            }
                            
                            String brand = jso.getString("brand");
                            
                            // An empty brand is stored as it came, and any other brand is
                            // lowercased, so "Blue" becomes "blue".
                            if (StringUtils.isEmpty(brand)) {
                                recipient.label = brand;
                            }
                            else {
                                recipient.label =
                                    brand.toLowerCase();
                            }
                            
                            String reference = jso.getString("reference");
                            recipient.setMessage(reference);
                            
                            Ticket ticket = null;
                            
                            // A nested "request" object becomes a Ticket with its own duration,
                            // message, destination and name. Its recipients are parsed recursively
                            // by this same method and each is added to the ticket.
                            RuleFilter item = jso.getElement("request");
                            
                            if (item != null) {
                                jso = (JsonValue)item;
                                
                                if (2 == jso.type) {
                                    // The destination is null when the nested one is absent or
                                    // fails hasFix.
                                    ticket =
                                        Helpers.createTicket(
                                        jso.getLong("duration"),
                                        jso.getString("message"),
                                        InviteUrlParser.
                                        parseDestination(
                                        jso.getElement("destination")
                                        ));
                                    
                                    String ticketName = jso.getString("name");
                                    
                                    if (!StringUtils.isEmpty(ticketName)) {
                                        ((Ticket)ticket).name = ticketName;
                                    }
                                    
                                    Vector ticketRecipients = parseRecipients(jso.getElement("recipients"));
                                    int ticketCount = 0;
                                    
                                    if (ticketRecipients != null) {
                                        ticketCount = ticketRecipients.size();
                                    }
                                    
                                    for (int j = 0; j < ticketCount; j++) {
                                        Invite record2 =
                                            (Invite)ticketRecipients.elementAt(j);
                                        
                                        // Helpers.createTicket must return this package's Ticket
                                        // for addRecord to be reached.
                                        Ticket ticket2 =
					    (Ticket) ticket;
			
                                        ticket2.addRecord(record2);
                                    }  
                                }
                            }
                            // Only recipients whose request produced a ticket get one as listener;
                            // recipients without a request are still added below.
                            if (null != ticket) {
                                recipient.setListener(ticket);
                            }
                            result.addElement(recipient);
                        }  
                    }
                } 
            } 
        } 
        return result;
    } 
}
