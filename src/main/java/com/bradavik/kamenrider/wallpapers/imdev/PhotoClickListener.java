package com.bradavik.kamenrider.wallpapers.imdev;

/**
 * Told when a photo of a gallery's index is tapped.
 */
public interface PhotoClickListener {

    /**
     * @param position the adapter position of the photo, -1 when the row is no longer in the list
     */
    void onPhotoSelected(int position);
}
