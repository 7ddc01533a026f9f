/*
 * Spinner adapter that lists the service's DTC tables by name, one row per index below
 * getDtcTableCount. The constructor inflates a spare simple_spinner_item once to read its default
 * text size. getView applies that size in pixels to every closed view, while drop-down rows keep
 * their own layout's size. getItem returns null for every position, so callers work from the
 * position, which also serves as the item id.
 */
package app.ui;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnovo.ServiceInfo;

public final class ServiceSpinnerAdapter
        extends BaseAdapter
{
    private ServiceInfo    service;
    /* Skin */
    private ProgressCallback       context;
    float                  itemTextSize;

    ServiceSpinnerAdapter( final ProgressCallback ctx, final ServiceInfo service )
    {
        this.service = service;
        /* Skin */
        this.context = ctx;
        // Inflated only to read its text size; the view itself is then discarded.
        final TextView tv = (TextView)View.inflate( this.context, android.R.layout.simple_spinner_item, null );
        this.itemTextSize = tv.getTextSize();
    }
    public final int getCount()
    {
        return this.service.getDtcTableCount();
    }
    public final Object getItem( int position )
    {
        return null;
    }
    public final long getItemId( int position )
    {
        return position;
    }
    public final View getView( int position, View convertView, ViewGroup parent )
    {
        TextView tv;
        if ( convertView == null )
        {
            tv = (TextView)View.inflate( this.context, android.R.layout.simple_spinner_item, null );
        }
        else
        {
            // A recycled view is cast straight to TextView, so it must come from one of this
            // adapter's layouts.
            tv = (TextView)convertView;
        }
        /* - */
        tv.setTextSize( TypedValue.COMPLEX_UNIT_PX, this.itemTextSize );
        tv.setText( this.service.getDtcTableName( position ) );
        /* - */
        return tv;
    }
    public final View getDropDownView( int position, View convertView, ViewGroup parent )
    {
        TextView tv;
        if ( convertView == null )
        {
            tv = (TextView)View.inflate( this.context, android.R.layout.simple_spinner_dropdown_item, null );
        }
        else
        {
            tv = (TextView)convertView;
        }
        tv.setText( this.service.getDtcTableName( position ) );
        /* - */
        return tv;
    }
}
