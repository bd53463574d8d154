/*
 * Lets an activity pick an image and preview it. Subclasses show the selection dialog, and the
 * activity forwards camera or gallery results to onActivityResult and permission results to
 * onRequestPermissionsResult. The picked image is decoded on a worker thread into a per-instance
 * cache folder, and a smaller preview sized to the attached ImageView is then posted to the UI
 * thread. The folder path is kept across recreation through onSaveInstanceState and the
 * constructor, and destroy deletes the whole folder. The Listener hears when loading starts and,
 * if an ImageView is set, when the preview is shown.
 */
package com.garvolin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralvono.common.utils.CommonUtils;
import com.ralvono.common.utils.FileUtil;
import com.ralvono.common.utils.ImageUtils;
import com.ralvono.common.utils.PermissionsHelper;
import com.ralvono.common.widget.ToastUtil;
import com.garvolin.App;
import com.garvolin.Constants;
import com.garvolin.R;

import java.io.File;
import java.util.concurrent.Executors;

public abstract class LoadSelectedImageAdapter implements ILoadSelectedImageHelper {
    private static final String EXTRA_FOLDER_PATH = "EXTRA_FOLDER_PATH";
    private static final boolean VERBOSE = false;
    private static final boolean VERBOSE_ERROR = false;
    private static final boolean DEBUG_VERBOSE = true;
    private static final boolean DEBUG_VERBOSE_ERROR = true;
    /**
     * Target size for the saved image; when both are positive and equal, the result is also
     * cropped to a square.
     */
    private int desiredWidth, desiredHeight;
    protected Activity activity;
    private Listener listener;
    protected int dialogTitleRes;
    private EditText[] editTexts;
    /**
     * Written on the worker thread and read on the UI thread by showPreview; null there means the
     * load failed.
     */
    private Bitmap previewImage;
    private ImageView imageView;
    /**
     * Full-size JPEG saved inside tempFolderPath by the last successful load, or a path given
     * through setImagePath; reset to null when a load fails.
     */
    private String imagePath;
    /*
    temp folder erased in destroy()
    */
    private String tempFolderPath;


    /**
     * An empty string counts as no image, the same as null.
     */
    public boolean hasImagePath() {
        return imagePath != null && imagePath.length() > 0;
    }

