/*
 * Turns login response messages into outcomes: an "account" message with an id and password stores
 * the device id and passes the credentials on; any other non-empty type queues an account-create
 * request, preceded by a pairing request for "pairing" without a "code". Requests go as one batch
 * to the session's work queue. Their results return through the ResponseListener methods, which
 * clear the in-flight state and forward to next. Every callback does nothing once host is null. A
 * failed result while a pending handler is set restarts the chain with a fresh account-create
 * request.
 */
package app.sync;

import app.device.SortableVector;
import app.device.StringUtils;
import app.device.ThreadBound;
import app.location.api.RuleFilter;
import java.util.Hashtable;

/**
 * Handles login responses and runs the account and pairing requests for them.
 */
public class LoginFlow implements LoginCallback, ResponseListener, TicketCallback {
	/**
	 * When non-null at a flagged result, a failure causes a retry; every path that handles a
	 * result clears it.
	 */
	public ResponseHandler pending;
	public MapHost host;
	/**
	 * The batch last enqueued by runTasks; cleared when any result for it arrives.
	 */
	public HttpJob task;
	public ResponseListener next;

	@Override
    public void putString(String path, String auth) {
		if (host != null) {
			pending = null;
			task = null;
			ResponseListener temp = next;

			if (temp != null) {
				temp.putString(path, auth);
			}
		}
	}

	public final ResponseListener asListener() {
		StringUtils.checkNotNull(this);
		return this;
	}

	@Override
    public void setPayload(RuleFilter message) {
		handleMessage(message);
	}

	@Override
    public void onFlaggedResult(boolean success, int status, ParamsHolder urls) {
		if (host != null) {
			boolean cached = pending != null;
			pending = null;
			task = null;

			// Example: pending was set and success is false, so a bare account-create request is
			// queued and next is not told of the failure.
			if (cached && !success) {
				startChain();
			} else {
				ResponseListener temp = next;

				if (temp != null) {
					temp.onFlaggedResult(success, status, urls);
				}
			}
		}
	}

	@Override
    public void putLong(String path, long size) {
		if (host != null) {
			task = null;
			ResponseListener temp = next;

			if (temp != null) {
				temp.putLong(path, size);
			}
		}
	}

	@Override
    public void onResult(int status, ParamsHolder urls) {
		if (host != null) {
			task = null;
			ResponseListener temp = next;

			if (temp != null) {
				temp.onResult(status, urls);
			}
		}
	}

	public final void startChain() {
		RouteRequest task;
		task = new AccountCreateRequest(host, asListener());
		SortableVector<RouteRequest> tasks = new SortableVector<RouteRequest>();
		tasks.addElement(task);
		runTasks(tasks);
	}

	public final void handleMessage(RuleFilter message) {
		StringUtils.checkString("type");
		JsonValue item = (JsonValue) message;
		String type = item.getString("type");

		// Reports success true with status 2, so this path never takes the retry branch of
		// onFlaggedResult.
		if (StringUtils.isEmpty(type)) {
			onFlaggedResult( true, 2, null);
		} else if (type.equals("account")) {
			String userId = item.getString("id");
			String auth = item.getString("password");
			String deviceId = item.getString("device_id");

			// An empty id or password is treated like a missing type; the device id may be empty
			// and is stored as it is.
			if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(auth)) {
				onFlaggedResult( true, 2, null);
			} else {
				AppConfig backend = (AppConfig) ((Session2) host)
						.config;

				backend.setAccountId(deviceId);
				putString(userId, auth);
			}
		} else {
			RouteRequest request;
			SortableVector<RouteRequest> tasks = new SortableVector<RouteRequest>();

			if ("pairing".equals(type)) {
				Hashtable<?, ?> memo = item.members;

				// Pair only when no code was given
				if (memo == null ? true : !memo.containsKey("code")) {
					request = new PairingRequest(host, asListener(), item);
					tasks.addElement(request);
				}
			}

			// The account-create request is always added, after the pairing request when there is
			// one.
			request = new AccountCreateRequest(host, asListener(), item);
			tasks.addElement(request);
			runTasks(tasks);
		}
	}

	public final void runTask(RouteRequest task) {
		SortableVector<RouteRequest> tasks = new SortableVector<RouteRequest>();
		tasks.addElement(task);
		runTasks(tasks);
	}

	public final void runTasks(SortableVector<RouteRequest> tasks) {
		// Batch-level callbacks go to a listener that ignores them; results arrive through the
		// per-request listener, this flow.
		RequestTask job = new RequestTask(host, new NullListener(), tasks);
		task = new BaseUrlTask(host, job);
		ServiceCallbacks backend = ((Session2) host).getWorkQueue();
		TaskScheduler2 scheduler = (TaskScheduler2) backend;
		scheduler.enqueue(task);
	}

	/**
	 * Points the batch at the server host followed by "/v2/"; for example "h" becomes "h/v2/".
	 * Backoff grows by a factor of 2.5.
	 */
	private static class BaseUrlTask extends BatchRequest2 {
		public BaseUrlTask(MapHost host, RequestTask task) {
			super(host, task);

			String baseUrl = ((Session2) host).serverHost + "/v2";

			StringUtils.checkString("/");
			baseUrl = baseUrl + "/";
			clientId = baseUrl;
			backoff.growthFactor = 2.5;
		}
	}

	public static class NullListener implements PollCallback {
		@Override
        public void onResult(RequestTask job) {
		}

		@Override
        public void onFailure(RequestTask job) {
		}

		@Override
        public void onUrl(String status) {
		}
	}

	/**
	 * Never accepts a ticket, so a login response is never delivered through it.
	 */
	public static class NullPendingRequest implements ResponseHandler {
		@Override
        public void cancel() {
		}

		@Override
        public boolean onTicket(String ticket) {
			return false;
		}

		@Override
        public void setResponse(LoginCallback action) {
		}
	}

	public static class CancelablePendingRequest implements ResponseHandler {
		private LoginCallback listener;
		private ThreadBound bound;
		private RuleFilter message;

		public CancelablePendingRequest(ThreadBound bind, RuleFilter message) {
			this.bound = bind;
			this.message = message;
		}

		@Override
        public void cancel() {
		}

		/**
		 * Returns false until setResponse gives a listener; after that, each call posts the
		 * message for delivery on the bound thread's handler.
		 */
		@Override
        public boolean onTicket(String ticket) {
			if (listener == null)  {
				return false;
			} else {
				bound.handler.post(new DeliverMessageTask(listener, message));
				return true;
			}
		}

		@Override
        public void setResponse(LoginCallback action) {
			this.listener = action;
		}
	}

	private static class DeliverMessageTask implements Runnable {
		private LoginCallback action;
		private RuleFilter message;

		public DeliverMessageTask(LoginCallback action, RuleFilter message) {
			this.action = action;
			this.message = message;
		}

		@Override
        public void run() {
			LoginCallback action;
			action = this.action;
			RuleFilter message = this.message;

			// Clears the in-flight state before handling, so a later failed result does not retry.
			// Delivery is skipped once the flow has no host.
			if ((((LoginFlow) action).host != null)) {
				((LoginFlow) action).pending = null;
				((LoginFlow) action).task = null;
				((LoginFlow) action).handleMessage(message);
			}
		}
	}
}
