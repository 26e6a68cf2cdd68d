package com.sollavo.v2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.sollavo.core.utils.SollavoApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Blurred backgrounds for hero and alarm images, and local resource URIs for the image loaders.
 */
public class ImageUtils {

    private static final int BLUR_RADIUS = 3;
    /** Hero images whose blurred backgrounds are dropped when the station changes. */
    private static final List<WeakReference<ImageView>> IMAGES = new ArrayList<>();

    public ImageUtils(Context context) {
    }

    /**
     * The bitmap scaled down to width x height and box-blurred, to sit behind an image.
     */
    public Bitmap getBlurredBackground(Bitmap source, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        blur(pixels, buffer, width, height, 1, width);
        blur(buffer, pixels, height, width, width, 1);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * One pass of a box blur along lines of the given length; step is the distance between
     * neighbours on a line, lineStep the distance between lines. Edges repeat the border pixel.
     */
    private static void blur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        int size = 2 * BLUR_RADIUS + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = -BLUR_RADIUS; k <= BLUR_RADIUS; k++) {
                    int pixel = in[start + Math.min(length - 1, Math.max(0, i + k)) * step];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                }
                out[start + i * step] = (a / size) << 24 | (r / size) << 16 | (g / size) << 8 | (b / size);
            }
        }
    }

    public static void setBackground(ImageView imageView, Bitmap bitmap) {
        imageView.setBackground(new BitmapDrawable(imageView.getResources(), bitmap));
    }

    public static void addImg(ImageView imageView) {
        IMAGES.add(new WeakReference<>(imageView));
    }

    public static void clearLists() {
        for (WeakReference<ImageView> reference : IMAGES) {
            ImageView imageView = reference.get();
            if (imageView != null) {
                imageView.setBackground(null);
            }
        }
        IMAGES.clear();
    }

    /**
     * A URI of the app's drawable that Fresco, Glide and the media browser can all load.
     */
    public static String generateLocalPath(int resId) {
        return "android.resource://" + SollavoApplication.getAppContext().getPackageName() + "/" + resId;
    }

    public static Uri generateLocalUri(String path) {
        return Uri.parse(path);
    }
}
