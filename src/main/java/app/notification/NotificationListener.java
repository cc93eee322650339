package app.notification;

/**
 * The notifier that BrirotoService keeps while it runs.
 */
public interface NotificationListener {
}
