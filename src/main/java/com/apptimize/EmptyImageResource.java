/*
 * An image resource with no source behind it. The constructor passes null to the superclass,
 * resolve does nothing, and getDrawable always returns null. Its type string is built once when
 * the class loads and is shared by every instance.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

public class EmptyImageResource extends ImageResource
{
    /**
     * Set once by the static block below; getType returns this same interned instance every time.
     */
    private static final String TYPE;

    static
    {
        // Decodes the string constant
        final char[] chars = "".toCharArray();
        int index = 0;
        // The guard skips the loop for an empty array, so the do-while body never indexes past the
        // end.
        if (chars.length > 0) do
        {
            final int key;
            // The key cycles with the position modulo 5, so positions 0 and 5 share a key, as do 1
            // and 6.
            switch (index % 5)
            {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        while (index < chars.length);
        TYPE = new String(chars).intern();
    }

    public EmptyImageResource()
    {
        super(null);
    }

    @Override
    public String getType()
    {
        return TYPE;
    }

    @Override
    public void resolve(final UiContext binding)
    {

    }

    @Override
    public Drawable getDrawable(final ImageResource layout)
    {
        return null;
    }
}
