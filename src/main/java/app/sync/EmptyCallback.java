/*
 * Class with no members of its own that implements ActionHandler.
 */
package app.sync;

public class EmptyCallback implements ActionHandler
{
}
