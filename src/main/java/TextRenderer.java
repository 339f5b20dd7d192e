/*
 * Measures, aligns, wraps and draws strings with a bitmap glyph font. Characters missing from the
 * font's charIndex are ignored by all measuring and drawing. Glyphs with a non-zero advance are
 * whole characters drawn with their bottoms on a shared base y. Zero-advance glyphs are marks:
 * taller ones stack upward from the glyph before, and flat ones sit at the base. computeMetrics
 * supplies the heights that alignedY and getTextHeight use, and measureWidth supplies the widths
 * for alignedX and wrapText. drawWrappedText chains wrapping, measuring and drawAligned.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Рисует и измерявает текст
 */
public final class TextRenderer {

    /**
     * Every glyph lookup goes through this font's charIndex, advanceWidth, glyphHeight and offsetY tables,
     * indexed by the value charIndex maps a character to.
     */
    private GlyphFont font;
    /**
     * Pixels added after every glyph's advance, in both drawing and measuring; it stays 0 until
     * enableLetterSpacing runs.
     */
    private int letterSpacing;
    /**
     * Moves each stacked mark 2 pixels back down toward the glyph below, in drawing and in
     * computeMetrics alike.
     */
    private int gap;

    /**
     * Captures whatever GlyphFont.instance holds at this moment, so that font has to be set up
     * before the renderer is built.
     */
    public TextRenderer() {
        letterSpacing = 0;
        gap = 2;
    
        // получаем указатель на дефолтный шрифт
        font = GlyphFont.instance;
    }


    /**
     * Sets a fixed spacing of one pixel, after which measureWidth grows by 1 per known character.
     */
    public final void enableLetterSpacing(int defaultCharWidth)
    {
        letterSpacing = 1;
    }

    /**
     * Characters missing from charIndex are skipped entirely: they neither draw nor advance x.
     */
    public final void drawAligned(Graphics g, String s, int x, int y, int anchor)
    {
        int glyphIndex;
        // Alignment is worked out once for the whole string; base_y is the y on which the bottoms
        // of whole glyphs rest.
        int curr_x = alignedX(s, x, anchor);
        int base_y = alignedY(s, y, anchor);
        int curr_y = base_y;
        int last_char_height = 0;

        for (int s_offset = 0; s_offset < s.length(); s_offset++)
        {
            Character ch = new Character(s.charAt(s_offset));
            if (font.charIndex.containsKey(ch)) {
                glyphIndex = ((Integer)font.charIndex.get(ch)).intValue();
                if (font.advanceWidth[glyphIndex] == 0
                    && font.glyphHeight[glyphIndex] > 1)
                {
                    // A tall mark goes above the glyph before it. For example, base_y 20 and a
                    // letter of height 8 give curr_y 12, then a mark with offsetY 5 and gap 2
                    // draws at 12 - 5 + 2 = 9, and another mark would stack from 9.
                    curr_y = curr_y - font.offsetY[glyphIndex] + gap;
                }
                else
                {
                    // Whole glyphs and flat marks both hang from base_y, so a glyph of height 8 at
                    // base 20 is drawn with its top at 12.
                    curr_y = base_y - font.glyphHeight[glyphIndex];
                    
                    if (font.advanceWidth[glyphIndex] != 0)
                    {
                        // Only whole characters record their height, so marks never change where
                        // later marks restart.
                        last_char_height = font.glyphHeight[glyphIndex];
                    }
                }

                font.drawGlyph(g, glyphIndex, curr_x, curr_y);

                if (font.advanceWidth[glyphIndex] == 0
                    && font.glyphHeight[glyphIndex] <= 1)
                {
                    // After a flat mark, curr_y goes back to the top of the last whole character,
                    // so a following tall mark stacks on that character.
                    curr_y = base_y - last_char_height;
                }

                // Zero-advance marks add only letterSpacing, which keeps them over the preceding
                // character.
                curr_x = curr_x + font.advanceWidth[glyphIndex] + letterSpacing;

            }

        }
       
    }
    
    /**
     * Returns the font's fixed line height, not a value measured from any string.
     */
    public final int getHeight() {
    	return font.lineHeight;
    }
    
