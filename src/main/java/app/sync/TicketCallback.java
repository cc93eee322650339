/*
 * Marker type for ticket callbacks; it only extends Component and declares nothing.
 */
package app.sync;

import app.location.api.Component;

public interface TicketCallback extends Component {
 }
