package app.sync;

import app.gogo.session.json.JsonSource;
import app.gogo.session.json.NoOpJsonHandler;

/**
 * Base of the handlers that read a server reply {"result", "time", "error", "error_detail", ...}
 * while it is parsed. Subclasses fill the fields from their onKey and onValue.
 */
public abstract class ResponseHolder extends NoOpJsonHandler
{
    /** The parser that feeds this holder. */
    public JsonSource callback;
    /** The key being read. */
    public String message = "";
    /** "result": "ok", "failure", "retry" or "rate_limited". */
    public String title = "";
    /** "error". */
    public String detail = "";
    /** "error_detail". */
    public String hint = "";
    /** "time", the server time of the reply. */
    public long timestamp;
    /** The depth at which this holder's object starts in the parsed text. */
    public int depth = 1;

    public void setDepth(int depth)
    {
        this.depth = depth;
    }

    /** Keeps the key, for the subclasses that read it in onValue without their own onKey. */
    @Override
    public boolean onKey(int level, String key)
    {
        message = key;
        return true;
    }
}
