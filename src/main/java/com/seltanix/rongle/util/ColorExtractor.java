/*
 * Picks one display color for an image given as a local file path or an http(s) URL and returns it
 * as a #RRGGBB string. getColor loads the bitmap with one of two loaders, takes the vibrant swatch
 * from the Palette library, passes it through an HSV adjustment and formats it. When no bitmap is
 * decoded or no vibrant swatch exists, a random FALLBACK_COLORS entry is returned instead. I/O
 * errors from either loader reach the caller rather than falling back.
 */
package com.seltanix.rongle.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.palette.graphics.Palette;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class ColorExtractor {

    private static final String[] FALLBACK_COLORS = {
            "#FF5733", "#C70039", "#900C3F", "#581845", "#FFC300",
            "#FF69B4", "#40E0D0", "#33FF57", "#33A1FF", "#9D00FF", "#00FFC7"
    };

    public static String getColor(String imagePathOrUrl) throws IOException {
        Bitmap bitmap = null;

        if (imagePathOrUrl.startsWith("http://") || imagePathOrUrl.startsWith("https://")) {
            // The network read runs on the caller's thread; on Android the main thread rejects it
            // with NetworkOnMainThreadException.
            bitmap = getBitmapFromURL(imagePathOrUrl);
        } else {
            bitmap = getBitmapFromFile(imagePathOrUrl);
        }

        // decodeStream returns null for data it cannot decode, which lands here.
        if (bitmap == null) {
            return getRandomFallbackColor();
        }

        Palette palette = Palette.from(bitmap).generate();
        Palette.Swatch swatch = palette.getVibrantSwatch();

        if (swatch != null) {
            // 提高饱和度和亮度
            int vibrantColor = swatch.getRgb();
            // With both factors at 1 the color only round-trips through HSV, so it stays
            // essentially unchanged.
            int brighterColor = increaseSaturationAndValue(vibrantColor, 1f, 1f); // 在这里调整参数
            // The mask drops alpha: 0xFF3366CC formats as #3366CC.
            return String.format("#%06X", (0xFFFFFF & brighterColor));
        } else {
            return getRandomFallbackColor();
        }
    }

    private static Bitmap getBitmapFromURL(String src) throws IOException {
        URL url = new URL(src);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static Bitmap getBitmapFromFile(String path) throws IOException {
        File file = new File(path);
        try (FileInputStream fis = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(fis);
        }
    }

    /**
     * 提高颜色的饱和度和亮度
     * @param color 原始颜色
     * @param saturationFactor 饱和度提升因子 (1.0 为不变，>1.0 增加饱和度)
     * @param brightnessFactor 亮度提升因子 (1.0 为不变，>1.0 增加亮度)
     * @return 调整后的颜色
     */
    private static int increaseSaturationAndValue(int color, float saturationFactor, float brightnessFactor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Clamped to 1, so a factor of 1.5 on saturation 0.8 gives 1.0, not 1.2.
        hsv[1] = Math.min(hsv[1] * saturationFactor, 1.0f); // 提高饱和度
        hsv[2] = Math.min(hsv[2] * brightnessFactor, 1.0f); // 提高亮度
        return Color.HSVToColor(hsv);
    }

    // 获取一个随机的预定义颜色
    private static String getRandomFallbackColor() {
        Random random = new Random();
        // Uniform pick among the 11 entries.
        return FALLBACK_COLORS[random.nextInt(FALLBACK_COLORS.length)];
    }
}
