package app.core;

import app.location.api.Component;
import app.location.api.Handler2;

/**
 * A stored item with an icon (a ticket's owner): compared by its fields, read and written as JSON.
 */
public interface Iconic extends Handler2
{
    boolean sameItem(Component other);

    Component getIcon();
}
