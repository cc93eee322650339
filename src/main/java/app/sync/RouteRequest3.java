/*
 * Fetches a route between a DirectionsTask's origin and destination from an HTTP routing service
 * and hands the travel time and route shape back to that task. The enterprise flag, read with the
 * app id and code from the route's "data" element, picks both the endpoint and the JSON key
 * spelling. prepareRequest builds the URL, handleResponse parses the first route into travelTimeMs
 * and a LocationList, and onComplete passes both to the task. scheduleRetry returns -1.
 */
package app.sync;

import app.device.HttpConnection;
import app.device.StringUtils;
import app.location.api.Coordinates;
import app.location.api.RuleFilter;
import java.util.Hashtable;
import java.util.Vector;

public class RouteRequest3 extends HttpJob {

  public boolean enterprise;
  /**
   * Must be a DirectionsTask, as every use casts it.
   */
  public NavListener listener2;
  /**
   * Stays 0 until a route summary is parsed.
   */
  public long travelTimeMs;
  /**
   * Null until a route shape is parsed; it then holds a LocationList of the route's points.
   */
  public UserSession shape;
  public String appId;
  public String appCode;

  public RouteRequest3( RuleFilter route, NavListener listener ) {
    this.listener2 = listener;
    this.travelTimeMs = 0;
    StringUtils.checkNotNull( "data" );
    // The route must have a "data" element; enterprise, app_id and app_code are all read from it.
    JsonValue data = (JsonValue)( (JsonValue)route ).getElement( "data" );
    enterprise = data.getBoolean( "enterprise" );
    appId = data.getString( "app_id" );
    appCode = data.getString( "app_code" );
  }

  @Override
  public void onComplete() {
    // The task gets its own timeout together with the parsed time and shape, which may still be 0
    // and null.
    super.onComplete();
    ( (DirectionsTask)listener2 ).complete( ( (DirectionsTask)listener2 ).timeout, travelTimeMs, shape );
  }

  @Override
  public void onCancelled() {
    ( (DirectionsTask)listener2 ).cancel();
  }

  // Auxiliary methods -------------------------------------------------------

  @Override
  public void prepareRequest() {
    DirectionsTask task = (DirectionsTask)listener2;
    StringBuilder url = new StringBuilder( 256 );
    // Enterprise selects the first endpoint and the fastestNow mode; otherwise the second endpoint
    // and the fastest mode are used.
    String server = enterprise ? "https://route.nlp.nokia.com/routing/6.2/calculateroute.json" : "https://route.api.here.com/routing/7.2/calculateroute.json";
    url.append( server );
    url.append( "?app_id=" );
    url.append( appId );
    url.append( "&app_code=" );
    url.append( appCode );
    url.append( "&routeattributes=sh" );
    Coordinates p1 = task.origin;
    url.append( "&waypoint0=geo!" );
    // Each waypoint is sent as latitude,longitude after the geo! prefix.
    url.append( p1.latitude() );
    url.append( ',' );
    url.append( p1.longitude() );
    p1 = task.destination;
    url.append( "&waypoint1=geo!" );
    url.append( p1.latitude() );
    url.append( ',' );
    url.append( p1.longitude() );
    url.append( enterprise ? "&mode=fastestNow;" : "&mode=fastest;" );
    // only mode 3 routes on foot, every other mode routes by car
    switch( task.mode ) {
      case 1:
      case 2: {
        url.append( "car" );
      } break;
      case 3: {
        url.append( "pedestrian" );
      } break;
      case 5: {
        url.append( "car" );
      } break;
      default: {
        url.append( "car" );
      } break;
    }
    String str = url.toString();
    ( (HttpConnection)request ).setUrl( str );
  }

  @Override
  public int scheduleRetry( int requests ) {
    // Returns -1 for any attempt count.
    return -1;
  }

  @Override
  public void handleResponse() {
    // Nothing is parsed unless the request succeeded and returned text; in that case the fields
    // keep their defaults.
    if( !succeeded ) {
      return;
    }
    String str    = ( (HttpConnection)request ).getResponseString();
    if( StringUtils.isEmpty( str ) ) {
      return;
    }
    RuleFilter response = TimeFormat.parse( str );
    if( response != null ) {
      // The same keys come in two spellings: enterprise replies use capitalised names such as
      // Response, and the others use lower-case names such as response.
      String resp = enterprise ? "Response" : "response";
      String rt   = enterprise ? "Route" : "route";
      String sm   = enterprise ? "Summary" : "summary";
      String dist = enterprise ? "Distance" : "distance";
      String base = enterprise ? "BaseTime" : "baseTime";
      String tt   = enterprise ? "TrafficTime" : "trafficTime";
      String sh   = enterprise ? "Shape" : "shape";
      RuleFilter node = ( (JsonValue)response ).getElement( resp );
      if( node != null ) {
        node = ( (JsonValue)node ).getElement( rt );
        if( node != null ) {
          JsonValue routes = (JsonValue)node;
          if( routes.size() != 0 ) {
            // Only the first route in the list is used.
            JsonValue route = (JsonValue)routes.getElement( 0 );
            node = route.getElement( sm );
            if( node != null ) {
              JsonValue summary = (JsonValue)node;
              // The distance is cut to an int and later stored as the shape's state.
              int distance = (int)summary.getLong( dist );
              // traffic time is preferred when the summary contains it
              Hashtable members = summary.members;
              // The chosen time is multiplied by 1000, so a trafficTime of 125 gives 125000.
              // Without trafficTime, baseTime is used.
              travelTimeMs = ( ( members == null ? false : members.containsKey( tt ) ) ? summary.getLong( tt ) : summary.getLong( base ) ) * 1000L;
              node = route.getElement( sh );
              if( node != null ) {
                // A shape is created only when the route has a shape element, so travelTimeMs can
                // be set while shape stays null.
                shape = new LocationList( 3 );
                JsonValue array = (JsonValue)node;
                int count = array.size();
                for( int i = 0; i < count; i++ ) {
                  String point = array.getStringAt( i );
                  // Each point is a comma-separated string. For "52.5,13.4" the first part, 52.5,
                  // is taken as longitude and the second as latitude. Points with fewer than two
                  // parts are skipped, and a non-numeric part makes parseDouble throw
                  // NumberFormatException.
                  Vector coordinates = StringUtils.split( point, "," );
                  if( coordinates.size() >= 2 ) {
                    double longitude = Double.parseDouble( (String)coordinates.elementAt( 0 ) );
                    double latitude = Double.parseDouble( (String)coordinates.elementAt( 1 ) );
                    ( (LocationList)shape ).entries.addLast( new DistanceCalculator( 0L, longitude, latitude, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN ) );
                  }
                }
                ( (LocationList)shape ).state = distance;
              }
            }
          }
        }
      }
    }
  }

///////////////////
// Helping methods

  @Override
  public boolean hasValidResponse( int response, int responseSize ) {
    // Only HTTP 200 with a non-zero response size counts as valid.
    return 200 == response && responseSize != 0;
  }
}
