/*
 * Raw state of one display number: two digit bytes, a sign bit and three decimal-point bits, set
 * by the frame parser.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

import java.lang.reflect.Array;

public class LCDSegmentNumber {
    int negative;
    int BCB_L,BCB_H;

    //2维数组
    int[][] seg = (int[][]) Array.newInstance(int.class, 4, 7);
    int[] dot = new int[3];

    public double interLcdNumber;

    public LCDSegmentNumber(){
    }
}
