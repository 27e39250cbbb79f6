/*
 * Holds characteristic handle values, where the first write and first read constants share 0xFFF1,
 * so a switch cannot use both as cases.
 */
package com.velneza.panicbuttonhd.constants;

public class BLEHandleTypes {
    public static final int W_FIRST_CHARACTERISTIC = 0xFFF1;
    public static final int W_THIRD_CHARACTERISTIC = 0xFFF3;
    public static final int R_FIRST_CHARACTERISTIC = 0xFFF1;
    public static final int R_SECOND_CHARACTERISTIC = 0xFFF2;
}
