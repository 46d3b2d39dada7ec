/*
 * Renders a view into a new ARGB bitmap of the requested size and writes it to the given path as
 * PNG, reporting the outcome only on standard output.
 */
package com.seltanix.rongle.photoview.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ViewToImage {
    // view:要保存的view，url：保存地址，width、height：保存图片的宽高
    public static void To(View view, String url, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The view draws at its own current size; anything beyond width by height is cut off and
        // uncovered area stays transparent.
        view.draw(new Canvas(bitmap));
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(url);
            // PNG is lossless, so the quality value 80 has no effect.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos)) {
                System.out.println("\u6587\u4ef6\u4fdd\u5b58\u6210\u529f: " + url);
            } else {
                System.out.println("\u6587\u4ef6\u4fdd\u5b58\u5931\u8d25\uff0c\u538b\u7f29\u5931\u8d25: " + url);
            }
        } catch (FileNotFoundException e) {
            // Failures are printed rather than thrown, so the caller cannot tell success from
            // failure.
            System.out.println("\u6587\u4ef6\u4fdd\u5b58\u5931\u8d25\uff0c\u6587\u4ef6\u672a\u627e\u5230: " + url);
            e.printStackTrace();
        } finally {
            // fos stays null when opening failed, so there is nothing to close.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    System.out.println("\u6587\u4ef6\u4fdd\u5b58\u5931\u8d25\uff0c\u5173\u95ed\u6587\u4ef6\u6d41\u5931\u8d25: " + url);
                    e.printStackTrace();
                }
            }
        }
    }
}
