/*
 * Plain id and name pair for a car type; both fields default to null.
 */
package com.selvirel.carmayor.model;

public class CarTypeModel {
    public String mCarTypeID;
    public String mCarTypeName;
}
