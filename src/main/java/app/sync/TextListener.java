package app.sync;

import app.location.api.Component;

/**
 * A card member as the server names it: its id, its user's id and its card's id.
 */
public interface TextListener extends Component {
    void setId(String str);
    void setUserId(String str);
    void setCardId(String str);
}
