/*
 * Builds the list of interface languages offered for selection from two parallel string-array
 * resources of codes and display names. It keeps only codes that match an Lng constant. init must
 * run before getEntries or getValues, which return names and codes in the same order, so index i
 * of one belongs to index i of the other.
 */
package sk.renvavia.profiler;

import android.content.Context;

import java.util.Arrays;
import java.util.EnumSet;

public class Language {
	private static String[] codes;
	private static String[] names;
	private static LanguageEntry[] arr;
	private static boolean mInited = false;

	public static void init(Context ctx) {
		codes = ctx.getResources().getStringArray(R.array.localization_values);
		names = ctx.getResources().getStringArray(R.array.localizations_names);
		// The array has one slot per Lng constant, not per resource entry.
		arr = new LanguageEntry[Lng.values().length];
		int a = 0;
		for (int i = 0; i < codes.length; i++) {
			if (Lng.isValid(codes[i])) {
				arr[a++] = new LanguageEntry(codes[i], names[i]);
			}
		}
		// Sorting starts at index 1, so the first matched entry keeps its resource position at the
		// top and the rest follow alphabetically by name.
		Arrays.sort(arr, 1, arr.length);
		mInited = true;
	}

	public static String[] getEntries() {
		String[] ret = new String[arr.length];
		for (int i = 0; i < arr.length; i++)
			ret[i] = arr[i].name;
		return ret;
	}

	public static String[] getValues() {
		String[] ret = new String[arr.length];
		for (int i = 0; i < arr.length; i++)
			ret[i] = arr[i].code;
		return ret;
	}

	private static class LanguageEntry implements Comparable<LanguageEntry> {
		String code;
		String name;

		LanguageEntry(String c, String n) {
			code = c;
			name = n;
		}

		@Override
		public int compareTo(LanguageEntry o) {
			// Ordering uses case-sensitive String comparison of display names.
			return name.compareTo(o.name);
		}
	}

	private enum Lng {
		DEFAULT, EN, SK, DE, NL, IT, TR, SR, RU, BS, PL, CS, ES, FR, HU, PT, DA, HE;

		/**
		 * Check if entry exist. Check is case insensitive
		 * 
		 * @param item
		 */
		public static boolean isValid(String item) {
			// Matching is against constant names, so "en" and "EN" both match EN.
			for (Lng t : EnumSet.allOf(Lng.class)) {
				if (t.toString().equalsIgnoreCase(item)) {
					return true;
				}
			}
			return false;
		}
	}
}
