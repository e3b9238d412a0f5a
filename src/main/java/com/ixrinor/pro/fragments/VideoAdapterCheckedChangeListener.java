/*
 * Check-change listener that passes every toggle to a static method of
 * CloudVideoListFragment.VideoAdapter, together with the adapter, item, video, progress bar, check
 * box and view holder it was built with. It holds no logic of its own.
 */
package com.ixrinor.pro.fragments;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import com.ixrinor.pro.data.BaseVideo;
import com.ixrinor.pro.list.VideoListItem;

public final class VideoAdapterCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final CloudVideoListFragment.VideoAdapter adapter;
    private final VideoListItem item;
    private final BaseVideo video;
    private final ProgressBar progressBar;
    private final CheckBox checkBox;
    private final CloudVideoListFragment.ViewHolder holder;

    public VideoAdapterCheckedChangeListener(CloudVideoListFragment.VideoAdapter videoAdapter, VideoListItem videoListItem, BaseVideo baseVideo, ProgressBar progressBar, CheckBox checkBox, CloudVideoListFragment.ViewHolder viewHolder) {
        this.adapter = videoAdapter;
        this.item = videoListItem;
        this.video = baseVideo;
        this.progressBar = progressBar;
        this.checkBox = checkBox;
        this.holder = viewHolder;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The arguments are the values captured at construction followed by the button and its new
        // state. A listener left on a recycled row still passes the item and video it was created
        // with.
        CloudVideoListFragment.VideoAdapter._lambda$getItemView$2(this.adapter, this.item, this.video, this.progressBar, this.checkBox, this.holder, compoundButton, isChecked);
    }
}
