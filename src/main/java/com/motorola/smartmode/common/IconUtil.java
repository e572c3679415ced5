package com.motorola.smartmode.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws app icons into bitmaps of one size, the platform's app icon size, so the shortcut and
 * hotseat slots show icons of any source at the same size.
 */
public class IconUtil {
    private final int mIconSize;
    private final Canvas mCanvas = new Canvas();
    private final Rect mOldBounds = new Rect();

    public IconUtil(Context context) {
        mIconSize = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    /**
     * Scales the drawable to fit the icon square keeping its aspect ratio, centred. A drawable
     * without an intrinsic size fills the square. The drawable's bounds are restored afterwards.
     */
    public Bitmap createIconBitmap(Drawable icon) {
        int width = mIconSize;
        int height = mIconSize;
        int sourceWidth = icon.getIntrinsicWidth();
        int sourceHeight = icon.getIntrinsicHeight();
        if (sourceWidth > 0 && sourceHeight > 0) {
            if (sourceWidth > sourceHeight) {
                height = (int) (width * sourceHeight / (float) sourceWidth);
            } else if (sourceHeight > sourceWidth) {
                width = (int) (height * sourceWidth / (float) sourceHeight);
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
        synchronized (mCanvas) {
            mCanvas.setBitmap(bitmap);
            int left = (mIconSize - width) / 2;
            int top = (mIconSize - height) / 2;
            mOldBounds.set(icon.getBounds());
            icon.setBounds(left, top, left + width, top + height);
            icon.draw(mCanvas);
            icon.setBounds(mOldBounds);
            mCanvas.setBitmap(null);
        }
        return bitmap;
    }
}
