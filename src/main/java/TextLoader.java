import java.io.DataInputStream;
import java.io.IOException;

/**
 * Перекодировщик строк в коды символов векторных шрифтов:
 * код символа - его номер в наборе с 1, по четыре кода в int начиная с младшего байта, 0 - нет символа
 */
public final class TextLoader
{
    /** набор символов шрифтов */
    private String charset;

    /** приводить ли строки к верхнему регистру */
    private boolean upperCase;

    public TextLoader(String resource, boolean upperCase)
            throws IOException
    {
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(resource));
        charset = dataInputStream.readUTF();
        dataInputStream.close();
        this.upperCase = upperCase;
    }

    /**
     * Перекодировка строки, символы вне набора пропускаются
     */
    public int[] decode(String text)
    {
        int[] codes = new int[text.length()];
        int count = 0;
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            int index = charset.indexOf(upperCase ? Character.toUpperCase(c) : c);
            if(index >= 0)
                codes[count++] = index + 1;
        }
        return pack(codes, 0, count);
    }

    /**
     * Упаковка кодов from..to-1 по четыре в int
     */
    public static int[] pack(int[] codes, int from, int to)
    {
        int[] packed = new int[Math.max(1, (to - from + 3) / 4)];
        for(int i = from; i < to; i++)
            packed[(i - from) >> 2] |= codes[i] << ((i - from) & 3) * 8;
        return packed;
    }

    /**
     * Распаковка кодов до первого нулевого
     */
    public static int[] unpack(int[] packed)
    {
        int count = 0;
        while(count < packed.length * 4 && (packed[count >> 2] >> (count & 3) * 8 & 0xFF) != 0)
            count++;
        int[] codes = new int[count];
        for(int i = 0; i < count; i++)
            codes[i] = packed[i >> 2] >> (i & 3) * 8 & 0xFF;
        return codes;
    }
}
