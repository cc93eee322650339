/*
 * Component exposing a numeric type together with a string key and value.
 */
package app.sync;

import app.location.api.Component;

public interface Attribute extends Component
{
    int getType();

    String getKey();

    String getValue();
}
