/*
 * List helpers driven by a predicate callback. Each method first checks the list with
 * Util.isCollectionNotEmpty and returns null when that check fails.
 */
package com.norletra.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * 集合工具类
 *
 */
public class ListUtil {
	public interface ListFilter<T> {
		public boolean filter(T t);
	}

	/**
	 * 筛选第一个
	 *
	 * @param list
	 * @param listFilter
	 * @return
	 */
	public static <T> T filter(List<T> list, ListFilter<T> listFilter) {
		if (Util.isCollectionNotEmpty(list)) {
			for (T t : list) {
				if (listFilter.filter(t)) {
					return t;
				}
			}
		}
		// Null means either that no element matched or that the list failed the check.
		return null;
	}

	/**
	 * 筛选
	 *
	 * @param list
	 * @param listFilter
	 * @return
	 */
	public static <T> List<T> filterList(List<T> list, ListFilter<T> listFilter) {
		if (Util.isCollectionNotEmpty(list)) {
			List<T> o = new ArrayList<T>();
			for (T t : list) {
				if (listFilter.filter(t)) {
					o.add(t);
				}
			}
			// When the list passes the check but nothing matches, an empty list is returned
			// instead of null.
			return o;
		}
		return null;
	}

	/**
	 * 转换为数组
	 *
	 * @param list
	 * @param tClass
	 * @return
	 */
	public static <T2> T2[] listToArray(List<?> list, Class<T2> tClass) {
		try {
			if (!Util.isCollectionNotEmpty(list)) {
				return null;
			}
			// The array's runtime component type is tClass, and each element goes through
			// Util.convert. Any failure is rethrown as RuntimeException.
			T2[] array = (T2[]) Array.newInstance(tClass, list.size());
			for (int i =0; i < list.size(); i++) {
				Object o = list.get(i);
				array[i] = Util.convert(o,tClass);
			}
			return array;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
