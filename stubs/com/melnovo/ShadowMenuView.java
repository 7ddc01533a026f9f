/*
 * Passes MenuView's native menu queries, with their menu pointer and item index, straight to the
 * stub Engine.
 */
package com.melnovo;

import com.melnovo.stub.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAbsListView;

/**
 * Stands in for the native engine (absent): MenuView's natives, the engine's menus.
 */
@Implements(MenuView.class)
public class ShadowMenuView extends ShadowAbsListView {
	@Implementation
	protected static int jniGetItemCount(long menuPointer) {
		return Engine.itemCount(menuPointer);
	}

	@Implementation
	protected static long jniGetItemLcText(long menuPointer, int itemIndex) {
		return Engine.itemText(menuPointer, itemIndex);
	}

	@Implementation
	protected static int jniGetItemIconId(long menuPointer, int itemIndex) {
		return Engine.itemIcon(menuPointer, itemIndex);
	}

	@Implementation
	protected static long jniGetLcTitle(long menuPointer) {
		return Engine.title(menuPointer);
	}

	@Implementation
	protected static boolean jniIsAutoSelectSingleItem(long menuPointer) {
		return Engine.autoSelect(menuPointer);
	}
}
