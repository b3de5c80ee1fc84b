/*
 * Product record with id, name, image, owner names and a list of Deparam name-value parameters.
 * state starts at -10, productAmount at 0 and mIntention at the string "0".
 */
package com.selvirel.carmayor.model;

import java.io.Serializable;
import java.util.List;

public class ProductModel implements Serializable {
    /**
     * Static nested and Serializable, so Deparam entries in mDeparam can be written along with the
     * ProductModel that holds them.
     */
    public static class Deparam implements Serializable {

        /**
         * This form leaves mDeparamID at its empty-string default.
         */
        public Deparam(String deparamname, String deparamvalue) {
            mDeparamName = deparamname;
            mDeparamValue = deparamvalue;
        }

        public Deparam(String deparamid, String deparamname, String deparamvalue) {
            mDeparamID = deparamid;
            mDeparamName = deparamname;
            mDeparamValue = deparamvalue;
        }

        public String mDeparamID = "";
        public String mDeparamName = "";
        public String mDeparamValue = "";
    }

    public List<Deparam> mDeparam;

    public String mUsername = "";

    public String mProductID = "";

    public String mProductName = "";

    public String mIntention = "0";

    public String mImage = "";

    public int state = -10;

    public int productAmount = 0;

    public String mNickName = "";

}
