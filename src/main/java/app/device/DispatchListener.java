package app.device;

import app.location.api.Component;

/**
 * Adds no members; implementers take on only the Component contract.
 */
public interface DispatchListener extends Component {
}
