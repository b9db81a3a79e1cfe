/*
 * Converts ints to booleans and turns lists and arrays into comma-separated strings and back,
 * returning null for null input throughout.
 */
package com.elrador.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TypeUtils {
	public static boolean getBooleanValue(int val) {
		return val != 0;
	}

	public static String joinStrings(List list) {
		return list == null ? null : joinStrings(list.toArray());
	}

	/**
	 * A null element appears as "null", and an empty array gives an empty string.
	 */
	public static String joinStrings(Object[] array) {
		if (array != null) {
			String sep="";
			StringBuilder result = new StringBuilder();
			for(Object o : array) {
				result.append(sep);
				result.append(o);
				sep = ",";
			}
			return result.toString();
		}
		return null;
	}

	public static String joinStrings(long[] array) {
		if (array != null) {
			String sep="";
			StringBuilder result = new StringBuilder();
			for(long o : array) {
				result.append(sep);
				result.append(o);
				sep = ",";
			}
			return result.toString();
		}
		return null;
	}

	/**
	 * Arrays.asList gives a fixed-size list, and split drops trailing empty pieces, so "a,b,"
	 * yields two items.
	 */
	public static List<String> toStringList(String singleStr) {
		return singleStr == null ? null : Arrays.asList(singleStr.split(","));
	}

	/**
	 * A null element throws NullPointerException at toString.
	 */
	public static List<String> toStringList(List<Object> objList) {
		if (objList != null) {
			List<String> result = new ArrayList<>();
			for (Object mediaId : objList) {
				result.add(mediaId.toString());
			}
			return result;
		} else
			return null;

	}

}
