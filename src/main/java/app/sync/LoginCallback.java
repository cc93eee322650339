package app.sync;

import app.location.api.Component;

/**
 * The login flow as a pending request sees it: the party a pending login message is delivered to.
 */
public interface LoginCallback extends Component {
}
