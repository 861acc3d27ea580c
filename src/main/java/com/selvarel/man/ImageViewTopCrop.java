package com.selvarel.man;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Scales like CENTER_CROP, but the offsets choose which part of the overflow stays visible. The
 * defaults show the top of the image, centred horizontally.
 */
public class ImageViewTopCrop extends AppCompatImageView {

    // This value controls the crop. A value of 0.0 will top crop the image. A value of 1.0 will bottom crop the image.
    private float mVerticalOffsetPercent = DEFAULT_VERTICAL_OFFSET;
    private float mHorizontalOffsetPercent = DEFAULT_HORIZONTAL_OFFSET;

    public ImageViewTopCrop(Context context) {
        this(context,null);
    }

    public ImageViewTopCrop(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public ImageViewTopCrop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The image matrix set in applyCropOffset only takes effect with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputed on every resize, because the scale depends on the view size.
        applyCropOffset();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image needs its own crop, also when it comes after the view was laid out.
        applyCropOffset();
    }

    /**
     * Both offsets must be in [0, 1]; a value outside that range throws before any field changes.
     */
    public void setCropOffset(float pHorizontalPercent, float pVerticalPercent) {
        if( pHorizontalPercent < 0 || pVerticalPercent < 0 ||
                pHorizontalPercent > 1 || pVerticalPercent > 1) {
            throw new IllegalArgumentException("Offset values must be a float between 0.0 and 1.0");
        }

        this.mHorizontalOffsetPercent = pHorizontalPercent;
        this.mVerticalOffsetPercent = pVerticalPercent;

        applyCropOffset();
    }

    private static final float DEFAULT_VERTICAL_OFFSET = 0;
    private static final float DEFAULT_HORIZONTAL_OFFSET = 0.5f;

    private void applyCropOffset() {

        // Calculations based on ScaleType.CENTER_CROP

        Matrix matrix = getImageMatrix();

        // Get view dimensions.
        final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Get image dimmensions.
        int drawableWidth = 0;
        int drawableHeight = 0;
        // Without a drawable, both sizes stay 0.
        if(getDrawable()!=null) {
            drawableWidth = getDrawable().getIntrinsicWidth();
            drawableHeight = getDrawable().getIntrinsicHeight();
        }

        float scale;
        // Example: a 100x100 view and a 200x100 drawable give 200*100 > 100*100, so scale is
        // 100/100 = 1 by height. The visible source width is then 100, the crop amount is 100, and
        // with offset 0.5 the left edge is 50.
        if (drawableWidth * viewHeight > viewWidth * drawableHeight) {
            scale = viewHeight / (float) drawableHeight;
        } else {
            scale = viewWidth / (float) drawableWidth;
        }

        float newDrawableWidth = viewWidth / scale;
        float newDrawableHeight = viewHeight / scale;


        // The amount the width of the imageview can be "cropped" from the original.
        float srcRectWidthAmountOfCrop = (drawableWidth - newDrawableWidth) ;
        float srcRectLeft = ( srcRectWidthAmountOfCrop * mHorizontalOffsetPercent);

        // The amount the height of the imageview can be "cropped" from the original.
        float srcRectHeightAmountOfCrop = (drawableHeight - newDrawableHeight) ;
        float srcRectTop = (srcRectHeightAmountOfCrop * mVerticalOffsetPercent);

        RectF src = new RectF(srcRectLeft, srcRectTop, srcRectLeft + newDrawableWidth, srcRectTop + newDrawableHeight);
        RectF dst = new RectF(0, 0, viewWidth, viewHeight);

        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
        setImageMatrix(matrix);
    }
}
