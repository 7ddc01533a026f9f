/*
 * Stateless static helpers for Android UI code: unit conversions, reading and applying locales,
 * colour channel swaps, file name, path and size strings, label shortening, a case-insensitive
 * file check and fixed-point number formatting. The only shared state is the constant powersOfTen
 * table, which only appendDouble reads.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.ScrollView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

public final class UiUtils {
    /**
     * Entry i holds 10^i for i from 0 to 18; 10^18 is the largest power of ten that fits in a
     * long, so appendDouble allows at most 18 decimal digits.
     */
    private static final long[] powersOfTen = new long[]{ 1,10,100,1000,10000,100000,1000000,10000000,100000000,1000000000,10000000000l,
    		100000000000l,1000000000000l,10000000000000l,100000000000000l,1000000000000000l,10000000000000000l,100000000000000000l,1000000000000000000l};
    
    public static int ptToPx(Context context, float pt) {
        Resources res = context.getResources();
        // density * 160 is the screen's dots per inch and a point is 1/72 inch, so at density 2
        // (320 dpi) 9 pt gives 9 * 320 / 72 = 40 px; adding 0.5 before the cast rounds positive
        // values to the nearest pixel.
        float px = pt * (res.getDisplayMetrics().density * 160f) / 72f;
        return (int) (px + 0.5f);
    }
    
    public static float dipToPxFloat(Context context, float dip) {
        return dip * context.getResources().getDisplayMetrics().density;
    }
    
    public static int dipToPx(Context context, float dip) {
        // The cast truncates, so 1.5 dp at density 1.5 (2.25 px) gives 2.
        return (int) dipToPxFloat(context, dip);
    }
    
    /**
     * @return
     * current uptime in milliseconds, truncated to int,
     * so the value wraps after about 24 days.
     */
    public static int getUptimeMillis() {
        return (int)SystemClock.uptimeMillis();
    }
    
    public static void setHomeAsUpEnabled(Activity a, boolean enabled) {
    	try {
    		a.getActionBar().setDisplayHomeAsUpEnabled(enabled);
    	} catch (NoSuchMethodError e) {
    	}
    }
   
    public static Locale getSystemLocale() {
    	Configuration c = Resources.getSystem().getConfiguration();
    	// Before Android N the configuration has a single locale field; from N on getLocales()
    	// returns a list whose first entry is the primary locale.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return c.locale;
    	} else {
    		return c.getLocales().get(0);
    	}
    }
    
    public static void setLocale(ContextWrapper context, Locale locale) {
        Resources r = context.getResources();
        Configuration c = r.getConfiguration();
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            c.locale = locale;
    	} else {
    		c.setLocale(locale);
    	}
        // Pushes the changed configuration back into the resources, so later lookups through this
        // context use the new locale.
        r.updateConfiguration(c, r.getDisplayMetrics());
    }
    
    public static int swapRedBlueChannels(int rgb) {
        int r = ((rgb >> 16) & 0xff);
        // Trades the low and high colour bytes and keeps the middle one, e.g. 0x11223344 becomes
        // 0x00443322; the top (alpha) byte is always cleared.
        return (rgb & 0xff00) | (r & 0x00ff) | ((rgb & 0xff) << 16);
    }

    public static int swapRedBlueOpaque(int rgb) {
    	// Sets the alpha byte to 0xff, so the swapped colour is fully opaque.
    	return swapRedBlueChannels(rgb) | 0xff000000;
    }
    
    public static String baseName(String fileName) {
    	// Drops the directory part and then the last extension, e.g. "dir/a.tar.gz" gives "a.tar";
    	// ".profile" gives an empty string.
    	int lastSlash = fileName.lastIndexOf(System.getProperty("file.separator"));
    	if (lastSlash != -1) {
    		fileName = fileName.substring(lastSlash+1);
    	}
    	final int lastDot = fileName.lastIndexOf(".");
    	if (lastDot == -1) {
    		return fileName;
    	}
    	return fileName.substring(0, lastDot);
    }    
    
    public static String formatFileSize(long fileSize) {
        if (fileSize <= 0) {
            return "0";
        }

        String[] units = new String[]{ "B", "KB", "MB", "GB", "TB" };
        // The exponent is floor(log base 1024 of the size), e.g. 1536 gives 1, so 1536 / 1024
        // prints "1.5 KB"; sizes of 0 or less return "0" with no unit.
        int unitIndex = (int) (Math.log10(fileSize) / Math.log10(1024.0));

        return new DecimalFormat("#,##0.#").format(fileSize / Math.pow(1024.0, unitIndex)) + " " + units[unitIndex];
    }    
    
    public static String ellipsize(String label) {
    	String shortened = label;
    	// Narrow characters count half, e.g. "ill" has 3 characters, all narrow, so it counts as 3
    	// - 3/2 = 2.
    	int effectiveLength = label.length() - label.replaceAll("[^iIl1\\.,']", "").length()/2;

    	if (effectiveLength > 32) {
    		// Looks for a space at or before index 29, so the cut text plus "..." fits within 32.
    		int space = label.lastIndexOf(' ', 32 - 3);
    		if (space == -1) {
    			// With no such space, the label is hard cut at 29 characters.
    			shortened = label.substring(0, 32-3) + "...";
    			
    		} else {
    			int end;
    			// extend word by word until the next word would reach the limit
    			do {
    				end = space;
    				space = label.indexOf(' ', end+1);
    				if (space == -1) {
    					space = label.length();
    				}
			    	shortened = label.substring(0, space) + "...";
			    	effectiveLength = shortened.length() - shortened.replaceAll("[^iIl1\\.,']", "").length()/2;
    			} while (effectiveLength < 32);
    			
    			shortened = label.substring(0, end) + "...";
    		}
    	}
    	return shortened;
    }
    
    public static String joinPath(String base, String name) {
        String sep = System.getProperty("file.separator");
        // Falls back to "/" when the separator property is not set.
        if (sep == null) {
            sep = "/";
        }
    	String path;
        // Avoids a doubled separator when base already ends with one.
        if (base.endsWith(sep)) {
            path = base + name;
        } else {
            path = base + sep + name;
        }
    	return path;
    }
    
    public static void notifyMediaMounted(ContextWrapper context) {
        try {
            // Any failure while sending the broadcast is swallowed, so callers never see it.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        } catch (Exception ex) {
            // ignore
        }
    }
    
    /**
     * @param file
     * @return
     * true if file or any variant differing only in case exists
     */
    public static boolean existsIgnoreCase(File file) {
    	// An exact match is checked first; otherwise the parent directory listing is scanned. The
    	// result is false when there is no parent, the parent is missing, or listFiles returns
    	// null because the parent is not a directory or cannot be read.
    	if (file.exists()) {
    		return true;
    	}
    	String dirName = file.getParent();
    	if (dirName == null) {
    		return false;
    	}
    	File dirFile = new File(dirName);
    	if (!dirFile.exists()) {
    		return false;
    	}
    	String name = file.getName();
    	if (name == null) {
    		return false;
    	}
    	File[] entries = dirFile.listFiles();
    	if (entries == null) {
    		return false;
    	}
    	for (File entry : entries) {
    		if (entry.getName().compareToIgnoreCase(name) == 0) {
    			return true;
    		}
    	}    	
    	return false;
    }
    
    public static void appendDouble(StringBuffer out, double value, int decimalDigits) {
        if (Double.isNaN(value)) {
            out.append("NaN");
            return;
        } else if (Double.isInfinite(value)) {
            out.append("Inf");
            return;
        }
        // The sign is written up front and the value made positive, so the +0.5 below rounds half
        // away from zero and the fraction stays non-negative.
        if (value < 0) {
            out.append('-');
            value = -value;
        }
        // Keeps decimalDigits within 0..18, the range of the table.
        if (decimalDigits >= powersOfTen.length) {
        	decimalDigits = powersOfTen.length - 1;
        } else if (decimalDigits < 0) {
        	decimalDigits = 0;
        }
        final long factor = powersOfTen[decimalDigits];
    	// E.g. 3.14159 with 2 digits: 100 * 3.14159 + 0.5 = 314.659, so scaled is 314, which
    	// prints "3" and then fraction 14.
    	final long scaled = (long) (factor * value + 0.5);
		out.append(scaled / factor);
    	if (decimalDigits > 0) {
    		out.append('.');
    		long frac = scaled % factor;
    		int exp = decimalDigits-1;
    		// Writes the fraction's leading zeros, e.g. 2.05 with 2 digits gives scaled 205 and
    		// frac 5; 5 < 10 adds one '0', so the output is "2.05".
    		while (exp > 0 && frac < powersOfTen[exp] && exp <powersOfTen.length) {
    			out.append('0');
    			--exp;
    		}
    		out.append(frac);
    	}
    }
    
    public static Rect getButtonRectInScroll(ScrollView scrollView, Button button) {
    	Rect rect = new Rect();
    	// The drawing rect is in the button's own coordinates; converting it gives the rect in
    	// scrollView's coordinates, and the button must be a descendant of scrollView.
    	button.getDrawingRect(rect);
    	scrollView.offsetDescendantRectToMyCoords(button, rect);
    	return rect;
    }
}
