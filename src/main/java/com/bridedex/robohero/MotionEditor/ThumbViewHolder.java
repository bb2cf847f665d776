package com.bridedex.robohero.MotionEditor;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridedex.robohero.R;

/**
 * One frame thumbnail of the editor's frame strip (frame_thumb_item).
 */
public class ThumbViewHolder extends RecyclerView.ViewHolder {
    public TextView tvTitle;
    public ImageView ivImage;

    public ThumbViewHolder(View itemView) {
        super(itemView);
        tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
        ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
    }

    /**
     * A tap anywhere on the cell, its image or its number selects the frame.
     */
    public void setAllOnClickListener(View.OnClickListener listener) {
        // setOnClickListener also makes each view clickable. The same handler then runs whichever
        // of the three receives the touch.
        itemView.setOnClickListener(listener);
        ivImage.setOnClickListener(listener);
        tvTitle.setOnClickListener(listener);
    }
}
