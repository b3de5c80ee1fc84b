/*
 * Four user-related string fields, each starting as an empty string rather than null.
 */
package com.selvirel.carmayor.model;

public class CarmayorModel {
    public String caruserid = "";
    public String caravator = "";
    public String carusername = "";
    public String carnickname = "";

}
