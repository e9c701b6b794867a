/*
 * Feeds a RecyclerView grid with one thumbnail cell per Image, loading each file through Glide,
 * while the nested touch listener watches the same RecyclerView and maps gestures on its cells
 * back to adapter positions. The adapter and the listener share no state; the code that attaches
 * both decides what a tap or long press on a given position does.
 */
package com.dorvano.myfuellog2.photos;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dorvano.myfuellog2.R;

import java.util.ArrayList;

/**
 * Square thumbnails of the photo grid. Taps and long presses on a cell are reported through
 * {@link RecyclerTouchListener}.
 */
public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list passed in is kept, not copied, so items the caller adds or removes are seen by
     * getItemCount and onBindViewHolder once the adapter is notified.
     */
    private final ArrayList<Image> images;
    private final Context mContext;

    public GalleryAdapter(Context context, ArrayList<Image> images) {
        this.mContext = context;
        this.images = images;
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;

        MyViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the cell to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_thumbnail, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast below holds because onCreateViewHolder only ever returns MyViewHolder, whatever
        // the view type.
        Image image = images.get(position);
        // Caches are skipped because the viewer rotates photos by rewriting the same file.
        Glide.with(mContext).load(image.getLarge())
                .thumbnail(0.5f)
                .apply(new RequestOptions()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true))
                .into(((MyViewHolder) holder).thumbnail);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Turns taps and long presses on the list's children into ClickListener calls with the
     * child's adapter position.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private final GestureDetector gestureDetector;
        private final ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector report a completed tap on the up event,
                    // which is the signal onInterceptTouchEvent waits for before calling onClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press over empty space finds no child and is ignored; a cell that is
                    // being removed can report RecyclerView.NO_POSITION (-1).
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Because of short-circuit evaluation, the detector is fed only events that land on a
            // child while a listener is set.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Never intercepting lets the RecyclerView keep scrolling and the cells keep receiving
            // touches; as a result, onTouchEvent below is never called.
            return false;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
