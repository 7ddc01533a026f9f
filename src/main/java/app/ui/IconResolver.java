package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class IconResolver {
	/**
	 * Id 0 has no entry in resourceMap, so it never resolves to a drawable.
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
	private static int[] resourceMap = {iconId1, 2131034126, iconId2, 2131034131, iconId3, 2131034116, iconId4, 2131034130,
			iconId5, 2131034120, iconId6, 2131034132, iconId7, 2131034127, iconId8, 2131034124, iconId9,
			2131034121, iconId10, 2131034115, iconId11, 2131034114, iconId12, 2131034113, iconId13, 2131034112,
			iconId14, 2131034117, iconId15, 2131034118, iconId16, 2131034125, iconId17, 2131034129,
			iconId18, 2131034119, iconId19, 2131034122, iconId20, 2131034123, iconId21, 2131034128};

	static final class CacheEntry {
		int variant;
		int iconKind;
		WeakReference<Drawable> drawableRef;
		int size;

		private CacheEntry() {}

		CacheEntry(byte b) {
			this();
		}
	}

	/**
	 * Entries hold weak references, so cached drawables can be collected; stale entries are
	 * dropped during lookup.
	 */
	private static ArrayList<CacheEntry> drawableCache = new ArrayList<>();
	private static SvgParser svgParser  = new SvgParser();

	public static Drawable loadDrawable(Context ctx, int iconKind, int resKindXXDP, int resKindXDP) {
		Drawable drawable = null;
		for (int i = 0; i < drawableCache.size(); i++) {
			CacheEntry cacheItem = drawableCache.get(i);
			// A hit needs the kind and both sizes to match.
			if (cacheItem.iconKind == iconKind && cacheItem.size == resKindXXDP && cacheItem.variant == resKindXDP) {
				drawable = cacheItem.drawableRef.get();
				if (drawable == null) {
					// the cached drawable was collected; drop the stale entry
					drawableCache.remove(i);
					// Removing at i shifts the later entries, so the scan stops here.
					break;
				}
			}
		}
		if (drawable == null) {
			// Keys sit at even indices: for example, pair 2 has its key at 4 and its resource at
			// 5.
			for (int i = 0; i < resourceMap.length / 2; i++) {
				if (resourceMap[i << 1] == iconKind) {
					// One parser is shared by all calls, so its fields are set before each render.
					SvgParser parser = svgParser;
					parser.fillColor = Color.BLACK;
					parser.size = resKindXXDP;
					svgParser.input = ctx.getResources().openRawResource(resourceMap[(i << 1) + 1]);
					Picture pic = svgParser.render().picture;
					SvgParser parser2 = svgParser;
					parser2.fillColor = Color.BLACK;
					parser2.size = resKindXDP;
					svgParser.input = ctx.getResources().openRawResource(resourceMap[(i << 1) + 1]);
					Picture picture = svgParser.render().picture;
					// Two renders of the same SVG, at the first size and at the second size, make
					// up one drawable.
					drawable = new PictureCache(pic, picture);
					CacheEntry cacheItem = new CacheEntry((byte)0);
					cacheItem.iconKind = iconKind;
					cacheItem.drawableRef = new WeakReference<>(drawable);
					cacheItem.size = resKindXXDP;
					cacheItem.variant = resKindXDP;
					drawableCache.add(cacheItem);
					return drawable;
				}
			}
			// Unknown kinds return null and are never cached.
			return drawable;
		}
		return drawable;
	}
}
