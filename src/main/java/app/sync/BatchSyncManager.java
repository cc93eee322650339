package app.sync;

import app.core.Assignment;
import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.RuleFilter;
import java.util.Enumeration;

/**
 * The session's request queue. Queued requests go to the server together, as one "batch" POST,
 * once the account is signed in; signing in (account/create when no account is stored, then
 * account/login) happens on demand. Requests the server asks to retry are queued again.
 * While the session is active and has work, a tick every g.getRt ms fetches the tickets it
 * watches again (PollTask).
 */
public class BatchSyncManager implements PollCallback, ResponseListener, TicketView
{
    public MapHost owner;
    public AppConfig config;
    public LoginFlow login;
    public SortableVector<RouteRequest> queue = new SortableVector<RouteRequest>();
    /** The batch on its way, or null. */
    public RequestTask task;
    /** Bits reported to the owner as one type 1 event after the next batch. */
    public int pendingFlags;
    /** 0 signed out, 1 creating the account, 2 signing in, 3 signed in. */
    public int state;
    /** https rather than http. */
    public boolean enabled = true;
    /** The API base, host followed by "/v2/". */
    public String accountId;
    /** The X-BrirotoAgent value. */
    public String accountToken;
    /** The access token sent as the bearer. */
    public String sessionId;
    public String user;
    public String password;
    public long postRate;
    public long postRateLimit;
    public boolean postRateIsHigh;
    public Token token = new Token(this);
    /** The next poll tick, posted on the session's main handler; null while none is posted. */
    public PollTask tick;

    /**
     * Stands for one sign-in; a retry made under an older one is dropped.
     */
    public static class Token
    {
        public BatchSyncManager queue;

        public Token(BatchSyncManager queue)
        {
            this.queue = queue;
        }
    }

    /**
     * Queues the request again later, unless the account signed out in between.
     */
    public static class RetryTask implements Runnable
    {
        public Token token;
        public RouteRequest request;

        public RetryTask(Token token, RouteRequest request)
        {
            this.token = token;
            this.request = request;
        }

        @Override
        public void run()
        {
            if (token.queue.token == token) {
                token.queue.enqueue(request, false, true);
            }
        }
    }

    /**
     * The poll: while the session is active and Session2.refreshState reports work, every other
     * user's current ticket that still runs (a followed friend's share, a group member's ticket)
     * is fetched again from its cursor on (InviteRequest with next), so their new positions
     * arrive. The callers' wake-ups (flush) start the tick; it lapses when the session goes
     * inactive or has no work left.
     */
    public static class PollTask implements Runnable
    {
        public BatchSyncManager queue;

        public PollTask(BatchSyncManager queue)
        {
            this.queue = queue;
        }

        @Override
        public void run()
        {
            queue.tick = null;
            Session2 session = (Session2) queue.owner;
            if (session == null || !session.started || !session.active || !session.refreshState()) {
                return;
            }
            UserManager users = session.getUserManager();
            Enumeration<Assignment> all = users.userRegistry.elements();
            while (all.hasMoreElements()) {
                TicketSync user = (TicketSync) all.nextElement();
                Ticket ticket = (Ticket) user.primaryTicket;
                if (user == users.localUser || user.active || ticket == null || !ticket.isActive()
                        || StringUtils.isEmpty(ticket.code) || queue.isPolling(ticket)) {
                    continue;
                }
                InviteRequest poll = new InviteRequest(session, ticket.code, null, 0, null);
                poll.nextToken = ticket.cutoffBase;
                poll.watched = ticket;
                queue.enqueue(poll, false, false);
            }
            queue.flush();
        }
    }

    /**
     * Posts the next poll tick, g.getRt ms from now, unless one is posted or the session is not
     * active.
     */
    public void schedulePoll()
    {
        Session2 session = (Session2) owner;
        if (tick != null || session == null || !session.started || !session.active) {
            return;
        }
        tick = new PollTask(this);
        session.mainHandler.handler.postDelayed(tick, ((JsonValue) config.store).getLong("g.getRt"));
    }

