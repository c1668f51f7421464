/*
 * Measures an ImageView so that it keeps its drawable's aspect ratio inside the box that the
 * parent's measure specs allow, less padding. The constructor reads the fit mode, an optional
 * ancestor id and two ratios from styled attributes once. onMeasure can first shrink the box to a
 * scaled size of the matching ancestor, then derive the view's exact size from the drawable's
 * intrinsic size.
 */
package com.mivorio.dev729177.app802314;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Bits 1 and 2 of the mode value; when both are set the whole drawable is fitted inside the
     * box, otherwise only the flagged side drives the other.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * -1 means no ancestor cap; the two ratios scale that ancestor's width and height.
     */
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Styleable index 0 holds a bit mask: 3 sets both flags, 1 only matchWidth, 2 only
        // matchHeight, and 0 leaves default ImageView measuring.
        int aspectMode = a.getInt(0, 0);
        this.matchWidth = (aspectMode & 1) == 1;
        this.matchHeight = (aspectMode & 2) == 2;

        this.ratioParentId = a.getResourceId(2, -1);
        this.widthRatio = a.getFloat(3, 1);
        this.heightRatio = a.getFloat(1, 1);

        // Recycling has to come after every read, because the TypedArray can't be used once it is
        // returned.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();

        // The box uses the spec size whatever the mode, so it can be negative when padding is
        // larger than the size.
        double boxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double boxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // see if there is a parent who regulates the view's size requirements
        if (this.ratioParentId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {

            // The search runs only when a ratio differs from 1, and it walks up to the nearest
            // ancestor whose id matches.
            ViewParent parent = getParent();
            while (parent != null) {
                if (parent instanceof View && ((View)parent).getId() == ratioParentId) {
                    View ratioParent = (View)parent;
                    ViewGroup.LayoutParams ratioParentLayoutParams = ratioParent.getLayoutParams();
                    if (ratioParentLayoutParams != null) {
                        // A positive fixed layout size wins; otherwise the ancestor's last
                        // measured size is used. For example, width 1000 with ratio 0.5 and
                        // padding 20 gives 480.
                        double containerWidth = (ratioParentLayoutParams.width > 0 ? ratioParentLayoutParams.width
                                : ratioParent.getMeasuredWidth()) * this.widthRatio - paddingH;
                        double containerHeight = (ratioParentLayoutParams.height > 0 ? ratioParentLayoutParams.height
                                : ratioParent.getMeasuredHeight()) * this.heightRatio - paddingV;

                        // The cap can only shrink the box, and a non-positive container size is
                        // ignored.
                        if (containerWidth > 0 && boxWidth > containerWidth) {
                            boxWidth = containerWidth;
                        }
                        if (containerHeight > 0 && boxHeight > containerHeight) {
                            boxHeight = containerHeight;
                        }
                    }
                    break;
                }
                parent = parent.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (this.matchWidth && this.matchHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    // Both scales are taken and the smaller one wins. A 200x100 drawable in a
                    // 400x400 box gives scales 2 and 4, so it becomes 400x200 plus padding, both
                    // EXACTLY; Math.abs keeps the scale non-negative for a negative box.
                    double scaleToFitWidth = Math.abs((double)boxWidth / w);
                    double scaleToFitHeight = Math.abs((double)boxHeight / h);
                    double scale = Math.min(scaleToFitWidth, scaleToFitHeight);
                    w = w * scale;
                    h = h * scale;
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    widthSize = (int)(w + 0.5) + paddingH;
                    heightSize = (int)(h + 0.5) + paddingV;
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
                    );
                } else {
                    // A drawable without a positive intrinsic size falls back to ImageView's own
                    // measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.matchWidth) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0) {
                    // Height follows box width, so a box 300 wide with a 200x100 drawable gets
                    // height 150; the width spec is passed through unchanged.
                    h = boxWidth * h / w;
                    heightSize = (int)(h + 0.5) + paddingV;
                    super.onMeasure(
                        widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.matchHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    // Mirror of the width case, with width derived from box height and the height
                    // spec kept.
                    w = boxHeight * w / h;
                    widthSize = (int)(w + 0.5) + paddingH;
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
