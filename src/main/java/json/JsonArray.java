/*
 * Holds parsed JSON array values in order, read from a JsonTokener. The parsing constructor
 * requires a leading '[' and accepts ',' or ';' between values. A separator directly before ']' is
 * allowed, and an empty slot between separators is stored as null. getElement reports both
 * out-of-range indexes and null slots as not found.
 */
package json;

import java.util.Vector;

public final class JsonArray
{
    private Vector values;

    public JsonArray()
    {
        values = new Vector();
    }

    public JsonArray(JsonTokener tokener)
        throws JsonException
    {
        this();
        if(tokener.nextClean() != '[')
            throw tokener.syntaxError("A JSONArray text must start with '['");
        // "[]" returns here with length 0.
        if(tokener.nextClean() == ']')
            return;
        tokener.back();
        for(;;)
        {
            // An empty slot is stored as null: "[1,,2]" yields 1, null, 2, and the comma is pushed
            // back for the switch below.
            if(tokener.nextClean() == ',')
            {
                tokener.back();
                values.addElement(null);
            } else
            {
                tokener.back();
                values.addElement(tokener.nextValue());
            }
            switch(tokener.nextClean())
            {
            case ',':
            case ';':
                // A trailing separator ends the array, so "[1,]" has length 1.
                if(tokener.nextClean() == ']')
                    return;
                tokener.back();
                break;

            case ']':
                return;

            default:
                throw tokener.syntaxError("Expected a ',' or ']'");
            }
        }
    }

    public final Object getElement(int index)
        throws JsonException
    {
        // Out-of-range indexes and stored nulls both throw, so a successful return is never null.
        Object o = index < 0 || index >= values.size() ? null : values.elementAt(index);
        if(o == null)
        {
            throw new JsonException("JSONArray[" + index + "] not found.");
        } else
        {
            return o;
        }
    }

    public final int length()
    {
        return values.size();
    }
}
