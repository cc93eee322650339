/*
 * Parses one user object of a JSON reply into a UserRecord. It works as a handler pushed onto a
 * JsonParser for the span of that object. onKey remembers the last key, and onValue stores the
 * values of known keys when a value's tag equals the tag the handler was created with. endObject
 * at that tag pops the handler so the parent handler resumes.
 */
package app.sync;

import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.gogo.session.json.JsonSource;
import app.gogo.session.json.NoOpJsonHandler;

public class UserResponseHandler extends NoOpJsonHandler
{
    public JsonSource parentReader;
    public int fieldId;
    public String currentKey;
    public CardEvents target;

    public UserResponseHandler(JsonSource parentReader, int fieldId,
            CardEvents target)
    {
        this.parentReader = parentReader;
        this.fieldId = fieldId;
        this.target = target;
    }

    @Override
    public boolean onValue(int fieldId, JsonScanner scanner)
    {
        // Values at other tags and calls without a target are ignored. currentKey must already
        // have been set by onKey before a value arrives at this tag.
        if ((this.fieldId != fieldId) || (null == target))
        {
            return true;
        }

        // Keys must match exactly. The "id" value goes into the record's name field, and unknown
        // keys are skipped.
        if (currentKey.equals("type"))
        {
            ((UserRecord) target).type = scanner.readStringCopy(true);
        }
        else if (currentKey.equals("id"))
        {
            ((UserRecord) target).name = scanner.readStringCopy(true);
        }
        else if (currentKey.equals("username"))
        {
            ((UserRecord) target).username = scanner.readStringCopy(true);
        }
        else if (currentKey.equals("displayname"))
        {
            ((UserRecord) target).displayName = scanner.readStringCopy(false);
        }
        else if (currentKey.equals("status"))
        {
            // Any value other than "ok" or "refresh_required" leaves state as it was.
            String userStatus = scanner.readString(true);

            if (userStatus.equals("ok"))
            {
                ((UserRecord) target).state = 1;
            }
            else if (userStatus.equals("refresh_required"))
            {
                ((UserRecord) target).state = 2;
            }
        }
        else if (currentKey.equals("auth_enabled"))
        {
            // flags (auth_enabled) is 1 for true and 2 for false, so 0 remains only when the key never
            // appears.
            if (scanner.booleanValue)
            {
                ((UserRecord) target).flags = 1;
            }
            else
            {
                ((UserRecord) target).flags = 2;
            }
        }

        return true;

    }

    @Override
    public boolean endObject(int fieldId)
    {
        // Only the end of its own object pops this handler; inner objects end with no effect.
        if (this.fieldId == fieldId)
        {
            ((JsonParser) parentReader).popContext();
        }

        return true;
    }

    @Override
    public boolean onKey(int fieldId, String fieldName)
    {
        currentKey = fieldName;
        return true;
    }

    @Override
    public boolean startObject(int fieldId)
    {
        return true;
    }
}
