/*
 * Binds a list of ads to recycled card views: text is set at once, media comes later from files
 * fetched by a FileDownloader. onBindViewHolder resets the image and video views, tags each with
 * the URL it now wants and calls load, whose callback arrives on the main thread through the
 * shared Handler; a tag check drops results meant for an earlier binding of a recycled holder.
 * Started VideoViews are kept in a set so onDestroy can stop them after stopping the downloader
 * and dropping pending posts.
 */
package com.ixtafen.ad.card.adapter;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtafen.ad.card.R;
import com.ixtafen.ad.card.info.AdInfo;
import com.ixtafen.ad.card.info.ConfigInfo;
import com.ixtafen.service.core.FileDownloader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One card per ad: its image (or, for the current video ad, its video), title and button. The
 * materials come from the download cache, downloaded first when missing.
 */
public class CardPagerAdapter extends RecyclerView.Adapter<CardPagerAdapter.ViewHolder> {
    /**
     * The same list the caller passed in; positions from the RecyclerView index straight into it.
     */
    private final List<AdInfo> adInfoList;
    private final FileDownloader downloader = new FileDownloader();
    /**
     * A main-looper Handler, so the view updates inside the load callbacks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every VideoView started so far, kept for onDestroy; being a set, it stores a recycled
     * holder's view only once.
     */
    private final Set<VideoView> videoViews = new HashSet<>();
    private OnClickListener onClickListener;

    public interface OnClickListener {
        void onClick(ViewHolder holder, AdInfo adInfo, int position);
    }

    public CardPagerAdapter(List<AdInfo> adInfoList, ConfigInfo configInfo) {
        this.adInfoList = adInfoList;
        downloader.setCacheFactory(new FileDownloader.DefCacheFactory());
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nac_card_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AdInfo adInfo = adInfoList.get(position);
        holder.tvTitle.setText(adInfo.title);
        holder.btAction.setText(adInfo.button);
        holder.ivMaterial.setContentDescription(adInfo.desc);
        holder.itemView.setOnClickListener(v -> {
            // Read at click time rather than bind time, since the item may have moved;
            // NO_POSITION, given while the holder is being removed, is ignored.
            int pos = holder.getAdapterPosition();
            if (onClickListener != null && pos != RecyclerView.NO_POSITION) {
                onClickListener.onClick(holder, adInfoList.get(pos), pos);
            }
        });
        // Cleared so a recycled holder does not show the previous ad's image while this one loads.
        holder.ivMaterial.setImageDrawable(null);
        holder.ivMaterial.setTag(adInfo.img);
        load(adInfo.img, path -> {
            // E.g. a holder bound to ad A is rebound to ad B before A's file arrives: the tag now
            // holds B's img, so A's path is dropped.
            if (adInfo.img.equals(holder.ivMaterial.getTag())) {
                holder.ivMaterial.setImageBitmap(BitmapFactory.decodeFile(path));
            }
        });
        // Playback from the previous binding stops, and the view is hidden and untagged; only the
        // branch below shows it again.
        holder.vvMaterial.stopPlayback();
        holder.vvMaterial.setVisibility(View.GONE);
        holder.vvMaterial.setTag(null);
        // Video plays only for a type-0 ad marked as the current item that has a video URL; every
        // other card shows just its image.
        if (adInfo.getType() == 0 && adInfo.isCurrentItem && adInfo.video != null) {
            holder.vvMaterial.setTag(adInfo.video);
            load(adInfo.video, path -> {
                if (adInfo.video.equals(holder.vvMaterial.getTag())) {
                    holder.vvMaterial.setVisibility(View.VISIBLE);
                    holder.vvMaterial.setOnPreparedListener(mp -> mp.setLooping(true));
                    holder.vvMaterial.setVideoPath(path);
                    holder.vvMaterial.start();
                    videoViews.add(holder.vvMaterial);
                }
            });
        }
    }

    /**
     * Hands the cached file's path to the callback on the main thread, after downloading it if
     * needed; nothing happens when the download fails.
     */
    private void load(String url, PathCallback callback) {
        if (url == null || url.isEmpty()) return;
        downloader.download(url, new FileDownloader.OnDownloadCallback() {
            @Override
            public void onDownload(FileDownloader.FileInfo file, FileDownloader.Result result) {
                if (result.state == FileDownloader.State.COMPLETE) {
                    // Posted rather than called, so the callback runs on the main thread and
                    // onDestroy can still drop it.
                    handler.post(() -> callback.onPath(file.path));
                }
            }
        });
    }

    private interface PathCallback {
        void onPath(String path);
    }

    @Override
    public int getItemCount() {
        return adInfoList.size();
    }

    public void onDestroy() {
        downloader.stop();
        handler.removeCallbacksAndMessages(null);
        for (VideoView videoView : videoViews) {
            videoView.stopPlayback();
        }
        videoViews.clear();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivMaterial;
        final VideoView vvMaterial;
        final TextView tvTitle;
        final TextView btAction;

        ViewHolder(View itemView) {
            super(itemView);
            ivMaterial = itemView.findViewById(R.id.nacIvMaterial);
            vvMaterial = itemView.findViewById(R.id.nacVvMaterial);
            tvTitle = itemView.findViewById(R.id.nacTvCardTitle);
            btAction = itemView.findViewById(R.id.nacBtCardAction);
        }
    }
}
