/*
 * Fetches an image over HTTP for a location point and returns it decoded, retrying with growing,
 * randomized delays. Each attempt builds an HttpConnection and sets connect and read timeouts on
 * the underlying HttpURLConnection. It also posts a TimeoutTask on the context handler that
 * disconnects the request if it is still running when the delay expires. While the body is
 * written, the connection sits in openRequests under locks. A 200 response with a positive length
 * goes to a BitmapEncoder; the first one that decodes is returned, and null after five failed
 * attempts.
 */
package app.sync;

import android.graphics.Bitmap;
import app.device.BitmapEncoder;
import app.device.DeviceInfo;
import app.device.HttpConnection;
import app.device.LockHolder;
import app.device.PlatformListener;
import app.device.SortableVector;
import app.device.StringUtils;
import app.device.ThreadBound;
import app.location.api.Component;
import java.net.HttpURLConnection;

public class HttpFetcher extends HttpSource
{
    /**
     * Supplies the handler that runs each attempt's TimeoutTask.
     */
    public ThreadBound context;

    public LockHolder locks;
    /**
     * Connections currently inside writeBody; changed under locks.lock.
     */
    public SortableVector<PlatformListener> openRequests;

    public HttpFetcher(ThreadBound context)
    {
        this.context = context;
        locks = new LockHolder();
        openRequests = new SortableVector<>();
        StringUtils.trace("http");
    }

    @Override
    public boolean canHandle(LocationPoint data) {
        boolean ret = false;

        String uri = data.label;
        if (!StringUtils.isEmpty(uri))
            ret = 0 == uri.indexOf("http", 0);

        return ret;
    }

    @Override
    public Component resolve(LocationPoint data) {
        BitmapEncoder decoder;
        String uri = data.tag;

        int retry = 5;
        int timeout = 5000;

        // Post-decrement gives five attempts: retry is checked at 5, 4, 3, 2 and 1, and the loop
        // ends when it reaches 0.
        while (0 < retry--) {
            decoder = null;
            try {
                HttpConnection connection = new HttpConnection();
                connection.setUrl(uri);

                String type = null;
                if (!StringUtils.isEmpty(type)) {
                    connection.setMethod(2);
                    connection.setBody(null);
                    String headerValue = null;
                    if (!StringUtils.isEmpty(headerValue)) {
                        connection.setHeader("Content-Type", headerValue);
                    }
                } else {
                    connection.setMethod(1);
                }

                // Connect timeout is the current timeout plus 2000, capped at 28000: 7000 on the
                // first attempt and 27312 on the fifth, so the cap is not reached within five
                // attempts.
                int connTimeout = timeout + 2000;
                connTimeout = Math.min(connTimeout, 28000);
                // Timeouts are set only when the wrapper already holds an HttpURLConnection; any
                // error here is ignored and the attempt goes on.
                try {
                    HttpURLConnection httpURLConnection = connection.connection;
                    if (httpURLConnection != null) {
                        httpURLConnection.setConnectTimeout(connTimeout);
                    }
                } catch (Throwable ignore) {
                }

                try {
                    HttpURLConnection httpURLConnection = connection.connection;
                    if (httpURLConnection != null) {
                        httpURLConnection.setReadTimeout(28000);
                    }
                } catch (Throwable ignore) {
                }

                // The watchdog fires after the connect timeout plus the 28000 read timeout plus
                // 2000 of slack, 37000 ms on the first attempt, so it only ends a request the
                // socket timeouts did not.
                HttpFetcher.TimeoutTask timeoutTask = new HttpFetcher.TimeoutTask(connection);
                context.handler.postDelayed(timeoutTask,
                        connTimeout + 28000 + 2000);

                try {
                    locks.lock.lock();
                    openRequests.addElement(connection);
                    locks.lock.unlock();
                } catch (Exception ignore) {
                }

                try {
                    connection.writeBody();
                } catch (Exception e) {
                    Log2.logThrowable(e, false);
                }

                try {
                    locks.lock.lock();
                    openRequests.removeElement(connection);
                    locks.lock.unlock();
                } catch (Exception ignore) {
                }

                // Setting cancelled as well as removing the callback also stops a run the handler
                // has already dequeued.
                timeoutTask.cancelled = true;
                context.handler.removeCallbacks(timeoutTask);

                int code = connection.getResponseCode();
                int length = connection.getContentLength();
                // A 200 with no or zero content length is treated as a failure and retried.
                if (200 == code && length > 0) {
                    BitmapEncoder candidate = new BitmapEncoder((Bitmap) null);
                    candidate.encode = connection.readResponse();
                    if (candidate.decode(true))
                        decoder = candidate;
                }

                connection.disconnect();

                if (decoder != null) {
                    return decoder;
                }
            } catch (Exception e) {
                // Any exception in the attempt is logged and falls through to the back-off, so it
                // counts as one failed attempt.
                Log2.logThrowable(e, false);
            }

            // randomized back-off around the current timeout
            double random = DeviceInfo.nextRandomDouble();
            double rangeed = timeout;
            double half = 0.5 * rangeed;
            double min = rangeed - half;
            // backoff = timeout/2 + r*(timeout+1), where r comes from nextRandomDouble; with
            // timeout 5000 and r 0.5 that is 2500 + 2500.5, truncated to 5000.
            int backoff = (int) ((rangeed + half - min + 1.0) * random + min);
            // Timeout grows by half after each failure, 5000, 7500, 11250, 16875, 25312 with int
            // truncation; the jump to 60000 applies only once it reaches 40000.
            timeout = (int) ((double) timeout >= 40000 ? 60000 : 1.5 * (double) timeout);

            try {
                // The sleep also follows the last failed attempt, before null is returned.
                Thread.sleep((long) backoff);
            } catch (Throwable ignore) {
            }

        }

        return null;
    }

    /**
     * Watchdog posted once per attempt; run disconnects the connection unless resolve has already
     * marked it cancelled.
     */
    public class TimeoutTask implements Runnable
    {
        public PlatformListener connection;
        public boolean cancelled;

        public TimeoutTask(PlatformListener connection)
        {
            this.connection = connection;
            cancelled = false;
        }

        @Override
        public void run()
        {
            if (cancelled) {
                return;
            }
            ((HttpConnection)connection).disconnect();
        }
    }
}
