/*
 * Represents one invite recipient: a channel type code with subtype, name and address, plus
 * delivery state such as status, code, url and text, a host session and two viewer buckets. Static
 * helpers turn channel names into codes and back, check and strip addresses, and let create infer
 * a type from the shape of an address before building a target. writeTo and readFrom move the
 * serialized fields to and from a JsonValue under short keys. complete moves a pending status to
 * sent or failed and, with a host, queues an InviteUpdateRequest on that session's dispatcher.
 */
package app.sync;

import app.core.Invite;

import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.Component;
import app.location.api.RuleFilter;

public class ShareTarget implements InviteContext {
    public String label;
    public String code;
    public String message;
    public String url;
    public String note;
    public String text;
    public MapHost host;
    public String sourceId;
    public InviteViewers primaryLinks;
    public InviteViewers secondaryLinks;
    /** The request ticket this invite answers, if any. */
    public ExpiringRecord listener;
    /**
     * Channel code as produced by parseChannel and named by typeName; 0 stands for no recognized
     * channel.
     */
    public int type = 0;
    public boolean visible = false;
    public boolean locked = false;
    /**
     * Delivery state codes from parseStatus: 1 sending, 2 client, 4 sent, 8 failed, 0 otherwise;
     * complete only acts on 2 or 3.
     */
    public int status = 0;
    public long timestamp = 0;
    public long updateTime = 0;
    public int rank = 0;
    public int priority = 0;
    public String subtype;
    public String name;
    public String address;

    public ShareTarget() {
    }

    /**
     * Matching ignores case, so SMS gives 3; empty input and unrecognized names both give 0.
     */
    public static int parseChannel(String channel) {
        if (StringUtils.isEmpty(channel)) {
            return 0;
        }
        String channel2 = channel.toLowerCase();
        if (channel2.equals("sms")) {
            return 3;
        }
        if (channel2.equals("email")) {
            return 2;
        }
        if (channel2.equals("twitter")) {
            return 4;
        }
        if (channel2.equals("facebook")) {
            return 5;
        }
        if (channel2.equals("link")) {
            return 6;
        }
        if (channel2.equals("account")) {
            return 1;
        }
        if (channel2.equals("group")) {
            return 7;
        }
        if (channel2.equals("clipboard")) {
            return 9;
        }
        if (channel2.equals("share")) {
            return 8;
        }
        if (channel2.equals("evernote")) {
            return 10;
        }
        return channel2.equals("app") ? 11 : 0;
    }

    /**
     * Unlike parseChannel this compares case-sensitively, and a null state throws
     * NullPointerException from equals.
     */
    public static int parseStatus(String state) {
        if (state.equals("sent")) {
            return 4;
        }
        if (state.equals("sending")) {
            return 1;
        }
        if (state.equals("client")) {
            return 2;
        }
        if (state.equals("failed")) {
            return 8;
        }
        return 0;
    }

    // 1: empty, 2: invalid character, 3: digits only, 0: valid tag
    public static int classifyAddress(String address2) {
        boolean empty = StringUtils.isEmpty(address2);
        boolean digitsOnly = true;
        if (empty) {
            return 1;
        }
        char[] array = address2.toCharArray();
        int i;
        // One leading ! or # is skipped before the scan. Examples: #abc1 gives 0, #123 gives 3,
        // a-b gives 2 at the dash, and a lone # gives 3 because nothing is left to clear
        // digitsOnly.
        if (isPrefixChar(array[0])) {
            i = 1;
        } else {
            i = 0;
        }
        int len = array.length;
        for (; i < len; i++) {
            char ch = array[i];
            if (!Character.isDigit(ch)) {
                if (!Character.isLetter(ch) && '_' != ch && '{' != ch && '}' != ch) {
                    return 2;
                }
                digitsOnly = false;
            }
        }
        if (digitsOnly) {
            return 3;
        }
        return 0;
    }

    /**
     * Only the first non-empty label is kept: once label holds text every later call is ignored,
     * and non-empty values are stored lowercased.
     */
    public void setLabel(String label2) {
        if (StringUtils.isEmpty(this.label)) {
            if (StringUtils.isEmpty(label2)) {
                this.label = label2;
            } else {
                this.label = label2.toLowerCase();
            }
        }
    }

