package app.sync;

import app.device.HttpConnection;
import app.device.PlatformListener;
import app.device.StringUtils;
import app.location.api.Component;
import app.location.api.Position;
import app.location.api.RuleFilter;

/**
 * Requests a flight status endpoint and extracts the aircraft position,
 * the flight details and the service state from the response. Results
 * are reported to the given callback.
 */

public class FlightStatusJob extends HttpJob {

  public String response;
  public Position flightStatus;
  public RuleFilter flightData;
  public boolean active;
  public FlightStatusCallback callback;
  /**
   * The full request URL, used as given.
   */
  public String key;

  public FlightStatusJob(FlightStatusCallback callback, String key)
  {
    super();

    this.callback = callback;
    this.key = key;
    this.active = false;
  }

  public void onStop() {

  }


  public void prepareRequest()
  {
    PlatformListener connection;

    connection = request;

    String url = key;
    ((HttpConnection) connection).setUrl(url);
  }

  /**
   * Runs only after a successful transfer. An empty body turns the job into a failure.
   */
  public void handleResponse() {

    RuleFilter obj1;
    JsonValue buffer;
    JsonValue top;
    JsonValue data = null;
    Position position = null;
    String text;

    double latitude;
    double longitude;

    float speed;
    float altitude;

    if (!succeeded) {
      return;
    }

    response = ((HttpConnection) request).getResponseString();

    if (StringUtils.isEmpty(response)) {
      succeeded = false;
      return;
    }

    // Turn the script-like response into JSON: unquote quoted keys, blank
    // out characters inside single-quoted values, then quote keys and use
    // double quotes.

    if (StringUtils.isEmpty(response)) {
      text = null;
    }
    else {

      // Quoted keys lose their quotes, so 'lat': becomes lat:.
      char[] chars = response.replaceAll("'([A-Za-z]+)':", "$1:").toCharArray();
      int length = chars.length;
      boolean quoted = false;

      // Scans backward, so a closing single quote is seen first. Inside a value, double quotes,
      // colons and backslashes are blanked, and each backslash also blanks the character after it.
      // This stops the key pattern below from matching inside values. The value ends at a quote
      // preceded by ':'. For example, a:'x:y' becomes a:'x y'.
      for (int k = length - 1; k >= 0; k--) {

        char ch = chars[k];

        if (quoted) {

          if (ch == '"') {
            chars[k] = ' ';
          }
          else if (ch == '\'') {

            if (k > 0 && ':' == chars[k - 1]) {
              quoted = false;
            }
            else {
              chars[k] = ' ';
            }
          }
          else if (ch == ':') {
            chars[k] = ' ';
          }
          else if (ch == '\\') {

            chars[k] = ' ';
            if (k + 1 < length) {
              chars[k + 1] = ' ';
            }
          }
        }
        else if ('\'' == ch) {
          quoted = true;
        }
      }

      // Keys get double quotes and remaining single quotes become double quotes. For example,
      // {'lat':'1.5'} ends as {"lat":"1.5"}.
      text = new String(chars).replaceAll("([A-Za-z]+):", "\"$1\":")
              .replace("https //", "https://").replace("'", "\"");
    }

    Log2.log(2, "[GogoFlightStatusJob.onProcessResponse] Respose data");
    Log2.logPacket(text);

    if (StringUtils.isEmpty(text)) {
      return;
    }

    // If parsing yields null, the earlier flightStatus, flightData and active values are kept.
    obj1 = TimeFormat.parse(text);
    if (null != obj1) {

      String airline2     = null;
      String registration = null;
      String aircraftType = null;
      String airline      = null;

      StringUtils.checkKey("flightInfo");
      top  = (JsonValue) obj1;
      obj1 = top.getElement("flightInfo");

      if (null != obj1) {
        buffer = (JsonValue) obj1;

        // Obtain position coordinates and speed and altitude.

        if (buffer.hasKey("latitude") &&
            buffer.hasKey("longitude")) {

          // parseDouble throws on non-numeric text. The text "NaN" parses and leads to no
          // position.
          latitude = Double.parseDouble(buffer.getString("latitude"));
          longitude = Double.parseDouble(buffer.getString("longitude"));
          // Speed and altitude stay NaN when their keys are absent.
          speed = Float.NaN;
          altitude = Float.NaN;

          if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {

            if (buffer.hasKey("hSpeed")) {
              speed = (float) Double.parseDouble(buffer.getString("hSpeed"));
            }

            if (buffer.hasKey("altitude")) {
              altitude = (float) Double.parseDouble(buffer.getString("altitude"));
            }

            // The timestamp is the local time of parsing.
            position = new DistanceCalculator(
            System.currentTimeMillis(),
            latitude, longitude, speed,
            Float.NaN, altitude, Float.NaN, Float.NaN);
          }
        }
      }

      // Null when coordinates are missing or NaN. onComplete then skips onFlightStatus.
      flightStatus = position;

      /**
       * Build flight data from the flight number, tail number and
       * destination present in the response.
       */

      StringUtils.checkKey("flightInfo");
      obj1 = top.getElement("flightInfo");
      if (null != obj1) {

        buffer       = (JsonValue) obj1;
        airline      = buffer.getString("flightNumberInfo");
        registration = buffer.getString("tailNumber");
        aircraftType = buffer.getString("destinationAirportCode");

        // Flight data is built only when all three fields are present. aircraftType holds the
        // destination airport code. The airline code is optional.
        if ((!StringUtils.isEmpty(airline) &&
             !StringUtils.isEmpty(registration)) &&
                     !StringUtils.isEmpty(aircraftType)) {

          airline2 = buffer.getString("airlineCode");

          data = new JsonValue(2);

          // Populate object with JSON fields.
          if (null != data.members) {
            data.putString("airline_flight_no", airline);
          }
          if (null != data.members) {
            data.putString("tail_number", registration);
          }
          if (null != data.members) {
            data.putString("destination_airport_code", aircraftType);
          }

          if (!StringUtils.isEmpty(airline2)) {

            if (null != data.members) {
              data.putString("airline_code", airline2);
            }
          }
        }
      }

      flightData = data;

      /**
       * Read the service state of the flight.
       */

      StringUtils.checkKey("serviceInfo");
      obj1   = top.getElement("serviceInfo");

      if (null != obj1) {
        buffer = (JsonValue) obj1;
        // Only the exact text "Active" counts. A missing serviceInfo gives false.
        active = StringUtils.equal(buffer.getString("service"), "Active");
      }
      else {
        active = false;
      }
    }
  }

  public boolean hasValidResponse(int status, int responseCode)
  {
    // Both a 200 status and a non-zero response code are required.
    return 200 == status && 0 != responseCode;
  }

  /**
   * On failure only onFailure is called. Otherwise onResult always follows, and flightData may be
   * null.
   */
  public void onComplete() {

    super.onComplete();

    if (!succeeded) {
      callback.onFailure();
      return;
    }

    if (null != flightStatus) {
      callback.onFlightStatus(flightStatus);
    }

    callback.onResult(response,flightData,active);
  }

  public int scheduleRetry(int retryCode)
  {
    // No retries.
    return -1;
  }

  /**
   * Receives the results of the job.
   */

  public interface FlightStatusCallback extends Component {

    public void onResult(String response, RuleFilter data, boolean status);
    public void onFlightStatus(Position status);
    public void onFailure();
  }

}
