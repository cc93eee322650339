/*
 * Lets a loader report whether it accepts a parsed location before it is asked to resolve that
 * location into a result.
 */
package app.sync;

import app.location.api.Component;

public interface UrlHandler extends Component
{
    boolean  canHandle(LocationPoint location);

    Component     resolve(LocationPoint location);
}