    /**
     * The message can change only while status is still 0.
     */
    public void setMessage(String message2) {
        if (this.status == 0) {
            this.message = message2;
        }
    }

    /**
     * The copy keeps only type, subtype, name and address; status, code, url, links and visibility
     * start fresh, and the constructor may again move a type 8 name into address.
     */
    @Override
    public Invite clone() {
        return new ShareTarget(this.type, this.subtype, this.name, this.address);
    }

    /**
     * With polling mode 1 it is hidden only when the device state is 1 (screen on). With polling
     * mode 2 it is shown only when that state is 3 (battery saver). Any other mode always shows it.
     */
    public static boolean isVisibleFor(MapHost node) {
        Session2 cxt = (Session2) node;
        int version = cxt.getDeviceState();
        int minVersion = cxt.pollingMode;
        if (minVersion == 1) {
            return 1 != version;
        }
        if (minVersion != 2) {
            return true;
        }
        return 3 == version;
    }

    /**
     * Reverses parseChannel: codes 1 to 11 map back to their channel names and any other code,
     * including 0, to unknown, with StringUtils.trace called on the name first.
     */
    public static String typeName(int status2) {
        switch (status2) {
            case 1:
                StringUtils.trace("account");
                return "account";
            case 2:
                StringUtils.trace("email");
                return "email";
            case 3:
                StringUtils.trace("sms");
                return "sms";
            case 4:
                StringUtils.trace("twitter");
                return "twitter";
            case 5:
                StringUtils.trace("facebook");
                return "facebook";
            case 6:
                StringUtils.trace("link");
                return "link";
            case 7:
                StringUtils.trace("group");
                return "group";
            case 8:
                StringUtils.trace("share");
                return "share";
            case 9:
                StringUtils.trace("clipboard");
                return "clipboard";
            case 10:
                StringUtils.trace("evernote");
                return "evernote";
            case 11:
                StringUtils.trace("app");
                return "app";
            default:
                StringUtils.trace("unknown");
                return "unknown";
        }
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Acts only when status is 2 or 3 and a code is set, otherwise returns false with nothing
     * changed. Example: status 3, a code present and success false give status 8 and, when a host
     * is set, one queued InviteUpdateRequest.
     */
    public boolean complete(boolean success) {
        if ((3 != this.status && 2 != this.status) || StringUtils.isEmpty(this.code)) {
            return false;
        }
        this.status = success ? 4 : 8;
        MapHost serviceClient = this.host;
        if (serviceClient != null) {
            ((Session2) serviceClient).getMessageDispatcher().queue.enqueue(new InviteUpdateRequest(this), false, true);
        }
        return true;
    }

    public ShareTarget(int type2, String subtype2, String name2, String address2) {
        this.type = type2;
        this.subtype = subtype2;
        this.visible = false;
        this.locked = false;
        // For type 8 with an empty address but a non-empty name, the name becomes the address and
        // name is cleared; for example type 8, name x and no address give name null and address x.
        // Every other case keeps both as given.
        if (8 != type2 || !StringUtils.isEmpty(address2) || StringUtils.isEmpty(name2)) {
            this.name = name2;
            this.address = address2;
        } else {
            this.name = null;
            this.address = name2;
        }
        this.status = 0;
        this.timestamp = 0;
        this.updateTime = 0;
        this.rank = 0;
        this.priority = 0;
    }

    /**
     * A ticket can be attached only while status is 0 and no code is assigned; otherwise the call
     * is ignored.
     */
    public void setListener(ExpiringRecord listener2) {
        if (0 == this.status && StringUtils.isEmpty(this.code)) {
            this.listener = listener2;
        }
    }

    public void setHost(MapHost managerBase) {
        // Setting the same host again does nothing; a new host whose session has showViewers set
        // gets any missing viewer buckets created, and clearing to null keeps existing buckets.
        if (managerBase != this.host) {
            this.host = managerBase;
            MapHost node = this.host;
            if (node != null && ((Session2) node).showViewers) {
                ensureBuckets(true, true);
            }
        }
    }

    public void copyFrom(MapHost node, InviteContext other) {
        // Copies status, updateTime, rank and priority but not type, address or code; other must
        // be a ShareTarget and node a Session2.
        this.status = ((ShareTarget) other).status;
        ShareTarget src = (ShareTarget) other;
        this.updateTime = src.updateTime;
        this.rank = src.rank;
        this.priority = src.priority;
        if (!((Session2) node).showViewers) {
            return;
        }
        // Buckets are merged only when both sides already have them, primary with false and
        // secondary with true as the last argument; missing buckets are not created here.
        if (this.primaryLinks != null && src.primaryLinks != null) {
            ((InviteViewers) this.primaryLinks).mergeViewers(node, src.primaryLinks, false);
        }
        if (this.secondaryLinks != null && src.secondaryLinks != null) {
            ((InviteViewers) this.secondaryLinks).mergeViewers(node, src.secondaryLinks, true);
        }
    }

    /**
     * Creates only buckets that are missing, so repeated calls keep existing viewers.
     */
    public void ensureBuckets(boolean primary, boolean secondary) {
        if (primary && this.primaryLinks == null) {
            this.primaryLinks = new InviteViewers();
        }
        if (secondary && this.secondaryLinks == null) {
            this.secondaryLinks = new InviteViewers();
        }
    }

    /**
     * Identity rests on type, subtype and address only; name, code and status are ignored, and a
     * null other passes the cast and returns false.
     */
    @Override
    public boolean isSameAs(Component other) {
        ShareTarget that = (ShareTarget) other;
        if (that == null || this.type != that.type || !StringUtils.equal(this.subtype, that.subtype) || !StringUtils.equal(this.address, that.address)) {
            return false;
        }
        return true;
    }

    /**
     * Writes type through putLong and the rest straight into the members map, skipping any put
     * when that map is null; st, cts and vis are always attempted, while subtype, name, addr,
     * code, url and text appear only when non-empty. Label, message, note, rank and priority are
     * not written.
     */
    @Override
    public void writeTo(RuleFilter filter, int priority2) {
        StringUtils.trace("type");
        ((JsonValue) filter).putLong("type", (long) this.type);
        SynchronizedMap<String, RuleFilter> members = ((JsonValue) filter).members;
        if (members != null) {
            members.put("st", new JsonValue((long) this.status));
        }
        members = ((JsonValue) filter).members;
        if (members != null) {
            members.put("cts", new JsonValue(this.timestamp));
        }
        members = ((JsonValue) filter).members;
        if (members != null) {
            members.put("vis", new JsonValue(this.visible));
        }
        if (!StringUtils.isEmpty(this.subtype)) {
            members = ((JsonValue) filter).members;
            if (members != null) {
                members.put("subtype", new JsonValue(this.subtype));
            }
        }
        if (!StringUtils.isEmpty(this.name)) {
            members = ((JsonValue) filter).members;
            if (members != null) {
                members.put("name", new JsonValue(this.name));
            }
        }
        if (!StringUtils.isEmpty(this.address)) {
            members = ((JsonValue) filter).members;
            if (members != null) {
                members.put("addr", new JsonValue(this.address));
            }
        }
        if (!StringUtils.isEmpty(this.code)) {
            members = ((JsonValue) filter).members;
            if (members != null) {
                members.put("code", new JsonValue(this.code));
            }
        }
        if (!StringUtils.isEmpty(this.url)) {
            members = ((JsonValue) filter).members;
            if (members != null) {
                members.put("url", new JsonValue(this.url));
            }
        }
        if (!StringUtils.isEmpty(this.text)) {
            members = ((JsonValue) filter).members;
            if (members != null) {
                members.put("text", new JsonValue(this.text));
            }
        }
    }

    /**
     * Reads back the keys writeTo emits, passing code through IdParser.normalize; fields writeTo
     * omits, such as label, message and rank, keep their current values.
     */
    @Override
    public void readFrom(RuleFilter filter) {
        StringUtils.trace("type");
        JsonValue json = (JsonValue) filter;
        this.type = (int) json.getLong("type");
        this.subtype = json.getString("subtype");
        this.name = json.getString("name");
        this.address = json.getString("addr");
        this.visible = json.getBoolean("vis");
        this.code = IdParser.normalize(json.getString("code"));
        this.url = json.getString("url");
        this.status = (int) json.getLong("st");
        this.timestamp = json.getLong("cts");
        this.text = json.getString("text");
    }

    /**
     * Returns null when no type can be settled, when type 11 has no subtype, or when a group
     * address fails normalizeAddress; a given nonzero type skips inference. The subtype is
     * lowercased before the target is built.
     */
    public static Invite create(int type2, String subtype, String name, String addr) {
        String lowerSubtype;
        boolean visible2 = false;
        if (type2 == 0) {
            // infer the type from the address: group tag, handle, e-mail or phone number
            detect:
            {
                if (!StringUtils.isEmpty(addr)) {
                    String addr3 = addr.trim();
                    if (!StringUtils.isEmpty(addr3)) {
                        char[] chars = addr3.toCharArray();
                        int len = addr3.length();
                        // A prefix with at least one more character means group 7; a bare ! or #
                        // leaves 0.
                        if (isPrefixChar(chars[0])) {
                            if (len >= 2) {
                                type2 = 7;
                            } else {
                                type2 = 0;
                            }
                        } else {
                            int index0 = addr3.indexOf('@', 0);
                            // An @ in the first position means a handle, type 4, as in @name.
                            if (index0 == 0) {
                                type2 = 4;
                            } else {
                                int index2 = addr3.lastIndexOf('.');
                                if (index0 > 0 && index2 > index0 + 1 && index2 + 1 < len) {
                                    type2 = 2;
                                } else {
                                    // Phone 3 needs a run of three digits; dots, dashes, spaces
                                    // and parentheses don't break the run, other characters reset
                                    // it. Example: (55) 1 reaches three digits, while 12a3 resets
                                    // at a and ends with 0.
                                    int digitCount = 0;
                                    for (int i = 0; i < len; i++) {
                                        char ch = chars[i];
                                        if (ch >= '0' && ch <= '9') {
                                            if (++digitCount >= 3) {
                                                // The labelled break leaves the block and skips the
                                                // fallback assignment of 0 below.
                                                type2 = 3;
                                                break detect;
                                            }
                                        } else if ('.' != ch && '-' != ch && ' ' != ch && '(' != ch && ')' != ch) {
                                            digitCount = 0;
                                        }
                                    }
                                    type2 = 0;
                                }
                            }
                        }
                    } else {
                        type2 = 0;
                    }
                } else {
                    type2 = 0;
                }
            }
            if (type2 == 0) {
                return null;
            }
        }
        if (11 == type2) {
            if (StringUtils.isEmpty(subtype)) {
                return null;
            }
        } else if (7 == type2) {
            // Visibility is read from the raw addr before normalizing, so #tag becomes tag and is
            // visible, while " #tag" also normalizes to tag but stays hidden, and !tag is accepted
            // but hidden.
            if (!StringUtils.isEmpty(addr) && addr.startsWith("#")) {
                visible2 = true;
            }
            addr = normalizeAddress(addr, true);
            if (addr == null) {
                return null;
            }
        }
        if (!StringUtils.isEmpty(subtype)) {
            lowerSubtype = subtype.toLowerCase();
        } else {
            lowerSubtype = subtype;
        }
        ShareTarget out = new ShareTarget(type2, lowerSubtype, name, addr);
        out.visible = visible2;
        return out;
    }

    /**
     * Returns the address with one leading ! or # removed, trimmed first when strict, or null when
     * it is empty or classifyAddress returns anything but 0. Examples: #abc gives abc, #123 gives
     * null as all digits, and ##a gives #a because classifyAddress skips the second prefix.
     */
    public static String normalizeAddress(String destination, boolean strict) {
        if (StringUtils.isEmpty(destination)) {
            return null;
        }
        if (strict) {
            destination = destination.trim();
        }
        if (StringUtils.isEmpty(destination)) {
            return null;
        }
        if (isPrefixChar(destination.charAt(0))) {
            destination = destination.substring(1);
        }
        return classifyAddress(destination) != 0 ? null : destination;
    }

    public static boolean isPrefixChar(char ch) {
        return '!' == ch || '#' == ch;
    }

    /**
     * True only for codes 1, 2, 7 and 10, that is account, email, group and evernote; all other
     * codes, including sms 3 and twitter 4, give false.
     */
    public static boolean isContactType(int type2) {
        if (type2 == 1 || type2 == 2) {
            return true;
        }
        switch (type2) {
            case 5:
            case 6:
                return false;
            case 7:
            case 10:
                return true;
            case 8:
            case 9:
                return false;
            default:
                return false;
        }
    }

    /**
     * State events leave the target unchanged.
     */
    public void onStateEvent(ParamsHolder annotation) {
    }
}
