/*
 * Stand-in for the tap listener of the PhotoView library (com.github.chrisbanes:PhotoView), which no
 * registry here serves. Written from the app's calls only.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/** A single tap on the photo; x and y are the tap's position within the shown photo, from 0 to 1. */
public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
