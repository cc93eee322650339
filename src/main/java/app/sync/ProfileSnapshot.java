/*
 * Holds a point's label, summary and position along with other text fields. readFrom fills it and
 * clone copies it.
 */
package app.sync;

import app.location.api.Component;
import app.location.api.Coordinates;

public class ProfileSnapshot implements Component, Cloneable {
   public Coordinates profile;
   public Credentials access;
   public String prefix;
   public String suffix;
   public String note;
   public String summary;
   public String label;

   /**
    * Reads one POI of a users/<id>/pois reply: "id" becomes the label, "name" the summary, and
    * "lat"/"lng" the position.
    */
   public void readFrom(JsonValue node)
   {
      label = node.getString("id");
      summary = node.getString("name");
      // Without both coordinates, the position keeps its previous value.
      if (node.hasKey("lat") && node.hasKey("lng"))
         profile = new LocationPoint2(node.getDouble("lat"), node.getDouble("lng"), summary);
   }

   @Override
   public Object clone() throws CloneNotSupportedException{
      // Copies each field by reference, so the copy shares the position and access objects; no
      // exception is ever thrown.
      ProfileSnapshot n = new ProfileSnapshot();
      n.profile = this.profile;
      n.access = this.access;
      n.prefix = this.prefix;
      n.suffix = this.suffix;
      n.note = this.note;
      n.summary = this.summary;
      n.label = this.label;

      return n;
   }
}
