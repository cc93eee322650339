package app.sync;

import app.device.HttpConnection;
import app.device.PlatformListener;
import app.device.StringUtils;

/**
 * provides ability for a job to do a network request. HttpJob extends BaseJob
 * by implementing onStart() to do an HTTP request. Concrete classes of HttpJob
 * should implement prepareRequest() and handleResponse() to configure the
 * request and handle the response.
 */
public class HttpJob extends BaseJob
{
  /**
   * Watchdog posted by onStart. It disconnects the connection so a hung writeBody returns. The
   * cancelled flag stops a run that was already dequeued when onStart removed it.
   */
  public static class TimeoutTimer implements Runnable
  {
    public HttpJob job;
    public boolean cancelled;

    public TimeoutTimer(HttpJob j)
    {
      this.job = j;
      this.cancelled = false;
    }

    @Override
    public void run()
    {
      if (this.cancelled)
        return;

      Log2.log(3, "HttpJob.TimeoutTimer.run");

      // The job is not finished: the disconnected request fails like any other and is retried.
      job.finished = false;
      job.succeeded = false;

      PlatformListener conn = this.job.request;
      if (null != conn)
        ((HttpConnection)conn).disconnect();
    }
  };
  /**
   * connection
   */
  public HttpConnection request = null;
  /**
   * http status
   */
  public int lastStatus = 0;
  /**
   * handle the response even when it is not valid
   */
  public boolean retryable = false;

  /**
   * response was valid
   */
  public boolean succeeded = false;
  /**
   * number of failed attempts
   */
  public int retryCount = 0;
  /**
   * retry scheduler parameters
   */
  public ReconnectBackoff backoff = new ReconnectBackoff();

  /**
   * Adds a bearer token header to the connection, if a token is given.
   */
  public static void addAuthorization(PlatformListener connection, String token)
  {
    // With a null token no Authorization header is set.
    if (token == null)
      return;

    String value = new StringBuilder(64).append("Bearer ").append(token).toString();
    StringUtils.trace("Authorization");
    ((HttpConnection)connection).setHeader("Authorization", value);
  }

  @Override
  public boolean isRetryable()
  {
    return true;
  }

  /**
   * A reply changes the session's model and reaches its listeners (the app's screens, location
   * requests that need the main Looper), so it is applied on the main thread.
   */
  @Override
  public boolean runsOnMainThread()
  {
    return true;
  }

  /**
   * setup http request.
   */
  public void prepareRequest()
  {
    // Throws unless overridden, so every subclass must supply it.
    throw new NullPointerException();
  }

  /**
   * Make sure the response is valid.
   *
   * @param code   HTTP response code
   * @param length length of the response body
   * @return true if good
   */
  public boolean hasValidResponse(int code, int length)
  {
    // Any nonzero status, including 4xx and 5xx, passes when the length is nonzero.
    return ((code != 0) && (length != 0));
  }

  /**
   * Process responses. Called when the response is valid or the job is
   * marked retryable.
   */
  public void handleResponse()
  {
    // Throws unless overridden. It is reached when the response is valid or retryable is set.
    throw new NullPointerException();
  }

  @Override
  public void reset()
  {
    super.reset();

    this.retryCount = 0;
    this.backoff.currentDelay = backoff.minDelay;
  }

  /**
   * Logs a failed request and schedules a retry if one is due; a completed
   * request resets the retry state.
   */
  @Override
  public void onComplete()
  {
    // Resets the retry state and returns without logging or scheduling.
    if (finished || succeeded)
    {
      this.retryCount = 0;
      this.backoff.currentDelay = backoff.minDelay;
      return;
    }

    StringBuilder source = new StringBuilder();

    StringUtils.trace("HttpJob.onComplete request failed with code: ");
    source.append("HttpJob.onComplete request failed with code: ").append(Long.toString(this.lastStatus));

    source.append(" url: ");

    // A null url is logged as an empty string.
    String url = ((HttpConnection)this.request).url;
    if (url == null)
      url = "";

    source.append(url);
    Log2.log(4, source.toString());

    // Retries are scheduled only when a handler is set. A delay of -1 means no retry.
    if (this.handler != null)
    {
      this.retryCount++;
      int delay = this.scheduleRetry(this.retryCount);

      if (-1 != delay)
      {
        source.setLength(0);
        source.append("HttpJob.onComplete retry scheduled after failures: ");
        source.append(Long.toString(this.retryCount));

        Log2.log(4, source.toString());

        ((TaskScheduler2)this.listener).schedule(this, delay);
        return;
      }
    }
    // No retry is due: the request has failed for good.
    this.onFailure();
  }

