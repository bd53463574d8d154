/*
 * AlertDialog that, when created, recolors the platform title text and divider and can tint the
 * title's grandparent background, then appends an optional inflated layout. Colors and layout are
 * given as resource ids through the setters, which must be called before the dialog is first
 * shown, because onCreate reads them only then. An id of zero skips that step.
 */
package com.ralvono.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CustomDialog extends AlertDialog {

	private int layoutId;
	public int colorId;
	public int bgColorId;

	public CustomDialog(Context context) {
		super(context);
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtener color para el titulo
		Resources res = getContext().getResources();
		int color = 0;
		int bgColor = 0;
		// Zero serves as "no change", so a color resource that resolves to fully transparent black
		// (0x00000000) is also treated as unset.
		if(this.colorId != 0)
			color = res.getColor(colorId);
		if(this.bgColorId != 0)
			bgColor = res.getColor(bgColorId);

		// Cambiar el color del título
		int titleId = res.getIdentifier("alertTitle", "id", "android");
        View title = findViewById(titleId);
        if (title != null) {
        	if(color != 0)
        		((TextView) title).setTextColor(color);
        	if(bgColor != 0)
        		((View)title.getParent().getParent()).setBackgroundColor(bgColor);
        }

        // Cambiar el color de la linea divisoria (debajo del título)
        int titleDivider = res.getIdentifier("titleDivider", "id", "android");
		View titleDividerView = findViewById(titleDivider);
		if(titleDividerView != null && color != 0)
			titleDividerView.setBackgroundColor(color);

		// Custom layout
		if(getLayoutId() != 0)
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// Inflated with a null parent, so the root's own XML layout params are replaced by the
			// match-width, wrap-height params passed to addContentView.
			View customLayout = inflater.inflate(getLayoutId(), null);
			addContentView(customLayout,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	public int getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	public int getColorId() {
		return colorId;
	}

	public void setColorId(int colorId) {
		this.colorId = colorId;
	}

	public int getTextBackgroundColorId() {
		return bgColorId;
	}

	public void setTextBackgroundColorId(int bgColorId) {
		this.bgColorId = bgColorId;
	}


}
