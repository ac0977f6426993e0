/*
 * Checks that TextLoader packs strings into code ints and that VectorFont wraps, measures and
 * draws them. The expected values come from decoding other strings rather than fixed tables; only
 * space, break and bold mark are pinned, to codes 1, 2 and 3.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

public class TextTest
{
    private final TextLoader text;

    private final VectorFont font;

    public TextTest() throws Exception
    {
        text = new TextLoader("/charset.txt.JUTF", true);
        font = new VectorFont("/ls_12.font");
    }

    @Test
    public void textsPackFourCodesAnIntFromTheLowByte()
    {
        assertArrayEquals("space, break and bold mark, as the canvas reads them", new int[] {1 | 2 << 8 | 3 << 16}, text.decode(" \\*"));
        int a = text.decode("A")[0];
        assertArrayEquals("upper case, characters outside the charset left out",
                new int[] {a | (a + 1) << 8 | 1 << 16 | (a + 2) << 24, a + 3}, text.decode("ab c~d"));
        assertEquals(text.decode("(-)")[0], font.wrapText(text.decode("(-)"), 160, 1, 2)[0][0]);
    }

    @Test
    public void wrapBreaksAtSpacesToFitAndAtEveryBreakCode()
    {
        // The doubled break gives an empty line between ccc and dd; 1 and 2 match the space and
        // break codes.
        int[][] lines = font.wrapText(text.decode("aaa bbb ccc\\\\dd"), 40, 1, 2);
        assertEquals(4, lines.length);
        assertArrayEquals(text.decode("aaa bbb"), lines[0]);
        assertArrayEquals(text.decode("ccc"), lines[1]);
        assertEquals(0, lines[2][0]);
        assertArrayEquals(text.decode("dd"), lines[3]);
        assertTrue(font.measureWidth(lines[0]) <= 40);
        // A word wider than the limit is not split.
        assertEquals("a longer word stands alone", 1, font.wrapText(text.decode("aaaaaaaaaa"), 20, 1, 2).length);
    }

    @Test
    public void boldMarkIsSkippedAndTheBoldFontIsWider() throws Exception
    {
        int[] marked = text.decode("*Choices");
        assertEquals(3, marked[0] & 0xFF);
        // Dropping one code re-packs the rest, matching the unmarked decode.
        assertArrayEquals(text.decode("Choices"), VectorFont.skipCodes(marked, 1));
        assertTrue(new VectorFont("/ls_12_b.font").measureWidth(text.decode("Choices")) > font.measureWidth(text.decode("Choices")));
    }

    @Test
    public void textIsDrawnAtItsAnchor() throws Exception
    {
        Phone.start();
        int[] i = text.decode("I");
        // Each row holds a Graphics anchor, the draw point, then a pixel that must be black:
        // TOP|HCENTER (17) puts it below, BOTTOM|HCENTER (33) above.
        int[][] expected = {{17, 88, 20, 87, 23}, {33, 88, 20, 87, 11}, {20, 10, 20, 12, 23}};
        for(int[] anchor : expected)
        {
            Image image = Image.createImage(176, 205);
            font.drawText(image.getGraphics(), i, anchor[1], anchor[2], anchor[0]);
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, anchor[3], anchor[4], 1, 1);
            assertEquals("anchor " + anchor[0], 0, pixel[0] & 0xFFFFFF);
        }
    }
}
