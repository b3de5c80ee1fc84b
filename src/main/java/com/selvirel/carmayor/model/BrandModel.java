package com.selvirel.carmayor.model;

public class BrandModel {

    public String mBrandID = "";

    public String mBrandName = "";

    public String mBrandUrl = "";

    public String mType = "";

    public String mFirst = "";

    public String mPinyin = "";

}
