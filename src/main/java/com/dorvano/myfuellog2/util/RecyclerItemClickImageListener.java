/*
 * Turns touches on a RecyclerView into item clicks and long presses. On a single tap it reports
 * the topmost image, map or url_touch view under the finger when one is hit, and the whole row
 * otherwise. The listener feeds every event to a GestureDetector and never consumes any, so
 * scrolling and the rows' own handling go on as usual. The single-tap handler finds the row under
 * the tap, collects its shown descendants under the screen point with getViewHierarchyUnderChild,
 * and picks the view passed to the callback.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.google.android.gms.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerItemClickImageListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    private GestureDetector mGestureDetector;

    public RecyclerItemClickImageListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapUp(MotionEvent e) {

                // Row lookup uses coordinates relative to the RecyclerView. The hit test below
                // uses raw screen coordinates because it compares them with getLocationOnScreen.
                // The cast requires every row root to be a ViewGroup.
                ViewGroup childView = (ViewGroup) recyclerView.findChildViewUnder(e.getX(), e.getY());

                if (childView != null && mListener != null) {
                    List<View> touchedViews = new ArrayList<View>();
                    getViewHierarchyUnderChild(childView, e.getRawX(), e.getRawY(), touchedViews);

                    if (touchedViews.size() > 0) {
                        // The list holds the deepest and last-laid-out views first, so the first
                        // match is the topmost candidate. Views with id ombra are passed over so
                        // they cannot hide what lies beneath them.
                        for (View vxx : touchedViews) {
                            System.out.println("aaxxaa toucx " + vxx.toString() );
                            if (vxx.getId() == R.id.ombra) {
                                continue;
                            }
                            if (vxx instanceof ImageView || vxx instanceof MapView || vxx.getId() == R.id.url_touch) {
                                mListener.onItemClick(vxx, recyclerView.getChildPosition(childView));
                                return true;
                            }
                        }
                    }

                    // No image, map or url_touch view was hit, so the row itself is reported.
                    mListener.onItemClick(childView, recyclerView.getChildPosition(childView));
                    return true;
                }
                return false;
            }

            @Override public void onLongPress(MotionEvent e) {
                // Long presses skip the descendant search and always report the row.
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if(childView != null && mListener != null){
                    mListener.onItemLongClick(childView, recyclerView.getChildPosition(childView));
                }
            }
        });
    }

    /**
     * Walks the subtree depth first. Each shown view whose on-screen rectangle contains the point,
     * edges included, is inserted at the front, so a child ends up ahead of its parent and a later
     * sibling ahead of an earlier one. Groups are recursed into even when the point misses them.
     */
    public void getViewHierarchyUnderChild(ViewGroup parent, float x, float y, List<View> hitViews){
        int[] childPosition = new int[2];
        int lowX;
        int highX;
        int lowY;
        int highY;
        int count = parent.getChildCount();
        for (int i=0; i<count; i++){
            // Get the next child
            View child = parent.getChildAt(i);
            // Get its position on screen
            child.getLocationOnScreen(childPosition);
            // check if coordinate in question
            // fall between the bounds of the child
            lowX = childPosition[0];
            highX = childPosition[0] + child.getWidth();
            lowY = childPosition[1];
            highY = childPosition[1] + child.getHeight();
            if (child.isShown()){
                if (x >= lowX && x <= highX && y >= lowY && y <= highY){
                    // Add this child to the list
                    hitViews.add(0, child);
                }
            }
            if (child instanceof ViewGroup){
                ViewGroup childGroup = (ViewGroup) child;
                // Recurse through
                getViewHierarchyUnderChild(childGroup, x, y, hitViews);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        // Returning false leaves the gesture to the RecyclerView and its children; the detector
        // only watches the stream.
        mGestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) { }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
}
