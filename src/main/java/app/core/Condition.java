package app.core;

import app.location.api.Component;

/**
 * What must hold for a trigger to act when it fires; a trigger without one always acts.
 */
public interface Condition extends Component
{
    boolean isMet();
}
