/*
 * Holds one displayed number's raw BCB bytes, sign and dot bits, and its parsed value.
 */
package com.solrozo.app.mastech.bluetooth.le;

public class LCDSegmentNumber {
    int[][] seg;
    int[] dot;
    public double interLcdNumber;
    int BCB_H;
    int BCB_L;
    int negative;
    public LCDSegmentNumber() {
        this.seg = new int[4][7];
        this.dot = new int[3];
    }
}