    /**
     * True while a poll of the ticket waits in the queue or is on its way.
     */
    public boolean isPolling(Ticket ticket)
    {
        SortableVector<RouteRequest> polls = new SortableVector<RouteRequest>(queue);
        if (task != null) {
            polls.addAll(task.tasks);
        }
        for (int i = 0; i < polls.size(); i++) {
            RouteRequest request = polls.elementAt(i);
            if (request instanceof InviteRequest && ((InviteRequest) request).watched == ticket) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the stored account and access token from the config and sends what is queued.
     */
    public void start()
    {
        RuleFilter credentials = config.getCredentials();
        if (credentials != null) {
            user = ((JsonValue) credentials).getString("un");
            password = ((JsonValue) credentials).getString("psw");
        }
        sessionId = config.getAccessToken();
        // A sign-in that a request queued before start has begun is kept, so it is not sent twice.
        if (state != 1 && state != 2) {
            state = StringUtils.isEmpty(sessionId) ? 0 : 3;
        }
        flush();
    }

    public void enqueue(RouteRequest request, boolean atFront, boolean sendSoon)
    {
        if (atFront) {
            queue.insertElementAt(request, 0);
        } else {
            queue.addElement(request);
        }
        if (sendSoon) {
            flush();
        }
    }

    public void addFlags(int flags)
    {
        pendingFlags |= flags;
    }

    public Token currentToken()
    {
        return token;
    }

    /**
     * Sends the queued requests as one batch, or signs in first. Nothing is sent while a batch is
     * on its way or the session has not started. An active session's poll tick is posted first.
     */
    public void flush()
    {
        schedulePoll();
        Session2 session = (Session2) owner;
        if (task != null || queue.isEmpty() || session == null || !session.started) {
            return;
        }
        if (state != 3) {
            signIn();
            return;
        }
        SortableVector<RouteRequest> requests = new SortableVector<RouteRequest>(queue);
        queue.removeAllElements();
        task = new RequestTask(owner, this, requests);
        session.getWorkQueue().enqueue(new BatchRequest(owner, task));
    }

    public final void signIn()
    {
        if (state == 1 || state == 2) {
            return;
        }
        if (StringUtils.isEmpty(user) || StringUtils.isEmpty(password)) {
            state = 1;
            send(new AccountCreateRequest(owner, this));
        } else {
            state = 2;
            send(new LoginRequest2(owner, user, password, this));
        }
    }

    /**
     * Sends one request on its own, as the sign-in requests go.
     */
    public final void send(RouteRequest request)
    {
        SortableVector<RouteRequest> one = new SortableVector<RouteRequest>();
        one.addElement(request);
        ((Session2) owner).getWorkQueue().enqueue(new BatchRequest2(owner, new RequestTask(owner, this, one)));
    }

    // PollCallback: the outcome of a RequestTask

    /**
     * The server refused the access token the task was sent with: sign in again.
     */
    @Override
    public void onUrl(String usedToken)
    {
        if (state == 3 && StringUtils.equal(usedToken, sessionId)) {
            sessionId = null;
            state = 0;
            config.clearToken();
            token = new Token(this);
        }
        signIn();
    }

    /**
     * The batch failed as a whole; its requests wait at the head of the queue for the next one.
     */
    @Override
    public void onFailure(RequestTask failed)
    {
        if (failed != task) {
            return;
        }
        task = null;
        queue.addAll(0, failed.tasks);
    }

    @Override
    public void onResult(RequestTask done)
    {
        if (done != task) {
            return;
        }
        task = null;
        // What is left in the task is what the server asked to retry.
        queue.addAll(0, done.tasks);
        if (pendingFlags != 0) {
            int flags = pendingFlags;
            pendingFlags = 0;
            owner.onEvent(owner, 1, flags, null);
        }
        flush();
    }

    // ResponseListener: the outcome of signing in

    /**
     * A new account: keep it and sign in with it.
     */
    @Override
    public void putString(String id, String secret)
    {
        user = id;
        password = secret;
        config.saveCredentials(id, secret);
        state = 0;
        signIn();
    }

    /**
     * Signed in: keep the access token until it expires and send what is queued.
     */
    @Override
    public void putLong(String accessToken, long expires)
    {
        sessionId = accessToken;
        config.saveToken(accessToken, expires);
        state = 3;
        flush();
    }

    /**
     * The server asks to create the account again with the same data.
     */
    @Override
    public void setPayload(RuleFilter account)
    {
        send(new AccountCreateRequest(owner, this, account));
    }

    /**
     * Creating the account failed.
     */
    @Override
    public void onFlaggedResult(boolean flagged, int type, ParamsHolder error)
    {
        Log2.log(5, "[BatchSyncManager] account creation failed");
        state = 0;
    }

    /**
     * Signing in failed; the next request that is queued tries again.
     */
    @Override
    public void onResult(int type, ParamsHolder error)
    {
        Log2.log(5, "[BatchSyncManager] sign-in failed");
        state = 0;
    }
}
