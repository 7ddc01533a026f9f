/*
 * List adapter for a file chooser that shows one checkable row per File and keeps a list of
 * checked absolute paths. getView builds or reuses a CheckableFileRow, fills in name and size,
 * restores its checked state from checkedPaths, and registers the adapter as the row's check
 * listener with the path as tag. onItemCheckedChanged then adds or removes that path and tells the
 * listener activity, and clearSelection empties the list. files, textSizePx and listener are
 * package fields assigned from outside.
 */
package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;

public final class FileListAdapter extends BaseAdapter implements CheckableFileRow.RowCheckListener {
    /**
     * normalColor fills rows at rest and activeColor fills them when pressed or focused;
     * inactiveColor and disabledColor are the text colors used by createTextColors.
     */
    int normalColor, disabledColor, activeColor, inactiveColor;
    /**
     * Applied only when a row is first created, so later changes do not reach recycled rows.
     */
    float textSizePx;
    FileChooserActivity listener;

    interface SelectionListener {
        void onCheckedPathsChanged();
    }

    private FileChooserActivity host;
    private ColorStateList textColors;
    /**
     * Null counts as an empty list: getCount returns 0.
     */
    java.io.File[] files;
    /**
     * Absolute paths of checked rows, created on the first check change; onItemCheckedChanged
     * never adds a path twice.
     */
    ArrayList<String> checkedPaths;

    FileListAdapter(FileChooserActivity activity) {
        normalColor = Color.rgb(233, 233, 233);
        disabledColor = Color.DKGRAY;
        activeColor = Color.rgb(0, 38, 154);
        inactiveColor = Color.rgb(233, 233, 233);

        host = activity;
    }

    /**
     * Must run before rows are created to take effect, since getView applies textColors only to
     * new rows and only when it is not null. Enabled rows that are pressed or focused get
     * inactiveColor text and all others get disabledColor; the first matching state set wins, so
     * the empty catch-all comes last.
     */
    final void createTextColors() {
        textColors = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
                new int[]{android.R.attr.state_enabled, android.R.attr.state_focused},
                new int[]{android.R.attr.state_enabled},
                new int[]{}
        }, new int[]{
                inactiveColor,
                inactiveColor,
                disabledColor,
                disabledColor
        });
    }

    /**
     * A new selector is built for each row, since one Drawable instance tracks a single view's
     * state and bounds. Enabled rows that are pressed or focused show activeColor and all others
     * show normalColor; the empty state set stays last because the first match is used.
     */
    private StateListDrawable createBackground() {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, new ColorDrawable(activeColor));
        selector.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, new ColorDrawable(activeColor));
        selector.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(normalColor));
        selector.addState(new int[]{}, new ColorDrawable(normalColor));
        return selector;
    }

    /**
     * Does nothing when there is no selection, so the list is redrawn and the listener told only
     * on a real change.
     */
    public final void clearSelection() {
        if (checkedPaths != null && checkedPaths.size() > 0) {
            checkedPaths.clear();
            notifyDataSetChanged();
            if (listener != null)
                listener.onCheckedPathsChanged();
        }
    }

    @Override
    public final int getCount() {
        return files == null? 0 : files.length;
    }

    @Override
    public final Object getItem(int position) {
        return files == null? null : files[position];
    }

    @Override
    public final long getItemId(int position) {
        // Ids are position plus 100, so position 0 gives 100; they follow the position, not the
        // file.
        return position + 100;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the background, text colors and size from its creation; only
        // content, checked state, listener and tag are reset below.
        CheckableFileRow view = (CheckableFileRow) convertView;
        String itemName;

        if (view == null) {
            view = new CheckableFileRow(host);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                view.setBackgroundDrawable(createBackground());
            else
                view.setBackground(createBackground());
            if (textColors != null)
                view.setTextColors(textColors);
            view.setTextSizePx(textSizePx);
        }

        // Relies on files being non-null, which holds whenever getCount returned a positive count.
        final File file = files[position];
        itemName = file.getName();
        if (file.isFile())
            view.setFileInfo(host, itemName, UiUtils.formatFileSize(file.length()), false);
        else if (file.isDirectory())
            view.setFileInfo(host, itemName, "", true);

        view.setCheckable(true);
        final String filePath = file.getAbsolutePath();
        boolean checked = false;
        // Linear scan with exact string comparison, so every row shown costs one pass over the
        // checked paths.
        if (checkedPaths != null)
            for (final String path: checkedPaths) {
                if (path.compareTo(filePath) == 0) {
                    checked = true;
                    break;
                }
            }
        view.setChecked(checked, false);

        view.setOnCheckedChangeListener(this);
        // The tag carries this row's current path, which onItemCheckedChanged reads back, so it
        // has to be reset on every reuse.
        view.setTag(filePath);

        return view;
    }

    @Override
    public final void onItemCheckedChanged(CheckableFileRow row, boolean isChecked) {
        final String path = (String) row.getTag();

        // Created on first use; getView and clearSelection both handle a null list.
        if (null == checkedPaths)
            checkedPaths = new ArrayList<String>();

        // A check adds the path only when it is absent, and the listener hears only of real
        // additions.
        if (isChecked) {
            boolean found = false;

            for (final String p: checkedPaths)
                if (p.compareTo(path) == 0) {
                    found = true;
                    break;
                }

            if (!found) {
                checkedPaths.add(path);
                if (listener != null)
                    listener.onCheckedPathsChanged();
            }
        }
        else {
            for (final String p: checkedPaths)
                if (p.compareTo(path) == 0) {
                    // The loop breaks right after remove, because continuing a for-each over a
                    // list it has just modified would throw ConcurrentModificationException.
                    checkedPaths.remove(p);
                    if (listener != null)
                        listener.onCheckedPathsChanged();
                    break;
                }
        }
    }
}
