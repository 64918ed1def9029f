package com.melmefen.slingshot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

/**
 * Lets a view in a horizontal strip be swiped away up or down. A swipe further than half the
 * view's height, or a fast fling, slides the view out and then calls DismissCallbacks.onDismiss
 * while the view is still in its parent (the callback removes it). A shorter swipe slides it back.
 * Taps are left to the view, so its OnClickListener still fires; horizontal moves are left to the
 * scrolling parent.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        /** Whether the view may be dismissed now. */
        boolean canDismiss(Object token);

        /** The view was swiped away; it is still attached to its parent. */
        void onDismiss(View view, Object token);
    }

    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private final View mView;
    private final Object mToken;
    private final DismissCallbacks mCallbacks;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private boolean mDismissing;
    private float mSwipingSlop;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mView = view;
        mToken = token;
        mCallbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mDismissing) return true;

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = motionEvent.getRawX();
                mDownY = motionEvent.getRawY();
                mSwiping = false;
                if (mCallbacks.canDismiss(mToken)) {
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(motionEvent);
                }
                // Not consumed: the view itself handles the press, so a tap stays a click.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null) break;
                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                if (!mSwiping && Math.abs(deltaY) > mSlop && Math.abs(deltaX) < Math.abs(deltaY) / 2) {
                    mSwiping = true;
                    mSwipingSlop = deltaY > 0 ? mSlop : -mSlop;
                    ViewParent parent = mView.getParent();
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);

                    // The view's own press (and its click) is cancelled.
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mView.setTranslationY(deltaY - mSwipingSlop);
                    mView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaY) / viewHeight())));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) break;
                boolean wasSwiping = mSwiping;
                float deltaY = motionEvent.getRawY() - mDownY;
                mVelocityTracker.addMovement(motionEvent);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float velocityY = mVelocityTracker.getYVelocity();
                boolean dismiss = false;
                boolean dismissDown = false;
                if (Math.abs(deltaY) > viewHeight() / 2 && mSwiping) {
                    dismiss = true;
                    dismissDown = deltaY > 0;
                } else if (mSwiping && mMinFlingVelocity <= Math.abs(velocityY) && Math.abs(velocityY) <= mMaxFlingVelocity
                        && Math.abs(velocityX) < Math.abs(velocityY)
                        && (velocityY < 0) == (deltaY < 0)) {
                    dismiss = true;
                    dismissDown = velocityY > 0;
                }
                if (dismiss) {
                    dismissView(dismissDown);
                } else if (mSwiping) {
                    mView.animate().translationY(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                if (wasSwiping) return true;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) break;
                if (mSwiping) {
                    mView.animate().translationY(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                break;
            }
        }
        return false;
    }

    private float viewHeight() {
        return Math.max(1, mView.getHeight());
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mSwiping = false;
    }

    /** Slides the view out of the strip, then reports the dismissal and restores the view. */
    private void dismissView(boolean down) {
        mDismissing = true;
        mView.animate()
                .translationY(down ? viewHeight() : -viewHeight())
                .alpha(0)
                .setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mView.animate().setListener(null);
                        mCallbacks.onDismiss(mView, mToken);
                        // Ready again in case the callback keeps the view.
                        mView.setTranslationY(0);
                        mView.setAlpha(1f);
                        mDismissing = false;
                    }
                });
    }
}
