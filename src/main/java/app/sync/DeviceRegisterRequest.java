/*
 * Registers or unregisters this device's push token for one provider, and on a successful reply
 * mirrors the change in the locally saved device store. The constructor chooses the mode from
 * authId: a non-empty id registers and an empty one unregisters. appendTo builds the matching
 * users/self path. isReady checks the parsed result, edits the pushV2 section under the account id
 * and provider, saves the store and fires an event on the owner. cancel swaps in a fresh parser so
 * a retry parses into clean state.
 */
package app.sync;

import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.RuleFilter;

public class DeviceRegisterRequest extends BaseRequest
{
    public boolean register;
    public String provider;
    public String authId;

    public MapHost owner;
    public ReplyParser2 result;

    public DeviceRegisterRequest(MapHost owner, String provider, String authId)
    {
        this.owner = owner;
        this.provider = provider;
        this.authId = authId;

        // The mode is fixed here. For example, authId "abc" registers, while null or ""
        // unregisters.
        register = !StringUtils.isEmpty(authId);

        result = new ReplyParser2();
        // Both fields hold the same parser, and cancel resets them together so they stay in step.
        this.request = result;
    }

    @Override
    public boolean isReady()
    {
        boolean waitingToClear = false;

        // Only an "ok" result changes the store and fires the event. Any other result returns
        // false and touches nothing.
        if (result.title.equals("ok"))
        {
            AppConfig backend = ((Session2) owner).config;

            if (register)
            {
                AppConfig config = (AppConfig) backend;
                RuleFilter settings = config.deviceStore;
                StringUtils.trace("pushV2");
                RuleFilter pushTokens = ((JsonValue) settings).getElement("pushV2");

                // Nothing is stored when the store has no pushV2 section or the provider is empty.
                // The section itself is never created here; only the per-account level below it
                // is.
                if ((null != pushTokens) && !StringUtils.isEmpty(provider))
                {
                    JsonValue tokens = (JsonValue) pushTokens;
                    RuleFilter accountTokens = tokens.getElement(config.accountId);

                    if (null == accountTokens)
                    {
                        accountTokens = new JsonValue(2);
                        tokens.putValue(config.accountId, accountTokens);
                    }

                    // The stored shape is pushV2[accountId][provider] = {ts, id, ver}. For
                    // example, provider "p" with authId "abc" replaces any older entry for p with
                    // id "abc" and the current time.
                    JsonValue entry = new JsonValue(2);
                    long now = System.currentTimeMillis();
                    entry.putLong("ts", now);
                    entry.putString("id", authId);
                    entry.putString("ver", config.getAppVersion());
                    ((JsonValue) accountTokens).putValue(provider, entry);
                    config.saveDevice();
                }
            }
            else
            {
                AppConfig config = (AppConfig) backend;

                // Removes the stored entry when no authId is given, or while it still holds this
                // authId, so a different id stored since is kept.
                if (StringUtils.isEmpty(authId)
                        || StringUtils.equal(config.getPushToken(provider), authId))
                {
                    StringUtils.trace("pushV2");
                    RuleFilter pushTokens = ((JsonValue) config.deviceStore)
                            .getElement("pushV2");

                    if ((null != pushTokens) && !StringUtils.isEmpty(provider))
                    {
                        RuleFilter accountTokens = ((JsonValue) pushTokens)
                                .getElement(config.accountId);

                        if (null != accountTokens)
                        {
                            SynchronizedMap<String, RuleFilter> entries =
                                    ((JsonValue) accountTokens).members;

                            if (null != entries)
                            {
                                // Only this provider's entry is dropped; other providers under the
                                // same account stay.
                                entries.remove(provider);
                            }

                            config.saveDevice();
                        }
                    }
                }
            }

            int event = 0;

            if (register)
            {
                event = 512;
            }
            else
            {
                event = 1024;
            }

            // Event 512 reports a registration and 1024 an unregistration, with authId as data. It
            // fires after any store change has been saved.
            owner.onEvent(
                    owner,
                    65538,
                    event,
                    authId);

            waitingToClear = true;
        }
        else
        {
            waitingToClear = false;
        }

        return waitingToClear;
    }

    @Override
    public boolean appendTo(StringBuilder text)
    {
        text.append("users/self/");
        text.append(register ? "register_device" : "unregister_device");
        text.append("?provider=");
        text.append(provider);

        if (register)
        {
            text.append("&auth_id=");
            text.append(StringUtils.urlEncode(authId));
        }

        return true;
    }

    @Override
    public void cancel()
    {
        result = new ReplyParser2();
        this.request = result;
    }

    @Override
    public int getStatus()
    {
        return 2;
    }
}
