/*
 * A RecyclerView adapter that inflates adapter_sheet rows and binds each ViaggioSheet in the given
 * list to an icon and a title, passing taps on to an ItemListener. An item whose title is empty is
 * drawn as a separator: the icon and text are hidden and the linea view is shown instead. The list
 * is kept by reference, so item count and binding follow its contents at the moment the
 * RecyclerView asks.
 */
package com.dorvano.myfuellog2.holders;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.ViaggioSheet;

import java.util.List;

public class ViaggioSheetHolder extends RecyclerView.Adapter<ViaggioSheetHolder.ViewHolder> {

    /**
     * Receives the item of the tapped row; it is not called for items whose getNumero is 999.
     */
    public interface ItemListener {
        void onItemClick(ViaggioSheet item);
    }

    /**
     * Held as passed in, not copied, so changes to the caller's list show up here once the adapter
     * is notified.
     */
    private List<ViaggioSheet> mItems;
    private ItemListener mListener;

    /**
     * listener may be null, in which case taps do nothing; onClick checks for it.
     */
    public ViaggioSheetHolder( List<ViaggioSheet> items, ItemListener listener) {
        mItems = items;
        mListener = listener;
    }

    @Override
    public ViaggioSheetHolder.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_sheet,parent,false);
        return new ViaggioSheetHolder.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViaggioSheetHolder.ViewHolder holder, int position) {
        holder.setData(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public ImageView imageView;
        public TextView textView;
        public View linea;
        public ViaggioSheet item;
        /**
         * Taken from the inflated layout once, so a recycled row that was a separator, and had its
         * background replaced by a blue ColorDrawable, can get the original back.
         */
        private final Drawable textBackground;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            imageView = itemView.findViewById(R.id.imageView);
            textView = itemView.findViewById(R.id.textView);
            textBackground = textView.getBackground();
            linea = itemView.findViewById(R.id.linea);
        }

        public void setData(ViaggioSheet item) {
            this.item = item;
            // getTitle must not return null here. Both branches set the visibility of all three
            // views and the text background, because a holder is reused for rows of either kind.
            if (item.getTitle().equals("")) {
                textView.setBackground(new ColorDrawable(ContextCompat.getColor(itemView.getContext(),R.color.blue)));
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                linea.setVisibility(View.VISIBLE);
            } else {
                linea.setVisibility(View.GONE);
                textView.setBackground(textBackground);
                imageView.setImageResource(item.getDrawableResource());
                textView.setText(item.getTitle());
                imageView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // Items with getNumero 999 ignore taps. item is set by setData, which runs in
            // onBindViewHolder before the row is shown.
            if (item.getNumero() == 999) {
                return;
            }
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }
    }
}
