/*
 * Holds one string per language slot, seven slots in all, and maps a Locale to the language index
 * that is shared statically and passed to native code. setDefaultLocale matches the locale's
 * language code by prefix against the table and falls back to index 0 when nothing matches.
 * Instances are filled with one text, or from a native handle, and travel through a Parcel as a
 * string array.
 */
package com.melnovo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import app.ui.LcStringCreator;

/**
 * Entity for working with text in multiple languages
 */
public class LcString implements Parcelable {

	/**
	 * Its length matches the seven indices in the languages table; the Parcel constructor reads
	 * into this preallocated array.
	 */
	public String[] mLang = new String[7];
	public static int currentLanguage = 0;

	private static native void setDefaultLanguageNative(int languageId);

	private final static LanguageEntry[] languages = {
		new LanguageEntry("en", 0),
		new LanguageEntry("ru", 1),
		new LanguageEntry("es", 2),
		new LanguageEntry("fr", 3),
		new LanguageEntry("de", 4),
		new LanguageEntry("zh", 5),
		new LanguageEntry("ja", 6),
	};

	static final class LanguageEntry {
		final String code;
		final int index;

		LanguageEntry(String code, int index) {
			this.code = code;
			this.index = index;
		}
	}

	public static void setDefaultLocale(Locale locale) {
		final String lang = locale.getLanguage();
		// Stays 0 when no entry matches: "zh" gives 5, while "pt" gives 0.
		int idx = 0;
		for (LanguageEntry le : languages) {
			if (lang.startsWith(le.code)) {
				idx = le.index;
				break;
			}
		}
		currentLanguage = idx;
		setDefaultLanguageNative(idx);
	}

	public LcString() { }

	public LcString(String s) {
		for (int i = 0; i < mLang.length; i++)
			mLang[i] = s;
	}

	public LcString(Parcel in) {
		in.readStringArray(mLang);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static native String getLocalized(long lcstring);

	public static LcString ofLocalized(long lcstring) {
		final LcString result = new LcString();
		// getLocalized takes no language argument, so all seven slots get the same text.
		for (int i = 0; i <= 6; i++) result.mLang[i] = getLocalized(lcstring);
		return result;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(mLang);
	}

	public static final Parcelable.Creator<LcString> CREATOR = new LcStringCreator();

}
