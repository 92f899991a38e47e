/*
 * Plain stand-in for a map renderer's Android paint (mapsforge 0.5.0 API, as this project calls it).
 */
package org.mapsforge.map.android.graphics;

import android.graphics.DashPathEffect;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;

/**
 * A map paint backed by an anti-aliased android.graphics.Paint.
 */
class AndroidPaint implements Paint {
	final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

	@Override
	public void setColor(int color) {
		this.paint.setColor(color);
	}

	@Override
	public void setStrokeWidth(float strokeWidth) {
		this.paint.setStrokeWidth(strokeWidth);
	}

	@Override
	public void setStyle(Style style) {
		this.paint.setStyle(style == Style.STROKE ? android.graphics.Paint.Style.STROKE : android.graphics.Paint.Style.FILL);
	}

	@Override
	public void setDashPathEffect(float[] strokeDasharray) {
		this.paint.setPathEffect(new DashPathEffect(strokeDasharray, 0));
	}
}
