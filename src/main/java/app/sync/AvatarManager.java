/*
 * Keeps the local user's avatar image in step with the shared image state. It queues avatar jobs
 * on the executor and resets that state when they finish. requestAvatar is the entry point. If the
 * job queue is not in state 3, the request is parked with storePending and replayed from onEvent
 * when the session reports type bit 4. onEvent also continues a load after an image state change
 * (mask 7) and starts a load on mask 11. AvatarTask writes the image into the image cache and then
 * calls resetState. TokenTask hashes the encoded avatar bytes into a token and then either resets
 * or requests the avatar.
 */
package app.sync;

import app.core.Event;
import app.core.EventSource;
import app.device.BitmapEncoder;
import app.device.DeviceInfo;
import app.device.SmsCallback;
import app.device.StringUtils;

public class AvatarManager implements SyncListener
{

    public MapHost session;
    public ServiceCallbacks executor;
    public Stateful state;
    public Session3 localUser;

    /**
     * While false, requestAvatar refuses every request, mask 11 starts nothing, and
     * TokenTask.onComplete does nothing.
     */
    public boolean enabled = false;
    /**
     * Set when a mask 11 load starts and cleared by resetState. While it is set, needsUpdate
     * returns false.
     */
    public boolean busy = false;
    /**
     * Holds the single parked request. A new call to storePending overwrites it, and onEvent mask
     * 1 or resetState clears it.
     */
    public SmsCallback pendingCallback;
    public String pendingToken;

    public void resetState(boolean invalidate, boolean clearCache)
    {
        this.busy = false;

        this.pendingCallback = null;
        this.pendingToken = null;

        StringUtils.touchObject(this);
        this.session.removeListener(this);
        this.state.removeListener(this);

        if (invalidate)
        {
            ((ImageRequest)this.state).state = 2;
        }

        // A user sync follows in every case except resetState(false, false): invalidate sets this
        // directly, and clearCache without invalidate sets it at the end of its block.
        boolean syncUsers = invalidate;

        if (clearCache)
        {
            ProviderContext owner = ((Session2)this.session).getImageCache();
            String imageCache = AvatarManager.getSelfAvatarUrl();

            ((ImageCache)owner).discardImage(imageCache);

	        if (false == invalidate)
	        {
	            ((ImageRequest)this.state).key = null;
	            ((ImageRequest)this.state).url = null;

                Channel2 userSync = ((Session2)this.session).getUserManager();

                ((UserManager)userSync).notifyUserAdded(this.localUser);

	            syncUsers = true;
	        }
        }

	    if (syncUsers)
	    {
	        ((Session2)this.session).getUserManager().syncIfAttached();
        }

        this.state.onEvent(this.session, 7, 1, this.state);
        this.localUser.onEvent(this.session, 3, (true == invalidate) ? 16 : 32, this.localUser);
    }

    public static String getSelfAvatarUrl()
    {
        StringBuilder sb = new StringBuilder();

        StringUtils.touch("avatar");
        sb.append("avatar");
        sb.append("://");

        sb.append("local");
        sb.append("/");

        sb.append("user");
        sb.append("/");

        sb.append("self");

        return sb.toString();
    }

    public boolean isBusy()
    {
        return this.busy;
    }

    public boolean requestAvatar(SmsCallback request, String token)
    {
        if (false == this.enabled)
        {
            return false;
        }

        if (3 != ((Session2)this.session).jobQueue.state)
        {
            this.storePending(request, token);

            return false;
        }

        ServiceCallbacks manager = this.executor;

        // When canLoadNow holds, an UploadAvatarRequest is queued. Otherwise an AvatarTask stores
        // the image in the local image cache.
        if (this.canLoadNow())
        {
            UploadAvatarRequest job = new UploadAvatarRequest(this.session, this.state, request, token);

            ((TaskScheduler2)manager).enqueue(job);
        }
        else
        {
            AvatarTask job = new AvatarTask(this.session, this.state, request, token);

            ((TaskScheduler2)manager).enqueue(job);
        }

        return true;
    }

    public boolean needsUpdate()
    {
        if (true == this.busy)
        {
            return false;
        }

        String key = ((ImageRequest)this.state).key;

        if (true == StringUtils.isEmpty(key))
        {
            return true;
        }

        StringUtils.touch("avatar");

        return (key.indexOf("avatar") != 0);
    }

