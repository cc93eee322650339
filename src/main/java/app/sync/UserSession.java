/*
 * Joins the Handler2 and Component interfaces into one type without adding members.
 */
package app.sync;

import app.location.api.Component;
import app.location.api.Handler2;

public interface UserSession extends
	Handler2,
	Component {

}
