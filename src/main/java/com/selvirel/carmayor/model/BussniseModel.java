/*
 * User subtype whose constructor fixes mRole to Role_Distributor with its own display text, and
 * adds name, sex and phone strings.
 */
package com.selvirel.carmayor.model;

public class BussniseModel extends User {

    public String mName = "";

    public String mSex = "";

    public String mPhone = "";

    public BussniseModel() {
        super();
        this.mRole = Role_Distributor;
        this.mRoleText = "商户";
    }
}
