/*
 * Groups one distributor's orders under its id and names, with edit and check flags that start
 * false.
 */
package com.selvirel.carmayor.model;

import java.util.List;

public class DistributorOrderModel {
    public String mDistributorOrderId = "";
    public String mDistributorID = "";
    public String mDistributorName = "";
    public List<OrderModel> mOrderModels;

    public boolean mEditFlag = false;

    public boolean mCheckFlag = false;

    public OrderModel mOrderModel;

    public String mDistriUserName = "";

    public String mAddress = "";

    public String mDisNickName = "";

    /**
     * Static, so one value is shared by every instance instead of being stored per group;
     * OrderModel has its own static mType that starts at 1.
     */
    public static int mType = 0;
}
