package com.valvito.store.font;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lays the text out into TextLine segments for the current width, optionally beside an image, and
 * draws the segments that fall inside the clip.
 */
public final class TextRenderer
{

	public int color;
	public String text;
	public Image image;
	public Object fontSource;
	
	public TextRenderer( Object font, String text, Image image )
	{
		fontSource = font;
		this.text = text;
		this.image = image;
	}
	
	
	private FontAdapter font;

	public int marginLeft = 5;
	private int marginRight = 5;

	public int alignment = Graphics.LEFT;
	// 0 = break at any character, 1 = break at words, 2 = hyphenate
	public int defaultWrap = 2;
	
	private int textHeight;

	public Vector lines = new Vector();
	private int width;
	private int firstLineX;
	private int firstLineIndex;
	private int reserved = 0;
	private int maxLineWidth;
	private int lineCount;
	private int spare = 0;
	
	private int savedColor;
	
	private int align = Graphics.LEFT;
	private int wrap;
	private int imageGap = 5;
	private int lineAlign;
	private int nextLineAlign;
	public int spacing = 5;
	public int leading = 5;

	private Object lineSource;
	private int fontHeight;

	private int imageX;
	private int imageY;
	

	/**
	 * Lays out again only when the width actually changes, because layout rebuilds every line.
	 */
	public final void setWidth( int width )
	{
		if ( width != this.width )
		{
			this.width = width;
			layout();
		}
	}
	
	/**
	 * The block is as tall as the taller of the laid-out text and the image.
	 */
	public final int getHeight()
	{
		if ( image != null && textHeight <= image.getHeight() )
			return image.getHeight();
			
		return textHeight;
	}	
	
