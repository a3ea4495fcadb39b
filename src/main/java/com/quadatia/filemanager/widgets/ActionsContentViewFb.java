/*
 * Sets an actions/content sliding view so that the actions pane's spacing follows a fixed share of
 * the view's own width. The width is captured in onMeasure and onLayout before the base class
 * runs, and the spacing getters compute from it and the ratio.
 */
package com.quadatia.filemanager.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import shared.ui.actionscontentview.ActionsContentView;

public class ActionsContentViewFb extends ActionsContentView {


    /**
     * Last known width of this view in pixels, updated on each measure and layout pass.
     */
    int width;
    /**
     * Fraction of the width taken away from the actions spacing; set to 0.4 in init.
     */
    float ratio;

    public ActionsContentViewFb(Context context) {
        super(context);
        init();
    }


    public ActionsContentViewFb(Context context, AttributeSet attrs, int defStyle,
                                int defStyleRes) {
        super(context, attrs, defStyle);
        init();
    }


    public ActionsContentViewFb(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    public ActionsContentViewFb(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Calls requestLayout, so the spacing is recomputed with the new ratio.
        setContentToActionRatio(0.4f);
        setSwipingType(1);

    }

    @Override
    protected int getActionsSpacingInternal() {
        // Spacing is the width minus the ratio share, truncated: width 1000 with ratio 0.4 gives
        // 1000 - 400 = 600.
        return (int) (width - (ratio * width));
    }


    @Override
    protected int getSpacingInternal() {
        // Content spacing follows whatever the base class reports as the actions spacing width.
        return getActionsSpacingWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        // Set before super.onLayout so the spacing getters see the current width during this
        // layout.
        width = right - left;
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Taken from the measure spec before the base class measures, for the same reason.
        width = View.MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public void setContentToActionRatio(float contentToActionRatio) {
        ratio = contentToActionRatio;
        requestLayout();
    }


}
