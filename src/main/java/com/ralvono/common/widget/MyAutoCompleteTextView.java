/*
 * AutoCompleteTextView with a flag that, while set, keeps a chosen suggestion from replacing the
 * typed text, by skipping the superclass's replaceText, which runs when a suggestion is picked.
 */
package com.ralvono.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class MyAutoCompleteTextView extends AutoCompleteTextView {

	private boolean disableReplaceText;

	public MyAutoCompleteTextView(Context context) {
		super(context);
	}

	public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void disableReplaceText() {
		disableReplaceText = true;
	}
	public void enableReplaceText() {
		disableReplaceText = false;
	}

	@Override
	protected void replaceText(CharSequence text) {
		if(!disableReplaceText) {
			super.replaceText(text);
		}
	}
}
