/*
 * A View with nothing added beyond its base class.
 */
package com.torvaza;

import android.content.Context;
import android.view.View;

public class PlaceholderView extends View {

    public PlaceholderView(Context context) {
        super(context);
    }
}
