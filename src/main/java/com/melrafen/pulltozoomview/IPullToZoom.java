/*
 * Declares a pull-to-zoom view contract: header, zoom and root views (the root typed by V),
 * styling from a TypedArray, and four state flags.
 */
package com.melrafen.pulltozoomview;

import android.content.res.TypedArray;
import android.view.View;

public interface IPullToZoom<V extends View> {
    public View getHeaderView();

    public V getPullRootView();

    public View getZoomView();

    public void handleStyledAttributes(TypedArray typedArray);

    public boolean isHideHeader();

    public boolean isParallax();

    public boolean isPullToZoomEnabled();

    public boolean isZooming();
}
