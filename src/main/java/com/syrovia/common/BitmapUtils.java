package com.syrovia.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

/**
 * 打印前的位图处理：格式转换、旋转和灰度
 */
public final class BitmapUtils {
    /**
     * 打印方向，PRINT_DIRECTION的0~3依次为不旋转、顺时针旋转90°、180°、270°
     */
    public enum Direction {
        Normal(0), Rotate90(90), Rotate180(180), Rotate270(270);

        private final int degrees;

        Direction(int degrees) {
            this.degrees = degrees;
        }

        /**
         * @return 0~3对应的方向，其他值为Normal
         */
        public static Direction fromValue(int value) {
            Direction[] values = values();
            return value >= 0 && value < values.length ? values[value] : Normal;
        }
    }

    private BitmapUtils() {
    }

    /**
     * mode为0时返回转换为ARGB_8888的副本；失败时返回null
     */
    public static Bitmap convert(Bitmap src, int mode) {
        if (src == null || mode != 0) return null;
        try {
            return src.copy(Bitmap.Config.ARGB_8888, false);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 按方向旋转为config格式的新位图；Normal时返回src本身，失败时返回null
     */
    public static Bitmap rotate(Bitmap src, Direction direction, Bitmap.Config config) {
        if (src == null) return null;
        if (direction == null || direction == Direction.Normal) return src;
        try {
            int w = src.getWidth();
            int h = src.getHeight();
            boolean swap = direction != Direction.Rotate180;
            Bitmap dst = Bitmap.createBitmap(swap ? h : w, swap ? w : h, config);
            Matrix matrix = new Matrix();
            matrix.setRotate(direction.degrees);
            switch (direction) {
                case Rotate90: matrix.postTranslate(h, 0); break;
                case Rotate180: matrix.postTranslate(w, h); break;
                default: matrix.postTranslate(0, w); break;
            }
            new Canvas(dst).drawBitmap(src, matrix, null);
            return dst;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * @return 0（黑）~255（白）的亮度，透明部分按白色计算
     */
    public static int grayLevel(int argb) {
        int gray = (Color.red(argb) * 299 + Color.green(argb) * 587 + Color.blue(argb) * 114) / 1000;
        int alpha = Color.alpha(argb);
        return (gray * alpha + 255 * (255 - alpha)) / 255;
    }
}
