/*
 * Static pass-throughs to View's layer type setter and getter and to its save-from-parent flag.
 * layerType takes View's LAYER_TYPE constants, and paint may be null.
 */
package app.ui;

import android.graphics.Paint;
import android.view.View;

class ViewLayerCompat
{
    public static void applyLayerType( View view, int layerType, Paint paint )
    {
        view.setLayerType( layerType, paint );
    }

    public static int readLayerType( View view )
    {
        return view.getLayerType();
    }
    
    public static void applySaveFromParent( View view, boolean enabled )
    {
        view.setSaveFromParentEnabled( enabled );
    }
}
