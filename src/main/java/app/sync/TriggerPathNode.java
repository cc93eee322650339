/*
 * Request for one trigger: appendTo writes "triggers/" then the trigger id, so id "t1" gives
 * "triggers/t1", and returns false; getStatus reports 4.
 */
package app.sync;

public class TriggerPathNode extends BaseRequest2
{
    public TriggerPathNode(Callback kind, String triggerId)
    {
        this.callback = kind;
        name = triggerId;
    }

    @Override
    public boolean appendTo(StringBuilder sb)
    {
        sb.append("triggers/");
        sb.append(name);

        return false;
    }

    @Override
    public int getStatus()
    {
        return 4;
    }

    public String name;
}