    /**
     * Sums advance plus spacing for each known character. For example, advances 5 and 6 with
     * spacing 1 give 13, trailing spacing included.
     */
    public final int measureWidth(String s)
    {
        Character ch;
        int i = 0;

        for (int st_offset = 0; st_offset < s.length(); st_offset++)
        {
            ch = new Character(s.charAt(st_offset));

            if (font.charIndex.containsKey(ch)) {
            	int index = ((Integer)font.charIndex.get(ch)).intValue();
            	int advancewidth = font.advanceWidth[index];
            	i += advancewidth + letterSpacing;
            }
        }
        return i;
    }

    /**
     * Calculates string metrics: the highest offset of a whole character,
     * the height above the baseline, the height below the baseline
     * and the tallest character height
     */
    private int [] computeMetrics(String s) {

        int         i, /* string cycle counter */
                    t, /* total height above baseline */
                    b = 0, /* total height below baseline */
                    h = 0, /* total height */
                    tu = 0, /* offset reached by zero-width marks since the last whole character */
                    tt = 0; /* highest offset of a whole character */
        short       wa = 0, /* previous character advance */
                    ww = 0, /* previous character height */
                    py = 0; /* previous y offset */

        // ww starts at -1, so a mark at the start of the string is measured from py, which is 0,
        // rather than as following another mark.
        ww = -1;
        t = h = b = 0;
        for ( i = 0; i < s.length(); i++) {
            char ch = s.charAt( i );
            Character character = new Character( ch );
            if (font.charIndex.containsKey( character )) {
                int index = ((Integer)font.charIndex.get( character )).intValue();
                short yoffset  = font.offsetY[ index ];
                short charwidth = font.advanceWidth[ index ];
                if (charwidth == 0) {
                    if (font.glyphHeight[index] > 1) {
                        // A mark right after another tall mark is measured from tu, the height its
                        // stack already reached, rather than from the previous glyph's offset.
                        if ((ww > 1) && (wa == 0)) {
                            if (t < tu + yoffset - gap) {
                                t = tu + yoffset - gap;
                            }
                        }
                        else {
                            // Otherwise the mark sits on the previous glyph. For example, py 4,
                            // yoffset 5 and gap 2 give 7, which raises t and becomes the new tu.
                            if (t < py + yoffset - gap) {
                                t = tu = py + yoffset - gap;
                            }
                        }
                    }
                    else {
                        // Flat marks affect only b, the depth below the baseline.
                        if (b < yoffset) {
                            b = yoffset;
                        }
                    }

                }
                else {

                    // A whole character ends any stack, so the next mark starts afresh.
                    tu = 0;
                    if (h < font.glyphHeight[ index ]) {
                        h = font.glyphHeight[index];
                    }
                    // t is raised here only when tt itself rises.
                    if (tt < yoffset) {
                        tt = yoffset;
                        if (t < tt) {
                            t = tt;
                        }
                    }
                }
                wa = charwidth;
                ww = font.glyphHeight[index];
                py = yoffset;
            }
        }

        // The order is fixed, and callers index into it: highest whole offset, height above
        // baseline, depth below, tallest character.
        return new int[] { tt, t, b, h };

    }

    /**
     * Calculates total string height
     */
    public final int getTextHeight( String s ) {
        // For example, t 7 and b 3 give 10; the tallest character height is not added.
        int[] metrics = computeMetrics( s );
        return metrics[1] + metrics[2];
    }

	private int alignedX(String s, int x, int anchor) {
		// With anchor 0 or LEFT, x comes back unchanged.
		int aligned_x = x;
		int strw = measureWidth( s ) ;
		// If both HCENTER and RIGHT are set, RIGHT wins because it is tested last.
		if ( ( anchor & Graphics.HCENTER ) == Graphics.HCENTER )
		{
			// Integer division, so width 13 at x 60 gives 60 - 6 = 54.
			aligned_x = x - strw / 2;
		}

		if ( ( anchor & Graphics.RIGHT ) == Graphics.RIGHT )
		{
			aligned_x =  x - strw;
		}
		
		return aligned_x;
	}
	
