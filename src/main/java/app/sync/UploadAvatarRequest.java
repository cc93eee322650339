/*
 * Uploads an encoded avatar image for the current user over HTTP. On success it caches the image
 * and records the returned avatar URL, the image and the token on the target ImageRequest. Host,
 * protocol and session secret are captured from the session's job queue when the request is built.
 * prepareRequest encodes the image and builds the request, handleResponse fills result and
 * errorMessage through parseError, and onComplete turns those values into avatar manager calls.
 * The manager is reset after success, plain failure or too many retries; after an oauth_token
 * error it is given a pending store or a new request instead.
 */
package app.sync;

import app.device.BitmapEncoder;
import app.device.HttpConnection;
import app.device.SmsCallback;
import app.device.StringUtils;
import app.location.api.RuleFilter;

public class UploadAvatarRequest extends HttpJob {

  public MapHost owner;
  public ProviderContext avatarStore;
  public Stateful target;
  public SmsCallback imageData;
  /**
   * Stored on the target on success, and passed to storePending or requestAvatar after an
   * oauth_token error.
   */
  public String token;
  public boolean secure;
  public String host;
  /**
   * The session id at construction time. It is sent as authorization and compared with the current
   * session id after an oauth_token error.
   */
  public String secret;
  /**
   * Set to "failure" by parseError unless the reply holds another non-empty result; "ok" means
   * success.
   */
  public String result;
  public String avatarUrl;
  public String errorMessage;

  public UploadAvatarRequest( MapHost owner,
                              Stateful target,
                              SmsCallback imageData,
                              String token )
  {
    // The owner must be a Session2 and the target an ImageRequest; the target's state becomes 1 as
    // soon as the request is built.
    super();
    this.retryable = true;
    this.owner = owner;
    this.avatarStore = ( (Session2)this.owner ).getImageCache();
    this.target = target;
    this.imageData = imageData;
    this.token = token;
    this.secure = ( (Session2)this.owner ).jobQueue.enabled;
    this.host = ( (Session2)this.owner ).jobQueue.accountId;
    this.secret = ( (Session2)this.owner ).jobQueue.sessionId;
    ( (ImageRequest)this.target ).state = 1;
  }

  // Request lifecycle implementation -------------------------------------------------

  @Override
  public void onComplete() {
    super.onComplete();
    if( !( (Session2)owner ).started ) {
      return;
    }
    // A finished request, for example one whose image could not be encoded, resets the manager
    // with (false, true).
    if( finished ) {
      ( (Session2)owner ).getAvatarManager().resetState( false, true );
      return;
    }
    if( !succeeded ) {
      // Failed attempts are left alone until there have been more than 12 retries. At retryCount
      // 13, for example, the manager is reset and the request is finished.
      if( retryCount > 12 ) {
        ( (Session2)owner ).getAvatarManager().resetState( false, false );
        finished = true;
      }
      return;
    }
    boolean success = result.equals( "ok" );
    if( success ) {
      ( (ImageRequest)target ).key = avatarUrl;
      ( (ImageRequest)target ).image = imageData;
      ( (ImageRequest)target ).url = token;
    } else if( errorMessage.equals( "oauth_token" ) ) {
      AvatarManager imageManager = ( (Session2)owner ).getAvatarManager();
      // This local token is the session id captured at construction, while this.token is the
      // avatar token.
      String token = secret;
      int state = ( (Session2)imageManager.session ).jobQueue.state;
      // Job queue state 2 stores the upload as pending. State 3 does the same and calls onUrl only
      // when the session id is unchanged; otherwise it calls requestAvatar. Any other state does
      // nothing.
      if( 2 == state ) {
        imageManager.storePending( imageData, this.token );
      } else if( 3 == state ) {
        boolean sessionMatch = StringUtils.equal( ( (Session2)imageManager.session ).jobQueue.sessionId, token );
        if( sessionMatch ) {
          imageManager.storePending( imageData, this.token );
          ( (PollCallback)( (Session2)imageManager.session ).jobQueue ).onUrl( token );
        } else {
          imageManager.requestAvatar( imageData, this.token );
        }
      }
      // The oauth_token path returns without resetting the manager.
      return;
    }
    ( (Session2)owner ).getAvatarManager().resetState( success, success );
  }

