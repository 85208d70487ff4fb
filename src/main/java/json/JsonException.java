package json;

/**
 * A JSON text that cannot be parsed, or a missing element.
 */
public class JsonException extends Exception
{
    public JsonException(String message)
    {
        super(message);
    }
}
