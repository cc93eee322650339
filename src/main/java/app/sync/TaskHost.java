/*
 * Joins ServiceListener2 and ServiceBase into one type with no members.
 */
package app.sync;

public interface TaskHost extends ServiceListener2, app.core.ServiceBase {
}
