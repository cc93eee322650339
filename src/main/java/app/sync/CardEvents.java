/*
 * Gives Account2 a name in this package without adding members.
 */
package app.sync;

import app.core.Account2;

public interface CardEvents extends Account2
{
}
