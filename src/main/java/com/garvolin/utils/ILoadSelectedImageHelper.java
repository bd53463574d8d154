package com.garvolin.utils;

/**
 * picks an image for a screen (LoadSelectedImageHelper, LoadSelectedImageHelperT2)
 */
public interface ILoadSelectedImageHelper {

    /**
     * closes the open image selection dialog, returns false if none was open
     */
    boolean onBackPressed();
}
