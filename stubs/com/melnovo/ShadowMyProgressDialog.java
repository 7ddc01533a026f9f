package com.melnovo;

import com.melnovo.stub.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProgressDialog;

/**
 * Stands in for the native engine (absent): MyProgressDialog's native, the user's cancel.
 */
@Implements(MyProgressDialog.class)
public class ShadowMyProgressDialog extends ShadowProgressDialog {
	@Implementation
	protected void jniSetResetBackControlFields(long nativeHandle, int flags, int value, int fieldId) {
		Engine.progressCancelled = true;
	}
}
