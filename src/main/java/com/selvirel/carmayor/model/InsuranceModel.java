/*
 * Serializable insurance type record. BrandService reads the same server keys, insurancetypeid,
 * insurancetypename and insurancetypeiurl, directly into BrandModel instead.
 */
package com.selvirel.carmayor.model;

import java.io.Serializable;

public class InsuranceModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mInsurancetypeid = "";

    public String mInsurancetypename = "";

    public String mInsurancetypetype = "";

    public String mInsurancetypeiurl = "";

    public String mNotes = "";

}