  /**
   * Called when a failed request is not retried.
   */
  public void onFailure()
  {
  }

  /**
   * Maps 0 to 1, and 1 to 2 when the flag is set.
   *
   * @param code     original code
   * @param circuits whether 1 becomes 2
   * @return normalized value
   */
  public static int normalizeRetryCode(int code, boolean circuits)
  {
    // 0 becomes 1, or 2 with circuits set. 1 becomes 2 with circuits set. Other codes are
    // unchanged.
    if (code == 0)
      code = 1;
    return (circuits && (1 == code)) ? 2 : code;
  }

  /**
   * Returns the delay before the next retry, or -1 if no retry is scheduled.
   * Server errors (4xx and 5xx) use a 60 second delay.
   *
   * @param retryCount number of failed attempts so far
   * @return delay before the next retry
   */
  public int scheduleRetry(int retryCount)
  {
    // A 4xx or 5xx status sets currentDelay to 60000 before nextDelay runs.
    if ((lastStatus >= 400) && (lastStatus <= 599))
      backoff.currentDelay = 60000;

    return backoff.nextDelay();
  }

  @Override
  public void execute()
  {
    // - prepare a http request
    // - execute the request

    this.finished = false;
    this.succeeded = false;
    this.request = new HttpConnection();
    this.prepareRequest();

    // prepareRequest may have stopped or timed out the job, so nothing is sent then.
    if (this.finished || this.stopped)
      return;

    PlatformListener connection = this.request;

    // calculate read/connect timeout...
    backoff.attempts = Math.min(backoff.currentDelay + 2000, 28000);

    int connectTimeout = backoff.attempts;
    int readTimeout = backoff.getMaxDelay();

    ((HttpConnection)connection).setConnectTimeout(connectTimeout);
    ((HttpConnection)connection).setReadTimeout(readTimeout);

    TimeoutTimer timer = null;

    // watchdog that disconnects the request if it hangs
    if (null != this.handler)
    {
      StringUtils.checkOwner(this);

      timer = new TimeoutTimer(this);
      // Fires after both timeouts plus 2000 ms, so it acts only when the connection's own timeouts
      // did not end the request.
      this.handler.handler.postDelayed(timer, connectTimeout + readTimeout + 2000);
    }

    // An exception from writeBody is logged only. The status is still read afterwards.
    try
    {
      ((HttpConnection)connection).writeBody();
    }
    catch (Exception ex)
    {
      Log2.logThrowable(ex, false);
    }

    if (null != timer)
    {
      // Set before removeCallbacks, so a run already under way returns at once.
      timer.cancelled = true;
      this.handler.handler.removeCallbacks(timer);
    }

    // Checked again after each blocking step, so a cancel() during the request stops further
    // processing.
    if (this.finished || this.stopped)
      return;

    this.lastStatus = ((HttpConnection)this.request).getResponseCode();
    int contentLength = ((HttpConnection)this.request).getContentLength();

    if (this.finished || this.stopped)
      return;

    this.succeeded = this.hasValidResponse(this.lastStatus, contentLength);

    // An invalid response is handled only when retryable is set. The connection is disconnected
    // inside this branch.
    if (this.succeeded || this.retryable)
    {
      this.handleResponse();
      ((HttpConnection)this.request).disconnect();
    }
  }

  /**
   * cancel a running http request.
   */
  @Override
  public void cancel()
  {
    // onStart checks stopped. The disconnect ends a request that is in progress.
    this.stopped = true;
    this.finished = false;
    this.succeeded = false;

    if (null != this.request)
      ((HttpConnection)this.request).disconnect();
  }
}
