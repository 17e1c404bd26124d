/*
 * Loads typefaces and renders text into bitmaps. init must supply a Context before loadFont can
 * work. loadFont builds a Typeface from an absolute file or an asset path, falling back to a
 * system font on error. It stores the Typeface in a static map under its hashCode as a string and
 * returns that int key. createTextBitmap, called directly or through a Bundle, takes such a key
 * and draws the text into an ARGB_8888 bitmap, with optional gradient, shadow and stroke and with
 * padding for the shadow.
 */
package com.zm.aee;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class AEETypeface {
	private static HashMap<String, Typeface> mTypeFaceMap = new HashMap<String, Typeface>();
	
	private static Context mCtx = null;
	
	public static Bitmap createTextBitmap(Bundle config) {
		if(config != null){
		
			// Missing int keys read as 0, so shadow and stroke are off and maxwidth means no
			// limit. The "shadowblue" value is passed as the blur radius.
			return createTextBitmap(config.getString("text"), 
					config.getInt("typeface"), 
					config.getInt("fontsize"), 
					config.getInt("textcolor0"), 
					config.getInt("textcolor1"), 
					config.getInt("textcolor2"), 
					config.getInt("shadow") == 1, 
					config.getInt("shadowdx"), 
					config.getInt("shadowdy"), 
					config.getInt("shadowblue"), 
					config.getInt("shadowcolor"), 
					config.getInt("stroke") == 1, 
					config.getInt("strokesize"), 
					config.getInt("strokecolor"),
					config.getInt("maxwidth"));
		} else {
			return null;
		}
	}
	
	private static Bitmap mDebugBmp = null;
  
	private static Typeface getDefaultFont(String path){
    	
		Typeface typeface = Typeface.create("", Typeface.NORMAL);
		// 如果没找到相应字体，判断一下，如果包含关键字就尝试生成默认的系统字体
		if (!TextUtils.isEmpty(path)) {
			// Case-sensitive and tested in this order, so "SansSerif" gives SANS_SERIF. Any other
			// name, and the empty path left after a failed absolute-path load, keeps the
			// normal-style default.
			if (path.contains("Sans")) {
				typeface = Typeface.SANS_SERIF;
			} else if (path.contains("Serif")) {
				typeface = Typeface.SERIF;
			} else if (path.contains("monospace")) {
				typeface = Typeface.MONOSPACE;
			}
		}
		Log.i("aee", "getDefaultFont :" + path);
		return typeface;

	}

	public static void init(Context ctx) {
        mCtx = ctx;
	}

	public static int loadFont(String filepath) {
		Typeface typeface = null;
		int key = -1;
		// Returns -1 until init has stored a Context.
		if(mCtx == null){
			Log.i("aee", "loadFont failed");
			return key;
		}

        String path = "";
		try{
            if (filepath.startsWith("/")) {
                typeface = Typeface.createFromFile(filepath);
            } else {
                path = filepath;
                if (filepath.startsWith("assets")) {
                    // Drops the first 7 characters, "assets" plus its separator, e.g.
                    // "assets/fonts/a.ttf" becomes "fonts/a.ttf".
                    path = filepath.substring(7, filepath.length());
                }
                typeface = Typeface.createFromAsset(mCtx.getAssets(), path);
            }
		} catch (Exception e){
            Log.e("aee", "LoadFont typeface err:" + filepath);
            typeface = getDefaultFont(path);
		}
		
		if(typeface != null){
			// The key is the object's hashCode. The shared fallback fonts therefore always give
			// the same key, and an existing entry is kept rather than replaced.
			key = typeface.hashCode();
            if(findTypeface(key) == null){//不重复保存
                mTypeFaceMap.put(String.valueOf(key), typeface);
            }
		}
	    Log.i("aee", "loadFont :" + typeface + "  key:" + key);
		return key;
	}

    public static Bitmap createTextBitmap(String text
		, int nTypeface
		, int nFontsize
		, int nColor0
		, int nColor1
		, int nColor2
		, boolean bShadow
		, int nShadowX
		, int nShadowY
		, int nShadowBlur
		, int nShadowColor
		, boolean bStroke
		, int nStrokeSize
		, int nStrokeColor
		, int nMaxWidth){
		Typeface typeface = AEETypeface.findTypeface(nTypeface);
        Log.i("aee", "createTextBitmap :key:" + nTypeface + "  Typeface:" + typeface);
		TextPaint textPaint  = new TextPaint();
        if (typeface != null){
            textPaint.setTypeface(typeface);
		} else {
            textPaint.setTypeface(Typeface.DEFAULT);
		}
        textPaint.setTextSize(nFontsize);
		textPaint.setAntiAlias(true);
        int width = 0;
        int height = 0;
        int left = 0;
        int top = 0;
		// Shadow padding on each axis, e.g. blur 4: offset 2 gives left 2 and width 8; offset 6
		// gives left 0 and width 10; offset -6 gives left 10 and width 8 - (4 - 6) = 10.
		if(bShadow){
			// the room the shadow takes left of and above the text
			left = Math.max(0, nShadowBlur - nShadowX);
			top = Math.max(0, nShadowBlur - nShadowY);
			textPaint.setShadowLayer(nShadowBlur, nShadowX, nShadowY, nShadowColor);
			if (nShadowX < nShadowBlur){
				width += nShadowBlur * 2;
				if(nShadowX < -nShadowBlur){
					width -= nShadowBlur + nShadowX;
				}
			} else {
				width += nShadowX + nShadowBlur;
			}
			if (nShadowY < nShadowBlur){
				height += nShadowBlur * 2;
				if(nShadowY < -nShadowBlur) {
					height -= nShadowBlur + nShadowY;
				}
			} else {
				height += nShadowY + nShadowBlur;
			}
		}
		
		if (bStroke){
			textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(nStrokeSize);
            textPaint.setColor(nStrokeColor);
		}
		
        Bitmap bmp = null;
		// The bitmap is only made when nMaxWidth is 0 or less, or larger than the shadow padding
		// width; otherwise the result is null.
		if(nMaxWidth <= 0 || nMaxWidth > width){
            if (nColor0 == nColor1 && nColor1 == nColor2){
                textPaint.setColor(nColor2);
			}else {
                // The gradient spans one line's font height from y=0, bottom minus top. REPEAT
                // makes every further line restart it.
                int textHeight = textPaint.getFontMetricsInt().bottom -  
                		textPaint.getFontMetricsInt().top + height;
                Shader shader = new LinearGradient(0, 0, 0, textHeight - height, 
                		new int[] { nColor0,nColor1, nColor2}, null, Shader.TileMode.REPEAT);
                textPaint.setShader(shader);
			}
            // no width limit: one line as wide as the text
            int layoutWidth = nMaxWidth > 0 ? nMaxWidth : Math.max(1, (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)));
            // With a positive nMaxWidth the text wraps at that width. The bitmap is as wide as the
            // layout plus the shadow padding.
            StaticLayout layout = new StaticLayout(text, textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
            int bmpWidth = 0;
            int bmpHeight = 0;
			if(null != layout)
			{
		        bmpWidth = layout.getWidth() + width;
		        bmpHeight = layout.getHeight() + height;
				bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmp);
				// Shifts drawing right and down so a shadow cast left or upward stays inside the
				// bitmap.
				canvas.translate(left, top);
				if (bStroke) {
					// the outline in the stroke colour first, then the text over it in its own colour
					Shader fill = textPaint.getShader();
					int color = textPaint.getColor();
					textPaint.setShader(null);
					textPaint.setColor(nStrokeColor);
					layout.draw(canvas);
					textPaint.setShader(fill);
					textPaint.setColor(color);
					textPaint.setStyle(Paint.Style.FILL);
				}
				layout.draw(canvas);
			}
			Log.i("aee", "bmp" + bmp + "  width :" + bmpWidth + "  height:" + bmpHeight);
			mDebugBmp = bmp;
		}
		return bmp;
	}
	
	/**
	 * Keys are stored as strings. An unknown key, or -1 from a failed load, returns null, and
	 * createTextBitmap then uses Typeface.DEFAULT.
	 */
	public static Typeface findTypeface(int nTypeface){
		return mTypeFaceMap.get(String.valueOf(nTypeface));
	}
	
	public static float getFontLeading(Paint textPaint) {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();  
        // Ascent is negative, so subtracting it adds its size, e.g. leading 2 and ascent -20 give
        // 22.
        return metrics.leading - metrics.ascent;
	}
	
	public static float getFontHeight(Paint textPaint) {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();  
        // Full glyph height, e.g. ascent -20 and descent 5 give 25.
        return metrics.descent - metrics.ascent;
	}
	
	public static float getFontlength(Paint textPaint, String text){
		return textPaint.measureText(text);
	}
	
	public static Bitmap getBmp(){
		// The bitmap from the last createTextBitmap call that reached the drawing branch. A null
		// result does not replace it.
		return mDebugBmp;
	}
}