    private int alignedY(String s, int y, int anchor) {
    	int aligned_y = y; 
		// Indexes 0 to 3 are tt, t, b and h as computeMetrics returns them.
		int[] metrics = computeMetrics( s );
		// The default case (TOP) handles every anchor that is none of VCENTER, BASELINE and BOTTOM.
		aligned_y = y + metrics[3] + (metrics[1] - metrics[0]);
		// For example, y 10, h 10, t 6 and tt 4 give 22 by default; VCENTER then subtracts 6 / 2,
		// giving 19.
		if ( ( anchor & Graphics.VCENTER ) == Graphics.VCENTER )
		{
		    aligned_y = y + metrics[3] + (metrics[1] - metrics[0]) - (metrics[1] / 2);
		}
		// BASELINE puts the baseline at y; it is tested after VCENTER, so it wins when both bits are set.
		if ( ( anchor & Graphics.BASELINE ) == Graphics.BASELINE )
		{
            // With the same numbers, 10 + 10 - 6 gives 14.
            aligned_y = y + metrics[3] - metrics[1];
		}
		// Glyphs sit with their bottoms on the returned y.
		if ( ( anchor & Graphics.BOTTOM ) == Graphics.BOTTOM )
		{
            aligned_y = y;
		}
		
		return aligned_y;
	}

	/**
	 * Замена строки str1 на str2 в строке text
     * @param str1 - искомая строка (если точного совпадения нет, регистр при поиске не учитывается)
     * @param str2 - строка, на которую заменяется
	 */
	public final String replaceAll(String text, String str1, String str2) {
		String replaced = text;
		// Each pass replaces the first exact occurrence in the current text and then searches
		// again from pos + 1. For example, "abcab" with "ab" and "x" gives "xcab", then "xcx", and
		// then the search finds nothing.
		int pos = text.indexOf(str1, 0);
		
		while (pos != -1) {
            int substr_pos = replaced.indexOf(str1);
            if (substr_pos == -1) {
                substr_pos = replaced.toLowerCase().indexOf(str1.toLowerCase());
            }

            if (substr_pos != -1) {
                replaced = replaced.substring(0, substr_pos)
                            + str2
                            + replaced.substring(substr_pos + str1.length(), replaced.length());
            }

			pos = replaced.indexOf(str1, pos + 1);
		}
		return replaced;
	}

    /**
     * A separator is kept at the end of the word it closes.
     */
    private static boolean isSeparator( char c ) {
        char[] seps = { ' ', ',', ';', '.' };
        boolean sep_match = false;
        for ( int i=0; i < seps.length; i++ ) {
            if ( c == seps[i] ) {
                sep_match = true;
                break;
            }
        }
        return sep_match;    
    }

