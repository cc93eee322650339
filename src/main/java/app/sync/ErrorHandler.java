/*
 * Handles the result of a request tied to errorInfo through ErrorCallback. On success, the route
 * for errorInfo is removed from target. On failure, handleError chooses what to do from the error
 * code.
 */
package app.sync;

import app.location.api.RuleFilter;

public class ErrorHandler extends ActivityUpdater {
    public ServiceListener2 errorInfo;
    
    public ErrorHandler(MapHost host,
            CardManager target,
            ServiceListener2 errorInfo) {
        this.host = host;
        this.target = target;
        this.errorInfo = errorInfo;
    }
    
    /**
     * "invalid_access" flushes, "failed_to_remove" forwards an event carrying errorInfo to target,
     * and any other code removes the route as success does. errorCode must not be null, since
     * equals is called on it.
     */
    public final void handleError(String errorCode) {
        if (errorCode.equals("invalid_access")) {
            flush();
        }
        else if (errorCode.equals("failed_to_remove")) {
            target.onEvent(host,
                    22,
                    4096,
                    errorInfo);
        }
        else {
            target.removeRoute(
                    errorInfo);
        }
    }
    
    public static class ErrorCallback extends ActivityListener<ErrorHandler> {
        public ErrorCallback(ErrorHandler owner) {
            this.owner = owner;
        }
        
        @Override
        public void onItem(BaseRequest2 request,
                RuleFilter jso) {
            
            owner.target.removeRoute(
                    owner.errorInfo);
        }
        
        @Override
        public void onFailure(BaseRequest2 request,
                String errorCode) {
            ErrorHandler owner = this.owner;
            owner.handleError(errorCode);
        }
    }
}
