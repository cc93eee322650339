package app.sync;

import app.core.ServiceBase;

/**
 * Adds nothing to ServiceBase and only gives it a name in this package.
 */
public interface CardContext extends ServiceBase
{
}
