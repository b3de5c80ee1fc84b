/*
 * Abstract base for every account type, holding the token, ids, credentials, avatar, role, device,
 * location and linked-account fields. Subclass constructors set mRole to one of the Role_ codes
 * together with a matching mRoleText.
 */
package com.selvirel.carmayor.model;

import com.selvirel.carmayor.city.Location;

public abstract class User {

    /**
     * ClientModel assigns Role_Client, while BussniseModel and DistributorModel both assign
     * Role_Distributor.
     */
    public static final int Role_Client = 1;

    public static final int Role_Distributor = 2;

    public static final int Role_Carmayor = 3;

    public static final int Role_VIP_Distributor = 4;

    public String mTokenID = "";

    public String mUserID = "";

    public String mUserName = "";

    public String mPasswd = "";

    public String mAvatar = "";

    /**
     * Has no initializer, so it stays 0, which matches no Role_ code, until a subclass constructor
     * sets it.
     */
    public int mRole;

    public String mRoleText = "";

    public String mDeviceID = "";
    public String mNickName = "";
    public String mPhone = "";
    public String mRegCity = "";
    public String mCaruserid = "";

    public String mCaravator = "";
    public String mCarnickname = "";
    public String mCarusername = "";

    public Location mLocation;

    public String mIsbindwithphone = "0";
}
