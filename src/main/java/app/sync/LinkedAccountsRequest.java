/*
 * Fetches the user's linked accounts and hands them to the session's LinkedAccountsManager. The
 * nested LinkedAccountsState parses the reply as a stream of callbacks. Top-level result, time and
 * error fields fill its header, and an items array creates the account list. Each object in that
 * array is handed to a UserResponseHandler pushed on the parser, which pops itself when the object
 * ends. isReady then merges the list or reports the error, and cancel swaps in a fresh state for a
 * retry.
 */
package app.sync;

import app.device.SortableVector;

import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.gogo.session.json.JsonSource;

public class LinkedAccountsRequest extends BaseRequest
{
    public MapHost context;
    public LinkedAccountsState state;

    /**
     * Constructor.
     */
    public LinkedAccountsRequest(MapHost context)
    {
        this.context = context;
        state = new LinkedAccountsState();
        this.request = state;
    }

    @Override
    public boolean isReady()
    {
        LinkedAccountsManager listener = ((Session2) context).getLinkedAccountsManager();

        // An "ok" reply without an items array is treated as a failure, like any other result.
        if (state.title.equals("ok") && (null != state.accounts))
        {
            ((LinkedAccountsManager) listener).mergeAccounts(state.accounts);
            return true;
        }

        // Failure event 13/128 carries the error and error_detail strings read from the reply.
        ParamsHolder p = new ParamsHolder(1, state.detail, state.hint);
        LinkedAccountsManager manager = (LinkedAccountsManager) listener;
        manager.onEvent(manager.session, 13, 128, p);

        return false;
    }

    @Override
    public boolean appendTo(StringBuilder text)
    {
        text.append("users/self/");
        text.append("linked_accounts");
        return false;
    }

    @Override
    public void cancel()
    {
        state = new LinkedAccountsState();
        this.request = state;
    }

    /**
     * Reply parser.
     */
    public static class LinkedAccountsState extends ResponseHolder
    {
        public SortableVector<UserRecord> accounts;

        /**
         * Constructor.
         */
        public LinkedAccountsState()
        {
            // This stays null until an items array starts, which lets isReady tell a missing list
            // from an empty one.
            accounts = null;
        }

        /**
         * @see app.gogo.session.json.NoOpJsonHandler#onValue(int, JsonScanner)
         */
        @Override
        public boolean onValue(int fieldName, JsonScanner value)
        {
            switch (fieldName)
            {
                case 1:
                    // message is compared as the current key name, so the tag and the key together
                    // select the field.
                    if (message.equals("result"))
                    {
                        title = value.readStringCopy(true);
                    }

                    break;
                case 2:
                    if (message.equals("time"))
                    {
                        timestamp = value.getLong();
                    }
                    else if (message.equals("error"))
                    {
                        detail = value.readStringCopy(true);
                    }
                    else if (message.equals("error_detail"))
                    {
                        hint = value.readStringCopy(true);
                    }

                    break;
            }

            return true;
        }

        /**
         * @see app.gogo.session.json.NoOpJsonHandler#endObject(int)
         */
        @Override
        public boolean endObject(int fieldTag)
        {
            boolean keepParsing = true;

            switch (fieldTag)
            {
                // Closing the tag 1 object pops the parser's current context.
                case 1:
                    (((JsonParser) callback)).popContext();
                    break;
            }

            return keepParsing;
        }

        /**
         * @see app.gogo.session.json.NoOpJsonHandler#startObject(int)
         */
        @Override
        public boolean startObject(int fieldName)
        {
            switch (fieldName)
            {
                case 4:
                    // Objects at tag 4 that arrive before an items array are skipped.
                    if (null != accounts)
                    {
                        // The record is added to the list before its fields are parsed. The nested
                        // handler then fills it in place as the values arrive.
                        UserRecord source = new UserRecord(null);
                        source.level = 2;

                        // Hand the item object to a nested parser.
                        JsonSource caller = callback;
                        // The nested handler gets the same tag, so its endObject pops only when
                        // this item closes.
                        UserResponseHandler reparser = new UserResponseHandler(caller, fieldName, source);

                        (((JsonParser) caller)).pushContext(reparser);
                        accounts.addElement(source);
                    }

                    break;
            }

            return true;
        }

        /**
         * @see app.gogo.session.json.NoOpJsonHandler#startArray(int)
         */
        @Override
        public boolean startArray(int fieldTag)
        {
            switch (fieldTag)
            {
                case 3:
                    if (message.equals("items"))
                    {
                        accounts = new SortableVector<UserRecord>();
                    }

                    break;
            }

            return true;
        }

        /**
         * @see app.gogo.session.json.NoOpJsonHandler#endArray(int)
         */
        @Override
        public boolean endArray(int fieldTag)
        {
            return true;
        }
    }
}
