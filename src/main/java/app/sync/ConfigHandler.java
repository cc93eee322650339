/*
 * Declares no members of its own; it only extends ConfigBase.
 */
package app.sync;

import app.core.ConfigBase;

public interface ConfigHandler extends ConfigBase
{
}