    @Override
    public void onEvent(EventSource source, int mask, int type, Object data)
    {
        EventSource subject;
        String payload;
        ImageRequest target;

        switch (mask)
        {
        case 1:

            // see if there is a pending avatar request

            if ((type & 4) != 0)
            {
                if ((null != this.pendingCallback) && (null != this.pendingToken))
                {
                    this.requestAvatar(this.pendingCallback, this.pendingToken);
                }

                this.pendingCallback = null;
                this.pendingToken = null;

                StringUtils.touchObject(this);
                this.session.removeListener(this);
            }
            break;


        case 7:

           // handle state change

            if ((type & 1) != 0)
            {
                target = (ImageRequest)data;

                // State 2 stops listening to the loader and requests the avatar using the state's
                // image and url. State 1 is left alone. Any other state resets with the cache
                // cleared.
                switch(target.state)
                {
                case 2:

                    StringUtils.touchObject(this);
                    target.loader.removeListener(this);

                    this.requestAvatar((SmsCallback)target.image, target.url);
                    break;

                case 1:

                    break;

                default:

                    this.resetState(false, true);
                    break;
                }
            }
            break;

        case 11:

            if ((type & 12) != 0)
            {
            	// Type bits 4 or 8 start a load only when enabled, needsUpdate is false and
            	// canLoadNow holds. If there is no image yet, the manager listens to the state and
            	// flushes it so that mask 7 continues the load. Otherwise it requests the avatar
            	// at once.
            	if ((true == enabled) && (false == this.needsUpdate()) && this.canLoadNow())
            	{
                    this.busy = true;

                    subject = this.state;
                    target = ((ImageRequest)subject);

                    if (null == ((ImageRequest)subject).image)
                    {
                        StringUtils.touchObject(this);
                        subject.addListener(this);

                        ((ImageRequest)target).tryFlush();
                    }
                    else
                    {
                        payload = target.url;

                        this.requestAvatar((SmsCallback)target.image, payload);
                    }
            	}
        	}
            break;
        }
    }

    public final void storePending(SmsCallback callback, String token)
    {
        this.pendingCallback = callback;
        this.pendingToken = token;

        StringUtils.touchObject(this);
        this.session.addListener(this);
    }

    public final boolean canLoadNow()
    {
        ImageRequest state = (ImageRequest)((TicketSync)this.localUser).avatar;
        if (null == state.key)
        {
            return true;
        }

        Listener backend = ((Session2)this.session).config;

        if ((true == ((AppConfig)backend).trackingActive) || (true == ((AppConfig)backend).isShareLocation()))
        {
            return true;
        }

        return false;
    }

    public class AvatarTask extends BaseJob
    {
        public MapHost session;
        public ProviderContext store;
        public Stateful target;
        public SmsCallback request;
        public String token;

        public String avatarUrl;
        public boolean loaded;

        public AvatarTask(MapHost session, Stateful target, SmsCallback request, String token)
        {
            this.session = session;
            this.store = ((Session2)session).getImageCache();
            this.target = target;
            this.request = request;
            this.token = token;

            this.avatarUrl = AvatarManager.getSelfAvatarUrl();
            this.loaded = false;

            ((LruCache2)((ImageCache)this.store).indexStore).put(this.avatarUrl, this.request);
        }

        @Override
        public void execute()
        {
            ((ImageCache)this.store).removeEntry(this.avatarUrl);

            this.loaded = ((ImageCache)this.store).putImage(this.avatarUrl, (BitmapEncoder) this.request, true);

            ((ImageCache)this.store).saveIndex();
        }

        @Override
        public boolean runsOnMainThread()
        {
            return true;
        }

        @Override
        public void onComplete()
        {
            // Results are dropped once the session has stopped.
            if (false == ((Session2)this.session).started)
            {
                return;
            }

            // Only a successful write copies the key, token and image into the shared state. The
            // resetState call that follows then invalidates exactly when loaded is true.
            if (this.loaded)
            {
                ((ImageRequest)this.target).key = this.avatarUrl;
                ((ImageRequest)this.target).url = this.token;
                ((ImageRequest)this.target).image = this.request;
            }

            ((Session2)this.session).getAvatarManager().resetState(this.loaded, false);
        }
    }

    public class TokenTask extends BaseJob
    {
        public String token;
        public MapHost session;
        public SmsCallback request;

        public TokenTask(MapHost session, SmsCallback request)
        {
            this.session = session;
            this.request = request;
        }

        @Override
        public void onComplete()
        {
            if (false == ((Session2)this.session).started)
            {
                return;
            }

            SyncListener owner = ((Session2)this.session).getAvatarManager();

            AvatarManager manager = (AvatarManager)owner;
            SmsCallback request = this.request;
            String token = this.token;

            // A null token, or a token equal to the stored url, only resets state. Only a
            // different token triggers requestAvatar.
            if (manager.enabled)
            {
                if (null == token)
                {
                    manager.resetState(false, false);
                }
                else if (StringUtils.equal(token, ((ImageRequest)manager.state).url))
                {
                    manager.resetState(false, false);
                }
                else
                {
                    manager.requestAvatar(request, token);
                }
            }
        }

        @Override
        public void execute()
        {
            // The token stays null when no encoded bytes exist, even after encode() has been
            // asked.
            if ((null == ((BitmapEncoder)this.request).encode) &&
                ((false == ((BitmapEncoder)this.request).encode()) || (null == ((BitmapEncoder)this.request).encode)))
            {
                return;
            }

            // When this point is reached, encode holds non-null bytes, either from before or from
            // the encode() call above.
            byte[] avatar = ((BitmapEncoder)this.request).encode;

            ((BitmapEncoder)this.request).getEncodedSize();

            this.token = DeviceInfo.sha1Hex(avatar);
        }

        @Override
        public boolean runsOnMainThread()
        {
            return true;
        }
    }

    public static class LoadRunnable implements Runnable
    {
        public MapHost session;

        public LoadRunnable(MapHost session)
        {
            this.session = session;
        }

        @Override
        public void run()
        {
            ((Session2)this.session).getAvatarManager();
        }
    }
}
