/*
 * Brand entry filled from server JSON. BrandService also reuses it for batch, insurance and
 * maintenance items by mapping their id, name and image URL keys into mBrandID, mBrandName and
 * mBrandUrl.
 */
package com.selvirel.carmayor.model;

import java.io.Serializable;

/**
 * Serializable: it travels inside PerfectDataModel in fragment arguments.
 */
public class BrandModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mBrandID = "";

    public String mBrandName = "";

    public String mBrandUrl = "";

    public String mType = "";

    public String mFirst = "";

    public String mPinyin = "";

}
