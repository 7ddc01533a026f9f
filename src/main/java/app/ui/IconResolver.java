/*
 * Turns an icon kind and two colours into a drawable rendered from a raw SVG resource, caching the
 * results. loadDrawable first scans cache entries matched on kind, colour and pressed colour and
 * held by weak references. On a miss it finds the kind in resourceMap, renders the SVG once per
 * colour with the one static SvgParser, and wraps both pictures in a PictureCache. All state is
 * static and shared between calls.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;

import com.melnovo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class IconResolver {
	/**
	 * Kind 0 has no pair in resourceMap, so loadDrawable returns null for it.
	 */
	public static int iconId0 = 0;
	private static int iconId1 = 1;
	private static int iconId2 = 2;
	private static int iconId3 = 3;
	private static int iconId4 = 4;
	private static int iconId5 = 5;
	private static int iconId6 = 6;
	private static int iconId7 = 7;
	private static int iconId8 = 8;
	private static int iconId9 = 9;
	private static int iconId10 = 10;
	private static int iconId11 = 11;
	private static int iconId12 = 12;
	private static int iconId13 = 13;
	private static int iconId14 = 14;
	private static int iconId15 = 15;
	private static int iconId16 = 16;
	private static int iconId17 = 17;
	private static int iconId18 = 18;
	private static int iconId19 = 19;
	private static int iconId20 = 20;
	private static int iconId21 = 21;
	// pairs of (icon id, raw SVG resource id)
	private static int[] resourceMap = {iconId1, R.raw.icon_1, iconId2, R.raw.icon_2, iconId3, R.raw.icon_3, iconId4, R.raw.icon_4,
			iconId5, R.raw.icon_5, iconId6, R.raw.icon_6, iconId7, R.raw.icon_7, iconId8, R.raw.icon_8, iconId9,
			R.raw.icon_9, iconId10, R.raw.icon_10, iconId11, R.raw.icon_11, iconId12, R.raw.icon_12, iconId13, R.raw.icon_13,
			iconId14, R.raw.icon_14, iconId15, R.raw.icon_15, iconId16, R.raw.icon_16, iconId17, R.raw.icon_17,
			iconId18, R.raw.icon_18, iconId19, R.raw.icon_19, iconId20, R.raw.icon_20, iconId21, R.raw.icon_21};

	/**
	 * The weak reference lets the drawable be collected once nothing else holds it. The entry
	 * stays in the list until a lookup finds it empty.
	 */
	static final class CacheEntry {
		int pressedColor;
		int iconKind;
		WeakReference<Drawable> drawableRef;
		int color;

		private CacheEntry() {}

		CacheEntry(byte b) {
			this();
		}
	}

	private static ArrayList<CacheEntry> drawableCache = new ArrayList<>();
	private static SvgParser svgParser  = new SvgParser();

	public static Drawable loadDrawable(Context ctx, int iconKind, int color, int pressedColor) {
		Drawable drawable = null;
		for (int i = 0; i < drawableCache.size(); i++) {
			CacheEntry cacheItem = drawableCache.get(i);
			// A hit needs the kind and both colours to match.
			if (cacheItem.iconKind == iconKind && cacheItem.color == color && cacheItem.pressedColor == pressedColor) {
				drawable = cacheItem.drawableRef.get();
				if (drawable == null) {
					// the cached drawable was collected; drop the stale entry
					drawableCache.remove(i);
					// Stopping here avoids indices shifted by the removal, so the remaining
					// entries are not examined.
					break;
				}
			}
		}
		if (drawable == null) {
			// resourceMap holds pairs: index i<<1 is a kind and (i<<1)+1 is its raw id. For
			// example, i = 2 reads positions 4 and 5, which are iconId3 and R.raw.icon_3.
			for (int i = 0; i < resourceMap.length / 2; i++) {
				if (resourceMap[i << 1] == iconKind) {
					// Every field is set again before each render, since the shared parser keeps
					// whatever the previous render left.
					svgParser.fillColor = Color.BLACK;
					svgParser.replacementColor = color;
					svgParser.input = ctx.getResources().openRawResource(resourceMap[(i << 1) + 1]);
					Picture normalPicture = svgParser.render().picture;
					svgParser.fillColor = Color.BLACK;
					svgParser.replacementColor = pressedColor;
					// Each render gets its own freshly opened stream.
					svgParser.input = ctx.getResources().openRawResource(resourceMap[(i << 1) + 1]);
					Picture pressedPicture = svgParser.render().picture;
					// Two renders of the same SVG, in the normal colour and in the pressed colour,
					// make up one drawable.
					drawable = new PictureCache(normalPicture, pressedPicture);
					CacheEntry cacheItem = new CacheEntry((byte)0);
					cacheItem.iconKind = iconKind;
					cacheItem.drawableRef = new WeakReference<>(drawable);
					cacheItem.color = color;
					cacheItem.pressedColor = pressedColor;
					drawableCache.add(cacheItem);
					return drawable;
				}
			}
			// An unknown kind returns null and adds nothing to the cache.
			return drawable;
		}
		return drawable;
	}
}
