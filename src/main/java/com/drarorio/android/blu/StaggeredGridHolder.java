package com.drarorio.android.blu;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

/*
 * View holder of one grid item; StaggeredGridAdapter binds the item's JSON object to its views.
 */
public class StaggeredGridHolder extends RecyclerView.ViewHolder {
    int position;
    JSONObject jsonObject;
    long downloadId;
    View myItemView;
    ImageView image;
    TextView icon;
    TextView title;
    TextView subtitle;
    View backgroundColor;
    View textBackgroundColor;
    TextView rightIcon;
    ProgressBar progressBarDownload;

    StaggeredGridHolder(View itemView) {
        super(itemView);
        myItemView = itemView;
        image = itemView.findViewById(R.id.grid_image);
        icon = itemView.findViewById(R.id.grid_icon);
        title = itemView.findViewById(R.id.grid_title);
        subtitle = itemView.findViewById(R.id.grid_subtitle);
        backgroundColor = itemView.findViewById(R.id.grid_background_color);
        textBackgroundColor = itemView.findViewById(R.id.grid_text_background_color);
        rightIcon = itemView.findViewById(R.id.grid_right_icon);
        progressBarDownload = itemView.findViewById(R.id.grid_progress_bar_download);
        // The item opens its next view like a config entry. The listener is looked up at click time
        // because jsonObject is set in onBindViewHolder. Media items get their own listeners there.
        myItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View.OnClickListener onClickListener = new GlobalMethods().getOnClickListener(jsonObject);
                if (onClickListener != null) {
                    onClickListener.onClick(view);
                }
            }
        });
    }
}
