/*
 * Sends a queue of route requests over HTTP one at a time, always working on the task at index 0.
 * prepareRequest builds the head task's URL, headers, method and body. handleResponse parses the
 * reply into that task's response holder. onComplete reports network status, then either hands the
 * queue to the failure path, flags rate limiting, or removes the head and reposts this job on the
 * work queue's handler while tasks remain. advance applies a failed attempt to the head task.
 */
package app.sync;

import app.device.HttpConnection;
import app.device.StringUtils;
import app.device.ThreadBound;
import app.gogo.session.json.JsonParser;

public class BatchRequest2 extends HttpJob
{
	public MapHost host;
	public RequestTask queue;
	public Session session;

	public boolean secure;
	public String clientId;
	public String token;
	public String agent;
	public String signature;

	/**
	 * The enabled flag, account token, account id and session id are copied once from the host's
	 * job queue, so a job built earlier keeps the values it started with.
	 */
	public BatchRequest2(MapHost host, RequestTask tasks)
	{
		this.retryable = true;

		this.host = host;
		this.queue = tasks;
		this.session = ((Session2)this.host).networkStatus;


		BatchSyncManager settings = ((Session2)this.host).jobQueue;
		this.secure = settings.enabled;
		this.agent = settings.accountToken;
		this.clientId = settings.accountId;
		this.token = settings.sessionId;
	}

	@Override
	public void onComplete()
	{
		super.onComplete();
		if (!((Session2)this.host).started) {
			return;
		}

		boolean ok = this.succeeded;
		((NetworkMonitor)this.session).reportNetworkStatus(ok);
		if (!ok) {
			this.advance(false);
			return;
		}

		boolean next = false;
		String sig = this.signature;
		RouteRequest res = this.queue.tasks.elementAt(0);
		BaseRequest task = (BaseRequest)res;

		this.queue.setExpiry(task.request.timestamp);

		boolean needToken = false;
		boolean rateLimited = false;
		// When the head task's getUrl is not "ok", the error string picks the branch.
		// "oauth_token" goes to the failure callback and "rate_limited" sets a job-queue flag. Any
		// other value falls through to logging and removal.
		if (!task.getUrl().equals("ok"))
		{
			String error = task.request.detail;
			if (error.equals("oauth_token"))
			{
				needToken = true;
			}
			else if (error.equals("rate_limited"))
			{
				rateLimited = true;
			}
		}

		// In the token case the head task stays in the queue and next stays false, so this job is
		// not reposted.
		if (needToken)
		{
			PollCallback callback = this.queue.context2;
			StringUtils.release(this.queue);
			callback.onFailure(this.queue);
			this.queue.context2.onUrl(this.queue.userId);
		}
		else if (rateLimited)
		{
			((Session2)this.queue.context1).jobQueue.addFlags(0x08000000);
		}
		else
		{
			if (res.isReady())
			{
				Log2.log(3, sig + " succeeded");
			}
			else
			{
				String errText = new StringBuilder(sig).append(" failed with error: ").append(task.request.detail).append(" details: ").append(task.getGroupKey()).toString();
				Log2.log(4, errText);
			}

			// The head is removed only while the queue's session is started. Removing the last
			// task sends the queue to onResult; otherwise the job is posted again as a
			// DispatchTask.
			ok = ((Session2)this.queue.context1).started;
			if (ok)
			{
				this.queue.tasks.removeElementAt(0);
				if (this.queue.tasks.size() == 0)
				{
					PollCallback callback = this.queue.context2;
					StringUtils.release(this.queue);
					callback.onResult(this.queue);
				}
				else
				{
					next = true;
				}
			}
		}

		if (next)
		{

			ServiceCallbacks sync = ((Session2)this.host).getWorkQueue();
			StringUtils.release(this);
			Task mine = (Task)this;
			TaskScheduler2 timer = (TaskScheduler2)sync;
			ThreadBound worker = timer.handler;
			StringUtils.release(timer);
			TaskScheduler2.DispatchTask dispatchTask = timer.new DispatchTask(timer, mine);
			worker.handler.post(dispatchTask);
		}
	}

	@Override
	public void onCancelled()
	{
		if (!((Session2)this.host).started) {
			return;
		}
		boolean expire = true;
		this.queue.cancelAll(expire);
	}

	@Override
	public void onFailure()
	{
		this.advance(true);
	}



	/**
	 * With an empty queue the job is marked finished and nothing is configured. The JSON content
	 * type is set only for a non-empty body, and the same emptiness test feeds normalizeRetryCode
	 * to pick the method.
	 */
	@Override
	public void prepareRequest()
	{
		if (this.queue.tasks.size() == 0)
		{
			this.finished = true;
			return;
		}

		RouteRequest task = this.queue.tasks.elementAt(0);
		this.signature = BaseRequest.build(this.secure, this.clientId, task);

		((HttpConnection)this.request).setUrl(this.signature);

		if (task.isAvailable())
		{
			StringUtils.log("X-BrirotoAgent");
			((HttpConnection)this.request).setHeader("X-BrirotoAgent", this.agent);
		}

		String body = task.getMessage();
		boolean encoded = !StringUtils.isEmpty(body);
		int rc = HttpJob.normalizeRetryCode(task.getStatus(), encoded);

		if (encoded)
		{
			((HttpConnection)this.request).setHeader("Content-Type", "application/json");
		}
		((HttpConnection)this.request).setMethod(rc);
		HttpJob.addAuthorization(this.request, this.token);
		((HttpConnection)this.request).setBody(body);

		Log2.logPacket(body);
	}

	/**
	 * A parse failure sets succeeded back to false, so onComplete then takes its failure path
	 * through advance.
	 */
	@Override
	public void handleResponse()
	{
		if (!this.succeeded) {
			return;
		}
		String api_response = ((HttpConnection)this.request).getResponseString();
		Log2.logPacket(api_response);
		RouteRequest next = this.queue.tasks.elementAt(0);
		JsonParser parser = new JsonParser();
		ResponseHolder holder = ((BaseRequest)next).request;
		holder.callback = parser;
		parser.pushContext(holder);
		boolean parsed = parser.parse(api_response);
		parser.reset();
		this.succeeded = parsed;
		if (!parsed)
		{
			Log2.log(5, "http:batch: failed with parsing error");
		}
	}

	/**
	 * When the head task's update with the current retry count returns false, the task is
	 * cancelled and dropped. The job finishes once no tasks remain.
	 */
	public final void advance(boolean success)
	{
		RouteRequest task = this.queue.tasks.elementAt(0);
		if (!task.update(success, this.retryCount))
		{
			task.cancel();
			this.queue.tasks.removeElementAt(0);
		}

		if (this.queue.tasks.size() == 0)
		{
			this.finished = true;
		}
	}
}
