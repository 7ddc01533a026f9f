package com.melnovo;

import com.melnovo.stub.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native engine (absent): the rows of the name/value box's list.
 */
@Implements(className = "com.melnovo.NameValueBox$StringLookupAdapter")
public class ShadowStringLookupAdapter {
	@Implementation
	protected String jniLookupStringLocalized(long callbackHandle, long lookupHandle, int index) {
		return Engine.row(index);
	}
}
