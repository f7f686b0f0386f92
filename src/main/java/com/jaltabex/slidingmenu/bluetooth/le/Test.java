/*
 * Prints -2, then 10 and 8 for 138 (0x8A). For 130 (0x82), low 2 and high 8 grow str from "2" to
 * "28", then "288", then "28882", which is printed twice.
 */
package com.jaltabex.slidingmenu.bluetooth.le;

public class Test {

    public static void main(String [] args){

        System.out.println(-2);

        System.out.println(getB4bit(138, 0));
        System.out.println(getB4bit(138, 1));


        int segCDLow = getB4bit(130, 0);
        int segCDHigh = getB4bit(130, 1);
        String str ="";
        if(segCDLow != 0x0a){
            str += segCDLow;
        }
        if(segCDHigh != 0 || segCDLow == 0x0a){
            str += segCDHigh;
        }
        if(segCDHigh != 0x0a){
            str += segCDHigh;
            if(segCDLow != 0x0a){
                str += segCDHigh;
                str += segCDLow;
            }
        }
        String m = ""+str;

        System.out.println(m);
        System.out.println(str);
    }

    private static int getB4bit(int data, int group){
        return (data >> group*4) & 0x0F;
    }

}
