/*
 * Groups OrderModel items under one distributor's id, names and address; the order list starts
 * null.
 */
package com.selvirel.carmayor.model;

import java.util.List;

public class ProductList {

   public List<OrderModel> mOrderModels;

    public String mDisNickName = "";

    public String mAddress = "";
    public String mDistributorID = "";

    public String mDistributorName = "";

    public String mDistriUserName = "";
}
