package com.normetec.its.common.utils;

import java.util.Iterator;
import java.util.List;

/**
 * Outils de liste, sans java.util.function. Aucun verrou : l'appelant synchronise la liste.
 */
public class ListUtils {

	public interface Predicate<T> {
		boolean test(T t);
	}

	public interface OnRemoval<T> {
		void removed(T t);
	}

	/**
	 * Retire et renvoie le premier element qui satisfait p, ou null.
	 */
	public static <T> T removeFirst(List<T> list, Predicate<? super T> p) {
		for (Iterator<T> it = list.iterator(); it.hasNext();) {
			T t = it.next();
			if (p.test(t)) {
				it.remove();
				return t;
			}
		}
		return null;
	}

	/**
	 * Retire chaque element qui satisfait p, et le passe a cb.
	 */
	public static <T> void removeIf(List<T> list, Predicate<? super T> p, OnRemoval<? super T> cb) {
		for (Iterator<T> it = list.iterator(); it.hasNext();) {
			T t = it.next();
			if (p.test(t)) {
				it.remove();
				cb.removed(t);
			}
		}
	}
}
