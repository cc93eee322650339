/*
 * Holds a queue of positions whose front is treated as the oldest. addLocation appends a position
 * only if its timestamp is not older than the latest accepted one. removeExpired pops from the
 * front while the oldest entry is old enough. mergeFrom feeds another list's entries through
 * addLocation. Entries are written to and read from a "locs" JSON array, and parsePoints builds a
 * list from delta-encoded route text.
 */
package app.sync;

import app.device.EnumerableList;
import app.device.StringUtils;
import app.location.api.Position;
import app.location.api.RuleFilter;
import java.util.Enumeration;
import java.util.Vector;

public class LocationList implements UserSession {
    public EnumerableList<Position> entries;
    public long latestTime;
    public int state;
    public int capacity;
    
    public EnumerableList<Position> source;
    
    public LocationList() {
        entries = new EnumerableList<Position>();
        latestTime = 0;
        capacity = 0;
        state = 0;
    }
    
    public int size() {
        return entries.size();
    }
    
    /**
     * expiryTime is only checked for being positive. Equal timestamps are accepted: with
     * latestTime 1000, a position at 1000 is added and one at 999 is rejected. pos must be a
     * DistanceCalculator.
     */
    public boolean addLocation(Position pos,
            long expiryTime) {
        
        if (expiryTime <= 0) {
            return false;
        }
        
        long thisTime = ((DistanceCalculator)pos).timestamp;
        
        // only accept positions that are not older than the latest one
        if (thisTime >= latestTime) {
            latestTime = thisTime;
        }
        else {
            return false;
        }
        
        entries.addLast(pos);
        
        return true;
    }
    
    public LocationList(int cap) {
        entries = new EnumerableList<Position>();
        latestTime = 0;
        capacity = cap;
        state = 0;
    }
    
    public void mergeFrom(UserSession synchronization,
            long expiryTime) {
        // Merged entries pass the same timestamp check, so any older than this list's latest are
        // skipped.
        this.source = ((LocationList)synchronization).entries;
        
        for (Enumeration groups = this.source.elements();
                groups.hasMoreElements();) {
            addLocation((Position)groups.nextElement(),
                    expiryTime);
        }
    }
    
    public boolean removeExpired(long currentTime,
            boolean ignoreExpiry,
            long expiryTime) {
        
        boolean result = false;
        
        for (;;) {
            if (entries.isEmpty()) {
                break;
            }
            else {
                long thisTime =
                    ((DistanceCalculator)entries.getFirst()).timestamp;
                
                // age of the oldest entry, -1 if it lies in the future
                if ((currentTime >= thisTime
                        ? currentTime - thisTime
                        : -1) >= (ignoreExpiry ? 0 : expiryTime)) {
                    entries.removeFirst();
                    result = true;
                }
                else {
                    break;
                }
            }
        }
        return result;
    }
    
    public void setCapacity(int cap) {
        this.capacity = cap;
    }
    
    /**
     * Reads a route's "points" text as TicketProtocol.buildRoute writes it: space-separated
     * "dlat,dlng" pairs in whole microdegrees, each relative to the point before, the first to 0,0.
     * Returns null for null or empty text or a pair that is not two integers.
     */
    public static LocationList parsePoints(String points) {
        if (StringUtils.isEmpty(points)) {
            return null;
        }
        LocationList list = new LocationList();
        long lat = 0;
        long lng = 0;
        // Runs of spaces separate pairs. For example "1000000,2000000 -500000,0" gives 1.0,2.0 and
        // then 0.5,2.0. Text of spaces alone trims to "", has no comma and returns null.
        for (String pair : points.trim().split(" +")) {
            int comma = pair.indexOf(',');
            if (comma < 0) {
                return null;
            }
            try {
                lat += Long.parseLong(pair.substring(0, comma));
                lng += Long.parseLong(pair.substring(comma + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            // Each point gets timestamp 0 and NaN for every other field.
            list.entries.addLast(new DistanceCalculator(0, lat / 1E6, lng / 1E6,
                    Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN));
        }
        return list;
    }
    
    @Override
    public void writeTo(RuleFilter record,
            int flags) {
        JsonValue locations = new JsonValue(1);
        
        for (Enumeration lists = entries.elements();
                lists.hasMoreElements();) {
            // Every entry must be a TicketAction, and each is written as its own JSON object.
            TicketAction action =
                (TicketAction)lists.nextElement();
            
            JsonValue item = new JsonValue(2);
            action.writeTo(item, flags);
            
            Vector members = locations.elements;
            
            if (members != null) {
                members.addElement(item);
            }
        }
        StringUtils.tag("locs");
        ((JsonValue)record).putValue("locs", locations);
    }
    
    @Override
    public void readFrom(RuleFilter record) {
        StringUtils.tag("locs");
        // Appends to the existing entries without clearing them, without a timestamp check and
        // without updating latestTime.
        RuleFilter item = ((JsonValue)record).getElement("locs");
        
        if (item != null) {
            JsonValue list = (JsonValue)item;
            int count = list.size();
            
            for (int itemIndex = 0; itemIndex < count; itemIndex++) {
                RuleFilter element = list.getElement(itemIndex);
                
                DistanceCalculator pos = new DistanceCalculator();
                pos.readFrom(element);
                
                entries.addLast(pos);
            }
        }
    }
}
