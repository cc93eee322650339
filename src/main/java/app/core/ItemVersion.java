package app.core;

import app.location.api.Component;
import app.location.api.Coordinates;

/**
 * A place, such as a ticket's destination; app.sync.LocationPoint2 implements it.
 */
public interface ItemVersion extends Coordinates
{
    /**
     * True when the other place has the same name and the same coordinates.
     */
    boolean isSameAs(Component other);
}
