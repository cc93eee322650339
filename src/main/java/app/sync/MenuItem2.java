/*
 * A plain menu entry model. The public fields carry its data, and only title and icon are exposed
 * through ServiceListener. The bind methods ignore their arguments, and isCompatible rejects every
 * model.
 */
package app.sync;

import app.device.SortableVector;
import app.location.api.Component;
import app.location.api.RuleFilter;


public class MenuItem2 implements ServiceListener
{
    public String sort;

    public int count;

    public String type;

    public String title;

    public String detail;

    public String hint;

    public String url;

    public Stateful icon;

    public String code;

    public SortableVector<Attribute> children;

    public MenuItem2()
    {
        count = 0;
        // A new entry starts with a count of zero and an empty, non-null child list.
        children = new SortableVector<Attribute>();
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public Stateful getIcon()
    {
        return icon;
    }

    @Override
    public void bindModel(RuleFilter model)
    {
    }

    @Override
    public void bindModelAt(RuleFilter source, int cursor)
    {
    }

    @Override
    public boolean isCompatible(Component model)
    {
        return false;
    }

}
