/*
 * Plain stand-in for a map renderer's XML render theme (mapsforge 0.5.0 API, as this project calls
 * it).
 */
package org.mapsforge.map.rendertheme;

import java.io.IOException;
import java.io.InputStream;

/**
 * A render theme: the XML that says how the map is styled, and whom to ask which style-menu
 * categories to draw.
 */
public interface XmlRenderTheme {
	/** The callback asked for the categories of the theme's style menu, or null. */
	XmlRenderThemeMenuCallback getMenuCallback();

	/** A new stream of the theme's XML. */
	InputStream getRenderThemeAsStream() throws IOException;
}
