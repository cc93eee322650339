/*
 * Sends a RequestTask's queued route requests as one JSON array POSTed to the batch endpoint, then
 * handles each result. prepareRequest builds the body and appends each sub-request's URL to
 * task.keys. onComplete later pairs task.keys with task.pendingTasks by index. handleResponse
 * passes the response text to task.execute, and a parse failure marks the job as failed.
 * onComplete reports network status. On success it re-queues requests that need a retry; a
 * batch-level error goes to the task's failure handler. Failed sends drop every request whose
 * update returns false.
 */
package app.sync;

import app.device.StringUtils;
import java.util.Vector;

public class BatchRequest extends HttpJob
{
    public MapHost connection;
    public RequestTask task;

    public Session callback;
    public boolean secure;
    public String agent;
    public String host;
    public String batchPath;

    public BatchRequest(MapHost connection, RequestTask task)
    {
        this.retryable = true;

        this.connection = connection;
        this.task = task;

        Session monitor = ((Session2)this.connection).networkStatus;

        this.callback = monitor;

        app.sync.BatchSyncManager manager = ((Session2)this.connection).jobQueue;

        this.secure = manager.enabled;
        this.agent = manager.accountToken;
        this.host = manager.accountId;
        this.batchPath = manager.sessionId;
    }

    @Override
    public void onFailure()
    {
        this.cancelUnfinished(true);
    }

    @Override
    public void onCancelled()
    {
        if (false == ((Session2)this.connection).started)
        {
            return;
        }

        this.task.cancelAll(true);
    }

    @Override
    public void onComplete()
    {
        // The superclass runs first. The started check comes after it, so a stopped session skips
        // only this class's handling.
        super.onComplete();

        if (false == ((Session2)this.connection).started)
        {
            return;
        }

        boolean succeeded = this.succeeded;

        ((NetworkMonitor)this.callback).reportNetworkStatus(succeeded);
        if (false == succeeded)
        {
            this.cancelUnfinished(false);
            return;
        }

        this.task.setExpiry(this.task.expiryTime);

        // Any batch-level body other than exactly "ok", including an empty one, is treated as an
        // error.
        if ((true == StringUtils.isEmpty(this.task.responseBody)) || false == this.task.responseBody.equals("ok"))
        {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("http://batch: failed with error: ");

            errorMessage.append(null != this.task.statusText ? this.task.statusText : "");
            errorMessage.append(" details: ");

            String errorDetails = this.task.etag;

            errorMessage.append(null != errorDetails ? errorDetails : "");

            Log2.log(4, errorMessage.toString());

            // onFailure is called only when statusText is non-empty. "rate_limited" first adds
            // flag 134217728 and empties the queue. "oauth_token" also passes userId to onUrl.
            if (false == StringUtils.isEmpty(this.task.statusText))
            {
                if (this.task.statusText.equals("rate_limited"))
                {
                    app.sync.BatchSyncManager manager = ((Session2)this.task.context1).jobQueue;

                    manager.addFlags(134217728);

                    this.task.tasks.removeAllElements();
                }

                this.task.context2.onFailure(this.task);

                if (this.task.statusText.equals("oauth_token"))
                {
                    this.task.context2.onUrl(this.task.userId);
                }
            }
        }
        else
        {
            // On success the queue is emptied and then refilled only with requests that must be
            // retried.
            if (false == this.task.tasks.isEmpty())
            {
                this.task.tasks.removeAllElements();
            }

            int count = this.task.pendingTasks.size();

            for (int i = 0; i < count; ++i)
            {
                BaseRequest request = (BaseRequest)this.task.pendingTasks.elementAt(i);

                String key = this.task.keys.elementAt(i);

                String result = request.getUrl();
                long statusCode = request.startTime;

                // Non-ok results: "retry" is re-queued. "failure" is re-queued only above 501: 503
                // is re-queued, 500 falls through to logging. "rate_limited" sets the flag and is
                // not re-queued. Other results are logged below.
                if ((false == result.equals("ok")))
                {
                    if (result.equals("retry"))
                    {
                        this.task.tasks.addElement(request);

                        Log2.log(3, key + " needs to be retried");

                        continue;
                    }
                    else if (result.equals("failure"))
                    {
                        if (statusCode > 501)
                        {
                            task.tasks.addElement(request);

                            String statusString = Long.toString(statusCode);

                            Log2.log(3, key + " failed with status code " + statusString + " and needs to be retried.");

                            continue;
                        }
                    }
                    else if (result.equals("rate_limited"))
                    {
                        app.sync.BatchSyncManager manager = ((Session2)this.task.context1).jobQueue;

                        manager.addFlags(134217728);

                        Log2.log(3, key + " was rate limited");

                        continue;
                    }
                }

                // handle success/failure of each job

                if (false == request.isReady())
                {
                    StringBuilder errorMessage = new StringBuilder().append(key).append(" failed with error: ");

                    String error = request.request.detail;

                    errorMessage.append(null != error ? error : "");
                    errorMessage.append(" details: ");

                    error = request.getGroupKey();

                    errorMessage.append(null != error ? error : "");

                    Log2.log(4, errorMessage.toString());
                }
                else
                {
                    Log2.log(3, key + " succeeded");
                }
            }

            // The response can carry new file and debug log levels. Each is applied only when
            // present.
            AppConfig backend = ((Session2)this.task.context1).config;

            String logLevel = this.task.lastModifiedTag;
            if (null != logLevel)
            {
                backend.setFileLogLevel(logLevel);
            }

            logLevel = this.task.contentType;
            if (null != logLevel)
            {
                backend.setDebugLogLevel(logLevel);
            }

            this.task.context2.onResult(this.task);
        }
    }

