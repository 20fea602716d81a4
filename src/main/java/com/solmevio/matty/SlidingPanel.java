/*
 * A LinearLayout that fades itself out, then collapses to GONE, and keeps its visibility across
 * state save and restore. The constructor reads the fade duration and wires one shared animation
 * to a listener. hide() starts that animation, and the listener's end callback sets GONE.
 */
package com.solmevio.matty;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Fade length in milliseconds; 300 unless the layout sets the first SlidingPanel attribute,
     * which the constructor reads.
     */
    private int duration = 300;
    private boolean open = false;
    private Animation fadeAnimation = null;

    /**
     * Shared by every hide() call through the single fadeAnimation; only the end callback acts.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // When the animation finishes the panel is hidden with GONE, so it takes no layout
            // space until shown again.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {

        }

        @Override
        public final void onAnimationStart(Animation animation) {

        }

    };

    /**
     * Adds the view's visibility to the superclass state; writeToParcel and the Parcel constructor
     * must keep the same order, superclass data first, then the int.
     */
    static class SavedState extends BaseSavedState {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel parcel) {
            super(parcel);
            visibility = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.visibility);
        }
    }

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 of the SlidingPanel styleable; if the layout omits it, the duration stays 300
        // ms.
        duration = attributes.getInt(0, 300);
        attributes.recycle();
        // Loaded once per view and reused by each hide(), so duration and listener are set only
        // here.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * Fades the panel out; it is GONE once the fade has ended.
     */
    void hide() {
        startAnimation(fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // Saving getVisibility() lets a panel that was GONE come back hidden after, for example, a
        // rotation.
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the Parcelable came from onSaveInstanceState above; any other type throws
        // ClassCastException here.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }
}
