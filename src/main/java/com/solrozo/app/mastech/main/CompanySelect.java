/*
 * Integer constants for the supported brands, plus an instance field that holds the selected one
 * and defaults to the first.
 */
package com.solrozo.app.mastech.main;

public class CompanySelect {
    public static final int COMPANY_MASTECH = 0;
    public static final int COMPANY_DAWSON = 1;
    public static final int COMPANY_STNREN = 2;
    public static final int COMPANY_THD = 3;

    public int mCompany = CompanySelect.COMPANY_MASTECH;


}
