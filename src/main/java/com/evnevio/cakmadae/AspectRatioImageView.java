/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads XML
 * attributes: a flag word choosing which dimension is derived, two ratio factors and an optional
 * ancestor id. onMeasure first narrows the available content area to a fraction of that ancestor's
 * size. It then derives the missing dimension from the drawable and passes EXACTLY specs to
 * ImageView. With no flags, no drawable or an unknown intrinsic size, ImageView measures normally.
 */
package com.evnevio.cakmadae;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final double widthRatio;
    private final double heightRatio;
    private final int ratioParentId;

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int ratioFlags = a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0);
        // Bit 1 makes height follow width, bit 2 makes width follow height, and 3 fits the
        // drawable inside both; the default 0 leaves ImageView's own measuring.
        this.useWidthRatio = (ratioFlags & 1) == 1;
        this.useHeightRatio = (ratioFlags & 2) == 2;
        // -1 means no ancestor was given, which skips the ancestor lookup in onMeasure.
        this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        // Both ratios default to 1.0, and when both are 1.0 the ancestor lookup is skipped even if
        // an id is set.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int originalWidthMeasureSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int originalHeightMeasureSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int originalWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Content area in pixels after padding; it can go negative when padding exceeds the
        // offered size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        if(ratioParentId != -1 && !(this.widthRatio == 1.0 && this.heightRatio == 1.0)) {
            ViewParent p = getParent();
            while(true) {
                // Walks up the ancestors until the id matches or the chain leaves the views.
                View parent = p instanceof View ? (View)p : null;
                if (parent == null)
                    break;
                if (parent.getId() == ratioParentId) {
                    double parentWidth = -1;
                    ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
                    if(parentLayoutParams != null) {
                        // A fixed layout size is used when positive; match_parent and wrap_content
                        // are negative, so the ancestor's last measured size is used instead.
                        // Example: width 400, widthRatio 0.5, horizontal padding 20 gives 180.
                        if (parentLayoutParams.width > 0)
                            parentWidth = parentLayoutParams.width;
                        else
                            parentWidth = parent.getMeasuredWidth();
                        parentWidth *= this.widthRatio;
                        parentWidth -= hPadding;
                    }
                    double parentHeight = -1;
                    if (parentLayoutParams != null) {
                        if (parentLayoutParams.height > 0)
                            parentHeight = parentLayoutParams.height;
                        else
                            parentHeight = parent.getMeasuredHeight();
                        parentHeight *= this.heightRatio;
                        parentHeight -= vPadding;
                    }
                    // The ancestor bound can only shrink the area, never grow it, and a
                    // non-positive bound is ignored. Example: available 300, bound 180 gives 180.
                    if(parentWidth > 0 && availableWidth > parentWidth)
                        availableWidth = parentWidth;
                    if (parentHeight > 0 && availableHeight > parentHeight)
                        availableHeight = parentHeight;
                    break;
                }
                else
                    p = parent.getParent();
            }
        }

        Drawable mDrawable = getDrawable();
        if(mDrawable != null) {
            boolean useExactMeasure = false;
            if(useWidthRatio && useHeightRatio) {
                final double intrinsicWidth = mDrawable.getIntrinsicWidth();
                final double intrinsicHeight = mDrawable.getIntrinsicHeight();
                if(intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The smaller factor keeps the whole drawable inside the area. Example: area
                // 300x300, drawable 200x100 gives min(1.5, 3) = 1.5, so 300x150 plus padding.
                // Math.abs keeps the scale positive when the area is negative.
                double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5) + hPadding, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * scale + 0.5) + vPadding, MeasureSpec.EXACTLY);
                useExactMeasure = true;
            }
            else if(useWidthRatio) {
                final double intrinsicWidth = mDrawable.getIntrinsicWidth();
                // Drawables without a size report -1 here, so the view falls back to normal
                // measuring.
                if(intrinsicWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                final double intrinsicHeight = mDrawable.getIntrinsicHeight();
                // Only the height spec is replaced; width keeps the parent's spec. Example:
                // available width 300, drawable 200x100 gives 150.5, truncated to 150, plus
                // vertical padding.
                double newHeight = availableWidth * intrinsicHeight / intrinsicWidth + 0.5;
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)newHeight + vPadding, MeasureSpec.EXACTLY);
                useExactMeasure = true;
            }
            else if(useHeightRatio) {
                final double intrinsicHeight = mDrawable.getIntrinsicHeight();
                if(intrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                final double intrinsicWidth = mDrawable.getIntrinsicWidth();
                // Mirror of the width case. Example: available height 150, drawable 200x100 gives
                // 300.5, so width 300 plus horizontal padding.
                double newWidth = availableHeight * intrinsicWidth / intrinsicHeight + 0.5;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)newWidth + hPadding, MeasureSpec.EXACTLY);
                useExactMeasure = true;
            }
            // When a flag applied, the specs here are the EXACTLY ones built above; otherwise they
            // are the parent's originals.
            if(useExactMeasure)
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else { // Don't know the dimensions of the image yet. Use default behavior
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
