package json;

/**
 * Reads a JSON text one character or one value at a time, for JsonArray.
 */
public class JsonTokener
{
    private String text;
    private int position;

    public JsonTokener(String text)
    {
        this.text = text;
    }

    /**
     * Steps back one character, so the last one read is read again.
     */
    public void back()
    {
        if(position > 0)
            position--;
    }

    /** The next character, or 0 past the end; the end counts as one, so back() stays in step. */
    private char next()
    {
        char c = position < text.length() ? text.charAt(position) : 0;
        position++;
        return c;
    }

    /**
     * The next character that is not whitespace, or 0 at the end of the text.
     */
    public char nextClean()
    {
        char c;
        do
        {
            c = next();
        } while(c != 0 && c <= ' ');
        return c;
    }

    /**
     * The next value: a quoted string, a nested array, a number, true, false or null.
     */
    public Object nextValue()
        throws JsonException
    {
        char c = nextClean();
        if(c == '"')
            return nextString();
        if(c == '[')
        {
            back();
            return new JsonArray(this);
        }
        StringBuffer sb = new StringBuffer();
        while(c >= ' ' && ",;]".indexOf(c) < 0)
        {
            sb.append(c);
            c = next();
        }
        back();
        String s = sb.toString().trim();
        if(s.length() == 0)
            throw syntaxError("Missing value");
        if(s.equals("true"))
            return Boolean.TRUE;
        if(s.equals("false"))
            return Boolean.FALSE;
        if(s.equals("null"))
            return null;
        try
        {
            if(s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0)
                return Double.valueOf(s);
            long l = Long.parseLong(s);
            if(l == (int) l)
                return new Integer((int) l);
            return new Long(l);
        } catch(NumberFormatException e)
        {
            throw syntaxError("Bad value " + s);
        }
    }

    private String nextString()
        throws JsonException
    {
        StringBuffer sb = new StringBuffer();
        for(;;)
        {
            char c = next();
            if(c == 0 || c == '\n' || c == '\r')
                throw syntaxError("Unterminated string");
            if(c == '"')
                return sb.toString();
            if(c == '\\')
            {
                c = next();
                switch(c)
                {
                case 'b': sb.append('\b'); break;
                case 't': sb.append('\t'); break;
                case 'n': sb.append('\n'); break;
                case 'f': sb.append('\f'); break;
                case 'r': sb.append('\r'); break;
                case 'u':
                    if(position + 4 > text.length())
                        throw syntaxError("Bad escape");
                    try
                    {
                        sb.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                    } catch(NumberFormatException e)
                    {
                        throw syntaxError("Bad escape");
                    }
                    position += 4;
                    break;
                default:
                    sb.append(c);
                }
            } else
            {
                sb.append(c);
            }
        }
    }

    public JsonException syntaxError(String message)
    {
        return new JsonException(message + " at character " + position);
    }
}
