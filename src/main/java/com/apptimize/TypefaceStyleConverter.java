package com.apptimize;

import android.graphics.Typeface;
import android.widget.TextView;

import java.lang.reflect.Method;

public class TypefaceStyleConverter implements PropertyConverter<Integer, TextView> {

    @Override
    public Class<TextView> getTargetClass() {
        return TextView.class;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        return TextView.class.getMethod(METHOD_NAME, Typeface.class, int.class);
    }

    @Override
    public void applyStyle(TextView o, Integer style) {
        Typeface tf = Typeface.create(o.getTypeface(), style);
        o.setTypeface(tf, style);
    }

    @Override
    public Integer readStyle(TextView o) {
        return computeStyle(o);
    }

    private static int computeStyle(TextView instance) {
        Typeface face = instance.getTypeface();
        if (face == null) {
            return Typeface.NORMAL;
        }
        boolean isBold = (face.getStyle() & Typeface.BOLD) != 0 || instance.getPaint().isFakeBoldText();
        boolean isItalic = (face.getStyle() & Typeface.ITALIC) != 0 || instance.getPaint().getTextSkewX() != 0;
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
