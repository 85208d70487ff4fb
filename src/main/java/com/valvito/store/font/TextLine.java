/*
 * Holds one laid-out run of text: font source, position, size, character range and hyphen flag.
 */
package com.valvito.store.font;

public final class TextLine
{

	Object source;
	
	int x;
	int y;
	int width;
	int height;
	
	/**
	 * Characters from start up to, but not including, end of the renderer's text.
	 */
	int start;
	int end;
	
	boolean hyphenated = false;
	
	public TextLine( TextRenderer renderer )
	{
	}
	
}
