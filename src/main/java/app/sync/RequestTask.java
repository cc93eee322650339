/*
 * Runs one batched request round for a list of RouteRequest tasks. execute parses the server's
 * JSON reply through a ResponseParser that receives the task lists, then copies the reply's
 * metadata into this object's fields. setExpiry uses a server timestamp to maintain the session's
 * clock offset. cancelAll optionally cancels every task, detaches this object and reports failure
 * to the poll callback.
 */
package app.sync;

import app.device.SortableVector;
import app.device.StringUtils;
import app.gogo.session.json.JsonParser;
import app.core.EventSource;
import app.location.api.Component;
import java.util.Enumeration;

public class RequestTask implements Component {
    
    public String userId;
    
    public MapHost context1;
    
    public PollCallback context2;
    
    public SortableVector<RouteRequest> tasks;
    
    public SortableVector<RouteRequest> pendingTasks;
    
    public SortableVector<String> keys;
    
    public String responseBody;
    
    public String statusText;
    
    public long expiryTime;
    
    public String lastModifiedTag;
    
    public String etag;
    
    public String contentType;
    
    public RequestTask(MapHost context1,
                       PollCallback context2,
                       SortableVector<RouteRequest> tasks)
    {
        this.context1 = context1;
        this.context2 = context2;
        this.tasks = tasks;
        
        keys = new SortableVector<String>();
        pendingTasks = new SortableVector<RouteRequest>();
        expiryTime = 0;
        
        BatchSyncManager network;
        network = ((Session2) context1).jobQueue;
        // The session id is captured once at construction.
        userId = network.sessionId;
    }
    
    public void cancelAll(boolean cancelTasks) {
        if (cancelTasks) {
            for (Enumeration<RouteRequest> e = tasks.elements(); e.hasMoreElements(); ) {
                RouteRequest task = e.nextElement();
                task.cancel();
            }
        }
        // Detaches before reporting failure, and onFailure runs even when cancelTasks is false.
        PollCallback mgr;
        mgr = context2;
        StringUtils.detach(this);
        mgr.onFailure(this);
    }
    
    
    public boolean execute(String json) {
        JsonParser parser;
        parser = new JsonParser();
        
        ResponseParser response;
        response = new ResponseParser(tasks, pendingTasks, parser);
        
        parser.pushContext(response);
        boolean result;
        result = parser.parse(json);
        // The parser is reset after parsing, and the fields below are copied whether or not
        // parsing succeeded.
        parser.reset();
        
        responseBody = response.result;
        statusText = response.error;
        // etag receives the error detail, and lastModifiedTag and contentType receive the file and
        // debug values.
        etag = response.errorDetail;
        expiryTime = response.time;
        
        lastModifiedTag = response.file;
        contentType = response.debug;
        
        return result;
    }
    
    /**
     * A zero timestamp is ignored. The parameter shadows the field, which stays unchanged.
     */
    public final void setExpiry(long expiryTime) {
        if (0 == expiryTime) {
            return;
        }

        ServerClock ctx;
        ctx = ((Session2) context1).serverClock;
        
        int flags;
        flags = 512;
        
        boolean synced;
        synced = ctx.synced;
        
        long now;
        now = System.currentTimeMillis();
        
        long delta;
        // delta is the server time minus local time. Example with a stored offset of 20000: a
        // delta of 20001 replaces it, 10000 keeps it (a drop of only 10000), and 4000 replaces it
        // (a drop of 16000).
        delta = expiryTime - now;
        
        if (ctx.synced) {
            // only adjust when the offset grows or shrinks by at least 15 seconds
            if (delta > ctx.offsetMillis
                || ctx.offsetMillis - delta >= 15000)
            {
                ctx.offsetMillis = delta;
                ctx.synced = true;
            }
        } else {
            ctx.offsetMillis = delta;
            ctx.synced = true;
        }
        // synced was captured before the update, so event 5 with flag 512 fires only on the first
        // sync.
        if (!synced) {
            EventSource events;
            events = ((Session2) context1).networkStatus;
            events.onEvent(context1, 5, flags, null);
        }
    }
}
