/*
 * Sizes an ImageView inside bounds taken from its measure specs, optionally narrowed by the layout
 * size of a chosen ancestor scaled by a ratio, and optionally reshapes it to the aspect ratio of
 * its drawable. The constructor reads the mode bits, ancestor ID and two ratios from XML
 * attributes once into final fields. onMeasure first computes the padding-free maximum width and
 * height, then picks a branch by the mode bits and passes exact specs to ImageView's own
 * measuring. Any case without usable input goes to the stock measurement: no drawable, no mode bit
 * set, or a drawable with no positive intrinsic size.
 */
package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} whose size can be limited by the width and height of an ancestor view,
 * scaled by a ratio, and can follow the aspect ratio of its own drawable.
 */
public class AspectRatioImageView extends ImageView {
    
    /**
     * When only this is set, the incoming width spec is kept and an exact height is derived from
     * the drawable's proportions; when heightRatioEnabled is also set, both sides are fitted
     * inside the bounds instead.
     */
    private final boolean widthRatioEnabled;
    private final boolean heightRatioEnabled;
    /**
     * ID of an ancestor whose size, scaled by widthRatio and heightRatio, can shrink the measuring
     * bounds; View.NO_ID means no ancestor is used.
     */
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Delegates with a default style of 0, so attributes come only from the XML and the theme.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // aspectMode is a bit mask: bit 1 derives height from width, bit 2 derives width from
        // height, both fit inside both bounds.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        final int flags = array.getInt(R.styleable.AspectRatioImageView_aspectMode, 0x0);
        widthRatioEnabled = (flags & 1) == 1;
        heightRatioEnabled = (flags & 2) == 2;
        // With the defaults NO_ID and 1.0 for both ratios, onMeasure skips the ancestor search, so
        // the reference view only matters when an ID is set and at least one ratio differs from
        // 1.0.
        referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //////////////////////////////////////////////////////////
        // Determine maximum bounds (constrained by parameters) //
        //////////////////////////////////////////////////////////
        
        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();        
        // Bounds exclude padding, e.g. a 500 px width spec with 10 px padding on each side gives
        // maxWidth 480.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;
        
        if ((referenceViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            ViewParent parent = getParent();
            
            // Walks up the parent chain until an ancestor with the reference ID is found or the
            // chain leaves the View hierarchy; if no ancestor matches, the bounds stay as they
            // are.
            while ((parent != null) && (parent instanceof View)) {
                if (((View) parent).getId() == referenceViewId) {
                    ViewGroup.LayoutParams params = ((View) parent).getLayoutParams();
                    
                    if (params != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so in those cases the ancestor's
                        // measured size is used instead.
                        double refWidth = params.width > 0 ? params.width : ((View) parent).getMeasuredWidth();
                        double refHeight = params.height > 0 ? params.height : ((View) parent).getMeasuredHeight();
                        
                        // Example: a 400 px ancestor width with widthRatio 0.5 and 20 px of
                        // padding gives 400 * 0.5 - 20 = 180.
                        refWidth = (refWidth * widthRatio) - paddingH;
                        refHeight = (refHeight * heightRatio) - paddingV;
                        
                        // A non-positive reference bound is ignored, and a positive one only ever
                        // lowers the bound, so with maxWidth 480 and refWidth 180 the width bound
                        // becomes 180.
                        if ((refWidth > 0.0) && (maxWidth > refWidth)) {                            
                            maxWidth = refWidth;
                        }
                        
                        if ((refHeight > 0.0) && (maxHeight > refHeight)) {
                            maxHeight = refHeight;
                        }
                    }
                    
                    // Only the nearest matching ancestor is used, even if its layout params are
                    // null.
                    break;
                }
                
                parent = parent.getParent();
            }
        }
        
        Drawable d = getDrawable();
        
        if (d != null) {
            if (widthRatioEnabled && heightRatioEnabled) {
                final double intrinsicWidth = d.getIntrinsicWidth();
                final double intrinsicHeight = d.getIntrinsicHeight();
                double scaleX;        
                double scaleY;
                
                // Uses the smaller scale so both sides fit, e.g. a 100x50 drawable in 180x300
                // bounds gives scaleX 1.8 and scaleY 6, so 1.8 is used and the content becomes
                // 180x90.
                if ((intrinsicWidth > 0.0) && (intrinsicHeight > 0.0)) {
                    scaleX = maxWidth / intrinsicWidth;        
                    scaleY = maxHeight / intrinsicHeight;
                    
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // added back because the bounds exclude it; both specs are EXACTLY, so the
                    // parent's modes are overridden.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * Math.min(Math.abs(scaleX), Math.abs(scaleY))) + 
                                    0.5) + paddingH, MeasureSpec.EXACTLY), 
                            MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * Math.min(Math.abs(scaleX), Math.abs(scaleY))) + 
                                    0.5) + paddingV, MeasureSpec.EXACTLY) );
                }
                else {
                    // A drawable reporting no positive intrinsic size (such as -1) cannot give a
                    // ratio, so normal measurement is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (widthRatioEnabled) {
                final double intrinsicWidth = d.getIntrinsicWidth();                
                
                if (intrinsicWidth > 0.0) {
                    final double intrinsicHeight = d.getIntrinsicHeight();
                    
                    // The width spec is passed through unchanged and the height is fixed from the
                    // ratio, e.g. a 200x100 drawable with maxWidth 180 gives a content height of
                    // 90 plus vertical padding.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * maxWidth / intrinsicWidth) + 0.5) + paddingV, MeasureSpec.EXACTLY) ); 
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (heightRatioEnabled) {
                final double intrinsicHeight = d.getIntrinsicHeight();
                
                if (intrinsicHeight > 0.0) {
                    final double intrinsicWidth = d.getIntrinsicWidth();                    
                    
                    // Mirror of the width mode: the height spec is kept and the width is fixed,
                    // e.g. a 200x100 drawable with maxHeight 90 gives a content width of 180 plus
                    // horizontal padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * maxHeight / intrinsicHeight) + 0.5) + paddingH, MeasureSpec.EXACTLY),
                            heightMeasureSpec );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }                
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            // With no drawable there is no ratio to follow, so the mode bits and the reference
            // bounds have no effect.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
