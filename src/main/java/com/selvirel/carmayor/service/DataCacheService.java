/*
 * Keeps objects in an in-memory LRU cache keyed by lower-cased strings, so keys that differ only
 * in case share one entry.
 */
package com.selvirel.carmayor.service;

import android.support.v4.util.LruCache;

public class DataCacheService extends BaseService {

	private LruCache<String, Object> mLruCache;

	public DataCacheService() {
		super();

		// sizeOf is not overridden, so each entry counts as 1 and the limit of 5,242,880 is an
		// entry count, not bytes.
		final int size = 1024 * 1024 * 5;
		mLruCache = new LruCache<String, Object>(size);
	}

	public <T> T get(String key) {

		T bean = (T) mLruCache.get(key.toLowerCase());
		return bean;
	}

	public <T> T get(String key, Class<T> type) {

		T bean = (T) mLruCache.get(key.toLowerCase());

		if (bean == null) {
			try {
				bean = type.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		return bean;
	}

	public void put(String key, Object obj) {
		mLruCache.put(key.toLowerCase(), obj);
	}

	public void clear() {
		mLruCache.evictAll();
	}

}