    public final String[] wrapText( String s, int max_width ) {
        // A null string gives no lines, and a non-positive width gives the string as one line.
        if ( s == null ) {
            return new String[0];
        }
        if ( max_width <= 0 ) {
            return new String[] { s };
        }
        // A string that already fits is returned whole, before the newline step below runs.
        int charactersWidth = measureWidth( s );
        if ( charactersWidth <= max_width ) {
            return new String[] { s };
        }
        // Turns each two-character backslash-n sequence into a real newline character.
        String text = replaceAll( s, "\\n", "\n" );
        char[] chars = text.toCharArray();
        Vector lines = new Vector();
    
        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();
    
        String l;
    
        for ( int i = 0; i < chars.length; i++ ) {
            // The character is added to word before it is tested, so separators and newlines
            // belong to the word they end.
            word.append( chars[i] );
            if ( isSeparator( chars[i] ) ) {
    
                // If line plus word would be too wide, the line is emitted untrimmed and the word
                // starts the next line, separator included.
                if ( measureWidth( line.toString() ) + measureWidth( word.toString() ) > max_width ) {
                    lines.addElement( line.toString() );
                    line.delete( 0, line.length() );
                }
                line.append( word );
                word.delete( 0, word.length() );
    
            } else {
    
                // The newline already sits in word, and trim removes it along with any surrounding
                // spaces.
                if ( chars[i] == '\n' ) {
                    line.append( word );
                    word.delete( 0, word.length() );
                    l = line.toString();
                    lines.addElement( l.trim() );
                    line.delete( 0, line.length() );
                } else {
    
                    // A word that still fits just keeps growing.
                    if ( measureWidth( line.toString() ) + measureWidth( word.toString() ) <= max_width ) {
                    } else {
                        if ( line.length() > 0 ) {
                            // word.length counts the current character, so after the loop's i++
                            // the scan restarts at the word's first character. For example, "cat"
                            // ending at i 7 sets i to 4, and the next character read is 5.
                            i = i - word.length();
                            word.delete( 0, word.length() );
                            lines.addElement( line.toString().trim() );
                            line.delete( 0, line.length() );
                        } else {
                            // A single word wider than the line is split at the character that
                            // overflows; i-- makes that character start the next line. A lone
                            // character wider than the line stays on a line of its own.
                            if ( word.length() > 1 ) {
                                word.deleteCharAt( word.length() - 1 );
                                i--;
                            }
                            line.append( word );
                            word.delete( 0, word.length() );
                            lines.addElement( line.toString().trim() );
                            line.delete( 0, line.length() );
                        }
                    }
                }
            }
        }
    
        // A word left over after the last separator is placed on the current line, or on a new
        // line if it would overflow.
        if ( measureWidth( word.toString() ) > 0 ) {
            if ( measureWidth( line.toString() ) + measureWidth( word.toString() ) > max_width ) {
                lines.addElement( line.toString().trim() );
                line.delete( 0, line.length() );
            }
            line.append( word );
            word.delete( 0, word.length() );
        }
        if ( line.length() > 0 ) {
            lines.addElement( line.toString().trim() );
        }
    
        // Copies the Vector out in order, so the lines appear in reading order.
        String[] sl = new String[ lines.size() ];
    
        int counter = 0;
        for ( Enumeration e1 = lines.elements(); e1.hasMoreElements(); ) {
            String str = ( String )e1.nextElement();
            sl[counter] = str;
            counter++;
        }
        return sl;
    }
    
    
    // +++ Wrap Text
    public final int drawWrappedText( Graphics g, String desc, int top, int max_height, int max_width, int vindent, int first_line) {
    	// Wraps at a fixed width of 180 and starts at y 66, centring each line in GameAssets.width
    	// with anchor 0.
    	String[] lines = wrapText( desc, 180 );
    	int cury = 66;
    	int tail = 0;
    	for ( int i = 0; i < lines.length; i++ ) {
    		int h = getTextHeight( lines[i] );
    		int x = (GameAssets.width - measureWidth( lines[i] ) ) / 2;
    		drawAligned( g, lines[i], x, cury, 0 );
    		// Each line moves the pen down by that line's own text height plus 3.
    		cury = cury + 3  + h;
    		// остановка, когда следующая строка выйдет за нижнюю границу
    		if ( (cury + h) > (vindent + 66)) {
    			// Returns the index of the last line drawn when the room of vindent below y 66
    			// runs out, or 0 when every line fits; with vindent 40, it stops once cury + h
    			// passes 106.
    			tail = i;
    			break;
    		}
    	}
    	return tail;
    }
    // --- Wrap Text

    
    public final void drawText( Graphics g, String s, int x, int y, int anchor, int l_space )
	{
    	// Anchor 0 is used on both axes, so x is kept as given and glyph bottoms rest where
    	// alignedY's default case puts them.
    	int aligned_x = alignedX( s, x, 0 );
    	int aligned_y = alignedY( s, y, 0 );
	    int last_char_height = 0;
        int glyphIndex;
        int curr_x = aligned_x;
        int base_y = aligned_y;
        int curr_y = aligned_y;
        // Sets the font's currentBaseline back to its baseline before drawing, a step drawAligned
        // does not take.
        font.currentBaseline = font.baseline; 
        
        for (int s_offset = 0; s_offset < s.length(); s_offset++)
        {
            Character ch = new Character(s.charAt(s_offset));

            if (font.charIndex.containsKey(ch)) {
                glyphIndex = ((Integer)font.charIndex.get(ch)).intValue();
                if (font.advanceWidth[glyphIndex] == 0
                    && font.glyphHeight[glyphIndex] > 1)
                {

                    // The stacking rule matches drawAligned: tall marks rise from the previous
                    // glyph's top, less gap.
                    curr_y = curr_y - font.offsetY[glyphIndex] + gap;
                }
                else
                {
                    curr_y = base_y - font.glyphHeight[glyphIndex];
                    
                    if (font.advanceWidth[glyphIndex] != 0)
                    {
                        last_char_height = font.glyphHeight[glyphIndex];
                    }
                }

                font.drawGlyph(g, glyphIndex, curr_x, curr_y);

                if (font.advanceWidth[glyphIndex] == 0
                    && font.glyphHeight[glyphIndex] <= 1)
                {

                    curr_y = base_y - last_char_height;
                }
                
				curr_x = curr_x + font.advanceWidth[glyphIndex] + letterSpacing;
				                                                                                                    
            }

        }
            	
		}

}
