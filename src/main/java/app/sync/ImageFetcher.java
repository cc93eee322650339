/*
 * A background job that loads one image for an ImageRequest. execute first tries the disk image
 * cache and otherwise resolves the URL through an HttpFetcher. onComplete then stores the bitmap
 * or a failure state on the request and notifies it with a kind-7 event. The low two bits of the
 * request priority switch cache reading and cache writing. When cache reading is on, any loaded
 * bitmap is also put into the in-memory LRU index.
 */
package app.sync;

import android.graphics.Bitmap;

import app.device.BitmapEncoder;
import app.device.SmsCallback;
import app.device.StringUtils;
import app.location.api.RuleFilter;

public class ImageFetcher extends BaseJob
{
    public ImageFetcher(MapHost c, Stateful r)
    {
        context = c;
        request = r;
        // The request key doubles as the URL used for the cache lookup and the fetch.
        url = ((ImageRequest)request).key;
        cache = ((Session2)context).getImageCache();
        store = new HttpFetcher(((Session2)context).mainHandler);
        int k = ((ImageRequest)request).priority;
        // Bit 0x1 enables cache reads and bit 0x2 cache writes; for example, priority 3 enables
        // both and priority 2 only writing.
        cacheRead = (k & 0x1) != 0 ? true : false;
        cacheWrite = (k & 0x2) != 0 ? true : false;
        fromCache = false;
    }

    @Override
    public boolean runsOnMainThread() {
        return true;
    }

    @Override
    public void onComplete() {
        MapHost cn = context;
        // Once the session has stopped, the request is left as is and no event is sent.
        if (!((Session2)cn).started) {
            return;
        }

        if (bitmap != null) {
            ImageRequest imageRequest = (ImageRequest)request;
            imageRequest.image = bitmap;
            // State 2 is set when a bitmap exists and 3 when none does. Both paths dispatch the
            // same kind-7 event, so listeners must read the state to tell them apart.
            imageRequest.state = 2;
            request.onEvent(cn, 7, 1, request);
            // fromCache is set whenever cache reads are enabled, not only on a hit, so freshly
            // fetched images also land in the LRU index.
            if (fromCache == true) {
                LruCache2 l = ((ImageCache)cache).indexStore;
                l.put(url, bitmap);
            }
        } else {
            //-- failure
            ImageRequest v = (ImageRequest)request;
            v.state = 3;
            //-- dispatch it
            request.onEvent(cn, 7, 1, request);
        }
    }

    @Override
    public void onCancelled() {
        ImageRequest imageRequest = (ImageRequest)request;
        // Cancelling only marks the request with state 3; no event is dispatched.
        imageRequest.state = 3;
    }

    @Override
    public void execute() {
        //-- short delay before loading
        try { Thread.sleep ( 30 ); } catch ( Throwable e ) {}

        //-- check the stored cache first
        if (cacheRead == true && checkCache() == true){
            if (cacheRead == true) {
                fromCache = true;
            }
            return;
        }

        //-- parse the url
        String url = this.url;
        LocationPoint location = new LocationPoint ( url );
        int p = url.indexOf ( ':', 0 );
        if ( -1 != p ) {
            location.label = StringUtils.substring ( url, 0, p );
        }
        p = p + 1;
        if ( p <= url.length() ) {
            StringUtils.startsWith ( StringUtils.substring( url, p ), "/" );
            // The two characters after the colon are skipped as the "//" separator.
            p = p + 2;
            if ( p <= url.length() ) {
                String rest = url.substring ( p );
                int slash = rest.indexOf ( '/', 0 );
                if ( -1 == slash ) {
                    slash = rest.length();
                }
                location.value = StringUtils.substring ( rest, 0, slash );
                String host = location.value;
                if ( host != null ) {
                    int r = host.indexOf ( '@', 0 );
                    int o = -1 == r ? 0 : r;
                    String hostPort = location.value.substring ( o );
                    int v = hostPort.indexOf ( ':', 0 );
                    if ( -1 == v ) {
                        v = hostPort.length();
                    } else {
                        StringUtils.substring ( hostPort, v + 1, hostPort.length() );
                    }
                    StringUtils.substring ( hostPort, 0, v );
                }
                int pathStart = slash + p;
                if ( pathStart <= url.length() ) {
                    int c = url.substring ( pathStart ).indexOf ( '?', 0 );
                    int end;
                    if ( -1 == c ) {
                        end = url.length();
                    } else {
                        end = c + pathStart;
                    }
                    StringUtils.substring ( url, pathStart, end );

                    //-- skip the separator
                    int queryStart = end + 1;
                    if ( queryStart <= url.length() ) {
                        int center = url.substring ( queryStart ).indexOf ( '#', 0 );
                        StringUtils.substring ( url, queryStart, -1 == center ? url.length() : center + queryStart );
                    }
                }
            }
        }
        //-- load it from source
        BitmapEncoder request = store.canHandle(location) ? (BitmapEncoder)store.resolve(location) : null;

        if (request != null) {
            if (cacheRead == true) {
                fromCache = true;
            }
            //-- add to the stored cache if enabled
            if (cacheWrite == true) {
                ImageCache v = (ImageCache)cache;
                v.putImage(url, request, false);
            }
            bitmap = request;
        }
    }

    /**
     * Looks up the URL's key in the cache index, reads the matching bytes from the store and
     * decodes them. On a hit it stamps "la" with the current time and moves the entry to the end
     * of the index entries.
     */
    private boolean checkCache()
    {
        //-- be explicit
        boolean success = false;

        //-- determine if it's available in the cache
        BitmapEncoder file = new BitmapEncoder((Bitmap) null);
        ProviderContext provider = this.cache;
        String key = this.url;
        ImageCache imageCache = (ImageCache)provider;

        // A disabled cache or an empty URL is treated as a miss without touching the store.
        if(imageCache.disabled == false && StringUtils.isEmpty(key) == false) {
            String name = StringUtils.toKey(key);
            RuleFilter entry = ((JsonValue)imageCache.indexMap).getElement(name);
            if(entry != null) {
                byte[] bytes = imageCache.cacheStore.readBytes(name);
                if(bytes != null) {
                    int length = bytes.length;
                    file.encode = bytes;
                    file.decode(true);
                    long now = System.currentTimeMillis();
                    JsonValue value = (JsonValue)entry;

                    if (value.members != null) {
                        value.putLong("la", now);
                    }

                    JsonValue entries = (JsonValue)imageCache.indexEntries;
                    if(entries.elements != null) {
                        entries.elements.removeElement(entry);
                    }

                    entries = (JsonValue)imageCache.indexEntries;
                    if(entries.elements != null) {
                        entries.elements.addElement(entry);
                    }

                    success = true;
                } else {
                    // An index entry whose bytes cannot be read disables the whole cache, so later
                    // calls miss at once.
                    imageCache.disabled = true;
                }
            }
        }

        //-- update state if we found it
        if (success == true) {
            bitmap = file;
        }

        return success;
    }

    public String url;
    public BitmapEncoder bitmap;
    public Stateful request;

    //-- resolver and state
    public MapHost context;
    public ProviderContext cache;
    public UrlHandler store;

    public boolean cacheRead;
    public boolean cacheWrite;
    public boolean fromCache;

}
