/*
 * Image view that sizes itself from its drawable's aspect ratio while being measured. The adjust
 * attribute picks which side is derived: width, height or both. A referenced ancestor id can also
 * cap the space offered, at a multiple of that ancestor's size. onMeasure first narrows the space
 * the parent offers, then turns the drawable's intrinsic size into exact specs for ImageView, and
 * otherwise keeps the parent's specs.
 */
package com.mivorio.dev691213.app840548;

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

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// adjust is a bit flag: 1 selects width and 2 selects height, so a value of 3 sets both
		// booleans, and an absent attribute sets neither.
		adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & ADJUST_WIDTH) == ADJUST_WIDTH;
		adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & ADJUST_HEIGHT) == ADJUST_HEIGHT;
		// -1 means no reference view; both ratios default to 1.0, which also skips the ancestor
		// cap below.
		referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		array.recycle();
	}
	

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
   
	    final int modeW = MeasureSpec.getMode(widthMeasureSpec);
	    final int modeH = MeasureSpec.getMode(heightMeasureSpec);
	   
	    final int paddingWidth = getPaddingLeft() + getPaddingRight();
	    final int paddingHeight = getPaddingTop() + getPaddingBottom();
	    
	    // Limits exclude padding, so every derived size has padding added back before it becomes a
	    // spec.
	    double maxW = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
	    double maxH = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
	    
	    // limit the available size to a multiple of the size of the referenced ancestor view
	    if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
	    	
	    	// Walks up the parent chain to the nearest view with the referenced id; with no match,
	    	// the limits stay unchanged.
	    	ViewParent p = getParent();
	        while (p != null) {
	        	if (p instanceof View) {
	        		View refView = (View)p;
        			if (refView.getId() == referenceViewId) {
        				ViewGroup.LayoutParams layoutParams = refView.getLayoutParams();
        				if (layoutParams != null) {
        					// A fixed layout size wins, otherwise the ancestor's last measured
        					// size is used. Example: a 400 px ancestor with widthRatio 0.5 and 20
        					// px of padding gives 400*0.5-20 = 180, which replaces maxW only if it
        					// is positive and smaller.
        					double resizeW = layoutParams.width > 0 ? (double)layoutParams.width : (double)refView.getMeasuredWidth();
        					double resizeH = layoutParams.height > 0 ? (double)layoutParams.height : (double)refView.getMeasuredHeight();
        					resizeW = resizeW * widthRatio - paddingWidth;
        					resizeH = resizeH * heightRatio - paddingHeight;
        					if (resizeW > 0 && maxW > resizeW) maxW = resizeW;
        					if (resizeH > 0 && maxH > resizeH) maxH = resizeH;				
        				}
        				break;
        			}
	        	}
	        	p = p.getParent();
	        }
	    }
	    
        Drawable d = getDrawable();
	    if (d != null) {
	    	if (adjustWidth && adjustHeight) {
	    		double imageW = d.getIntrinsicWidth();
	    		double imageH = d.getIntrinsicHeight();
	    		if (imageW > 0 && imageH > 0) {
	    			// Example: a 300x200 limit and a 100x50 image give scales 3 and 4. The smaller
	    			// one, 3, yields 300x150 plus padding, so the image fits both ways.
	    			// An unspecified dimension, as in a scrolling list, sets no limit; with neither
	    			// one limited, the image keeps its own size.
	    			double scaleW = modeW == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maxW / imageW);
	    			double scaleH = modeH == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maxH / imageH);
	    			double scale = Math.min(scaleW, scaleH);
	    			if (scale == Double.MAX_VALUE) scale = 1.0;
	    			int newW = (int)((imageW * scale) + 0.5) + paddingWidth;
	    			int newH = (int)((imageH * scale) + 0.5) + paddingHeight;
                    super.onMeasure(
                    		MeasureSpec.makeMeasureSpec(newW, MeasureSpec.EXACTLY),
                    		MeasureSpec.makeMeasureSpec(newH, MeasureSpec.EXACTLY));
                    return;
	    		}
	    	} else if (adjustWidth) {
	    		double imageW = d.getIntrinsicWidth();
	    		double imageH = d.getIntrinsicHeight();
	    		if (imageW > 0) {
	    			// Only the height is derived: the available width times the height-to-width
	    			// ratio, e.g. 300 px with a 100x50 image gives 150 plus padding. The width
	    			// spec passes through unchanged.
	    			double newW = maxW * imageH / imageW;
	    			int newH = (int)(newW + 0.5) + paddingHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newH, MeasureSpec.EXACTLY));
                    return;
	    		}
	    	} else if (adjustHeight) {
	    		double imageW = d.getIntrinsicWidth();
	    		double imageH = d.getIntrinsicHeight();
	    		if (imageH > 0) {
	    			// Mirror case: a 200 px height with a 100x50 image gives an exact width of 400
	    			// plus padding.
	    			double newH = maxH * imageW / imageH;
	    			int newW = (int)(newH + 0.5) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newW, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
	    		}
	    	}
	    }
	    // Reached with no drawable, no adjust flag, or a non-positive intrinsic size that the
	    // chosen branch needs.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	private final int referenceViewId;
	private final double widthRatio, heightRatio;
	private final boolean adjustWidth, adjustHeight;
	
    private static final int ADJUST_WIDTH = 0x00000001;
    private static final int ADJUST_HEIGHT = 0x00000002;
}
