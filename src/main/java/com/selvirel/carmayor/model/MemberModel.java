/*
 * Serializable member record with profile, brand, requirement and location fields.
 * mRequirementType is an int that starts at 1, while every string field starts empty; mIsFriend is
 * a string, not a boolean.
 */
package com.selvirel.carmayor.model;

import java.io.Serializable;

public class MemberModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mBrandUrl = "";

    public String mUserName = "";

    public String mAvatar = "";

    public int mRequirementType = 1;

    public String mRequirementBatch = "";

    public String mNickName = "";

    public String mIsFriend = "";

    public String mUserID = "";

    public String mLongtitude = "";

    public String mLatitude = "";

    public String mReqbatch = "";

    public String mBrandName = "";
    public String mBGurl = "";

    public String mCity = "";

}
