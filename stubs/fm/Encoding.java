// Stand-in for the fm utility library, which cannot be had: written from the callers in this tree.
package fm;

import java.nio.charset.Charset;

/** A text encoding. */
public class Encoding
{
    private static final Encoding utf8 = new Encoding(Charset.forName("UTF-8"));
    private final Charset charset;

    private Encoding(Charset charset)
    {
        this.charset = charset;
    }

    public static Encoding getUTF8()
    {
        return utf8;
    }

    public byte[] getBytes(String s)
    {
        return s.getBytes(charset);
    }
}
