package app.sync;

/**
 * Discards every message, for places that need a TextListener but want no output.
 */
public class NullLogger implements TextListener
{
    @Override
    public void logInfo(String shortEntry)
    {
        // No-op.
    }

    @Override
    public void logWarning(String shortEntry)
    {
        // No-op.
    }

    @Override
    public void logError(String shortEntry)
    {
        // No-op.
    }
}
