/*
 * Builds new maps ordered by key or by value. Each public method wraps a comparator; sort copies
 * the entries into a list, sorts it, and fills a LinkedHashMap whose insertion order keeps the
 * sorted order.
 */
package com.normetec.its.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUtils {

	/**
	 * Nouvelle map triee par cle, croissante si ascending.
	 */
	public static <K extends Comparable<? super K>, V> Map<K, V> sortByKey(Map<K, V> map, final boolean ascending) {
		return sort(map, new Comparator<Map.Entry<K, V>>() {
			@Override
			public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
				// Descending order swaps the operands instead of negating the result; a null key
				// makes compareTo throw.
				return ascending ? a.getKey().compareTo(b.getKey()) : b.getKey().compareTo(a.getKey());
			}
		});
	}

	/**
	 * Nouvelle map triee par valeur, croissante si ascending.
	 */
	public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map, final boolean ascending) {
		return sort(map, new Comparator<Map.Entry<K, V>>() {
			@Override
			public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
				return ascending ? a.getValue().compareTo(b.getValue()) : b.getValue().compareTo(a.getValue());
			}
		});
	}

	private static <K, V> Map<K, V> sort(Map<K, V> map, Comparator<Map.Entry<K, V>> c) {
		List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
		// Collections.sort is stable, so entries that compare equal keep the source map's
		// iteration order.
		Collections.sort(entries, c);
		// The input map is never modified; the caller gets this new map.
		Map<K, V> sorted = new LinkedHashMap<>();
		for (Map.Entry<K, V> e : entries)
			sorted.put(e.getKey(), e.getValue());
		return sorted;
	}
}
