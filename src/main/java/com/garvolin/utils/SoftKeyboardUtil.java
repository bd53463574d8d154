/*
 * Detects whether the soft keyboard is open by watching the bottom edge of the given decor view
 * across layout passes, then reports changes to a single listener. The first layout with a
 * positive bottom after resuming becomes the baseline. Later bottoms are compared against it: a
 * smaller bottom means the keyboard is open, or, when starting with an open keyboard, a larger
 * bottom means it is closed. Detection runs only between onResume and onPause, so callers must
 * forward those lifecycle calls.
 */
package com.garvolin.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class SoftKeyboardUtil {

	private static final boolean DEBUG_VERBOSE_ERROR = true;

	public static final boolean VERBOSE_ERROR = false;

	private static final boolean DEBUG_VERBOSE = true;

	public static final boolean VERBOSE = false;

	/**
	 * Written only by the layout listener; reflects the last decision made while resumed.
	 */
	public boolean keyboardIsOpen;

    /**
     * Set only when the open state flips, as the absolute change in bottom, e.g. 1800 to 1000
     * gives 800.
     */
    private int keyboardHeight;
	
	private boolean isResumed;
	
	private Listener listener;
	
	public interface Listener{
		
		public void onVisibilityChange(boolean keyboardIsOpen);
		public void onLayoutChange();

	}

	public SoftKeyboardUtil(final Activity activity, View decorView, final boolean startWithOpenKeyboard){
		decorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			// Baseline for the closed-keyboard start; 0 means not yet recorded.
			int firstBottom = 0;

			// Baseline for the open-keyboard start; 0 means not yet recorded.
			int firstBottomOpen = 0;
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

				// isResumed starts false, so nothing is measured until onResume is called.
				if(!SoftKeyboardUtil.this.isResumed){
					return;
				}
				
				// Snapshot of the previous state, used to choose between the visibility and layout
				// callbacks.
				boolean dbgOldKeyboardState = keyboardIsOpen;
				// A zero bottom is skipped, which also keeps 0 free to mean an unset baseline.
				if(bottom > 0){
					if(Build.VERSION.SDK_INT >= 24){
						activity.isInMultiWindowMode();
					}
					if(!startWithOpenKeyboard){
						if(firstBottom == 0){
							// no prev value in the field - store current value
							firstBottom = bottom;							
							
							keyboardIsOpen = false;
							
						}else{
							// Example: baseline 1920, bottom 1100 gives open; bottom 1920 gives
							// closed.
							if(bottom < firstBottom){
								// the layout shrank - the keyboard is shown
								keyboardIsOpen = true;
								
							}else{
								keyboardIsOpen = false;
							}
						}
					}else{
						//START OPEN keyboard
						if(firstBottomOpen == 0){
							// no prev value in the field - store current value
							firstBottomOpen = bottom;							
							
							keyboardIsOpen = true;
							
						}else{
							// Example: open baseline 1100, bottom 1920 gives closed.
							if(bottom  > firstBottomOpen){
								keyboardIsOpen = false;
								
							}else{
								keyboardIsOpen = true;
							}
						}
					}
					
					//fire listeners
					if(listener != null){
						// A state flip fires onVisibilityChange; any other layout pass fires
						// onLayoutChange.
						if(dbgOldKeyboardState != keyboardIsOpen){
						    keyboardHeight = Math.abs(bottom - oldBottom);
                            listener.onVisibilityChange(keyboardIsOpen);
                            
                        }else{
                        	listener.onLayoutChange();
                        }
					}
				}
			}
		});
		
	}
	
	public void setListener(Listener listener){
		this.listener = listener;
	}

	public void onResume(){
		isResumed = true;
	}
	
	public void onPause(){
		isResumed = false;
	}

    public int getKeyboardHeight(){
	    return keyboardHeight;
    }
	
}
