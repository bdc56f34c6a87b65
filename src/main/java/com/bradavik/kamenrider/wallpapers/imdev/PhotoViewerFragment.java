/*
 * Builds one viewer page from arguments set by newInstance: title, caption, a captions flag and an
 * asset path that is looked up in the image cache. The arguments bundle also records later caption
 * changes, so a recreated view shows the last choice. The cache is held in a field, taken from the
 * caller or from ImageCache.getInstance after a restore. The caption layout reference lives only
 * between onCreateView and onDestroyView.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of a photo viewer: the photo at full size, with its title and caption over it.
 */
public class PhotoViewerFragment extends Fragment {

    private static final String ARG_ASSET_PATH = "assetPath";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captionsVisible";

    private ImageCache imageCache;
    private View captionLayout;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
            boolean captionsVisible, ImageCache imageCache) {
        Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        fragment.setArguments(args);
        fragment.imageCache = imageCache;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        ((TextView) view.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionLayout = view.findViewById(R.id.photo_captions);
        // INVISIBLE rather than GONE keeps the caption area's space in the layout.
        captionLayout.setVisibility(args.getBoolean(ARG_CAPTIONS_VISIBLE) ? View.VISIBLE : View.INVISIBLE);

        // Restored pages come back without the cache, which a Bundle cannot hold.
        if (imageCache == null) {
            imageCache = ImageCache.getInstance(getActivity());
        }
        String assetPath = args.getString(ARG_ASSET_PATH);
        ImageView photoView = view.findViewById(R.id.photo);
        // The view is tagged with its path before the cache lookup, and the load task is given the
        // same view and path.
        photoView.setTag(assetPath);
        BitmapDrawable drawable = imageCache.getDrawable(assetPath, new ImageLoadTask(photoView, assetPath));
        // A null result leaves the image unset here.
        if (drawable != null) {
            photoView.setImageDrawable(drawable);
        }
        // The screen's context menu offers wallpaper and share for a long-pressed photo.
        getActivity().registerForContextMenu(photoView);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference makes setCaptionsVisible only update the arguments until a new
        // view exists.
        captionLayout = null;
    }

    /**
     * Shows or hides the title and caption, fading them when animate is true. Before the view
     * exists the choice is kept and applied when it is made.
     */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        // Stored first, so the choice survives even when no view exists or nothing changes.
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
        // Returns early when the layout is gone or already in the requested state, so a repeated
        // call doesn't replay the fade.
        if (captionLayout == null || (captionLayout.getVisibility() == View.VISIBLE) == visible) {
            return;
        }
        captionLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (animate) {
            captionLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    visible ? android.R.anim.fade_in : android.R.anim.fade_out));
        }
    }
}
