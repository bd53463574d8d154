/*
 * Static helpers for Android UI and media. They find a picked image as a content Uri or a file
 * path, load it rotated by its EXIF orientation and scaled through ImageUtils, measure the
 * navigation bar, resize a spacer view when the soft keyboard opens, tile and tint a bitmap
 * background, and read a string resource in a chosen locale. For images, getUriOrPathForImage
 * picks the source and getSelectedImage loads it. A Uri is first turned into a file path through
 * MediaStore, so that neededRotation can read that file's EXIF tag before the rotate-and-scale
 * step.
 */
package com.ralvono.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.util.Pair;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class CommonUtils
{
    /**
     * Constant switch for the rotation log in neededRotation.
     */
    private static final boolean VERBOSE = false;
    private static final String TAG = "CommonUtils";
 
    /**
     * @param data may be null
     */
    public static Pair<Uri, String> getUriOrPathForImage(Context context, Intent data, String imagePath)
    {
        // The intent's Uri wins, and imagePath is used only when the intent carries none and the
        // file exists. Null is returned when neither is found; otherwise exactly one side of the
        // pair is set.
        Uri uri = null;
        String path = null;
		
        if (data != null && data.getData() != null)
        {
            uri = data.getData();
        }
        else if (imagePath != null)
        {
            File file = new File(imagePath);
            
            if (file.exists())
            {
                path = file.getAbsolutePath();
            }
		}

        return ((uri != null || path != null) ? new Pair<Uri, String>(uri, path) : null);
    }
    
    /**
     * Delegates with isPort set to true.
     */
    public static Bitmap getSelectedImage(Activity activity, Uri imageUri, String imagePath, int maxWidth, int maxHeight, String outputPath)
    {
    	return getSelectedImage(activity, imageUri, imagePath, maxWidth, maxHeight, outputPath, true);
    }
    
    /**
     * The Uri takes priority over imagePath, and the result is null when both are null.
     */
    public static Bitmap getSelectedImage(Activity activity, Uri imageUri, String imagePath, int maxWidth, int maxHeight, String outputPath, boolean isPort)
    {
    	Bitmap bitmap = null;
    	
    	if (imageUri!=null)
    	{
    		bitmap = getSelectedImage(activity, imageUri, maxWidth, maxHeight, outputPath, isPort);
        } 		
	    else if (imagePath!=null)
	    {
	    	bitmap = getSelectedImage(imagePath, maxWidth, maxHeight, outputPath, isPort);
	    }
    	
    	return bitmap;
    }
 	
    private static Bitmap getSelectedImage(Activity activity, Uri imageUri, int maxWidth, int maxHeight, String outputPath)
    {
    	return getSelectedImage(activity, imageUri, maxWidth, maxHeight, outputPath, true);
    }
    
    /**
     * The Uri is resolved to a file path first, so that the rotation can be read from that file's
     * EXIF data.
     */
    private static Bitmap getSelectedImage(Activity activity, Uri imageUri, int maxWidth, int maxHeight, String outputPath, boolean isPort)
    {
        String actualPath = getImagePathFromIntentResult(activity, imageUri);
        return getSelectedImage(actualPath, maxWidth, maxHeight, outputPath, isPort);
    }
    
    private static Bitmap getSelectedImageWithoutRotation(Activity activity, Uri imageUri, int maxWidth, int maxHeight, String outputPath, boolean isPort)
    {
        String actualPath = getImagePathFromIntentResult(activity, imageUri);
        return getSelectedImage(actualPath, maxWidth, maxHeight, outputPath, isPort);
    }
 
    private static Bitmap getSelectedImage(String path, int maxWidth, int maxHeight, String outputPath)
    {
        return getSelectedImage(path, maxWidth, maxHeight, outputPath, true);
    }
    
    /**
     * The rotation angle comes from the file's EXIF orientation, and the output format is JPEG.
     */
    private static Bitmap getSelectedImage(String path, int maxWidth, int maxHeight, String outputPath, boolean isPort)
    {
        return ImageUtils.rotateAndScaleBitmap(path, maxWidth, maxHeight, outputPath, neededRotation(path), Bitmap.CompressFormat.JPEG, isPort);
    }
 
    /**
     * Queries the content resolver for the DATA column of the Uri. Returns null when there is no
     * row or the column is absent, and closes the cursor before returning.
     */
    public static String getImagePathFromIntentResult(Context context, Uri uri)
    {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        String imagePath = null;
        int columnIndex = cursor.getColumnIndex(projection[0]);
        if (cursor.moveToFirst() && columnIndex >= 0)
        {
            imagePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return imagePath;
    }
    
    /**
     * Maps the EXIF orientation tag to 270, 180, 90 or 0 degrees. Any other tag value, including
     * flips or a missing tag, gives 0, as does an IOException while reading the file.
     */
    public static int neededRotation(String imagePath)
    {
        int neededRotation;
        try
        {
            ExifInterface exif = new ExifInterface(imagePath);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
 
            if (rotation == ExifInterface.ORIENTATION_ROTATE_270)
            {
                neededRotation = 270;
            }
            else if (rotation == ExifInterface.ORIENTATION_ROTATE_180)
            {
                neededRotation = 180;
            }
            else if (rotation == ExifInterface.ORIENTATION_ROTATE_90)
            {
                neededRotation = 90;
            }
            else
            {
                neededRotation = 0;
            }
        }
        catch (IOException e)
        {
            neededRotation = 0;
        }
 
        if (VERBOSE)
        	Log.v(TAG, "neededRotation(): " + neededRotation);
 
        return neededRotation;
    }

    /**
     * Center-crops to a square whose side is the shorter dimension, for example 800x600 gives
     * 600x600.
     */
    public static Bitmap makeBitmapSquareAlongMinSize(Bitmap bitmap)
    {
        int smallSide = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return ThumbnailUtils.extractThumbnail(bitmap, smallSide, smallSide);
    }
    
    
    /**
     * Navigation bar height, taken as real display height minus usable height. For example, 1920
     * real and 1776 usable give 144. The result is 0 below API 17 or when the heights are equal.
     */
    public static int getSoftButtonsBarSizePort(Activity activity)
    {
    	if(Build.VERSION.SDK_INT >= 17)
    	{		    	 
		    // getRealMetrics is only available with API 17 and +
		    DisplayMetrics metrics = new DisplayMetrics();
		    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    
		    int usableHeight = metrics.heightPixels;
		    
		    activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		    
		    int realHeight = metrics.heightPixels;
		    
		    if (realHeight > usableHeight)
		    {
		        return realHeight - usableHeight;
		    }
		    else
		    {
		        return 0;
		    }
		}
		else
		{
			return 0;
		}	
    }
    
    /**
     * Null views make this a no-op. On API 19 and up, a global layout listener sizes emptyView to
     * the keyboard height minus the navigation bar height each time the visible frame changes; on
     * older versions emptyView is hidden. emptyView must have RelativeLayout params or the cast
     * throws.
     */
    public static void applySoftKeyboardWorkaround(final View rootView, final View emptyView, Activity activity)
	{
    	Log.i(TAG, TAG + " - applySoftKeyboardWorkaround - rootView==null: " + (rootView == null) + ", emptyView==null: " + (emptyView == null));
		
		if ((rootView == null) || (emptyView == null))
		{
			return;
		}
		
		final int softButtonsBarSizePort = getSoftButtonsBarSizePort(activity);
		
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
		
		if (android.os.Build.VERSION.SDK_INT >= 19)
		{
		    ViewTreeObserver observer = rootView.getViewTreeObserver();
		    if (observer.isAlive()) 
		    {
		        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		        {

		            // Last keyboard height applied. Because setLayoutParams triggers another
		            // layout pass, resizing only on change keeps the listener from resizing on
		            // every pass.
		            int lastHeight = 0;

		            @Override
		            public void onGlobalLayout() 
		            {
		                Rect r = new Rect();
		                rootView.getWindowVisibleDisplayFrame(r);
		                int screenHeight = rootView.getRootView().getHeight();

		                // r.bottom is the position above soft keypad and 0 if none.
		                // that is what we want to use
		                int keypadHeight = screenHeight - (r.bottom - r.top);
		                
		                Log.i(TAG, TAG + " - applySoftKeyboardWorkaround - OnGlobalLayoutListener - rootW= " + rootView.getWidth() + ", rootH= " + rootView.getHeight() + ", keyboardH= " + keypadHeight + ", softButtonsBarSizePort= " + softButtonsBarSizePort);
		                
		                // Example: a root height of 1920 with a visible frame from 0 to 1100 gives
		                // keypadHeight 820, and with a 144 bar the spacer becomes 676 tall.
		                if (keypadHeight != lastHeight)
		                {
		                	int value = keypadHeight - softButtonsBarSizePort;
		                	params.height= value;
		                	emptyView.setLayoutParams(params);
		                	
		                	lastHeight = keypadHeight;
		                }
		            }
		        });
		    }
		}
		else
		{
			emptyView.setVisibility(View.GONE);
		}
	}
    
    /**
     * Forces REPEAT tiling on both axes when the background is a BitmapDrawable. Other drawables
     * and a null background are left unchanged.
     */
    public static void fixBackgroundRepeat(View view)
    {
    	Drawable bg = view.getBackground();
    	if (bg != null) 
    	{ 
    	   if (bg instanceof BitmapDrawable) 
    	   { 
    	      BitmapDrawable bmp = (BitmapDrawable) bg; 
    	      bmp.mutate(); // make sure that we aren't sharing state anymore 
    	      bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT); 
    	   } 
    	}
    }
    
    public static void fixBackgroundRepeat(View view, int tintColor)
    {
    	Drawable bg = view.getBackground();
    	if (bg != null) 
    	{ 
    	   if (bg instanceof BitmapDrawable) 
    	   { 
    	      BitmapDrawable bmp = (BitmapDrawable) bg; 
    	      bmp.mutate(); // make sure that we aren't sharing state anymore 
    	      bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT); 
    	      
    	      // The wrapped drawable takes the tint and replaces the view's background.
    	      Drawable bgWrapped = DrawableCompat.wrap(bmp); 
    	      DrawableCompat.setTint(bgWrapped, tintColor);
    	      view.setBackground(bgWrapped);

    	   } 
    	}
    }
    
    /**
     * With a locale, the shared Resources configuration is switched to it for the lookup and then
     * restored to the previous locale. If that lookup fails or locale is null, the string is read
     * with the current configuration, and null is returned only when both reads fail.
     */
    public static String getString(Context context, int resourceId, Locale locale)
	{
    	Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		String resourceValue = null;
		Locale currentLocale = null;

		// Obtener el Locale apuntado, por Idioma del usuario
		if(locale != null)
		{
			currentLocale = config.locale;
			config.locale = locale;
			resources.updateConfiguration(config, null);
			try
			{
				resourceValue = resources.getString(resourceId);
			}
			catch(Resources.NotFoundException e)
			{
				Log.e(TAG, TAG + " - getString - Exception: ", e);
				resourceValue = null;
			}
			// The restore runs after the catch, so a missing resource still leaves the original
			// locale in place.
			config.locale = currentLocale;
			resources.updateConfiguration(config, null);
		}

		// Si no encuentra el texto en el Idioma del usuario no se aborta el proceso ya que se encuentra en el Locale default
		if(resourceValue == null)
		{
			try
			{
				resourceValue = resources.getString(resourceId);
			}
			catch(Resources.NotFoundException e)
			{
				Log.e(TAG, TAG + " - getString - Exception with default locale: ", e);
			}
		}		

		return resourceValue;
	}

    
}
