/*
 * Fetches the server configuration and copies it into the session's AppConfig store. The
 * constructor sets a ConfigResponse as the request's parser. Its callbacks fill response fields as
 * the reply is scanned, keyed by the last key name seen and the container level. isReady then
 * checks the result and, only on "ok", writes the values to the store and saves it. cancel swaps
 * in a fresh ConfigResponse so a later run starts from default values.
 */
package app.sync;

import app.device.DeviceInfo;
import app.device.StringUtils;
import app.location.api.RuleFilter;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.gogo.session.json.JsonTreeBuilder;

public class ConfigFetchJob extends BaseRequest
{
  public Listener config;
  public ConfigResponse response;

  public ConfigFetchJob(MapHost n)
  {
    // The host must be a Session2. Its config is read once here and used later by isReady.
    this.config = ((Session2)n).config;
    this.response = new ConfigResponse();
    this.request = response;
  }

  @Override
  public boolean appendTo(StringBuilder buf)
  {
    buf.append("config");
    return false;
  }
  
  @Override
  public int compareRoute(RouteRequest h)
  {
    // Returns 4 only when the other route is also a config fetch, and 0 for any other request
    // type.
    if (!(h instanceof ConfigFetchJob))
      return 0;

    return 4;
  }

  @Override
  public boolean isReady()
  {
    // Any result other than "ok" returns false and leaves the stored config untouched.
    if (response.title.equals("ok"))
    {
      // Zero is the field's default, so a reply without this value keeps the stored one rather
      // than writing 0. The same holds for the next two limits.
      if (0 != response.maxTicketDuration)
      {
        StringUtils.trace("g.mxTktLen");
        ((JsonValue)((AppConfig)this.config).store).putLong("g.mxTktLen", response.maxTicketDuration);
      }

      if (0 != response.postRatePeriod)
      {
        StringUtils.trace("g.ptRtPrd");
        ((JsonValue)((AppConfig)this.config).store).putLong("g.ptRtPrd", (int)response.postRatePeriod);
      }

      if (0 != response.maxNameLength)
      {
        StringUtils.trace("g.mxNmLen");
        ((JsonValue)((AppConfig)this.config).store).putLong("g.mxNmLen", (int)response.maxNameLength);
      }

      // The log URL is replaced only by a non-empty value that differs from the current one, so an
      // omitted "url" (default empty) keeps the stored URL.
      if (!StringUtils.isEmpty(response.logUrl) && !StringUtils.equal(response.logUrl, ((AppConfig)this.config).getLogUrl()))
      {
        ((AppConfig)this.config).setLogUrl(response.logUrl);
      }

      ((AppConfig)this.config).setFileLogLevel(response.logFile);

      ((AppConfig)this.config).setDebugLogLevel(response.debugInfo);

      // The upload time is set only when the frequency differs from the stored one. An omitted
      // value is 0 and is compared like any other.
      if (response.uploadFrequency != ((AppConfig)this.config).getLogUploadFrequency())
        ((AppConfig)this.config).setLogUploadTime(response.uploadFrequency);

      // Log settings are applied after the file, debug and upload values are set, so they are read
      // from the updated store.
      Log2.applyConfig(((AppConfig) this.config).store);

      // The map exists only when the reply had an "invite_urls" object. It is stored per account
      // under g.iurls, and that object is created on first use. The config's cached URLs are then
      // dropped.
      if (null != response.inviteUrlMap)
      {
        AppConfig cfg = ((AppConfig)this.config);
        StringUtils.trace("g.iurls");
        JsonValue urls = (JsonValue)((JsonValue)cfg.store).getElement("g.iurls");
        if (null == urls)
          ((JsonValue)cfg.store).putValue("g.iurls", urls = new JsonValue(2));

        urls.putValue(cfg.accountId, response.inviteUrlMap);
        cfg.cachedUrls = null;
      }

      // These flags are written on every success. A reply that omits one writes the ConfigResponse
      // default, which is true, true, false, false and true in the order written here.
      StringUtils.trace("g.ptRtPlgHg");
      ((JsonValue)((AppConfig)this.config).store).putBoolean("g.ptRtPlgHg", response.postRatePluggedHigh);
      
      StringUtils.trace("g.accPlgHg");
      ((JsonValue)((AppConfig)this.config).store).putBoolean("g.accPlgHg", response.accuracyPluggedHigh);

      StringUtils.trace("g.ptRtStLw");
      ((JsonValue)((AppConfig)this.config).store).putBoolean("g.ptRtStLw", response.postRateStationaryLow);

      StringUtils.trace("g.accStLw");
      ((JsonValue)((AppConfig)this.config).store).putBoolean("g.accStLw", response.accuracyStationaryLow);

      StringUtils.trace("g.invPolPsh");
      ((JsonValue)((AppConfig)this.config).store).putBoolean("g.invPolPsh", response.invitePollPushEnabled);

      StringUtils.trace("g.cfgVer");
      // g.cfgVer records the app, OS and protocol versions this config was stored under. An
      // existing object is updated in place; otherwise a new one is made.
      JsonValue ver = (JsonValue)((JsonValue)((AppConfig)this.config).store).getElement("g.cfgVer");
      if (null == ver)
        ver = new JsonValue(2);

      String appVersion = DeviceInfo.getAppVersion(((Session2)((AppConfig)this.config).owner).contextHolder.appContext);
      if (null != ver.members)
        ver.putString("av", appVersion);
      if (null != ver.members)
        ver.putString("ov", android.os.Build.VERSION.RELEASE);

      String ProtocolVersion = ((Session2)((AppConfig)this.config).owner).getVersion();
      if (null != ver.members)
        ver.putString("pv", ProtocolVersion);

      ((JsonValue)((AppConfig)this.config).store).putValue("g.cfgVer", ver);

      ((AppConfig)this.config).saveConfig();

      // The label is written before the second save, so it sees every value set above.
      StringUtils.trace("g.cfgLabel");
      ((JsonValue)((AppConfig)this.config).store).putString("g.cfgLabel", response.configVersion);
      ((AppConfig)this.config).saveConfig();

      return true;
    }

    return false;
  }

