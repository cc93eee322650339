package app.sync;

import app.core.BaseListener;

/**
 * Adds no members to BaseListener; it serves only as a distinct type.
 */
public interface TrackingListener extends BaseListener {

}
