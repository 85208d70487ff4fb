/*
 * Parses arrays through JsonTokener and checks the type of each value: small integers come back as
 * Integer, larger ones as Long, decimals as Double. Empty slots, separators, string escapes and
 * the syntax errors thrown for malformed text are each covered.
 */
package json;

import static org.junit.Assert.*;

import org.junit.Test;

public class JsonArrayTest
{
    private static JsonArray parse(String text) throws JsonException
    {
        return new JsonArray(new JsonTokener(text));
    }

    @Test
    public void parsesValuesAndNestedArrays() throws Exception
    {
        // 12345678901 is beyond int range, so it comes back as a Long.
        JsonArray a = parse(" [1, \"two\", [3, \"x\"], true, false, -2.5, 12345678901] ");
        assertEquals(7, a.length());
        assertEquals(Integer.valueOf(1), a.getElement(0));
        assertEquals("two", a.getElement(1));
        JsonArray nested = (JsonArray) a.getElement(2);
        assertEquals(2, nested.length());
        assertEquals("x", nested.getElement(1));
        assertEquals(Boolean.TRUE, a.getElement(3));
        assertEquals(Boolean.FALSE, a.getElement(4));
        assertEquals(Double.valueOf(-2.5), a.getElement(5));
        assertEquals(Long.valueOf(12345678901L), a.getElement(6));
    }

    @Test
    public void emptySlotsAreMissingAndATrailingSeparatorIsIgnored() throws Exception
    {
        // The empty slot between the commas counts and ';' also separates, but the trailing comma
        // adds no slot, so there are 4 slots.
        JsonArray a = parse("[1,,2;null,]");
        assertEquals(4, a.length());
        assertEquals(Integer.valueOf(2), a.getElement(2));
        // Slot 1 is empty and slot 3 holds null, so both throw, as do 4 and -1, which lie outside
        // the 4 slots.
        for(int index : new int[] { 1, 3, 4, -1 })
            try
            {
                a.getElement(index);
                fail("element " + index);
            } catch(JsonException expected)
            {
            }
        assertEquals(0, parse("[ ]").length());
    }

    @Test
    public void stringEscapesAreDecoded() throws Exception
    {
        assertEquals("a\"b\\c\nd\tA/", parse("[\"a\\\"b\\\\c\\nd\\t\\u0041\\/\"]").getElement(0));
    }

    @Test
    public void badTextIsASyntaxError()
    {
        String[] bad = { "1, 2]", "[1 2]", "[\"open]", "[1,", "[truth]", "[\"\\u00\"]", "" };
        for(String text : bad)
            try
            {
                parse(text);
                fail(text);
            } catch(JsonException expected)
            {
                // The message must give a position through " at character ", and not at its very
                // start.
                assertTrue(expected.getMessage(), expected.getMessage().indexOf(" at character ") > 0);
            }
    }
}
