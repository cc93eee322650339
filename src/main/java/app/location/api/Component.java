package app.location.api;

/**
 * Marker interface for components.
 */
public interface Component {
}