    public LoadSelectedImageAdapter(Activity activity, Bundle savedInstanceState, Listener listener, int dialogTitleRes,
                                    int desiredWidth, int desiredHeight) {
        // Reusing the saved folder after recreation keeps earlier saved images reachable;
        // otherwise a new folder named by the current time in milliseconds is made under the cache
        // dir.
        if (savedInstanceState != null) {
            tempFolderPath = savedInstanceState.getString(EXTRA_FOLDER_PATH, null);
        }
        if (tempFolderPath == null) {
            tempFolderPath = App.getAppContext().getCacheDir().getAbsolutePath() + File.separator + System.currentTimeMillis();
            FileUtil.initDirectory(tempFolderPath);
        }
        this.activity = activity;
        this.listener = listener;
        this.dialogTitleRes = dialogTitleRes;
        this.desiredWidth = desiredWidth;
        this.desiredHeight = desiredHeight;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_FOLDER_PATH, tempFolderPath);
    }

    /**
     * Removes every file this instance wrote, including the one getImagePath returns, so that file
     * must be used before this is called.
     */
    public void destroy() {
        if (tempFolderPath != null) {
            FileUtil.deleteFolder(tempFolderPath);
        }
    }

    public void setEditTexts(EditText... editTexts) {
        this.editTexts = editTexts;
    }


    /**
     * Only a field that currently has focus gets its keyboard closed; subclasses call this just
     * before creating their dialog.
     */
    protected void closeKeyboardIfOpen() {
        /*close keyboard for focused editTexts*/
        if (editTexts != null && editTexts.length > 0) {
            for (int i = 0; i < editTexts.length; i++) {
                EditText editText = editTexts[i];
                if (editText != null && editText.hasFocus()) {
                    InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    GUIUtils.checkAndCloseSoftKeyboardForView(im, editText);
                }
            }
        }
    }

    /**
     * Focus is cleared from the registered fields first, then the subclass decides how to show its
     * dialog.
     */
    public void showDialog() {
        /*clear focus of editTexts*/
        if (editTexts != null && editTexts.length > 0) {
            for (int i = 0; i < editTexts.length; i++) {
                EditText editText = editTexts[i];
                if (editText != null && editText.hasFocus()) {
                    editText.clearFocus();
                }
            }
        }
        showActualDialog();
    }

    protected abstract void showActualDialog();


    /**
     * Other request codes and cancelled results are ignored silently; the extra path in the app
     * temp dir is passed to the helper as a fallback target, and a null pair shows a failure
     * toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == Constants.REQUEST_CAMERA ||
                requestCode == Constants.REQUEST_SELECT_FILE) &&
                resultCode == Activity.RESULT_OK) {
            String pathForGifImage = App.getTempDir() + File.separator + "tempImage.jpg";
            Pair<Uri, String> uriStringPair = CommonUtils.getUriOrPathForImage(activity, data, pathForGifImage);
            if (uriStringPair != null) {
                loadBitmap(uriStringPair.first, uriStringPair.second);
            } else {
                ToastUtil.makeToastAndShow(activity, R.string.image_takeover_failed_dialog_title, Toast.LENGTH_LONG);
            }
        }
    }

    private void loadBitmap(final Uri imageUri, final String imagePath) {
        // Called on the caller's thread, before any background work starts.
        if (listener != null)
            listener.onStartLoadingImage();

        // Each call builds a new cached pool, so every load runs on its own worker thread.
        Executors.newCachedThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // A fresh timestamped name per load keeps an earlier saved image from being
                    // overwritten.
                    LoadSelectedImageAdapter.this.imagePath = tempFolderPath + "/temp_" + System.currentTimeMillis() + ".jpeg";
                    bitmap = CommonUtils.getSelectedImage(activity,
                            imageUri, imagePath, desiredWidth, desiredHeight, LoadSelectedImageAdapter.this.imagePath);
                    // For example, a 300 by 300 target with a decoded 400 by 300 bitmap is squared
                    // and saved again, while a 300 by 200 target or an already square bitmap skips
                    // this step.
                    if (bitmap != null &&
                            desiredWidth > 0 && desiredHeight > 0 &&
                            desiredWidth == desiredHeight) {
                        if (bitmap.getWidth() != bitmap.getHeight()) {
                            bitmap = CommonUtils.makeBitmapSquareAlongMinSize(bitmap);
                            try {
                                ImageUtils.saveBitmap(bitmap, LoadSelectedImageAdapter.this.imagePath, Bitmap.CompressFormat.JPEG);
                            } catch (Exception e) {
                                // A failed save is treated the same as a failed decode.
                                bitmap = null;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                if (bitmap != null) {
                    // The preview is decoded again from the saved file, so the full-size bitmap
                    // can be recycled right away.
                    preparePreview();
                    bitmap.recycle();
                } else {
                    LoadSelectedImageAdapter.this.imagePath = null;
                    previewImage = null;
                }
                // Runs on success and on failure; showPreview chooses between the toast and the
                // image.
                showPreview();
            }
        });
    }

    private void showPreview() {
        // Worked out on the calling thread before posting, so the UI runnable acts on the state as
        // it was when the load finished.
        final boolean errorOnLoading = previewImage == null;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (errorOnLoading)
                    ToastUtil.makeToastAndShow(activity, R.string.error_loading_photo, Toast.LENGTH_LONG);
                else {
                    if (imageView != null) {
                        imageView.setImageBitmap(previewImage);
                        if (listener != null)
                            listener.onImageLoaded();
                    }
                }
                // The view is made clickable again whether or not the load succeeded.
                if (imageView != null) {
                    imageView.setClickable(true);
                }

            }
        });

    }

    private void preparePreview() {
        // Each preview is written to its own timestamped file in the temp folder.
        String imagePathPreview = tempFolderPath + "/preview_" + System.currentTimeMillis() + ".jpeg";
        previewImage = CommonUtils.getSelectedImage(activity,
                null,
                imagePath,
                imageView != null ? imageView.getWidth() : -1,
                imageView != null ? imageView.getHeight() : -1,
                imagePathPreview);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Only the storage request is handled: the gallery opens only if every permission was
        // granted, and an empty result array does nothing.
        if (requestCode == PermissionsHelper.REQUEST_STORAGE_PERMISSION) {
            if (grantResults.length != 0) {
                int grantedCount = 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        grantedCount++;
                    }
                }
                if (grantedCount == grantResults.length) {
                    NavigationUtil.sendIntentToSelectImage(activity);
                    closeDialog();
                } else {
                    ToastUtil.makeToastAndShow(activity, R.string.no_storage_permission, Toast.LENGTH_SHORT);
                }
            }

        }
    }

    protected abstract void closeDialog();

    public String getImagePath() {
        return imagePath;
    }

    public boolean setImagePath(String imagePath) {
        this.imagePath = imagePath;
        // The preview is built only when the view is already laid out with a nonzero size, and
        // then on the calling thread; otherwise the path is stored anyway and false tells the
        // caller that nothing was shown.
        if (imageView != null && imageView.getWidth() > 0 && imageView.getHeight() > 0) {
            preparePreview();
            showPreview();
            return true;
        }
        return false;
    }

    public abstract boolean onBackPressed();

    public interface Listener {
        void onStartLoadingImage();

        void onImageLoaded();
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

}