  @Override
  public void cancel()
  {
    // A fresh parser discards values from an interrupted reply, so a later run starts from the
    // defaults.
    this.response = new ConfigResponse();
    this.request = response;
  }

  /**
   * Parser callbacks for the config reply. Container 1 holds "result", container 2 holds the
   * settings, and container 3 holds the log values. message holds the key most recently seen.
   */
  public static class ConfigResponse extends ResponseHolder
  {
    public JsonTreeBuilder inviteUrls;
    public RuleFilter inviteUrlMap;
    public long maxTicketDuration = 0;
    public long postRatePeriod = 0;
    public long maxNameLength = 0;
    public String logUrl = "";
    public String logFile;
    public String debugInfo;
    /**
     * These defaults are used when the reply omits a flag, and isReady writes them to the store as
     * they are.
     */
    public boolean postRatePluggedHigh = true;
    public boolean accuracyPluggedHigh = true;
    public boolean postRateStationaryLow = false;
    public boolean accuracyStationaryLow = false;
    public boolean invitePollPushEnabled = true;
    public long uploadFrequency = 0;
    public String configVersion;

    @Override
    public boolean endObject(int container)
    {
      switch (container)
      {
        // Closing container 1 ends the config reply, so the parser's context is popped.
        case 1:
        {
          ((JsonParser)this.callback).popContext();
          break;
        }
        case 2:
        {
          // Closing container 2 turns the captured invite_urls object into a map with the same
          // keys, each set to 0; without that object nothing is built. For example, keys "a" and
          // "b" give {a:0, b:0}.
          if (null == inviteUrls)
            break;

          // copy the invite url keys, each with a time of 0
          inviteUrlMap = new JsonValue(2);
          JsonValue j = (JsonValue)inviteUrls.root;
          int count = j.size();

          for (int i = 0; i < count; i++)
          {
            String key = j.getKeyAt(i);
            ((JsonValue)inviteUrlMap).putLong(key, 0);
          }

          break;
        }
      }

      return true;
    }

    @Override
    public boolean onKey(int parent, String name)
    {
      // The key is kept so the following onValue knows which field the value belongs to.
      this.message = name;

      if (2 == parent)
      {
        // The invite_urls object goes to a tree builder pushed onto the parser, so its contents
        // are captured whole instead of passing through onValue.
        if (this.message.equals("invite_urls"))
        {
          inviteUrls = new JsonTreeBuilder(this.callback, parent);
          ((JsonParser)this.callback).pushContext(inviteUrls);
        }
      }

      return true;
    }

    @Override
    public boolean onValue(int container, JsonScanner jp)
    {
      // Keys not listed under their container are ignored.
      switch (container)
      {
        case 1:
        {
          if (message.equals("result"))
          {
            this.title = jp.readStringCopy(true);
          }
          break;
        }
        case 2:
        {
          if (message.equals("config"))
          {
            configVersion = jp.readStringCopy(true);
          }
          else if (message.equals("max_ticket_duration"))
          {
            this.maxTicketDuration = jp.getLong();
          }
          else if (message.equals("post_rate_period"))
          {
            this.postRatePeriod = jp.getLong();
          }
          else if (message.equals("max_name_length"))
          {
            this.maxNameLength = jp.getLong();
          }
          else if (message.equals("post_rate_plugged_high"))
          {
            this.postRatePluggedHigh = jp.booleanValue;
          }
          else if (message.equals("accuracy_plugged_high"))
          {
            this.accuracyPluggedHigh = jp.booleanValue;
          }
          else if (message.equals("post_rate_stationary_low"))
          {
            this.postRateStationaryLow = jp.booleanValue;
          }
          else if (message.equals("accuracy_stationary_low"))
          {
            this.accuracyStationaryLow = jp.booleanValue;
          }
          else if (message.equals("invite_poll_push_enabled"))
          {
            this.invitePollPushEnabled = jp.booleanValue;
          }
          else if (message.equals("time"))
          {
            this.timestamp = jp.getLong();
          }
          else if (message.equals("error"))
          {
            this.detail = jp.readStringCopy(true);
          }
          else if (message.equals("error_detail"))
          {
            this.hint = jp.readStringCopy(true);
          }

          break;
        }
        case 3:
        {
          // Log settings come one container deeper. upload_frequency lands in uploadFrequency,
          // which isReady compares with the stored frequency.
          if (message.equals("url"))
          {
            this.logUrl = jp.readStringCopy(true);
          }
          else if(message.equals("file"))
          {
            this.logFile = jp.readStringCopy(true);
          }
          else if(message.equals("debug"))
          {
            this.debugInfo = jp.readStringCopy(true);
          }
          else if (message.equals("upload_frequency"))
            this.uploadFrequency = jp.getLong();
          break;
        }
      }

      return true;
    }

  }
}
