/*
 * Gives a RelativeLayout the ripple touch feedback of the material library. Each constructor
 * passes its style arguments to a RippleManager created on first use; touch events go to that
 * manager after normal handling, background changes are routed into an existing RippleDrawable,
 * and click listeners are wrapped so the manager sees clicks first.
 */
package com.quadatia.filemanager.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.rey.material.drawable.RippleDrawable;
import com.rey.material.widget.RippleManager;

public class RippleRelativeLayout extends RelativeLayout{
	
	/**
	 * Created on first use by getRippleManager and kept for the life of the view.
	 */
	private RippleManager rippleManager;

    public RippleRelativeLayout(Context context) {
        super(context);
        // Code-built layouts pass null attributes and zero styles, so the manager uses its
        // defaults.
        initRippleManager(context, null, 0, 0);
    }

    public RippleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRippleManager(context, attrs, 0, 0);
    }

    public RippleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRippleManager(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public RippleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initRippleManager(context, attrs, defStyleAttr, defStyleRes);
    }

    public void cancelRipple() {
        // Delegates to the library's static helper, which acts on this view.
        RippleManager.cancelRipple(this);
    }

    protected void initRippleManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Runs once per view from every constructor, with the same style arguments the superclass
        // got.
        getRippleManager().onCreate(this, context, attrs, defStyleAttr, defStyleRes);
    }

    protected RippleManager getRippleManager() {
        if (rippleManager == null) {
            // The lock is on RippleManager.class, so it is shared by every instance of this
            // layout, not just this one.
            synchronized (RippleManager.class) {
                if (rippleManager == null)
                    rippleManager = new RippleManager();
            }
        }

        return rippleManager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass handles the event first, so normal press and click handling still run.
        boolean result = super.onTouchEvent(event);

        // The event counts as consumed if either the manager or the superclass consumed it.
        return getRippleManager().onTouchEvent(this, event) || result;
    }

    @Override
    public void setBackground(Drawable background) {
        Drawable currentBackground = getBackground();

        // When the current background is a RippleDrawable and the new one is not, the new
        // drawable goes to its setBackgroundDrawable() instead of replacing it.
        if (currentBackground instanceof RippleDrawable && !(background instanceof RippleDrawable)) {
            RippleDrawable d = (RippleDrawable) currentBackground;
            d.setBackgroundDrawable(background);
        } else
            super.setBackground(background);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundDrawable(Drawable background) {
        Drawable currentBackground = getBackground();

        // Same routing as setBackground, for the older setter.
        if (currentBackground instanceof RippleDrawable && !(background instanceof RippleDrawable)) {
            RippleDrawable d = (RippleDrawable) currentBackground;
            d.setBackgroundDrawable(background);
        } else
            super.setBackgroundDrawable(background);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        RippleManager ripple = getRippleManager();

        // Installing the manager itself is the base case; any other listener, including null, is
        // stored in the manager and the manager is installed, which re-enters here once through
        // this branch.
        if (l == ripple)
            super.setOnClickListener(l);
        else {
            ripple.setOnClickListener(l);
            setOnClickListener(ripple);
        }
    }
}
