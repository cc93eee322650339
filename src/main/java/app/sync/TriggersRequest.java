package app.sync;

/**
 * Fetches the triggers the server keeps for the user: GET users/self/triggers.
 */
public class TriggersRequest extends BaseRequest2
{
    public TriggersRequest(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    public boolean appendTo(StringBuilder output)
    {
        output.append("users/self/triggers");
        return false;
    }

    @Override
    public int getStatus()
    {
        return 1;
    }
}
