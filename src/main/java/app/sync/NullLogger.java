package app.sync;

/**
 * Discards the ids it is given: the inviter and invitees of a card invite, which nothing reads.
 */
public class NullLogger implements TextListener
{
    @Override
    public void setId(String shortEntry)
    {
        // No-op.
    }

    @Override
    public void setUserId(String shortEntry)
    {
        // No-op.
    }

    @Override
    public void setCardId(String shortEntry)
    {
        // No-op.
    }
}
