/* Stand-in for the AMap search SDK: the result of an address lookup for a point (the app asks for none). */
package com.amap.api.services.geocoder;

public class RegeocodeResult {
}
