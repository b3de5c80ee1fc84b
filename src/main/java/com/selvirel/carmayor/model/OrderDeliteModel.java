/*
 * Order detail holding payment strings, the buyer's names and avatar, and ProductList entries that
 * group the ordered OrderModel items per distributor.
 */
package com.selvirel.carmayor.model;

import java.util.List;

public class OrderDeliteModel {
    public String orderalipay = "";
    public String paystate = "";
    public String mUserName = "";
    public String mNickName = "";

    public List<ProductList> productLists;


    public String state = "";
    public String amounts = "";


    public String mAvator = "";
}
