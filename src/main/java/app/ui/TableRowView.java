/*
 * Row view that shows one DataModel item as text cells. The first cell, behind a check box for
 * selectable items, goes in a left group that takes the spare width; the other cells go in a right
 * group sized to content. setItem rebuilds every child and registers the row as the item's
 * listener. Style setters store a value and call scheduleRefresh, which replays the accumulated
 * refresh bits over every cell through refreshCell, unless updating is set; flushPending then
 * applies them later. Refresh bits: 0x1 style, 0x2 text, 0x4 background, 0x8 check state, 0x10
 * width. Item flags: 0x1 selectable, 0x2 selected, 0x4 header.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public final class TableRowView
        extends LinearLayout
        implements CompoundButton.OnCheckedChangeListener, DataModel.ChangeListener
{
    /**
     * Cell type used for every column; its onMeasure simply calls TextView's.
     */
    public static final class CellView
            extends TextView
    {
        public CellView( Context context )
        {
            super( context );
        }

        @Override
        protected final void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
        {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        }
    }

    /**
     * The returned value, not the user's tap, decides the box's final checked state; see
     * onCheckedChanged.
     */
    interface CheckListener
    {
        public boolean onCheckChanged( TableRowView view, boolean isChecked );
    }

    /* - */
    private DataModel        item;
    private int              index;
    /**
     * One CellView per item column, in column order; refreshCell finds cells by column index.
     */
    private ArrayList<CellView> cells;
    private LinearLayout     leftColumn;
    private LinearLayout     rightColumn;
    private Drawable         backgroundDrawable;
    private int              headerBkColor;
    private int              headerTextColor;
    /**
     * Per-column widths passed to LayoutParams, in pixels or as layout constants; columns past the
     * end of the array wrap their content.
     */
    private int[]            columnWidths;
    private float            textSize;
    private ColorStateList   textColor;
    private ColorStateList   valueColor;
    private int              textPadding;
    private boolean          valueBold;
    /**
     * While true, scheduleRefresh only collects bits in pendingFlags; flushPending clears it and
     * applies them.
     */
    boolean                  updating;
    private int              pendingFlags;
    /* Check-box */
    private CheckBox         checkBox;
    private CheckListener    checkListener;

    /* */
    public TableRowView( Context ctx, AttributeSet attrs )
    {
        // Defaults: white header text on a red background, 12 pt text and 3 dip padding, both
        // converted to pixels.
        super( ctx, attrs );
        this.cells = new ArrayList<CellView>();
        this.headerTextColor = Color.WHITE;
        this.headerBkColor = Color.RED;
        /* - */
        this.setOrientation( LinearLayout.HORIZONTAL );
        this.textSize = UiUtils.ptToPx( ctx, 12 );
        this.textPadding = UiUtils.dipToPx( ctx, 3 );
    }

    public TableRowView( Context ctx )
    {
        this( ctx, null );
    }

    /* Refresh all with requested mask */
    private void refreshCell( int index, int refresh )
    {
        /* - */
        if ( this.item == null )
            return;
        // index must be below cells.size(). The cells exist only after setItem with a non-null
        // item.
        CellView cv = this.cells.get( index );
        boolean layout = false;
        boolean invalidate = false;
        int w;
        /* Column widths may have been changed so layout needs to be
         * recomputed. */
        if ( ( refresh & 0x10 ) != 0 )
        {
            // Example: widths {120, 80} and index 2 fall back to WRAP_CONTENT.
            if ( this.columnWidths != null && this.columnWidths.length > index )
            {
                w = this.columnWidths[ index ];
            }
            else
            { // Best fit
                w = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
            /* - */
            cv.setLayoutParams( new LinearLayout.LayoutParams( w, LinearLayout.LayoutParams.WRAP_CONTENT ) );
            layout = invalidate = true;
        }
        /* Font size, typeface, colors or padding may have been changed. Ensure it matches current
         * state. */
        if ( ( refresh & 0x1 ) != 0 )
        {
            cv.setTextSize( TypedValue.COMPLEX_UNIT_PX, this.textSize );
            // The value column from getValueColumn gets valueColor, and bold when valueBold is
            // set. A header row overrides both with headerTextColor and bold. When the chosen
            // color list is null, the cell keeps the color it already had.
            boolean isValue = this.item.getValueColumn() == index;
            boolean isHeader = ( this.item.getFlags() & 0x4 ) != 0;
            // Bold for table headers
            boolean isBold = isHeader || isValue && this.valueBold;
            cv.setTypeface( null, isBold ? Typeface.BOLD : Typeface.NORMAL );
            // Table header
            if ( isHeader )
            {
                cv.setTextColor( this.headerTextColor );
            }
            // Current parameter
            else if ( isValue && this.valueColor != null )
            {
                cv.setTextColor( this.valueColor );
            }
            // Parameter
            else if ( this.textColor != null )
            {
                cv.setTextColor( this.textColor );
            }
            cv.setPadding( this.textPadding,
                           this.textPadding,
                           this.textPadding,
                           this.textPadding );
            layout = invalidate = true;
        }
        /* New text may have been set */
        if ( ( refresh & 0x2 ) != 0 )
        {
            cv.setText( this.item.getText( index ) );
            invalidate = true;
        }
        /* Selection state was changed */
        if ( ( refresh & 0x8 ) != 0 && this.checkBox != null )
        {
            // Mirrors item flag 0x2. If the state changes, setChecked fires onCheckedChanged,
            // which asks the listener again and may change the box.
            boolean checked = ( this.item.getFlags() & 0x2 ) != 0;
            this.checkBox.setChecked( checked );
        }
        /* Invalidate */
        if ( invalidate )
            cv.invalidate();
        // A change of width, size or padding needs requestLayout; a text-only change just redraws.
        if ( layout )
            cv.requestLayout();
    }

    /* Refresh background */
    private void refreshBackground()
    {
        // With no item the drawable is used; header items get the solid header color.
        boolean headerStyle = ( this.item == null ) ? false : ( this.item.getFlags() & 0x4 ) != 0;
        if ( headerStyle )
            super.setBackgroundColor( this.headerBkColor );
        else
            super.setBackgroundDrawable( this.backgroundDrawable );
    }

    /* -- Public interface -- */
    /* Set current item and register observer */
    public final void setItem( DataModel item )
    {
        // Setting the same item again neither rebuilds the row nor registers the listener twice.
        if ( this.item == item )
            return;
        /* - */
        if ( this.item != null )
        {
            // Unregistering from the old item stops its changes from refreshing this row.
            this.item.removeListener( this );
        }
        // Every child and cell is dropped, and new groups are built from scratch.
        this.removeAllViews();
        this.cells.clear();
        this.item = item;
        // A header item takes the header color, any other item the drawable.
        this.refreshBackground();
        if ( this.item != null )
        {
            int count = this.item.getItemCount();
            int aligns;
            boolean selectable = ( this.item.getFlags() & 0x1 ) != 0;
            boolean selected = ( this.item.getFlags() & 0x2 ) != 0;
            /* Create columns */
            this.leftColumn = new LinearLayout( this.getContext() );
            this.leftColumn.setOrientation( LinearLayout.HORIZONTAL );
            this.rightColumn = new LinearLayout( this.getContext() );
            this.rightColumn.setOrientation( LinearLayout.HORIZONTAL );
            /* Create check-box */
            if ( selectable )
            {
                // The box is created once and reused for later items, taken out of the old left
                // group first. Its state is set again by the initial refresh.
                if ( this.checkBox == null )
                {
                    this.checkBox = new CheckBox( this.getContext() );
                    // The state is set before the listener is attached, so this first setChecked
                    // does not call onCheckedChanged.
                    this.checkBox.setChecked( selected );
                    this.checkBox.setOnCheckedChangeListener( this );
                }
                else
                {
                    ( (LinearLayout) this.checkBox.getParent() ).removeView( this.checkBox );
                }
                this.leftColumn.addView( this.checkBox, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
            }
            /* Create cells */
            int w;
            for ( int i = 0; i < count; ++i )
            {
                CellView cell = new CellView( this.getContext() );
                if ( this.columnWidths != null && this.columnWidths.length > i )
                {
                    w = this.columnWidths[ i ];
                }
                else
                {
                    w = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
                aligns = Gravity.LEFT;
                // Alignment code 1 is right, 2 is centered, and any other value is left; every
                // cell is also vertically centered.
                switch ( this.item.getAlignment( i ) )
                {
                    case 1:
                        aligns = Gravity.RIGHT;
                        break;
                    case 2:
                        aligns = Gravity.CENTER_HORIZONTAL;
                        break;
                }
                cell.setGravity( aligns | Gravity.CENTER_VERTICAL );
                // Append to columns ( the markup of column index used ) */
                if ( i == 0 )
                {
                    // Column 0 goes into the left group after the check box; every later column
                    // goes into the right group.
                    this.leftColumn.addView( cell, w, LinearLayout.LayoutParams.WRAP_CONTENT );
                }
                else
                {
                    this.rightColumn.addView( cell, w, LinearLayout.LayoutParams.WRAP_CONTENT );
                }
                this.cells.add( cell );
            }
            /* Initial update */
            for ( int i = 0; i < count; ++i )
            {
                // Width is left out because the layout params were set when the cells were added.
                this.refreshCell( i, 0x8 | 0x2 | 0x1 );
            }
            /* Final build */
            this.addView( this.leftColumn, new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f ) );
            // With weight 1 the left group fills the leftover width; with weight 0 the right group
            // keeps its natural size.
            this.addView( this.rightColumn, new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0 ) );
            /* Observe */
            this.item.addListener( this );
        }
    }
    /* Set custom widths */
    public final void setColumnWidths( int[] widths )
    {
        // Equal contents skip the work. The array is cloned, so later changes by the caller do not
        // reach the row. widths must not be null, or clone throws.
        if ( this.columnWidths != null && Arrays.equals( this.columnWidths, widths ) )
            return;
        this.columnWidths = widths.clone();
        if ( this.item != null )
        {
            int count = this.item.getItemCount();
            for ( int i = 0; i < count; ++i )
            {
                // Only layout params are replaced; text and style stay as they are.
                this.refreshCell( i, 0x10 );
            }
        }
    }

    @Override
    public final void onLayout( boolean changed, int l, int t, int r, int b )
    {
        super.onLayout( changed, l, t, r, b );
    }
    // Forced update
    @Override
    public final void onDataChanged()
    {
        // Refreshes text and check state only; style and background keep their last values.
        for ( int i = 0; i < this.cells.size(); ++i )
        {
            this.refreshCell( i, 0x8 | 0x2 );
        }
    }
    /* Begin-end update logic */
    public final void flushPending()
    {
        this.updating = false;
        // Passing pendingFlags as the flags also lets a postponed 0x4 repaint the background.
        this.scheduleRefresh( this.pendingFlags );
    }
    /* Managing update events */
    private void scheduleRefresh( int flags )
    {
        // Bits accumulate, so several setter calls made during an update collapse into one pass.
        // Example: setTextSize then setBkColorHeader while updating leave pendingFlags at 0x5, and
        // flushPending then restyles every cell and repaints the background once.
        this.pendingFlags |= flags;
        /* Postpone updates */
        if ( this.updating )
            return;
        for ( int i = 0; i < this.cells.size(); ++i )
        {
            this.refreshCell( i, this.pendingFlags );
        }
        // Background
        if ( ( flags & 0x4 ) != 0 )
            this.refreshBackground();
        // Reset only after the bits are applied, so nothing is lost while updating.
        this.pendingFlags = 0;
    }
    /* --- Text size --- */
    public final void setTextSize( float size )
    {
        // Exact float comparison; an equal size causes no refresh.
        if ( size != this.textSize )
        {
            this.textSize = size;
            this.scheduleRefresh( 0x1 );
        }
    }
    /* --- Output text color --- */
    public final void setTextColor( ColorStateList textColor )
    {
        // Color lists are compared by reference, so an equal but distinct list still restyles
        // every cell.
        if ( textColor != this.textColor )
        {
            this.textColor = textColor;
            this.scheduleRefresh( 0x1 );
        }
    }
    /* --- Value text color --- */
    public final void setValueColor( ColorStateList valueColor )
    {
        if ( valueColor != this.valueColor )
        {
            this.valueColor = valueColor;
            this.scheduleRefresh( 0x1 );
        }
    }
    /* --- Text padding --- */
    public final void setTextPadding( int textPadding )
    {
        if ( textPadding != this.textPadding )
        {
            this.textPadding = textPadding;
            this.scheduleRefresh( 0x1 );
        }
    }
    /* --- Value text style --- */
    public final void setValueBoldText( boolean bold )
    {
        if ( bold != this.valueBold )
        {
            this.valueBold = bold;
            this.scheduleRefresh( 0x1 );
        }
    }
    /* --- Label index - unused --- */
    public final void setIndex( int index )
    {
        this.index = index;
    }
    /* --- Labels color --- */
    public final void setTextColorHeader( int color )
    {
        if ( this.headerTextColor != color )
        {
            this.headerTextColor = color;
            this.scheduleRefresh( 0x1 );
        }
    }
    /* --- Labels background --- */
    public final void setBkColorHeader( int color )
    {
        if ( this.headerBkColor != color )
        {
            this.headerBkColor = color;
            // The header background uses the background bit, not the cell style bit.
            this.scheduleRefresh( 0x4 );
        }
    }
    /* --- Rows background --- */
    public final void setBkColorDrawable( Drawable drawable )
    {
        if ( this.backgroundDrawable != drawable )
        {
            this.backgroundDrawable = drawable;
            this.scheduleRefresh( 0x4 );
        }
    }
    /* - */
    public final void setCheckboxCheckedChangeListener( CheckListener l )
    {
        // Null is allowed; every tap then leaves the box unchecked.
        this.checkListener = l;
    }
    /* - */
    @Override
    public final void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
    {
        // The tap's state goes to the listener and the box is forced to the listener's answer.
        // When the answer differs from the tap, setChecked fires this method again with the new
        // state, so the listener gets a second call.
        if ( buttonView == this.checkBox )
        {
            boolean result = false;
            if ( this.checkListener != null )
                result = this.checkListener.onCheckChanged( this, isChecked );
            this.checkBox.setChecked( result );
        }
    }
}
