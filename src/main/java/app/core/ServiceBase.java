package app.core;

import app.location.api.Component;
import app.location.api.RuleFilter;

/**
 * An object attached to a card: its id and its data as the server sent them.
 */
public interface ServiceBase extends Component
{
    String getName();

    RuleFilter getData();
}
