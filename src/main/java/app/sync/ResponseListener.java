/*
 * A Component that takes a payload and keyed long or string values, and receives results with an
 * event type and parameters, optionally with a flag.
 */
package app.sync;

import app.location.api.Component;
import app.location.api.RuleFilter;

public interface ResponseListener extends Component
{
    public void setPayload(RuleFilter payload);

    public void putLong(String key, long item);

    public void putString(String key, String item);

    public void onFlaggedResult(boolean eventFlag, int eventType,
            ParamsHolder param);

    public void onResult(int eventType, ParamsHolder param);
}