	private TextLine getLine( int index )
	{
		return (TextLine) lines.elementAt( index );
	}
	
	
	/**
	 * Lays out the text and the image, if any, inside the current width.
	 *
	 * With a null image only the text is laid out,
	 * with empty text only the image.
	 */
	public final void layout()
	{
		// Resets first, so a call with nothing to lay out leaves no stale lines and a height of 0.
		firstLineIndex = -1;
		textHeight = 0;
		lines = new Vector();
		boolean firstLineFound = false;
		
		if ( ( text == null || text.length() == 0 ) && image == null )
		{
			firstLineX = 0;
			return;
		}
		
		wrap = defaultWrap;
		savedColor = color;
		nextLineAlign = lineAlign = alignment;
		lineSource = fontSource;
		
		// The FontAdapter is created once; later layouts only switch its font.
		if ( font == null ) font = new FontAdapter( fontSource );
		else font.setFont( fontSource );
		fontHeight = font.getHeight();
		
		lineCount = 0;
		
		int y = 0;
		
		// Lines run from lineStart up to maxWidth. For example, width 100 with 5 px margins gives
		// x from 5 up to 95.
		int maxWidth = width - marginRight;
		int lineStart = marginLeft;
				
		// 1.	Begin with the full width of the text area. If there
		//		is an image, then narrow the lines to fit beside it.
		
		int imageHeight = 0;
		if ( image != null )
		{
			imageHeight = image.getHeight();
			int imageWidth = image.getWidth();
			imageX = marginLeft;
			imageY = 0;
			
			// RIGHT takes the image's width from the right edge, LEFT moves line starts past the
			// image plus imageGap, and HCENTER puts the image above the text by moving y down.
			switch ( align )
			{
			case Graphics.RIGHT:
				maxWidth -= imageWidth + imageGap;
				imageX = width - marginRight - imageWidth;
				break;
				
			case Graphics.HCENTER:
				// For example, width 100, 5 px margins and a 30 px image give (95 - 5 - 30) / 2 =
				// 30, so imageX = 35.
				imageX += ( maxWidth - lineStart - imageWidth ) / 2;
				y += imageHeight;
				break;
			case Graphics.LEFT:
				lineStart += imageWidth + imageGap;
				maxWidth = width - marginRight;
				break;
			default:
				break;
			}
		}
		
		
		if ( text != null && text.length() != 0 )
		{
			
			TextLine line = null;
			
			int len = text.length();
			
			// pen position on the current line
			int x = lineStart;
			
			// the biggest height on the current line
			int lineHeight = 0;
			
			char ch;
			
			boolean wordStarted = false;
			boolean spaceStarted = false;
			boolean lineCommitted = false;
			boolean newLineNeeded = false;
			
			int wordStart = -1;
			int wordStartX = 0;
			int spaceStart = -1;
			int spaceStartX = 0;
			
			// first and last segment of the current line, used for alignment
			int lineStartIndex = -1;
			int lineEndIndex = -1;
			
			int firstCharX = -1;
			
			boolean firstCharacter;
			
			for ( int i = 0; i < len; i++ )
			{
				firstCharacter = !firstLineFound && i == 0;
				
				// 2.	Start the line, and append the next characters
				//		until they have exceeded the max width.
				//		If the character is a \n, then commit
				//		the line as is.

				boolean newLine = ( ch = text.charAt( i )) == '\n' || ch == '\r';
				
				// Each '\r' and '\n' is its own break, so "\r\n" ends two lines and adds
				// leading twice.
				if ( newLine )
				{
					// if new line is needed, then commit the current line
					if ( line != null )
					{
						line.end = i;
						line.width = x - line.x;
						lineCommitted = true;
					}
					newLineNeeded = true;
					y += leading;
				}
				else
				{
					boolean space = ch == ' ';
					if ( line == null )
					{
						// skip spaces at the start of a line,
						// otherwise start a new segment
						if ( !space || lineStartIndex != -1 )
						{
							line = new TextLine( this );
							line.start = i;
							line.x = x;
							line.y = y;
							line.source = lineSource;
							line.height = fontHeight;
							lineHeight = Math.max( lineHeight, line.height );
							// segment started -> reset
							wordStarted = spaceStarted = false;
							
							spaceStart = wordStart = -1;
						}
					}
					
					// Skipped leading spaces do not move x.
					if ( line == null ) continue;
					
					if ( space )
					{
						if ( !spaceStarted) // just started a space
						{
							spaceStarted = true;
							wordStarted = false;
							spaceStart = i;
							spaceStartX = x;
						}
					}
					else
					{
						if ( !wordStarted ) // just started a word
						{
							wordStarted = true;
							spaceStarted = false;
							wordStart = i;
							wordStartX = x;
						}
					}
					
					int charWidth = font.charWidth( ch );
					
					if ( firstCharacter ) firstCharX = x;
					
					// The character would pass maxWidth, so the wrap mode decides where this
					// segment ends.
					if ( x +  charWidth > maxWidth ) // break
					{
						newLineNeeded = true;
						int breakIndex = -1;
						
						switch ( wrap )
						{
						
						case 0: // break at any character
							breakIndex = i;
							line.width = x - line.x;
							break;
							
						case 1: // break at the last space
							if ( spaceStart != -1 )
							{
								breakIndex = spaceStart;
								line.width = spaceStartX - line.x;
								break;
							}
							if ( lineStartIndex != -1 )
							{
								// restart the segment on a new line
								i = line.start - 1;
								line = null;
								newLineNeeded = true;
								break;
							}
							// the word wouldn't fit on a line of its own either
							breakIndex = i;
							line.width = x - line.x;
							break;
						
						case 2: // hyphenate the current word, else break as above
							hyphenation:
							{
								if ( wordStart != -1 )
								{
									if ( !spaceStarted )
									{
										String vowels = "aeiouy\u0430\u0435\u0451\u0438\u043e\u0443\u044b\u044d\u044e\u044f";
										String novowels = "\u044a\u044c'";
										
										int wordX = wordStartX;
										boolean vowelFound = false;
										boolean wordEnded = false;
										boolean tooWide = false;
										boolean vowel = false;
										
										int hyphenWidth = font.charWidth( '-' );
										// A break point fits only if a hyphen after it still ends
										// at or before maxWidth.
										int hyphenX = maxWidth - hyphenWidth;
										
										// best hyphenation point found so far
										int breakPosition = -1;
										int breakX = 0;
										
										// last consonant after the previous vowel
										int lastConsonantPosition = -1;
										int lastConsonantX = 0;
										int consonantCount = 0;
										
										int i2 = wordStart;
										
										// scan the word; between two vowels the word may be
										// hyphenated before the last consonant
										while ( true )
										{
											char ch2;
											if ( i2 < text.length() )
											{
												if ( ( ch2 = text.charAt( i2 ) ) == ' ' ) wordEnded = true;
												else vowel = vowels.indexOf( toLower( ch2 )) != -1;
											}
											else
											{
												ch2 = '\0';
												wordEnded = true;
											}
											
											if ( vowel )
											{
												if ( vowelFound )
												{
													int foundPosition;
													int foundX;
													
													// With consonants between two vowels, the break goes
													// before the last counted one. In "winter" the
													// vowels i and e enclose n and t, so it breaks as
													// "win-ter".
													if ( consonantCount > 1 )
													{
														foundPosition = lastConsonantPosition;
														foundX = lastConsonantX;
													}
													else if ( consonantCount == 1 )
													{
														foundPosition = lastConsonantPosition;
														foundX = lastConsonantX;
													}
													else
													{
														// two vowels in a row
														foundPosition = i2;
														foundX = wordX;
													}
													
													// A later fitting point replaces an earlier one, so
													// the rightmost break that fits wins.
													if ( foundX <= hyphenX ) // breakpoint fits
													{
														breakPosition = foundPosition;
														breakX = foundX;
													}
													else
													{
														tooWide = true;
													}
												}
												
												vowelFound = true;
												lastConsonantPosition = -1;
												consonantCount = 0;
											}
											else if ( vowelFound ) // this symbol follows a vowel
											{
												ch2 = toLower( ch2 );
												// a hyphen never goes right before a sign or apostrophe
												if ( novowels.indexOf( toLower( ch2 )) < 0 )
												{
													lastConsonantPosition = i2;
													lastConsonantX = wordX;
												}
												consonantCount++;
											}
											
											if ( wordEnded )
											{
												// don't leave a single letter before the hyphen
												if ( breakPosition == wordStart + 1 )
												{
													breakIndex = -1;
												}
												else
												{
													if ( breakPosition != -1 )
													{
														line.hyphenated = true;
														line.width = breakX - line.x + hyphenWidth;
														line.end = breakPosition;
													}
													breakIndex = breakPosition;
												}
												break hyphenation;
											}
											
											if ( !tooWide ) wordX += font.charWidth( ch2 );
											
											tooWide = wordX > hyphenX;
											i2++;
										}
									}
									// Reached only when the overflowing character is a space: the
									// break goes at the start of that run of spaces.
									breakIndex = spaceStart;
									line.width = spaceStartX - line.x;
								}
							}
							
							// With no hyphenation point, the rules of wrap 1 apply.
							if ( breakIndex == -1 )
							{
								if ( spaceStart != -1 )
								{
									breakIndex = spaceStart;
									line.width = spaceStartX - line.x;
									break;
								}
								if ( lineStartIndex != -1 )
								{
									// restart the segment on a new line
									i = line.start - 1;
									line = null;
									newLineNeeded = true;
									break;
								}
								breakIndex = i;
								line.width = x - line.x;
							}
							break;
							
						default:
							break;
						
						}
						
						if ( breakIndex != -1 ) // end current segment
						{
							line.end = breakIndex;
							// After i++ the scan resumes at breakIndex, so the next line starts
							// there, with its leading spaces skipped.
							i = breakIndex - 1;
							lineCommitted = true;
						}
					}
					else if ( i == len - 1 )
					{
						// the last character fits, commit the line
						newLineNeeded = true;
						lineCommitted = true;
						line.end = len;
						// The width includes the last character, which was not yet added to x.
						line.width = x - line.x + charWidth;
					}
					
					if ( line != null )
						x += charWidth;
					
				}
				
				
				if ( lineCommitted )
				{
					if ( line != null )
					{
						// firstLineIndex records the position in lines of the segment that begins
						// at character 0.
						if ( !firstLineFound && line.start <= 0 && line.end >= 0 )
						{
							firstLineX = line.x;
							
							if ( firstCharX < 0 ) firstLineX += line.width;
							else firstLineX += firstCharX;
							
							firstLineIndex = lines.size();
							firstLineFound = true;
							
						}
						
						lines.addElement( line );
						if ( lineStartIndex == -1 )
							lineStartIndex = lines.size() - 1;
						if ( lineEndIndex == -1 )
							lineEndIndex = lines.size() - 1;
						
						line = null;
					}
					lineCommitted = false;
				}
				
				if ( newLineNeeded )
				{
					// This local shadows the field of the same name.
					int spare = 0; // free space on the right to help the line align
					
					if ( lineStartIndex >= 0 && lineEndIndex >= 0 )
					{
						TextLine firstLine = getLine( lineStartIndex );
						TextLine lastLine = getLine( lineEndIndex );
						// The span runs from the first segment's left edge to the last segment's
						// right edge.
						int width = lastLine.x + lastLine.width - firstLine.x;
						maxLineWidth = Math.max( maxLineWidth, width );
						// For example, a span of 5..95 and a 60 px line leave spare 30: RIGHT
						// shifts the line by 30, HCENTER by 15.
						spare = maxWidth - lineStart - width;
					}
					
					if ( lineStartIndex != -1 )
					{
						if ( lineAlign != Graphics.LEFT && spare > 0 )
						{
							if ( lineAlign == Graphics.RIGHT || lineAlign == Graphics.HCENTER )
							{
								int shift = lineAlign == Graphics.RIGHT ? spare : spare / 2;
								
								for ( int i1 = lineStartIndex; i1 <= lineEndIndex; i1++ )
									getLine( i1 ).x += shift;
							}
						}
					}
					
					lineStartIndex = -1;
					lineEndIndex = -1;
					
					y += lineHeight;
					lineCount++;
					newLineNeeded = false;
					
					
					// restore the full width once we are below the image
					
					if ( y >= imageY + imageHeight + spacing )
					{
						lineStart = marginLeft;
						maxWidth = width - marginRight;
					}
					
					
					x = lineStart;
					
					lineHeight = 0;
					lineAlign = nextLineAlign;
				}
			}
			
			// When no segment began at character 0, the current pen position and the next line
			// index are recorded instead.
			if ( !firstLineFound )
			{
				firstLineX = x;
				firstLineIndex = lines.size();
			}

		}
		
		// The height includes leading for every line break.
		textHeight = y;
		
	}
	
	
	public final void draw( Graphics graphics, int offsetX, int offsetY )
	{
		drawLines( graphics, offsetX, offsetY, 0, lines.size() );
	}

	
	/**
	 * Draws lines from startLine up to but not including maxLine. maxLine is capped at the line
	 * count, and an empty or out-of-range span draws only the image.
	 */
	public final void drawLines( Graphics graphics, int offsetX, int offsetY, int startLine, int maxLine )
	{
		try
		{

		final int left = graphics.getClipX();
		final int top = graphics.getClipY();
		final int right = left + graphics.getClipWidth();
		final int bottom = top + graphics.getClipHeight();
		
		if ( image != null )
		{
			int x = offsetX + imageX;
			int y = offsetY + imageY;
			
			if ( x + image.getWidth() >= left && x < right && y + image.getHeight() >= top && y < bottom )
				graphics.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT );
		}
		
		
		final int size = lines.size();
		
		if ( startLine < 0 || startLine >= size || maxLine <= startLine ) return;
		if ( maxLine > size ) maxLine = size;
		
		TextLine l;
		
		if ( font == null ) font = new FontAdapter( fontSource );

		for ( int i = startLine; i < maxLine; i++ )
		{
			l = getLine( i );
			
			font.setFont( l.source );
			
			int x = l.x + offsetX;
			int y = l.y + offsetY;
			
			// Only lines that cross the clip are drawn.
			if ( x + l.width >= left && x < right && y + l.height >= top && y < bottom )
			{
				graphics.setColor( color );
			
				int charsDrawn = font.drawString( graphics, text, l.start, l.end - l.start, x, y, Graphics.TOP | Graphics.LEFT );
				
				if ( l.hyphenated ) font.drawChar( graphics, '-', charsDrawn, y, Graphics.TOP | Graphics.LEFT );
			}

		}
		
		}
		catch ( Exception e )
		{}
		
	}
	
	static private char toLower( char ch )
	{
		if ( ( ch >= '\u0430' && ch <= '\u044f' ) || ch == '\u0451' )
			return ch;
		
		if (( ch >= '\u0410' && ch <= '\u042f' ))
			return (char) ( '\u0430' + ch - '\u0410' );
		
		if ( ch == '\u0401' )
			return '\u0451';
		
		return Character.toLowerCase( ch );
	}
	
}
