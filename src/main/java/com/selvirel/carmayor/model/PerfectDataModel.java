/*
 * Serializable profile form for a distributor: names, phone, description, district, address, three
 * shop images, a license image, and BrandModel lists for batch, insurance and maintenance entries.
 */
package com.selvirel.carmayor.model;

import java.io.Serializable;
import java.util.List;

public class PerfectDataModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mDistributorName = "";

    public String mNames = "";

    public String mPhone = "";

    public String mDescripts = "";

    public String mShopDistrict = "";

    public String mAddress = "";

    public String mImage1 = "";

    public String mImage2 = "";

    public String mImage3 = "";

    public String mLicenseImage = "";

    public List<BrandModel> mBatch;

    public List<BrandModel> mInsurance;

    public List<BrandModel> mMantance;

    /**
     * mContent has no initializer and starts null, unlike the other strings here, which start
     * empty.
     */
    public String mContent;
}
