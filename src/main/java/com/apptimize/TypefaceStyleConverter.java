/*
 * Reads and writes a TextView's typeface style as one of the Typeface style flags. Writing derives
 * a new typeface from the current one with the requested style and sets it together with that
 * style. Reading combines the typeface's style bits with the paint's fake-bold and text-skew
 * settings, which Android uses to show bold or italic when the font lacks such a face.
 */
package com.apptimize;

import android.graphics.Typeface;
import android.widget.TextView;

import java.lang.reflect.Method;

public class TypefaceStyleConverter implements ViewPropertyAccessor<Integer, TextView> {

    @Override
    public Class<TextView> getTargetClass() {
        return TextView.class;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // Looks up the public method whose name is set in the static block, with parameters
        // (Typeface, int); throws NoSuchMethodException when TextView has no such method.
        return TextView.class.getMethod(METHOD_NAME, Typeface.class, int.class);
    }

    @Override
    public void write(TextView textView, Integer style) {
        // Typeface.create accepts a null family and falls back to the default typeface; passing
        // the style to setTypeface as well lets Android fake bold or skew when the created face
        // lacks that style, which read then detects.
        Typeface typeface = Typeface.create(textView.getTypeface(), style);
        textView.setTypeface(typeface, style);
    }

    @Override
    public Integer read(TextView textView) {
        return computeStyle(textView);
    }

    private static int computeStyle(TextView textView) {
        Typeface face = textView.getTypeface();
        // A view with no typeface set reports NORMAL.
        if (face == null) {
            return Typeface.NORMAL;
        }
        // Example: a regular font set to BOLD_ITALIC gets fake bold and a nonzero skew, so both
        // checks pass and read returns BOLD_ITALIC.
        boolean isBold = (face.getStyle() & Typeface.BOLD) != 0 || textView.getPaint().isFakeBoldText();
        boolean isItalic = (face.getStyle() & Typeface.ITALIC) != 0 || textView.getPaint().getTextSkewX() != 0;
        if (!isBold && !isItalic) {
            return Typeface.NORMAL;
        } else if (isBold && !isItalic) {
            return Typeface.BOLD;
        } else if (!isBold) {
            return Typeface.ITALIC;
        } else {
            return Typeface.BOLD_ITALIC;
        }
    }

    /**
     * Set once in the static block by XORing each character with a key chosen by its index modulo
     * 5; for example, index 2 uses 42.
     */
    private static final String METHOD_NAME;
    static {
        // Decodes the obfuscated name with a repeating five-value XOR key
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        METHOD_NAME = new String(chars).intern();
    }
}
