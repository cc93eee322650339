package app.sync;

import app.core.Background;
import app.location.api.RuleFilter;

/**
 * A background message: its JSON payload ("name", "content").
 */
public class BackgroundImpl implements Background
{
    public RuleFilter payload;

    public BackgroundImpl(RuleFilter payload)
    {
        this.payload = payload;
    }
}
