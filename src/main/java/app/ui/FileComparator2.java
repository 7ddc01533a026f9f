/*
 * Orders Files so that directories come before other entries, and within each group by
 * File.compareTo, which compares abstract pathnames.
 */
package app.ui;

import java.io.File;
import java.util.Comparator;

final class FileComparator2 implements Comparator
{
   FileComparator2 (FileChooserActivity parent)
   {
      this.parent = parent;
   }

   public final int compare (Object lhs, Object rhs)
   {
      final File first = (File) lhs;
      final File second = (File) rhs;

      if (first.isDirectory () && !second.isDirectory ())
         return -1;
      if (!first.isDirectory () && second.isDirectory ())
         return 1;

      // Both sides are of the same kind here, so the pathnames decide, e.g. /a/x sorts before
      // /a/y.
      return first.compareTo (second);
   }

   private FileChooserActivity parent;
}
