/*
 * Marker type with no members; JsonTreeBuilder holds its parser as one and casts it to JsonParser.
 */
package app.gogo.session.json;

import app.location.api.Component;

public interface JsonSource extends Component {	
}
