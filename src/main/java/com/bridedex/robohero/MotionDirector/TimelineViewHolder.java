package com.bridedex.robohero.MotionDirector;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridedex.robohero.R;

/**
 * One motion cell of a director timeline row (listview_timeline_item); its width follows the
 * motion's length.
 */
public class TimelineViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    public ImageView ivImage;
    public TextView tvTitle;

    public TimelineViewHolder(View itemView) {
        super(itemView);
        // The same view as itemView, kept as rootView so callers can set the cell's width and
        // long-press it to start a drag.
        rootView = itemView;
        ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
        tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
    }
}
