package app.playservices.fused;

/**
 * Base of the activity-recognition bindings, one per Play services API variant.
 */
public abstract class ActivityClient
{
}
