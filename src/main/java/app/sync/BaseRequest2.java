/*
 * Base for requests whose reply is parsed by a ReplyParser2 that also serves as the request
 * object. isReady reports the outcome to an optional Callback and returns true only when the reply
 * title is "ok".
 */
package app.sync;

import app.location.api.Component;
import app.location.api.RuleFilter;
import app.gogo.session.json.JsonTreeBuilder;

public abstract class BaseRequest2 extends BaseRequest {

  public interface Callback extends Component {
    public void onSuccess( BaseRequest2 request, RuleFilter meta, RuleFilter result );
    public void onFailure( BaseRequest2 request, String error );
  }
  
  public ReplyParser2 response;
  public Callback callback;

  public BaseRequest2() {
    response = new ReplyParser2( true, true );
    request = response;
  }

  @Override
  public boolean isReady() {
    boolean result = true;
    if( response.title.equals( "ok" ) ) {
      if( callback != null ) {
        JsonTreeBuilder b = response.responseLog;
        // Meta is the root of the parsed log, or an empty JsonValue(2) when there is no log, so
        // onSuccess never receives null meta.
        RuleFilter response = b != null ? b.root : null;
        if( response == null ) {
          response = new JsonValue( 2 );
        }
        RuleFilter result2 = this.response.getResult();
        callback.onSuccess( this, response, result2 );
      }
    } else {
      result = false;
      if( callback != null ) {
        this.response.getResult();
        // A null detail reaches onFailure as an empty string.
        String p = response.detail;
        callback.onFailure( this, p == null ? "" : p );
      }
    }
    return result;
  }

  @Override
  public void cancel() {
    // Replaces the parser with a fresh one and drops any partial reply.
    response = new ReplyParser2( true, true );
    request = response;
  }
}
