package app.core;

import app.location.api.Component;

/**
 * The engine's configuration as a marker (ConfigHandler extends it).
 */
public interface ConfigBase extends Component
{
}
