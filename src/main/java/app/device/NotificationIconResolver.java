package app.device;

/**
 * Gives the drawable id of a notification icon by its index.
 */
public interface NotificationIconResolver {

    int getIcon(int index);
}
