package app.core;

import app.location.api.Component;

/**
 * A record the server describes (a linked account, a card invite's data).
 */
public interface Account2 extends Component
{
}
