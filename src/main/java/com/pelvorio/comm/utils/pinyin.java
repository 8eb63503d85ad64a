package com.pelvorio.comm.utils;

import java.nio.charset.Charset;

/**
 * First pinyin letters of Chinese text. The level-1 characters of GB2312 are stored in pinyin
 * order, so the area-position code of a character tells its first letter. Other characters, and
 * level-2 characters, stay as they are.
 */
public class pinyin {
    private static final int[] bounds = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472,
            3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
    private static final String letters = "abcdefghjklmnopqrstwxyz";
    private static final Charset gb2312 = Charset.forName("GB2312");

    public static String getFirstSpell(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(c < 0x80 ? c : firstLetter(c));
        }
        return sb.toString();
    }

    private static char firstLetter(char c) {
        byte[] b = String.valueOf(c).getBytes(gb2312);
        if (b.length != 2)
            return c;
        int code = ((b[0] & 0xff) - 160) * 100 + (b[1] & 0xff) - 160;
        for (int i = 0; i < letters.length(); i++) {
            if (code >= bounds[i] && code < bounds[i + 1])
                return letters.charAt(i);
        }
        return c;
    }
}
