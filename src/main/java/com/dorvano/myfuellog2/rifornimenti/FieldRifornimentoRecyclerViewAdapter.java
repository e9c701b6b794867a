/*
 * Shows each string of a list as one row inflated from row_field_rifornimento, and
 * FieldRifornimentoHolder.bindEdit fills that row with the string.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.FieldRifornimentoHolder;

import java.util.List;

public class FieldRifornimentoRecyclerViewAdapter extends RecyclerView.Adapter<FieldRifornimentoHolder> {

    List<String> contents;

    public FieldRifornimentoRecyclerViewAdapter(List<String> contents) {
        this.contents = contents;
    }

    @Override
    public int getItemCount() {
        // The row count follows the current size of the list reference passed to the constructor.
        return contents.size();
    }

    @Override
    public FieldRifornimentoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_field_rifornimento, parent, false);
        return new FieldRifornimentoHolder(view);
    }

    @Override
    public void onBindViewHolder(FieldRifornimentoHolder holder, int position) {
        // Each row receives the string at its own position, so row 0 shows contents.get(0).
        holder.bindEdit(contents.get(position));
    }
}
