package app.core;

/**
 * A message the server sends to the app in the background; the notifier shows it in the tray.
 */
public interface Background
{
}
