// Stand-in for com.devs.vectorchildfinder's VectorDrawableCompat (not served): a small vector
// drawable with paths that can be recoloured. It reads <vector> (width, height, viewportWidth,
// viewportHeight) and its <path>s (name, pathData, fillColor, strokeColor, strokeWidth); groups
// and their transforms are ignored.
package com.devs.vectorchildfinder;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Xml;

import androidx.core.graphics.PathParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one flat list of paths when create() parses the XML and draws each path scaled from the
 * viewport onto the bounds, fill before stroke, with the drawable's alpha multiplied into each
 * colour; unlike the library, it applies no tint, trim, stroke cap or join, or fill type.
 */
public class VectorDrawableCompat extends Drawable {

    // obtainAttributes needs the attribute ids in ascending order.
    private static final int[] VECTOR_ATTRS = {android.R.attr.height, android.R.attr.width,
            android.R.attr.viewportWidth, android.R.attr.viewportHeight};
    private static final int[] PATH_ATTRS = {android.R.attr.name, android.R.attr.fillColor,
            android.R.attr.pathData, android.R.attr.strokeColor, android.R.attr.strokeWidth};

    private final List<VFullPath> paths = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int width;
    private int height;
    private float viewportWidth;
    private float viewportHeight;
    private int alpha = 255;

    /** One path of the drawable. */
    public static class VFullPath {

        private final VectorDrawableCompat owner;
        private final String name;
        private final Path path;
        private int fillColor;
        private final int strokeColor;
        private final float strokeWidth;

        VFullPath(VectorDrawableCompat owner, String name, Path path, int fillColor, int strokeColor, float strokeWidth) {
            this.owner = owner;
            this.name = name;
            this.path = path;
            this.fillColor = fillColor;
            this.strokeColor = strokeColor;
            this.strokeWidth = strokeWidth;
        }

        public void setFillColor(int fillColor) {
            this.fillColor = fillColor;
            owner.invalidateSelf();
        }
    }

    static VectorDrawableCompat create(Resources res, int resId) {
        VectorDrawableCompat d = new VectorDrawableCompat();
        try (XmlResourceParser parser = res.getXml(resId)) {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("vector".equals(parser.getName())) {
                    TypedArray a = res.obtainAttributes(attrs, VECTOR_ATTRS);
                    d.height = Math.round(a.getDimension(0, 0));
                    d.width = Math.round(a.getDimension(1, 0));
                    d.viewportWidth = a.getFloat(2, d.width);
                    d.viewportHeight = a.getFloat(3, d.height);
                    a.recycle();
                } else if ("path".equals(parser.getName())) {
                    TypedArray a = res.obtainAttributes(attrs, PATH_ATTRS);
                    String pathData = a.getString(2);
                    Path path = pathData != null ? PathParser.createPathFromPathData(pathData) : new Path();
                    d.paths.add(new VFullPath(d, a.getString(0), path, a.getColor(1, Color.TRANSPARENT),
                            a.getColor(3, Color.TRANSPARENT), a.getFloat(4, 0)));
                    a.recycle();
                }
            }
        } catch (Exception e) {
            // A parse failure throws here, whereas the library's create() logs the error and
            // returns null.
            throw new Resources.NotFoundException("Vector drawable " + resId + ": " + e);
        }
        return d;
    }

    VFullPath findPath(String name) {
        for (VFullPath p : paths) {
            if (name.equals(p.name)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (viewportWidth <= 0 || viewportHeight <= 0 || b.isEmpty()) {
            return;
        }
        canvas.save();
        canvas.translate(b.left, b.top);
        canvas.scale(b.width() / viewportWidth, b.height() / viewportHeight);
        for (VFullPath p : paths) {
            if (p.fillColor != Color.TRANSPARENT) {
                paint.setStyle(Paint.Style.FILL);
                setColor(p.fillColor);
                canvas.drawPath(p.path, paint);
            }
            if (p.strokeColor != Color.TRANSPARENT && p.strokeWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(p.strokeWidth);
                setColor(p.strokeColor);
                canvas.drawPath(p.path, paint);
            }
        }
        canvas.restore();
    }

    private void setColor(int color) {
        paint.setColor(color);
        paint.setAlpha(Color.alpha(color) * alpha / 255);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
