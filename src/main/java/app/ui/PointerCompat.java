/*
 * Static wrappers that pass straight through to MotionEvent's multi-touch accessors. Each index is
 * a pointer index from 0 to pointerCount minus one, not a pointer id.
 */
package app.ui;

import android.view.MotionEvent;

class PointerCompat
{
    public static int getPointerId( MotionEvent event, int index )
    {
        return event.getPointerId( index );
    }

    public static float pointerX( MotionEvent event, int index )
    {
        return event.getX( index );
    }
    
    public static float pointerY( MotionEvent event, int index )
    {
        return event.getY( index );
    }
    
    public static int pointerCount( MotionEvent event )
    {
        return event.getPointerCount();
    }
}
