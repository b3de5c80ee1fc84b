/*
 * Serializable maintenance type record. BrandService reads the matching mantancetype keys directly
 * into BrandModel instead.
 */
package com.selvirel.carmayor.model;

import java.io.Serializable;

public class MantanceModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mMantancetypeid = "";

    public String mMantancetypename = "";

    public String mMantancetypetype = "";

    public String mMantancetypeiurl = "";

    public String mNotes = "";
}
