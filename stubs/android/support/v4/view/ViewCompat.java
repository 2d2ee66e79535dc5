// Stand-in for the pre-AndroidX support library (not served), whose one member the rfab library
// calls: the layer type is set on the view itself.
package android.support.v4.view;

import android.graphics.Paint;
import android.view.View;

public class ViewCompat {
    public static void setLayerType(View view, int layerType, Paint paint) {
        view.setLayerType(layerType, paint);
    }
}
