/*
 * Wraps LocationManager so that one caller-supplied OnLocationChangeListener receives location
 * fixes. register stores the manager and listener in static fields and picks the best enabled
 * provider. It passes any last known fix to the listener at once, then subscribes one shared
 * MyLocationListener that forwards each update and status change to whichever listener is stored.
 * unregister removes that subscription and clears all three fields, so one caller is served at a
 * time and a later register replaces the earlier listener.
 */
package com.weltabex.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

public final class LocationUtils {
	private static LocationManager mLocationManager = null;
	private static MyLocationListener myLocationListener = null;
	private static OnLocationChangeListener mListener = null;

	public static boolean isLocationEnabled(Context con) {
		LocationManager lm = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);
		// The network provider is checked before GPS, and either one being enabled is enough.
		if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return true;
		} else if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return true;
		}
		return false;
	}

	public static boolean register(Context con, long minTime, long minDistance, OnLocationChangeListener listener) {
		if (listener == null)
			return false;

		// The manager is stored even when the check below fails and false is returned, so
		// unregister still clears it.
		mLocationManager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);

		if (!isLocationEnabled(con)) {
			Log.d("LocationUtils", "无法定位, 请打开位置服务");
			return false;
		} else {
			mListener = listener;
			// 获取最合适的可用位置提供器

			String provider = mLocationManager.getBestProvider(getCriteria(), true);
			// 获得最后一次变化的位置
			Location location = mLocationManager.getLastKnownLocation(provider);
			// The last known fix is delivered synchronously, before any update request, and is
			// skipped when null. Without location permission this call throws SecurityException
			// out of register.
			if (location != null) {
				listener.getLastKnownLocation(location);
			}
			// 监听位置变化,最后一个参数为LocationListener监听
			if (myLocationListener == null) {
				myLocationListener = new MyLocationListener();
			}

			// minDistance is widened to float metres and minTime is in milliseconds. The same
			// MyLocationListener instance is reused across calls, so unregister removes it with
			// one removeUpdates.
			mLocationManager.requestLocationUpdates(provider, minTime, minDistance, myLocationListener);
		}

		return true;
	}

	public static void unregister() {
		if (mLocationManager != null) {
			if (myLocationListener != null) {
				// Nulling the forwarder lets the next register build a fresh one. mListener is
				// cleared below as well, so any callback that arrives afterwards forwards nothing.
				mLocationManager.removeUpdates(myLocationListener);
				myLocationListener = null;
			}

			mLocationManager = null;
		}

		if (mListener != null) {
			mListener = null;
		}
	}

	/**
	 * 返回查询条件
	 */
	private static Criteria getCriteria() {
		// Getting a fix at fine accuracy and low power with no cost is the preference
		// getBestProvider weighs when it picks among enabled providers.
		Criteria criteria = new Criteria();
		// 设置定位精确度 Criteria.ACCURACY_COARSE比较粗略，Criteria.ACCURACY_FINE则比较精细
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// 设置是否要求速度
		criteria.setSpeedRequired(false);
		// 设置是否允许运营商收费
		criteria.setCostAllowed(false);
		// 设置是否需要方位信息
		criteria.setBearingRequired(false);
		// 设置是否需要海拔信息
		criteria.setAltitudeRequired(false);
		// 设置对电源的需求
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return criteria;
	}

	private static class MyLocationListener implements LocationListener {
		// 位置发生改变时回调
		@Override
		public void onLocationChanged(Location location) {
			// 位置改变时, 更新位置
			Log.d("LocationUtils", "onLocationChanged la：" + location.getLatitude() + " log: " + location.getLongitude());
			// This guard covers callbacks that arrive after unregister has cleared the stored
			// listener.
			if (mListener != null) {
				mListener.onLocationChanged(location);
			}
		}

		// provider状态发生改变时回调
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// 位置状态发生改变
			if (mListener != null) {
				mListener.onStatusChanged(provider, status, extras);
			}

			// The status is forwarded before logging. Only GPS statuses are turned into messages;
			// any other provider logs the raw status code.
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				switch (status) {
				// GPS状态为可见时
				case LocationProvider.AVAILABLE:
					Log.d("LocationUtils", "当前GPS状态为可见状态");
					break;
				// GPS状态为服务区外时
				case LocationProvider.OUT_OF_SERVICE:
					Log.d("LocationUtils", "当前GPS状态为服务区外状态");
					break;
				// GPS状态为暂停服务时
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					Log.d("LocationUtils", "当前GPS状态为暂停服务状态");
					break;
				default:
					break;
				}
			} else {
				Log.d("LocationUtils", "当前网络定位状态：" + status);
			}
		}

		// 该provider可用时回调
		@Override
		public void onProviderEnabled(String provider) {
			Log.d("LocationUtils", provider + " enabled");

		}

		// 该provider不可用时回调
		@Override
		public void onProviderDisabled(String provider) {
			Log.d("LocationUtils", provider + " disabled");
		}
	}

	/**
	 * 位置监听器
	 */
	public interface OnLocationChangeListener {
		/**
		 * 获取最后一次保留的坐标
		 *
		 * @param location
		 *            坐标
		 */
		public void getLastKnownLocation(Location location);

		/**
		 * 当坐标改变时触发此函数
		 *
		 * @param location
		 *            坐标
		 */
		public void onLocationChanged(Location location);

		/**
		 * 当Provider状态改变时, 触发此函数
		 */
		public void onStatusChanged(String provider, int status, Bundle extras);
	}
}
