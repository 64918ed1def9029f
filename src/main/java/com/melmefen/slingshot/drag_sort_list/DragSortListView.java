package com.melmefen.slingshot.drag_sort_list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

import com.melmefen.slingshot.R;

/**
 * A ListView whose rows can be dragged to a new place by their R.id.drag_handle view. Dragging is
 * off until setDragEnabled(true), and a drag only starts on a handle that is shown, so row clicks
 * and long clicks keep working elsewhere. While a row is dragged, a copy of it follows the finger
 * and a line marks where it will land; on release the listener gets drop(from, to), the row's
 * adapter position before and after the move. The list itself changes nothing: the listener moves
 * the item in its adapter.
 */
public class DragSortListView extends ListView {

    /**
     * Told where a dragged row was dropped: from = its adapter position when the drag started, to =
     * the position it should have after the move (remove at from, insert at to).
     */
    public static interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private boolean dragEnabled = false;
    private boolean dragging = false;
    private int dragFrom = INVALID_POSITION;
    private int dragTo = INVALID_POSITION;
    // Finger y in list coordinates, and its distance from the dragged row's top.
    private int touchY;
    private int grabOffset;
    private Bitmap dragImage;
    private final Paint imagePaint = new Paint();
    private final Paint markPaint = new Paint();
    // Height of the bands at the top and bottom edge that scroll the list while dragging.
    private final int scrollBand;
    private final int scrollStep;

    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            if (!dragging) return;
            int step = scrollAmount();
            if (step == 0) return;
            scrollListBy(step);
            updateTarget();
            invalidate();
            postDelayed(this, 30);
        }
    };

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        scrollBand = (int) (48 * density);
        scrollStep = Math.max(1, (int) (8 * density));
        imagePaint.setAlpha(200);
        markPaint.setColor(Color.WHITE);
        markPaint.setStrokeWidth(Math.max(2, 2 * density));
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    /**
     * Turns dragging on or off. Turning it off during a drag ends the drag without a drop.
     */
    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        if (!enabled && dragging) stopDrag(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && dragEnabled
                && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return dragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveDrag((int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                moveDrag((int) ev.getY());
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
        }
        return true;
    }

    /**
     * Starts a drag when (x, y) lies on the shown drag handle of a row.
     */
    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) return false;
        int item = position - getHeaderViewsCount();
        if (item < 0 || item >= itemCount()) return false;
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) return false;
        View handle = row.findViewById(R.id.drag_handle);
        if (handle == null || !handle.isShown()) return false;
        Rect handleRect = new Rect();
        handle.getDrawingRect(handleRect);
        offsetDescendantRectToMyCoords(handle, handleRect);
        if (!handleRect.contains(x, y)) return false;

        dragFrom = item;
        dragTo = item;
        touchY = y;
        grabOffset = y - row.getTop();
        dragImage = snapshot(row);
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }

    private void moveDrag(int y) {
        touchY = y;
        updateTarget();
        removeCallbacks(autoScroll);
        if (scrollAmount() != 0) post(autoScroll);
        invalidate();
    }

    private void stopDrag(boolean drop) {
        dragging = false;
        removeCallbacks(autoScroll);
        dragImage.recycle();
        dragImage = null;
        int from = dragFrom;
        int to = dragTo;
        dragFrom = INVALID_POSITION;
        dragTo = INVALID_POSITION;
        invalidate();
        // A row put back where it was is no move.
        if (drop && from != to) {
            dropListener.drop(from, to);
        }
    }

    /**
     * The row under the finger is the place the dragged row takes. Above the first row or below
     * the last one the target is that row; over a divider the target stays as it was.
     */
    private void updateTarget() {
        int count = itemCount();
        if (count <= 0 || getChildCount() == 0) return;
        int position = pointToPosition(getWidth() / 2, touchY);
        if (position == INVALID_POSITION) {
            if (touchY < getChildAt(0).getTop()) position = getFirstVisiblePosition();
            else if (touchY >= getChildAt(getChildCount() - 1).getBottom()) position = getLastVisiblePosition();
            else return;
        }
        int item = position - getHeaderViewsCount();
        dragTo = Math.max(0, Math.min(count - 1, item));
    }

    /**
     * Pixels to scroll while the finger is in the top (negative) or bottom (positive) band.
     */
    private int scrollAmount() {
        if (touchY < scrollBand && canScrollList(-1)) return -scrollStep;
        if (touchY > getHeight() - scrollBand && canScrollList(1)) return scrollStep;
        return 0;
    }

    private int itemCount() {
        return getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    private Bitmap snapshot(View row) {
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!dragging) return;
        // The landing line: above the target row when moving up, below it when moving down.
        if (dragTo != dragFrom) {
            View target = getChildAt(dragTo + getHeaderViewsCount() - getFirstVisiblePosition());
            if (target != null) {
                float lineY = dragTo < dragFrom ? target.getTop() : target.getBottom();
                canvas.drawLine(0, lineY, getWidth(), lineY, markPaint);
            }
        }
        canvas.drawBitmap(dragImage, 0, touchY - grabOffset, imagePaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (dragging) stopDrag(false);
        super.onDetachedFromWindow();
    }
}
