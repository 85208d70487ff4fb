/*
 * Checks how SelectionCursor moves its index over three items, with 0 meaning no item selected.
 */
package com.valvito.store;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * SelectionCursor over its items: index 1 to the item count, 0 for none.
 */
public class SelectionCursorTest
{
    static int index(SelectionCursor cursor) throws Exception
    {
        // The index field is private, so setAccessible lifts Java's access check before it is
        // read.
        Field f = SelectionCursor.class.getDeclaredField("index");
        f.setAccessible(true);
        return f.getInt(cursor);
    }

    @Test
    public void nextAndPreviousWrapThroughTheItemsAndATapOnNoItemSelectsNone() throws Exception
    {
        SelectionCursor cursor = new SelectionCursor(new Object[3]);
        // The index cycles 0, 1, 2, 3, 0, so previous from none goes to the last item, and next
        // from 3 goes back to none.
        cursor.previous();
        assertEquals(3, index(cursor));
        cursor.next();
        assertEquals(0, index(cursor));
        cursor.next();
        cursor.next();
        assertEquals(2, index(cursor));
        // Arming and then selecting at (10, 10) touches no item here, so the selection becomes
        // none.
        cursor.arm(10, 10);
        cursor.select(10, 10);
        assertEquals(0, index(cursor));
    }
}
