import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Векторный шрифт: символы из отрезков.
 * Файл шрифта: высота строки, число символов, для каждого символа с кода 1 - ширина,
 * число отрезков и отрезки x1, y1, x2, y2 от левого верхнего угла строки, по байту на число
 */
public final class VectorFont
{
    /** высота строки */
    public int lineHeight;

    /** ширины символов по кодам */
    private int[] widths;

    /** отрезки символов по кодам */
    private byte[][] segments;

    public VectorFont(String resource)
            throws IOException
    {
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(resource));
        lineHeight = dataInputStream.readUnsignedByte();
        int count = dataInputStream.readUnsignedByte() + 1;
        widths = new int[count];
        segments = new byte[count][];
        for(int code = 1; code < count; code++)
        {
            widths[code] = dataInputStream.readUnsignedByte();
            segments[code] = new byte[dataInputStream.readUnsignedByte() * 4];
            dataInputStream.readFully(segments[code]);
        }
        dataInputStream.close();
    }

    /**
     * Вывод текста текущим цветом; anchor - HCENTER или LEFT с TOP или BOTTOM
     */
    public void drawText(Graphics graphics, int[] codes, int x, int y, int anchor)
    {
        int[] text = TextLoader.unpack(codes);
        if((anchor & Graphics.HCENTER) != 0)
            x -= measureWidth(text, 0, text.length) / 2;
        if((anchor & Graphics.BOTTOM) != 0)
            y -= lineHeight;
        for(int i = 0; i < text.length; i++)
        {
            byte[] lines = segments[text[i]];
            for(int j = 0; j < lines.length; j += 4)
                graphics.drawLine(x + lines[j], y + lines[j + 1], x + lines[j + 2], y + lines[j + 3]);
            x += widths[text[i]];
        }
    }

    public int measureWidth(int[] codes)
    {
        int[] text = TextLoader.unpack(codes);
        return measureWidth(text, 0, text.length);
    }

    private int measureWidth(int[] text, int from, int to)
    {
        int width = 0;
        for(int i = from; i < to; i++)
            width += widths[text[i]];
        return width;
    }

    /**
     * Разбивка текста на строки шириной до maxWidth по пробелам и по каждому коду переноса
     */
    public int[][] wrapText(int[] codes, int maxWidth, int spaceCode, int breakCode)
    {
        int[] text = TextLoader.unpack(codes);
        Vector lines = new Vector();
        int start = 0;
        int lastSpace = -1;
        for(int i = 0; i < text.length; i++)
        {
            if(text[i] == breakCode)
            {
                lines.addElement(TextLoader.pack(text, start, i));
                start = i + 1;
                lastSpace = -1;
                continue;
            }
            if(text[i] == spaceCode)
                lastSpace = i;
            if(lastSpace > start && measureWidth(text, start, i + 1) > maxWidth)
            {
                lines.addElement(TextLoader.pack(text, start, lastSpace));
                start = lastSpace + 1;
                lastSpace = -1;
            }
        }
        lines.addElement(TextLoader.pack(text, start, text.length));
        int[][] result = new int[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /**
     * Текст без первых count кодов
     */
    public static int[] skipCodes(int[] codes, int count)
    {
        int[] text = TextLoader.unpack(codes);
        return TextLoader.pack(text, Math.min(count, text.length), text.length);
    }
}
