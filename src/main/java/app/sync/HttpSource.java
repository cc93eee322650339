/*
 * Abstract UrlHandler base extended by HttpFetcher; adds no members of its own.
 */
package app.sync;

public abstract class HttpSource implements UrlHandler
{
}
