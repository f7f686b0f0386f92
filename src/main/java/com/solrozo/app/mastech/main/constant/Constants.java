/*
 * Shared string constants for meter models: SCAN_ values in upper case, plain values in lower
 * case, and _TYPE values holding only the four-digit model number.
 */
package com.solrozo.app.mastech.main.constant;

public interface Constants {
    String SCAN_MS2225D = "MS2225D";
    String SCAN_MS2225A = "MS2225A";
    String SCAN_MS6252D = "MS6252D";
    String SCAN_MS6252A = "MS6252A";
    String SCAN_MS6612D = "MS6612D";

    String MS2225D = "ms2225d";
    String MS2225A = "ms2225a";
    String MS2225D_TYPE = "2225";
    String MS6252D = "ms6252d";
    String MS6252A = "ms6252a";
    String MS6252A_TYPE = "6252";
    String MS6612D = "ms6612d";
    String MS6612D_TYPE = "6612";
}
