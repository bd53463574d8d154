/*
 * Queues cover-photo loads for adapter item views through AdapterAsyncLoader. The background step
 * does no work. The post-execute step loads the photo into the thumbnail only when the view's tag
 * shows that it holds a different image.
 */
package com.garvolin.utils;

import android.view.View;
import android.widget.ImageView;

import com.garvolin.R;

public class CoverPhotoAsyncLoader extends AdapterAsyncLoader<CoverPhotoAsyncLoader.Wrapper, Void> {

	private static final boolean VERBOSE = false;
	private static final boolean DEBUG_VERBOSE = false;
	
	public void loadCoverPhoto(
			View parentView, 
			int position, 
			ImageView ivThumbNail, 
			String coverPhoto) {

		// The wrapper carries the target view and the path through the loader to
		// onValidPostExecute.
		addElement(parentView, position, new Wrapper(ivThumbNail, coverPhoto));
	}

	@Override
	protected Void doBackgroundAction(int position, Wrapper data) {
		
		return null;
	}

	@Override
	protected void onValidPostExecute(
			int position, 
			View parentView,
			Wrapper passedData, 
			Void result) {
		String coverPhoto = passedData.coverPhoto;
		
		// Only reload when the view is not already showing this cover
		String viewCoverPhoto = (String)passedData.ivThumbNail.getTag();
		if(viewCoverPhoto == null || !viewCoverPhoto.equals(coverPhoto)) {
			GUIUtils.loadImageToView(
					activity, 
					passedData.ivThumbNail, 
					coverPhoto, 
					R.drawable.border);
			// Tagging the view with the path lets a later call for the same cover skip the reload.
			passedData.ivThumbNail.setTag(coverPhoto);
		}
	}

	public static class Wrapper {
		ImageView ivThumbNail;
		String coverPhoto;
		
		public Wrapper(ImageView ivThumbNail, String coverPhoto) {
			this.ivThumbNail = ivThumbNail;
			this.coverPhoto  = coverPhoto;
		}
	}
}
