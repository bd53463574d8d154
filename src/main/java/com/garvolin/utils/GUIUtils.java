/*
 * Static UI helpers for text, images, animation and bitmaps. The setTextViewHTML variants swap
 * each URL span for a clickable span that posts an OnClickLinkEvent, so whoever is registered on
 * the EventBus decides what a tap does. The full loadImageToView overload tries Picasso's cache
 * first and then falls back to a normal request. The bitmap helpers chain createBitmapForText,
 * textAsBitmap and saveBitmap to render text into an image file.
 */
package com.garvolin.utils;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.garvolin.R;
import com.garvolin.core.events.OnClickLinkEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class GUIUtils {

	private static final boolean VERBOSE = false;
	private static final boolean DEBUG_VERBOSE = false;
	private static final boolean VERBOSE_ERROR = false;
	private static final boolean DEBUG_VERBOSE_ERROR = true;
	/**
	 * Called once per load to report whether the image reached the view, after the fallback
	 * request if the first one fails.
	 */
	public interface ImageListener {
		void onImageLoaded(boolean result);
	}
	
	public static void setTextViewHTML(TextView view) {
		// Reuses the view's current text, so any URL spans must already be in it.
		setTextViewHTML(view, view.getText());
	}
	/**
	 * Seach for URL spans and apply onto the view so that they clickable 
	 */
	public static void setTextViewHTML(TextView view, CharSequence text)
	{
	    SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
	    URLSpan[] urls = strBuilder.getSpans(0, strBuilder.length(), URLSpan.class);
	    for(URLSpan span : urls) {
	        makeLinkClickable(strBuilder, span);
	    }
	    view.setText(strBuilder);
	    view.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Make the URL span clickable
	 */
	private static void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
	{
	    int start = strBuilder.getSpanStart(span);
	    int end = strBuilder.getSpanEnd(span);
	    int flags = strBuilder.getSpanFlags(span);
	    ClickableSpan clickable = new ClickableSpan() {
	        public void onClick(View view) {
	            String url = span.getURL();

				EventBus.getDefault().post(new OnClickLinkEvent(url));
	        }
	    };
	    // The new span takes the old span's exact range and flags, so the same characters stay
	    // linked.
	    strBuilder.removeSpan(span);
	    strBuilder.setSpan(clickable, start, end, flags);
	}
	
	
	public static void setTextViewHTML(
			TextView view, 
			List<Pair<String, String>> textList) {
		CharSequence text = view.getText();
		
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
	    URLSpan[] urls = strBuilder.getSpans(0, strBuilder.length(), URLSpan.class);
	    for(URLSpan span : urls) {
	        makeLinkClickable(strBuilder, span);
	    }
	    
	    // Each pair replaces every occurrence of first with second. The search resumes just past
	    // the inserted text, so a replacement that contains its own key cannot loop. For example,
	    // ("{n}", "5") turns "a{n}b{n}" into "a5b5".
	    if(textList != null) {
		    for(int i = 0; i < textList.size(); i++) {
		    	Pair<String, String> p = textList.get(i);
		    	int lastIndex     = 0;
		    	boolean loop = true;
		    	do {
		    		int index = strBuilder.toString().indexOf(p.first, lastIndex);
			    	if(index > -1) {
			    		strBuilder.replace(index, index + p.first.length(), p.second);
			    		lastIndex = index + p.second.length();
			    	}
			    	else {
			    		loop = false;
			    	}
		    	} while(loop);
		    }
	    }
	    view.setText(strBuilder);
	    view.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public static void showErrorAlert(Context context, String message) {
		new AlertDialog.Builder(context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.warning)
		.setPositiveButton(R.string.ok, null)
		.setMessage(message)
		.create().show();
	}

	public static void loadImageToView(Activity activity, ImageView ivImage,
			String path, int defaultImage) {
		loadImageToView(activity, ivImage, path, defaultImage, false);
	}

	public static void loadImageToView(Activity activity, ImageView ivImage,
			String path, int defaultImage, boolean setDefaultBeforeResolve) {
		loadImageToView(activity, ivImage, path, defaultImage, setDefaultBeforeResolve, false);
	}
	
	public static void loadImageToView(Activity activity, ImageView ivImage,
			String path, int defaultImage, boolean setDefaultBeforeResolve,
			boolean cacheBusting) {
		loadImageToView(activity, ivImage, path, defaultImage, setDefaultBeforeResolve, cacheBusting, null);
	}
	
	public static void loadImageToView(Activity activity, final ImageView ivImage,
			String path, int defaultImage, boolean setDefaultBeforeResolve,
			boolean cacheBusting, final ImageListener listener) {
		if(defaultImage > 0) {
			ivImage.setImageResource(defaultImage);
		}		
		
		if(path != null && path.length() > 0) {
			String imageUrl;

			final boolean webBased = path.startsWith("http");
			if(webBased) {
				imageUrl = path;
			}
			else {
				imageUrl = "file://" + path;
			}
			
			Picasso picasso = Picasso.with(activity);
			picasso.setIndicatorsEnabled(false);
			if(cacheBusting) {
				// Dropping Picasso's cached copy makes a changed image at the same path load
				// afresh.
				picasso.invalidate(imageUrl);
			}
			// Cancels any earlier request still bound to this view, so an old load cannot
			// overwrite the new image.
			picasso.cancelRequest(ivImage);
			
			RequestCreator rc = picasso.load(imageUrl);
			
			if(!webBased) {
				int orientation = 1;

				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opts);

				try {
					ExifInterface exif = new ExifInterface(path);
					String tmpOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
					if(tmpOrientation != null) {
						orientation = Integer.parseInt(tmpOrientation);
					}
				} 
				catch (IOException e) {
				}

				// Maps the EXIF orientation to degrees. A missing tag or an unreadable file keeps
				// orientation 1, and so rotate stays 0.
				int rotate = 0;
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					rotate = 90;
				}
				if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					rotate = 180;
				}
				if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					rotate = 270;
				}

				boolean isRotated = (rotate == 90 || rotate == 270);
				int width = opts.outWidth;
				int height = opts.outHeight;

				// Rotates only when EXIF says 90 or 270 and the stored bounds, read without
				// decoding pixels, are portrait. For example, a 3000×4000 file tagged ROTATE_270
				// is turned 90 degrees, the same as one tagged ROTATE_90.
				boolean result = isRotated && width < height;

				if (result) {
					rc.rotate(90);
				}
			}

			// RGB_565 halves memory per pixel but drops alpha, and only this first request uses
			// it.
			rc.config(Bitmap.Config.RGB_565);
			final String imageUrlFinal = imageUrl;
			
			// The first attempt may use only Picasso's caches. On a miss it errors, and the
			// fallback makes a normal request.
			rc.networkPolicy(NetworkPolicy.OFFLINE)
			.noFade()
			.into(ivImage, new Callback() {
				
				@Override
				public void onSuccess() {
					if(listener != null) {
						listener.onImageLoaded(true);
					}
				}
				
				@Override
				public void onError() {
					// fallback to a slower request
					Picasso.with(activity).load(imageUrlFinal).noFade().into(ivImage, new Callback() {
						
						@Override
						public void onSuccess() {
							if(listener != null) {
								listener.onImageLoaded(true);
							}
						}

						@Override
						public void onError() {
							if(listener != null) {
								listener.onImageLoaded(false);
							}
						}
					});
				}
			});
		}
	}
	
	public static void animateViewHeight(
			final View viewToResize, 
			final int height,
			final int bottomMargin,
			final View...views) {
		// Starts from the layout params height, which is read as a pixel value.
		final int fromHeight = viewToResize.getLayoutParams().height;
		ValueAnimator anim = 
				ValueAnimator.ofInt(fromHeight, height).setDuration(300);
		
		final boolean hasPosToUpdate = views != null && views.length > 0;
		
		final int[]  viewsOldY;
		if(hasPosToUpdate) {
			viewsOldY = new int[views.length];
		}
		else {
			viewsOldY = null;
		}
		
		if(hasPosToUpdate) {
			for(int i = 0; i < views.length; i++) {
				// Stores each view's y minus the starting height.
				viewsOldY[i] = (int)(views[i].getY() - fromHeight);
			}
		}
		
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				Integer valueInt = (Integer) valueAnimator.getAnimatedValue();
				float value = valueAnimator.getAnimatedFraction();
				
				viewToResize.getLayoutParams().height = valueInt.intValue();
				
				if (views != null) {
					// XXX We only do vertial animation at this moment

					for(int i = 0; i < views.length; i++) {
						// At fraction 0 a view sits at oldY plus fromHeight, its original y, and
						// at fraction 1 it sits at bottomMargin plus height. For example, with y
						// 500, fromHeight 200, height 400 and bottomMargin 20, the stored value is
						// 300 and the final y is 420.
						int diff = viewsOldY[i] - bottomMargin;
						int newViewHeightPos = (int)(viewsOldY[i] - diff * value) + valueInt.intValue(); 
						
						views[i].setY(newViewHeightPos);
					}
				}
				viewToResize.requestLayout();
			}
		});

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(anim);
		// The set's interpolator is applied to the height animator, so it shapes both the height
		// and the fraction used above.
		animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		animatorSet.start();
	}

	public static void checkAndCloseSoftKeyboardForView(
			InputMethodManager imm, 
			View view) {
		
		// Does nothing unless the view holds focus, and an EditText also has its cursor hidden.
		if(view != null && view.hasFocus()) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			
			if(view instanceof EditText) {
				((EditText)view).setCursorVisible(false);
			}
		}
	}
	
	public static InputFilter getEmojiFilter() {
		return new InputFilter() {
			public CharSequence filter(
					CharSequence source, int start, int end, 
					Spanned dest, int dstart, int dend) {
				for(int i = start; i < end; i++) {
					// Characters outside the Basic Multilingual Plane, which include most emoji,
					// arrive as surrogate pairs. A single surrogate rejects the whole inserted
					// chunk, because returning "" inserts nothing while returning null keeps the
					// input. Pasting "hi" followed by an emoji therefore inserts nothing.
					int type = Character.getType(source.charAt(i));
					if(type == Character.SURROGATE) {
						return "";
					}
				}
				return null;
			}
		};
	}
	
	public static int getTextViewEffectedWidth(
			TextView view, String text) {
		Rect bounds = new Rect();
		// Uses the view's own Paint so that its size and typeface apply, and returns the tight
		// width of the drawn glyphs.
		Paint paint = view.getPaint();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds.width();
	}
	

	public static boolean createBitmapForText(
			Context context, 
			String fileName, 
			float textSize,
			Bitmap bitMap,
			String text,
			int colorId,
			int width,
			int height,
			Typeface typeface)
	{
		boolean result = true;


		// Returns false only when rendering or a color lookup throws. File errors are caught and
		// logged inside saveBitmap, so they never reach this catch. PNG ignores the quality value
		// of 90.
		try{
			GUIUtils.saveBitmap(textAsBitmap(
				bitMap,
                text,
                textSize,
                context.getResources().getColor(colorId),
                context.getResources().getColor(R.color.transparent),
                width,
                height,
                typeface), fileName, 90, Bitmap.CompressFormat.PNG);
		}
		catch(Exception e) {
			Log.e("GarvoLin", "GUIUtils - createBitmapForText - File not found: ", e);
			result = false;
		}
		
		return result;
	}


	public static Bitmap textAsBitmap(
			Bitmap bitMap,
			String text,
			float textSize,
			int textColor,
			int backgroundColor,
			int width,
			int height,
			Typeface typeface) {

		Paint paint = new Paint();
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setTextAlign(Paint.Align.CENTER);
		
		if(typeface != null)
		{
		    paint.setTypeface(typeface);
		}

		// A passed bitmap is reused, so it must be mutable and at least width by height, since
		// every pixel in that range is written.
		if(bitMap == null)
		{
		    bitMap = Bitmap.createBitmap(width,
		            height, Bitmap.Config.ARGB_8888);
		}
		
		// Fills each pixel with the background color, which clears whatever a reused bitmap held.
		for(int i=0;i<width;i++)
		    for(int j=0;j<height;j++)
		        bitMap.setPixel(i, j, backgroundColor);

		Canvas canvas = new Canvas(bitMap);

		// x is the centre under CENTER alignment. The baseline sits a third of the text size below
		// the middle to roughly centre the glyphs, so height 100 with size 30 gives a baseline at
		// 60.
		canvas.drawText(text, (width/2), (height/2)+textSize/3, paint);

		return bitMap;
	}

	public static void saveBitmap(
			Bitmap bitmap, 
			String path, 
			int q, 
			Bitmap.CompressFormat format) {
		
		File fileToSave = new File(path);
		try {
			FileOutputStream fFOS = new FileOutputStream(fileToSave);            
			if (fFOS != null && bitmap!=null)
			{
				bitmap.compress(format, q, fFOS);
			}
			// Exceptions are logged and not rethrown, so callers get no signal that a write
			// failed.
			fFOS.close();
		} catch (FileNotFoundException e) {
			Log.e("GarvoLin", "GUIUtils - saveBitmap - File not found: ", e);
		} catch (IOException e) {
			Log.e("GarvoLin", "GUIUtils - saveBitmap - Error accessing file: ", e);
		}
	}

}
