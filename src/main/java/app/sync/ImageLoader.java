/*
 * Applies a display name and an avatar to the local user of a started Session2. If the session's
 * history is not yet restored, load registers this object as a session listener and waits for a
 * category 1 event with bit 0x20 before applying. An avatar is set only when the user has none
 * yet. A given image is uploaded directly, an http url is fetched through an ImageRequest whose
 * category 7 events come back here, and any other url is decoded locally.
 */
package app.sync;

import app.location.api.Marker;
import android.graphics.drawable.BitmapDrawable;
import app.core.Event;
import app.core.EventSource;
import app.device.BitmapEncoder;
import app.device.ContextHolder;
import app.device.StringUtils;
import app.location.api.Marker;

public class ImageLoader implements Event {

  public String key;
  public String url;
  public Marker image;

  public boolean load( EventSource phone, String key, String url, Marker image ) {
    boolean result = false;
    // Returns false and stores nothing when the session is missing or not started.
    if( phone != null && ( (Session2)phone ).started ) {
      this.key = key;
      this.url = url;
      this.image = image;
      if( ( (Session2)phone ).getHistoryManager().restored ) {
        applyImage( phone );
      } else {
        StringUtils.checkReference( this );
        phone.addListener( (Event)this );
      }
      result = true;
    }
    return result;
  }

  // Process events ------------------------------------------------------

  @Override
  public void onEvent( EventSource source, int category, int eventType, Object extra ) {
    Session2 p = (Session2)source;
    if( !p.started ) {
      return;
    }
    if( 1 == category ) {
      // Only an event with bit 0x20 set applies the image; the listener then removes itself from
      // the session, so this happens once.
      if( ( eventType & 0x20 ) != 0 ) {
        applyImage( source );
        source.removeListener( this );
      }
    } else
    if( 7 == category ) {
      ImageRequest req = (ImageRequest)extra;
      switch( req.state ) {
        case 1: {
          // still loading, keep listening
        } break;
        // State 2 uploads the fetched image unless the user already has an avatar key. Every state
        // other than 1 stops listening to the request.
        case 2: {
          Marker image = req.image;
          TicketSync user = (TicketSync)p.getUserManager().localUser;
          if( ( (ImageRequest)user.avatar ).key == null ) {
            user.uploadAvatar( (BitmapEncoder) image );
          }
          StringUtils.checkReference( this );
          req.loader.removeListener( this );
        } break;
        default: {
          StringUtils.checkReference( this );
          req.loader.removeListener( this );
        } break;
      }
    }
  }

  ///////////////////////////
  // Helping methods

  public final void applyImage( EventSource phone ) {
    Session2 ph = (Session2)phone;
    Session3 user = ph.getUserManager().localUser;
    // The key (a display name) is applied only when the user has no nickname yet.
    if( !StringUtils.isEmpty( key ) && StringUtils.isEmpty( ( (TicketSync)user ).nickname ) ) {
      ( (TicketSync)user ).setNickname( key );
    }
    if( ( (ImageRequest)( (TicketSync)user ).avatar ).key == null ) {
      if( image != null ) {
        ( (TicketSync)user ).uploadAvatar( (BitmapEncoder) image );
      } else
      if( !StringUtils.isEmpty( url ) ) {
        // Only a url that starts with "http" is fetched; priority 0 and the session's image cache
        // are set before the flush.
        if( 0 == url.indexOf( "http", 0 ) ) {
          ImageRequest req = new ImageRequest( null, null );
          req.priority = 0;
          req.imageCache = ph.getImageCache();
          req.key = url;
          req.loader.addListener( this );
          req.tryFlush();
        } else {
          // Any other url is handed to BitmapEncoder, and the result is kept in image and
          // uploaded.
          BitmapEncoder encoded = new BitmapEncoder( url, 0 );
          BitmapDrawable drawable = new BitmapDrawable( ContextHolder.initAppContext(null).getResources(), encoded.bitmap );
          image = encoded;
          ( (TicketSync)user ).uploadAvatar( encoded );
        }
      }
    }
  }
}
