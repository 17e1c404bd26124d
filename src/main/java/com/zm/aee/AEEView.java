package com.zm.aee;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The engine's drawing surface. One at a time: getInstance creates it while screenView is null.
 */
public class AEEView extends SurfaceView {
	public static AEEView screenView = null;

	public AEEView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public static AEEView getInstance(Context context) {
		if (screenView == null) {
			screenView = new AEEView(context);
		}
		return screenView;
	}
}
