package app.sync;

import app.location.api.Component;
import app.location.api.RuleFilter;

/**
 * An entry of a share menu (MenuItem2): its title and icon, and the model it can show.
 */
public interface ServiceListener extends Component
{
    String getTitle();

    Stateful getIcon();

    void bindModel(RuleFilter model);

    void bindModelAt(RuleFilter source, int cursor);

    boolean isCompatible(Component model);
}
