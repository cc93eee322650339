/*
 * Joins ServiceListener2 and ServiceBase into one interface without adding members.
 */
package app.sync;

import app.core.ServiceBase;

public interface SyncHandler extends ServiceListener2, ServiceBase
{
}
