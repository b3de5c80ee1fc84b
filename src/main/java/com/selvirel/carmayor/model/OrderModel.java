/*
 * One ordered product with its distributor, quantity, state and edit and check flags; it is
 * Serializable and holds a ProductModel, which is Serializable too.
 */
package com.selvirel.carmayor.model;

import java.io.Serializable;

public class OrderModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public ProductModel mProductModel;

    public String mDistributorID = "";
    public String mDistributorName = "";

    /**
     * The quantity is kept as a string and defaults to one.
     */
    public String mAmount = "1";

    public boolean mEditFlag = false;

    public boolean mCheckFlag = false;

    public String mOrderModelId = "";

    public String mTimeString = "";

    public int mState = 0;

    /**
     * Static, so one value is shared by all orders; it differs from DistributorOrderModel.mType,
     * which starts at 0.
     */
    public static int mType = 1;

}
