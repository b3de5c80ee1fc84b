/*
 * Price and date strings. The price defaults to "0.00" and the date to empty.
 */
package com.selvirel.carmayor.model;

public class PriceModel {

    public String mPrice = "0.00";

    public String mDate = "";
}
