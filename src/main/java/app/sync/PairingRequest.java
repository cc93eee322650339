/*
 * Requests a pairing code for the session's app key and reports the outcome. The constructor wires
 * the request to a PairingManager kept on the session and to a PairingParser that collects the
 * response fields, and appendTo supplies the URL path. isReady then reads the parser. On success
 * it writes the code and expiry into the caller's request object and fires an event; on failure it
 * fires an error event and notifies responseHandler.
 */
package app.sync;

import app.device.StringUtils;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.location.api.RuleFilter;

public class PairingRequest extends BaseRequest 
{
    
    public PairingRequest(MapHost component,
                          ResponseListener target,
                          RuleFilter request)
    {
        Session2 session = (Session2) component;
        
        StatusListener location2;
        // The pairing manager is created lazily on the session the first time a ready session
        // makes this request, and its context is set only if the session has started. A session
        // that is not ready leaves listener null.
        if (!session.ready) {
            location2 = null;
        } else {
            if (null == session.locationSync) {
                session.locationSync = new PairingManager();
                if (session.started) {
                    ((PairingManager) session.locationSync).context =
                                                                                   session;
                }
            }
            location2 = session.locationSync;
        }
        
        this.listener = location2;
        responseHandler = target; 
        
        apiKey = session.appKey;
        parser = new PairingParser();
        
        // The parser also serves as the base request's response handler.
        this.request = parser;
        
        this.request2 = request;
    }
    
    
    @Override
    public int getStatus() {
        int status;
        // Reports status 1 in every case.
        status = 1;
        return status;
    }
    
    @Override
    public void cancel() {
        // Replacing the parser discards any fields read so far, so a later response starts from
        // empty values.
        parser = new PairingParser();
        request = parser;
    }
    
    @Override
    public boolean appendTo(StringBuilder url) {
        url.append("account/pairing?api_key=");
        // The key is URL-encoded, so characters such as & or = in it can't split the query.
        url.append(StringUtils.urlEncode(apiKey));
        
        return true;
    }
    
    @Override
    public boolean isReady() {
        // Only an exact "ok" result counts as success. On success the code and expiry go into
        // request2, event 17 with flag 4 carries the code, and true is returned. Otherwise event
        // 17 with flag 8 and responseHandler both receive a ParamsHolder holding the error and its
        // detail, and false is returned.
        if (parser.title.equals("ok")) {
            RuleFilter data;
            data = request2;
            StringUtils.requireField("code");
            ((JsonValue) data).putString("code", parser.pairingCode);
            
            data = this.request2;
            ((JsonValue) data).putLong("expires", parser.expires);
            
            PairingManager location = (PairingManager) this.listener;
            int cause;
            cause = 17;
            location.onEvent(location.context,
                cause,
                4,
                parser.pairingCode);

            return true;
        } else {
            ParamsHolder params;
            params = new ParamsHolder(1,
                                  parser.detail,
                                  parser.hint);
            int cause;
            cause = 17;
            PairingManager location = (PairingManager) listener;
            location.onEvent(location.context, cause, 8, params);

            responseHandler.onFlaggedResult(true,
                                           2,
                                           params);
        }
        return false;
    }
    
    
    public StatusListener listener;
    
    public PairingParser parser;
    
    public RuleFilter request2;
    
    public String apiKey;

    public ResponseListener responseHandler;
    
    /**
     * Maps response keys to fields as values arrive: result to title, code to pairingCode, expires
     * to expires, time to timestamp, error to detail and error_detail to hint.
     */
    public static class PairingParser
                                                extends ResponseHolder
    {
        @Override
        public boolean onValue(int level, JsonScanner json) {
            // message holds the key of the value being read.
            if (message.equals("result")) {
                String result;
                result = json.readStringCopy(true);
                title = result;
            }
            else if (message.equals("type")) {
                String type;
                type = json.readStringCopy(true);
            }
            else if (message.equals("code")) {
                String code;
                code = json.readStringCopy(true);
                pairingCode = code;
            }
            else if (message.equals("expires")) {
                long expires;
                expires = json.getLong();
                this.expires = expires;
            }
            else if (message.equals("time")) {
                long time;
                time = json.getLong();
                timestamp = time;
            }
            else if (message.equals("error")) {
                String error;
                error = json.readStringCopy(true);
                detail = error;
            }
            else if (message.equals("error_detail")) {
                String error_details;
                error_details = json.readStringCopy(true);
                hint = error_details;
            }
            return true;
        }
        
        @Override
        public boolean endObject(int level) {
            // Leaving the top-level object pops this handler off the parser's context stack.
            if (1 == level) {
                ((JsonParser) callback).popContext();
            }
            return true;
        }
        
        
        public long expires;
        
        
        public String pairingCode;
    }
}
