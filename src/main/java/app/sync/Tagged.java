/*
 * A Component subtype that declares no members of its own.
 */
package app.sync;

import app.location.api.Component;

public interface Tagged extends Component {}
