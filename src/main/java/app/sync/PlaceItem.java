/*
 * Reads a place object while JSON is streamed and keeps "name", "lat" and "lng", with message
 * holding the key just read. When the object ends, it sets the parent's target ticket destination
 * to a LocationPoint2 built from those values. It then pops the parser context so the enclosing
 * reader resumes. A missing coordinate stays 0 and a missing name stays null.
 */
package app.sync;

import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.gogo.session.json.JsonSource;

public class PlaceItem extends ResponseHolder {
    public String placeName;
    public ShareInviteHandler parent;
    public double latitude;
    public double longitude;
    
    public PlaceItem(JsonSource parser,
            ShareInviteHandler parent) {
        
        super();
        
        this.callback = parser;
        this.parent = parent;
        
        latitude = 0;
        longitude = 0;
    }

    @Override
    public boolean onValue(int state,
            JsonScanner scanner) {
        
        if (1 == state) {
            if (message.equals("name")) {
                placeName = scanner.readStringCopy(false);
            }
            else if (message.equals("lat")) {
                latitude = scanner.getDouble();
            }
            else if (message.equals("lng")) {
                longitude = scanner.getDouble();
            }
        }
        return true;
    }
    
    @Override
    public boolean endObject(int state) {
        if (1 == state) {
            ((Ticket)parent.target).destination =
                new LocationPoint2(latitude, longitude, placeName);
            
            ((JsonParser)callback).popContext();
        }
        return true;
    }
}
