/*
 * Plain stand-in for a map renderer's asset render theme (mapsforge 0.5.0 API, as this project
 * calls it).
 */
package org.mapsforge.map.android.rendertheme;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;

import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

/**
 * A render theme read from the app's assets, at assetPath + fileName.
 */
public class AssetsRenderTheme implements XmlRenderTheme {
	private final byte[] xml;
	private final XmlRenderThemeMenuCallback menuCallback;

	/**
	 * @throws IOException if the asset cannot be read
	 */
	public AssetsRenderTheme(Context context, String assetPath, String fileName,
			XmlRenderThemeMenuCallback menuCallback) throws IOException {
		try (InputStream in = context.getAssets().open(assetPath + fileName)) {
			this.xml = in.readAllBytes();
		}
		this.menuCallback = menuCallback;
	}

	@Override
	public XmlRenderThemeMenuCallback getMenuCallback() {
		return this.menuCallback;
	}

	@Override
	public InputStream getRenderThemeAsStream() {
		return new ByteArrayInputStream(this.xml);
	}
}