    @Override
    public void prepareRequest()
    {
        if ((0 == this.task.tasks.size()) || StringUtils.isEmpty(this.batchPath))
        {
            this.finished = true;
            return;
        }

        StringBuilder endpoint = new StringBuilder(256);

        String schemeString;

        if (this.secure)
        {
            schemeString = "https://";
            StringUtils.touch(schemeString);
        }
        else
        {
            schemeString = "http://";
            StringUtils.touch(schemeString);
        }

        endpoint.append(schemeString);

        // The URL is the scheme, then host, then "batch", with nothing inserted between host and
        // "batch".
        endpoint.append(this.host);
        endpoint.append("batch");

        this.request.setUrl(endpoint.toString());
        this.request.setHeader("Content-Type", "application/json");

        RequestTask task = this.task;
        RouteRequest routeRequest;

        int count = task.tasks.size();

        // The initial capacity reserves 1024 characters per request.
        StringBuilder body = new StringBuilder(1024 * count);

        body.append('[');

        boolean hasTask = false;

        for (int i = 0; i < count; ++i)
        {
            routeRequest = (RouteRequest)task.tasks.elementAt(i);

            String url = BaseRequest.build(true, null, routeRequest);

            String message = routeRequest.getMessage();

            boolean hasBody = (false == StringUtils.isEmpty(message));

            // The normalized code chooses the method: 2 is POST, 3 is PUT, 4 is DELETE, and any
            // other value is GET.
            int status = HttpJob.normalizeRetryCode(routeRequest.getStatus(), hasBody);

            body.append("{\"method\":\"");

            String httpMethod;

            switch (status)
            {
            default:
                httpMethod = "GET";
                StringUtils.touch(httpMethod);
                break;

            case 2:
                httpMethod = "POST";
                StringUtils.touch(httpMethod);
                break;

            case 3:
                httpMethod = "PUT";
                StringUtils.touch(httpMethod);
                break;

            case 4:
                httpMethod = "DELETE";
                StringUtils.touch(httpMethod);
                break;
            }

            body.append(httpMethod);
            body.append("\",\"url\":\"");
            body.append(url);
            body.append('"');

            // The body is inserted unquoted, so the message must already be JSON text.
            if (true == hasBody)
            {
                body.append(",\"body\":");
                body.append(message);
            }

            body.append('}');

            // Commas go between entries only. For two requests:
            // [{"method":"GET","url":"a"},{"method":"POST","url":"b","body":{...}}].
            if (i < count - 1)
            {
                body.append(',');
            }

            // keys grows in the same order as the request entries, so index i in keys matches
            // index i in the batch.
            task.keys.addElement(url);

            if (false == hasTask)
            {
                // The agent header is added if at least one request reports isAvailable.
                hasTask = routeRequest.isAvailable();
            }
        }

        body.append(']');

        this.request.setMethod(2);
        this.request.setBody(body.toString());

        if (hasTask)
        {
            this.request.setHeader("X-BrirotoAgent", this.agent);
        }

        HttpJob.addAuthorization(this.request, this.batchPath);

        Log2.logPacket(body.toString());
    }

    @Override
    public void handleResponse()
    {
        if (false == this.succeeded)
        {
            return;
        }

        String packet = this.request.getResponseString();
        if (packet == null)
        {
            return;
        }

        Log2.logPacket(packet);

        if (false == this.task.execute(packet))
        {
            Log2.log(5, "[http:batch]: failed with parsing error");

            this.succeeded = false;
        }
    }

    public final void cancelUnfinished(boolean setHint)
    {
        RequestTask batchTask = this.task;

        int index;
        int count;
        Vector container;
        RouteRequest element;

        container = batchTask.tasks;

        count = container.size();

        for (index = 0; index < count; ++index)
        {
            element = (RouteRequest)container.elementAt(index);

            if (false == element.update(setHint, this.retryCount))
            {
                element.cancel();

                container.removeElementAt(index);

                // Removal shifts the next element into this slot. Stepping the index and count
                // back means that element is checked next. Example: for [a, b, c] with b dropped,
                // c is examined at index 1.
                --index;
                --count;
            }
        }


        if (0 == container.size())
        {
            this.finished = true;
        }
    }
}
