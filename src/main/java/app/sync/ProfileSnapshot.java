package app.sync;

import app.location.api.Coordinates;

/**
 * Snapshot of a profile and its access details with display strings.
 */
public class ProfileSnapshot implements Resort {
   public Coordinates profile;
   public Credentials access;
   public String prefix;
   public String suffix;
   public String note;
   public String summary;
   public String label;

   @Override
   public Object clone() throws CloneNotSupportedException{
      ProfileSnapshot n = new ProfileSnapshot();
      n.profile = this.profile;
      n.access = this.access;
      n.prefix = this.prefix;
      n.suffix = this.suffix;
      n.note = this.note;
      n.summary = this.summary;

      return n;
   }
}
