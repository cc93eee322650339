/*
 * Empty abstract base for the result objects passed to ResultCallback.onResult.
 */
package app.playservices.api;

public abstract class ApiResult
{
}
