/*
 * Uploads a list of positions for one ticket as a single request. The constructor copies the
 * session's sibling, viewer and accuracy settings and the dispatcher's last sync time. getMessage
 * encodes the positions as a JSON array of delta-coded number arrays and keeps the text for reuse.
 * appendTo writes the query path. isReady applies the response through InvitesRequest2 only when
 * its title is "ok", and cancel drops the cached body and the response state so the next attempt
 * starts over.
 */
package app.sync;

import app.device.EnumerableList;
import app.device.StringUtils;
import app.location.api.Coordinates;
import app.location.api.Position;
import app.location.api.RuleFilter;

import java.util.Enumeration;

public class AppendLocationRequest extends BaseRequest
{
   /**
    * Encoded body from the first getMessage call, returned as is by later calls until cancel
    * clears it.
    */
   public String cachedJson;

   /**
    * Dispatcher sync time copied at construction; it becomes the since parameter, and any nonzero
    * value also adds expired=true to the path.
    */
   public long since;

   public MapHost owner;

   /**
    * The same object is also stored in the inherited request field, so the two must be replaced
    * together, as the constructor and cancel do.
    */
   public InvitesRequest2.ResponseState result;

   public String ticketId;

   /**
    * When false, every accuracy is sent as the missing marker, whatever the position holds.
    */
   public boolean useAccuracy;

   public EnumerableList<Position> locations;

   public boolean includeViewers;

   public boolean includeSiblings;

   /**
    * The owner is cast to Session2 and a non-null ticket to Ticket without checks. All settings
    * are read once here, so later changes to the session do not affect this request.
    */
   public AppendLocationRequest(MapHost owner, ExpiringRecord ticket, EnumerableList<Position> locations)
   {
      this.owner = owner;
      String id;
      if(ticket == null)
      {
         id = null;
      }
      else
      {
         id = ((Ticket)ticket).ticketId;
      }

      this.ticketId = id;
      this.locations = locations;
      Session2 session = (Session2)this.owner;
      this.includeSiblings = session.showSiblings;
      this.includeViewers = session.showViewers;
      AppConfig config = session.config;
      RuleFilter store = config.store;
      String accuracyKey = config.sharePrefsKey;
      this.useAccuracy = ((JsonValue)store).getBoolean(accuracyKey);
      this.cachedJson = null;
      InvitesRequest2.ResponseState state = new InvitesRequest2.ResponseState(this.includeViewers);
      this.result = state;
      this.request = this.result;
      long lastSyncTime = ((Session2)this.owner).getMessageDispatcher().lastSyncTime;
      this.since = lastSyncTime;
   }

