/*
 * Contact-list entry for one friend, with a check flag that starts false.
 */
package com.selvirel.carmayor.model;

public class FriendModel {
    public String mMaillistid = "";

    public String mFriendid = "";

    public String mNickname = "";

    public String  mAvator = "";

    public String mUsername = "";

    public boolean mCheckFlag = false;
}
