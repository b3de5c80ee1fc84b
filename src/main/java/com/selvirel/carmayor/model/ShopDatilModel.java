/*
 * Detail bundle for one shop item: a brand, an insurance model or a maintenance model, plus a list
 * of image URLs.
 */
package com.selvirel.carmayor.model;

import java.util.List;

public class ShopDatilModel {

    public BrandModel mBrandModel;
    public List<String> mImageUrls;

    public InsuranceModel mInsuranceModel;
    public MantanceModel mMantanceModel;

}
