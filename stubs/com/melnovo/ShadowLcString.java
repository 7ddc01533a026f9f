package com.melnovo;

import com.melnovo.stub.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native engine (absent): LcString's natives, the engine's texts.
 */
@Implements(LcString.class)
public class ShadowLcString {
	@Implementation
	protected static void setDefaultLanguageNative(int languageId) {
		Engine.language = languageId;
	}

	@Implementation
	protected static String getLocalized(long lcstring) {
		return Engine.textOf(lcstring);
	}
}
