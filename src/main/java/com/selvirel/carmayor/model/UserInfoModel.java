/*
 * Holds two public mutable string fields, avator and nickname, each starting empty rather than
 * null.
 */
package com.selvirel.carmayor.model;

public class UserInfoModel {
    public String avator = "";
    public String nickname = "";
}
