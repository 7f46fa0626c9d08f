/*
 * Stand-in for com.amap.api.services.geocoder.GeocodeResult of the AMap search SDK (see GeocodeSearch); the
 * app only names it in OnGeocodeSearchListener and makes no geocoding query.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
