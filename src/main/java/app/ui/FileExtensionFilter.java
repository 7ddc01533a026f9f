/*
 * Decides which entries a file chooser lists: hidden entries are rejected, directories pass, and
 * regular files pass when the filter has no patterns or the lowercased name matches one of them.
 */
package app.ui;

import java.io.File;
import java.io.FilenameFilter;

final class FileExtensionFilter implements FilenameFilter
{
   FileExtensionFilter (FileChooserActivity parent, String separator,
      FileFilter filter)
   {
      this.parent = parent;
      this.separator = separator;
      this.filter = filter;
   }

   public final boolean accept (File directory, String fileName)
   {
      boolean isFileTypeSelected = false;

      // The full path is rebuilt with the given separator so the hidden, file and directory checks
      // test the entry itself.
      File file = new File (directory + separator + fileName);
      if (!file.isHidden ())
         if (file.isFile ())
         {
            // A null filter or null pattern array counts as zero patterns, which accepts every
            // visible file.
            final int numPatterns = filter != null
               && filter.patterns != null ? filter.patterns.length : 0;

            if (numPatterns > 0)
            {
               String lowerCaseName = fileName.toLowerCase ();
               // Stops at the first match; String.matches needs the whole name to match, so
               // ".*\.txt" accepts "NOTES.TXT" after lowercasing, but "txt" alone does not.
               for (int i = 0; i < numPatterns && !isFileTypeSelected; i++)
                  isFileTypeSelected = lowerCaseName.matches (filter.patterns[i]);
            }
            else
               isFileTypeSelected = true;
         }
         else
         {
            // An entry that is neither a file nor a directory, such as a path that no longer
            // exists, is rejected.
            if (file.isDirectory ())
               isFileTypeSelected = true;
         }

      return isFileTypeSelected;
   }

   private FileChooserActivity parent;
   private final String separator;
   private final FileFilter filter;
}
