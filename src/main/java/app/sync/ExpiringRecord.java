/*
 * Joins the Ticket and Handler2 contracts into one type without adding members.
 */
package app.sync;

import app.location.api.Handler2;
import app.core.Ticket;

public interface ExpiringRecord extends Ticket, Handler2 {}
