package com.selvirel.carmayor.model;

public class ClientModel extends User {

    public String mName = "";

    public String mSex = "";

    public ClientModel() {
        super();
        this.mRole = 1;
        this.mRoleText = "客户";
    }

}
