package com.jalvonex.tabletize.annotations;

import org.taptwo.android.widget.HorizontalListView;

/**
 * What ImageGalleryController needs from a gallery annotation view.
 */
public interface IGalleryInterface {

	/** Filter used by the next load of the gallery content. */
	public void setFilter(String filter);

	/** (Re)loads the gallery content. */
	public void setDatasetGallery();

	/** Receives the image paths or URLs loaded; may be called off the UI thread. */
	public void onDataLoaded(String[] images);

	public boolean isThumbInvisible();

	/** The main image flow. */
	public HorizontalListView getViewFlow();

	public String[] getImages();
}