   // Encodes the locations as arrays of eight numbers, each a delta to the previous entry
   @Override
   public String getMessage()
   {
      if(!StringUtils.isEmpty(this.cachedJson))
      {
         return this.cachedJson;
      }
      else
      {
         // previous holds the last written entry and starts at zeros, so the first entry's deltas
         // equal its absolute values; current is refilled for each position.
         long[] previous = new long[8];
         long[] current = new long[8];

         int index;
         for(index = 0; index < 8; ++index)
         {
            previous[index] = 0L;
         }

         // The capacity of 100 characters per position only affects how often the builder grows.
         StringBuilder builder = new StringBuilder(this.locations.size() * 100);
         builder.append('[');
         int count = this.locations.size();
         index = 0;
         Enumeration<Position> positions = this.locations.elements();

         while(positions.hasMoreElements())
         {
            Coordinates coordinates = positions.nextElement();
            current[0] = ((DistanceCalculator)coordinates).timestamp;
            // Latitude and longitude become integer millionths of a degree, truncated toward zero:
            // 1.5 gives 1500000 and -2.25 gives -2250000.
            current[1] = (long)(coordinates.latitude() * 1000000.0D);
            current[2] = (long)(coordinates.longitude() * 1000000.0D);
            DistanceCalculator point = (DistanceCalculator)coordinates;
            // 268435455 marks a missing value
            if(this.useAccuracy && !Float.isNaN(point.accuracy))
            {
               // Accuracy is kept in hundredths, so 3.5 becomes 350.
               current[3] = (long)(point.accuracy * 100.0F);
            }
            else
            {
               current[3] = 268435455L;
            }

            point = (DistanceCalculator)coordinates;
            long[] altitudeTarget;
            long altitudeValue;
            if(Float.isNaN(point.altitude))
            {
               altitudeTarget = current;
               altitudeValue = 268435455L;
            }
            else
            {
               altitudeTarget = current;
               // Altitude, speed, bearing and altitude accuracy are truncated to whole units, so
               // 12.9 becomes 12.
               altitudeValue = (long)point.altitude;
            }

            altitudeTarget[4] = altitudeValue;
            point = (DistanceCalculator)coordinates;
            long[] speedTarget;
            long speedValue;
            if(Float.isNaN(point.speed))
            {
               speedTarget = current;
               speedValue = 268435455L;
            }
            else
            {
               speedTarget = current;
               speedValue = (long)point.speed;
            }

            speedTarget[5] = speedValue;
            point = (DistanceCalculator)coordinates;
            long[] bearingTarget;
            long bearingValue;
            if(Float.isNaN(point.bearing))
            {
               bearingTarget = current;
               bearingValue = 268435455L;
            }
            else
            {
               bearingTarget = current;
               bearingValue = (long)point.bearing;
            }

            bearingTarget[6] = bearingValue;
            point = (DistanceCalculator)coordinates;
            long[] altitudeAccuracyTarget;
            long altitudeAccuracyValue;
            if(Float.isNaN(point.altitudeAccuracy))
            {
               altitudeAccuracyTarget = current;
               altitudeAccuracyValue = 268435455L;
            }
            else
            {
               altitudeAccuracyTarget = current;
               altitudeAccuracyValue = (long)point.altitudeAccuracy;
            }

            altitudeAccuracyTarget[7] = altitudeAccuracyValue;
            // entries between the first and the last are skipped when nothing but the time changed
            boolean changed = true;
            // The first and the last entry keep changed true and are always written; the last must
            // be, as it is the one entry written without a trailing comma.
            if(index != 0)
            {
               int lastIndex = count - 1;
               if(lastIndex != index)
               {
                  int field = 1;
                  while(true)
                  {
                     if(field >= 8)
                     {
                        changed = false;
                        break;
                     }

                     if(previous[field] != current[field])
                     {
                        break;
                     }

                     ++field;
                  }
               }
            }

            if(changed)
            {
               // Missing fields at the end are dropped: with altitude, speed, bearing and altitude
               // accuracy all missing, lastField stops at 3 and the entry holds four numbers.
               int lastField = 7;

               while(true)
               {
                  if(lastField < 0 || 268435455L != current[lastField])
                  {
                     builder.append('[');

                     for(int field = 0; field <= lastField; ++field)
                     {
                        // A missing field before lastField is written as null. A present one is
                        // written as its difference from the previous entry, or as its full value
                        // when the previous entry had it missing.
                        if(268435455L != current[field])
                        {
                           if(268435455L != previous[field])
                           {
                              // Example: previous [1000,1500000,-2250000,350] and current
                              // [1500,1500001,-2250000,350] give [500,1,0,0].
                              builder.append(current[field] - previous[field]);
                           }
                           else
                           {
                              builder.append(current[field]);
                           }
                        }
                        else
                        {
                           builder.append("null");
                        }

                        if(lastField != field)
                        {
                           builder.append(',');
                        }
                     }

                     builder.append(']');
                     // Every written entry but the last gets a comma; because the last is never
                     // skipped, the array never ends with one.
                     if(index != count - 1)
                     {
                        builder.append(',');
                     }

                     // All eight fields are copied, dropped trailing ones included, so the next
                     // deltas are taken against this entry; skipped entries never update previous.
                     for(int field = 0; field < 8; ++field)
                     {
                        previous[field] = current[field];
                     }
                     break;
                  }

                  --lastField;
               }
            }

            index += 1;
         }

         // An empty list yields [].
         builder.append(']');
         this.cachedJson = builder.toString();
         return this.cachedJson;
      }
   }

   @Override
   public boolean isReady()
   {
      // Only an "ok" title applies the response to the owner and adds flag 512 to the job queue;
      // any other title returns false with nothing applied.
      boolean ok = this.result.title.equals("ok");
      if(ok)
      {
         InvitesRequest2.applyResponse(this.owner, this.result);
         BatchSyncManager queue = ((Session2)this.owner).jobQueue;
         queue.addFlags(512);
      }

      return ok;
   }

   @Override
   public int getStatus()
   {
      return 2;
   }

   @Override
   public int compareRoute(RouteRequest other)
   {
      int priority;
      // InvitesRequest2 gets 4 and every other request gets 0.
      if(other instanceof InvitesRequest2)
      {
         priority = 4;
      }
      else
      {
         priority = 0;
      }

      return priority;
   }

   @Override
   public void cancel()
   {
      // With both cleared, a retried send encodes the positions again and collects a fresh
      // response.
      this.cachedJson = null;
      InvitesRequest2.ResponseState state = new InvitesRequest2.ResponseState(this.includeViewers);
      this.result = state;
      this.request = this.result;
   }

   @Override
   public boolean appendTo(StringBuilder builder)
   {
      // Example: since 0, ticket id t1 and only siblings on give
      // tickets/append_location?since=0&ids=t1&siblings=true. The method returns true in every
      // case.
      builder.append("tickets/append_location?since=");
      builder.append(this.since);
      if(0L != this.since)
      {
         builder.append("&expired=true");
      }

      if(!StringUtils.isEmpty(this.ticketId))
      {
         builder.append("&ids=");
         builder.append(this.ticketId);
      }

      if(this.includeSiblings)
      {
         builder.append("&siblings=true");
      }

      if(this.includeViewers)
      {
         builder.append("&viewers=true");
      }

      return true;
   }
}
