/*
 * Applies the app's custom typefaces to TextViews. A process-wide singleton is created by
 * initialize, which must run before any other call. It lazily loads each typeface from the asset
 * path held in a string resource and caches it. updateFontsInView walks a view tree breadth-first
 * and gives each TextView either a per-id override from the caller's map or a default chosen by
 * theme and language.
 */
package com.garvolin.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvolin.R;
import com.garvolin.core.utils.CoreUtils;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class FontUtils {
	
	private static final boolean DEBUG_VERBOSE = true;
	private static final boolean VERBOSE = false;
	
	/**
	 * These are the font codes understood by getFont and expected as values in fontMap.
	 */
	public static final int FONT_RUMPEL = 1;
	public static final int FONT_GOODDOG = 2;
	public static final int FONT_HELVETICA = 3;
	public static final int FONT_FZMW = 4;
	public static final int FONT_GEORGIA = 5;
	public static final int FONT_SENTY = 7;
	public static final int FONT_BIRYANI = 8;
	
	private static FontUtils instance;
	
	/**
	 * Used for the asset and string lookups on each typeface's first load.
	 */
	private Context context;
	/**
	 * Each typeface field is null until getFont first needs it, and is then reused.
	 */
	private Typeface fontFZMWFont;
	private Typeface fontRumpel;
	private Typeface fontBaloo;
	private Typeface fontGooddog;
	private Typeface fontHelvetica;
	private Typeface fontGeorgia;
	private Typeface fontSenty;
	private Typeface fontBiryani;

	private FontUtils(Context context) {
		this.context = context;
	}
	
	public static void initialize(Context context) {
		// Only the first call creates the instance, so contexts passed in later calls are ignored.
		if(instance == null) {
			instance = new FontUtils(context);
		}
	}
	
	public static FontUtils getInstance() {
		return instance;
	}
	
	/**
	 * Throws NullPointerException if initialize has not run, since instance is still null.
	 */
	public static void updateFontsInView(ViewGroup vgRoot) {
		instance._updateFontsInView(
				vgRoot,
				null);	
	}
	
	public static void updateFontsInView(
			ViewGroup vgRoot,
			Map<Integer, Integer> fontMap) {
		instance._updateFontsInView(
				vgRoot,
				fontMap);	
	}
	
	private void _updateFontsInView(
			ViewGroup vgRoot,
			Map<Integer, Integer> fontMap) {
		long start = System.currentTimeMillis();
		
		int langFont;
		
		boolean newTheme = PrefsUtil.isNewTheme();
		Typeface font;
		
		// The default font follows this precedence: Helvetica when PrefsUtil reports the new
		// theme, otherwise the FZMW font for "zh", otherwise Rumpel.
		String language = CoreUtils.getCurrentLanguage();
		boolean chineseMode = language != null && language.equals("zh");
		
		// Instead of DFS, we use BFS here
		
		if(newTheme) {
			langFont = FONT_HELVETICA;
		}
		else if(chineseMode) {
			langFont = FONT_FZMW;
		}
		else {
			langFont = FONT_RUMPEL;
		}
		
		font = getFont(langFont);
		
		// The queue holds only ViewGroups. The root is taken straight back out so the loop starts
		// with it, and the loop ends when no group remains.
		Queue<ViewGroup> q = new LinkedList<ViewGroup>();
		q.add(vgRoot);
		
		vgRoot = q.poll();
		
		do {
			int numOfChild = vgRoot.getChildCount();
			for(int i = 0; i < numOfChild; i++) {
				View child = vgRoot.getChildAt(i);
				// ViewGroup is checked first, so only leaf views reach the TextView branch.
				// Subclasses such as Button and EditText are TextViews and get fonts too.
				if(child instanceof ViewGroup) {
					q.add((ViewGroup)child);
				}
				else if(child instanceof TextView) {
					// A map entry keyed by the child's id overrides the default. For example,
					// mapping one view's id to FONT_GEORGIA gives that view Georgia while its
					// siblings keep the default.
					if(fontMap != null && fontMap.containsKey(child.getId())) {
						((TextView)child).setTypeface(getFont(fontMap.get(child.getId())));
						
					}
					else {
						((TextView)child).setTypeface(font);
					}
				}
			}
			
			vgRoot = q.poll();
			
		} while(vgRoot != null);
		
		long end = System.currentTimeMillis();
	}

	private Typeface getFont(Integer type) {
		Typeface font = null;
		
		switch(type) {
			
		case FONT_RUMPEL:
			if(fontRumpel == null) {
				fontRumpel = Typeface.createFromAsset(
						context.getAssets(), 
						context.getString(R.string.fontRumpelstiltskin
								));
			}
			font = fontRumpel;
			break;
			
		case FONT_GOODDOG:
			if(fontGooddog == null) {
				fontGooddog = Typeface.createFromAsset(
						context.getAssets(), 
						context.getString(R.string.fontGoodDog
								));
			}
			font = fontGooddog;
			break;
			
		case FONT_HELVETICA:
			if(fontHelvetica == null) {
				fontHelvetica = Typeface.createFromAsset(
						context.getAssets(), 
						context.getString(R.string.fontHelvetica
								));
			}
			font = fontHelvetica;
			break;
			
		case FONT_FZMW:
			if(fontFZMWFont == null) {
				fontFZMWFont = Typeface.createFromAsset(
						context.getAssets(), 
						
						context.getString(R.string.fontFZMWFont
								));
			}
			font = fontFZMWFont;
			break;
			
		case FONT_GEORGIA:
			if(fontGeorgia == null) {
				fontGeorgia = Typeface.createFromAsset(
						context.getAssets(), 
						
						context.getString(R.string.fontGeorgia
								));
			}
			font = fontGeorgia;
			break;

		case FONT_SENTY:
			if(fontSenty == null) {
				fontSenty = Typeface.createFromAsset(
						context.getAssets(), 
						
						context.getString(R.string.fontSentyCreamPuff
								));
			}
			font = fontSenty;
			break;
			
		// A code without a case here returns null.
		default:
			break;
			
		}
		
		return font;
	}
	
	public void setFontInView(TextView textView, int font) {
		textView.setTypeface(getFont(font));
	}
}
