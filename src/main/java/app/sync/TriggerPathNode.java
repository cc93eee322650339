package app.sync;

public class TriggerPathNode extends ServiceBase
{
    public TriggerPathNode(ServiceBase.Kind kind, String triggerId)
    {
        this.kind = kind;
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
