package app.core;

import app.location.api.Component;

/**
 * A data provider as a marker type (SessionSource hands one out).
 */
public interface DataProvider extends Component
{
}
