package app.core;

import app.location.api.Component;

/**
 * An event source as a marker type (Reader extends it).
 */
public interface Source extends Component
{
}
