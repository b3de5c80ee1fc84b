/*
 * User subtype whose constructor sets mRole to Role_Client with its own display text, and adds
 * name and sex strings.
 */
package com.selvirel.carmayor.model;

public class ClientModel extends User {

    public String mName = "";

    public String mSex = "";

    public ClientModel() {
        super();
        this.mRole = Role_Client;
        this.mRoleText = "客户";
    }

}
