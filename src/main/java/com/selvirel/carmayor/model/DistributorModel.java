/*
 * Distributor account with shop, brand, address and coordinate strings. The constructor sets mRole
 * to Role_Distributor and its display text, so a caller that needs Role_VIP_Distributor must
 * overwrite mRole after construction.
 */
package com.selvirel.carmayor.model;

import java.io.Serializable;

public class DistributorModel extends User implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mDisrole = "";
    public String mBrandName = "";
    public String mDistributorLocUrl = "";
    public String mDistriUserName = "";
    public String mDistributorID = "";
    public String mDistributorName = "";
    public String mDistributorUrl = "";
    public String mShopImageUrl = "";

    public String mLongtitude = "";

    public String mLatitude = "";

    public String mShopDistrict = "";

    public String mAddress = "";

    public String mDisNickName = "";

    public DistributorModel() {
        super();
        this.mRole = Role_Distributor;
        this.mRoleText = "经销商";
    }
}
