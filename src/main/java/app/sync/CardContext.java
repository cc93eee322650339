package app.sync;

import app.model.CardElement;

/**
 * Adds nothing to CardElement and only gives it a name in this package.
 */
public interface CardContext extends CardElement
{
}
