/*
 * Validates and repairs check digits of numeric barcodes using the EAN/UPC weight-3/weight-1
 * scheme. isValidBarcode does the check. The two fix methods try candidate characters, keep the
 * first one that validates, and otherwise return the input unchanged.
 */
package com.pelvorio.comm.utils;

/************************************************************
 * 用途：简化版条码校验
 ***********************************************************/
    public class BarcodeCheck {
    /**
     * 简化版
     */
    public static void main(String[] args) {

        String barcode = "6921317905038";

        if (isValidBarcode(barcode)) {
            System.out.println("校验码正确");
        } else {
            System.out.println("校验码错误");
        }

    }

    /**
     * 校验码的校验
     */
    public static boolean isValidBarcode(String barcode) {

        // A null barcode throws here. Non-digit characters are not rejected but are summed by
        // their offset from '0'.
        if (barcode.isEmpty())
            return false;

        if( barcode.length() < 4 )
            return false;
        //最后一位
        int checkCode = barcode.charAt(barcode.length() - 1) - '0';

        //去掉校验位后倒序，从靠近校验位的一端开始计算奇偶位
        StringBuilder sb = new StringBuilder(barcode.substring(0, barcode.length() - 1));
        barcode = sb.reverse().toString();

        //奇数位
        int oddSum = 0;
        // 偶数位
        int evenSum = 0;

        for (int i = 0; i < barcode.length(); i++) {
            if (i % 2 == 0) {
                oddSum += (barcode.charAt(i) - '0');
            } else {
                evenSum += (barcode.charAt(i) - '0');
            }
        }

        // Example with 12345670: dropping the 0 and reversing gives 7654321. The odd sum is
        // 7+5+3+1=16 and the even sum 6+4+2=12, so (48+12)%10=0. The expected check digit is
        // (10-0)%10=0, so the code is valid.
        int sum2 = (oddSum * 3 + evenSum) % 10;

        //作为校验码
        return ((10 - sum2) % 10) == checkCode;
    }



    /**
     * Sums the digits at indexes 0, 2, 4 and so on, excluding the last character.
     */
    private static int one(String barcode) {

        int oddSum = 0;
        for (int i = 0; i < barcode.length() - 1; i += 2) {
            oddSum += (barcode.charAt(i) - '0');
        }

        return oddSum;
    }

    /**
     * Sums the digits at odd indexes, again excluding the last character, and weights the total by
     * 3.
     */
    private static int two(String barcode) {
        int evenSum = 0;
        for (int i = 1; i < barcode.length() - 1; i += 2) {
            evenSum += (barcode.charAt(i) - '0');
        }

        return evenSum * 3;
    }

    /**
     * Maps a total to the digit that brings it up to a multiple of 10, e.g. 47 gives 3 and 50
     * gives 0.
     */
    private static int checkCode(int oddSum) {
        int checkCode = oddSum % 10;
        return checkCode == 0? 0 : 10 - checkCode;
    }
    /**
     * 校验码修复，添加前缀
     *
     * @param barcode
     * @param prefix 依次尝试的前缀字符
     */
    public static String fixProductBarcodeWithPrefix(String barcode, String prefix) {


        if (isValidBarcode(barcode)) {
            return barcode;
        }
        // Only 12-character codes get a prefix, making 13 characters; prefix characters are tried
        // in order and the first that validates wins.
        if(barcode.length() != 12)
            return barcode;

        for (int i = 0; i < prefix.length(); i++) {
            String bcode = String.format("%c%s", prefix.charAt(i), barcode);
            if (isValidBarcode(bcode))
                return bcode;
        }

        return barcode;
    }

    /**
     * 校验码修复，在prefix_len处插入一位
     */
    public static String fixProductBarcode(int prefix_len, String barcode, char char_default) {


        if (isValidBarcode(barcode)) {
            return barcode;
        }
        if(barcode.length() !=12 && barcode.length()!=13)
            return barcode;

        // prefix_len must lie between 0 and the length, or substring throws. The insert makes the
        // code one character longer; char_default is tried first, then the digits 0 to 9 at the
        // same position.
        String left = barcode.substring(0, prefix_len);
        String right = barcode.substring(prefix_len);

        String bcode = String.format("%s%c%s", left, char_default, right);
        if (isValidBarcode(bcode))
            return bcode;

        for(int i = 0;i<10;i++)
        {
            bcode = String.format("%s%d%s", left, i, right);
            if (isValidBarcode(bcode))
                return bcode;
        }

        return barcode;
    }

}
