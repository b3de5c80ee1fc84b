/*
 * Declares the string keys under which app services are registered, plus the event contract every
 * service offers. fire publishes a named value, and listeners are added or removed as java.beans
 * PropertyChangeListeners. Callers fetch a service by one of these keys, as the product service
 * does with getService(Service.DataCache_Service, DataCacheService.class).
 */
package com.selvirel.carmayor.service;

import java.beans.PropertyChangeListener;

public interface Service {
	public static final String Bussnise_Service = "Bussnise_Service";
	public static final String DataCache_Service = "DataCache_Service";
	public static final String GetInfo_Service = "GetInfo_Service";
	public static final String ImageLoader_Service = "ImageLoader_Service";
	public static final String ShopCar_Service = "ShopCar_Service";
	public static final String Meeting_Delite = "Meeting_Delite";
	public static final String ThirdLogin_Service="ThirdLogin_Service";
	public static final String PerfectData_Service="PerfectData_Service";
	public static final String GetPublicMes_Service = "GetPublicMes_Service"; //获取发布需求
	public static final String UpLoadImage_Service = "UpLoadImage_Service";
	public static final String PublicMes_Service = "PublicMes_Service"; //发布需求
	public static final String Order_Service = "Order_Service";
	public static final String Near_Service="Near_Service";
	public static final String Member_Service="Member_Service";
	public static final String Product_Service="Product_Service";
	public static final String User_Service = "User_Service"; //用户信息
	public static final String Brand_Service = "Brand_Service"; //品牌
	public static final String Manifest_Service="Manifest_Service";
	public static final String Friend_Service="Friend_Service";
	public static final String Distributor_Service="Distributor_Service";
	/**
	 * The value has no underscore before Service, unlike the constant's name, so lookups must use
	 * the constant and not a typed literal.
	 */
	public static final String UplocalInfo_Service = "UplocalInfoService";
	public static final String Base_Service = "Base_Service";
	
	/**
	 * The event name is the key listeners match on, for example Pro_Product_List or Pro_Error.
	 */
	public void fire(String name, Object value);
	
	/**
	 * This form carries both an old and a new value, as a PropertyChangeEvent does.
	 */
	public void fire(String name, Object oldValue, Object newValue);
	
	public void addPropertyChangeListener(PropertyChangeListener listener);
	
	public void removePropertyChangeListener(PropertyChangeListener listener);
	
	/**
	 * Drops every registered listener, after which fire reaches no one until listeners are added
	 * again.
	 */
	public void removeAllPropertyChangeListener();
}
