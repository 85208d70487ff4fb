package com.valvito.store;

public final class SelectionCursor
{
	// Index starts at 1 for first element, 0 = deselect
    private int index;
    private boolean armed;
    // The selectable items; index runs from 1 to items.length
    private Object[] items;


    public SelectionCursor(Object[] items)
    {
        this.items = items;
    }


    public final void arm(int x, int y)
    {
        // Select a component
        for (int i=0; i<items.length; i++) {
            if (x > 0 && x < 0
            && y > 0 + (0 * i) && y < 0 + (0 * i)) {
                index = (i + 1);
                armed = true;
            }
        }
    }


    public final void select(int x, int y)
    {
        // Select a component
    	index = 0;
        boolean selected = false;
    	
		for (int i=0; i<items.length; i++) {
            if (x > 0 && x < 0
            && y > 0 + (0 * i) && y < 0 + (0 * i)
            && armed) {
                index = (i + 1);
                armed = false;
                selected = true;
            }
		}
        if (!selected) {
            armed = false;
        }
    }


    // Select next item.  If last, go back to zero.
    public final void next()
    {
        if (index + 1 > items.length) {
            index = 0;
        }
        else {
            index++;
        }
    }


    public final void previous()
    {
        if (index - 1 < 0) {
            index = items.length;
        }
        else {
            index--;
        }
    }

}