  @Override
  public void onCancelled() {
    // A cancelled upload resets the manager with (false, false) while the session is running.
    if( !( (Session2)owner ).started ) {
      return;
    }
    ( (Session2)owner ).getAvatarManager().resetState( false, false );
  }

  // Auxiliary methods ----------------------------------------------------------------

  @Override
  public void prepareRequest() {
    StringBuilder url = new StringBuilder( 256 );
    String protocol = "http://";
    if( secure ) {
      // The protocol follows the job queue's enabled flag; host is appended with no separator
      // before the path.
      protocol = "https://";
      StringUtils.checkNotNull( protocol );
    } else {
      protocol = "http://";
      StringUtils.checkNotNull( protocol );
    }
    url.append( protocol ).append( host ).append( "users/self/upload_avatar" );
    // Encoding is tried once through encode(); if encode is still null, the request is marked
    // timed out.
    if( ( (BitmapEncoder)imageData ).encode == null ) {
      if( !( (BitmapEncoder)imageData ).encode() ) {
        // parseError(null) sets both result and errorMessage to "failure".
        finished = true;
        parseError( null );
        return;
      }
      if( ( (BitmapEncoder)imageData ).encode == null ) {
        finished = true;
        parseError( null );
        return;
      }
    }
    String contentType = "Content-Type";
    StringUtils.checkNotNull( contentType );
    ( (HttpConnection)request ).setUrl( url.toString() );
    ( (HttpConnection)request ).setHeader( contentType, "image/jpeg" );
    ( (HttpConnection)request ).setMethod( 2 );
    // Authorization uses the session secret captured in the constructor.
    addAuthorization( request, secret );
    // Set body
    HttpConnection http = (HttpConnection)request;
    // The body is the encoded bytes, with the length taken from getEncodedSize.
    http.body = ( (BitmapEncoder)imageData ).encode;
    http.bodyLength = ( (BitmapEncoder)imageData ).getEncodedSize();
  }

  @Override
  public void handleResponse() {
    if( !succeeded ) {
      return;
    }
    String payload    = ( (HttpConnection)request ).getResponseString();
    RuleFilter response   = TimeFormat.parse( payload );
    // If parsing yields null, parseError leaves result at "failure" and the branch below is
    // skipped.
    parseError( response );
    if( result.equals( "ok" ) ) {
      response = ( (JsonValue)response ).getElement( "response" );
      if( response != null ) {
        JsonValue image = (JsonValue)response;
        String type = image.getString( "type" );
        if( StringUtils.isEmpty( type ) ) {
          result = "failure";
          return;
        }
        // A reply of type user carries the URL in avatar, and one of type avatar carries it in
        // url; any other or missing type is a failure. For a known type, the image is cached under
        // that URL and its encoded bytes are dropped.
        if( type.equals( "user" ) ) {
          avatarUrl = image.getString( "avatar" );
        } else if( type.equals( "avatar" ) ) {
          avatarUrl = image.getString( "url" );
        } else {
          result = "failure";
          return;
        }
        ( (ImageCache)avatarStore ).putImage( avatarUrl, (BitmapEncoder) imageData, false );
        ( (BitmapEncoder)imageData ).encode = null;
      } else {
        result = "failure";
      }
    }
  }

  ////////////////////
  // Helping methods

  public final void parseError( RuleFilter response ) {
    // Starts both fields at "failure" and overwrites them only with non-empty values from the
    // reply.
    String failure = "failure";
    StringUtils.checkNotNull( failure );
    result = failure;
    errorMessage = failure;
    if( response == null ) {
      return;
    }
    JsonValue object = (JsonValue)response;
    String error = object.getString( "result" );
    if( StringUtils.isEmpty( error ) ) {
      return;
    }
    result = error;
    if( result.equals( "ok" ) ) {
      return;
    }
    // For {"result":"error","meta":{"error":"oauth_token"}}, result becomes "error" and
    // errorMessage becomes "oauth_token". Without meta.error, errorMessage stays "failure".
    response = object.getElement( "meta" );
    if( response == null ) {
      return;
    }
    error = ( (JsonValue)response ).getString( "error" );
    if( StringUtils.isEmpty( error ) ) {
      return;
    }
    errorMessage = error;
  }
}
