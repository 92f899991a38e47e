/*
 * Plain stand-in for a map renderer's render theme style menu (mapsforge 0.5.0 API, as this
 * project calls it).
 */
package org.mapsforge.map.rendertheme;

import java.util.Map;

/**
 * The style menu of a render theme: its styles (layers) by id, and the one chosen by default.
 */
public class XmlRenderThemeStyleMenu {
	private final String id;
	private final String defaultValue;
	private final Map<String, XmlRenderThemeStyleLayer> layers;

	public XmlRenderThemeStyleMenu(String id, String defaultValue, Map<String, XmlRenderThemeStyleLayer> layers) {
		this.id = id;
		this.defaultValue = defaultValue;
		this.layers = layers;
	}

	public String getId() {
		return this.id;
	}

	/** The id of the style chosen by default. */
	public String getDefaultValue() {
		return this.defaultValue;
	}

	/** The style with this id, or null if the menu has none. */
	public XmlRenderThemeStyleLayer getLayer(String id) {
		return this.layers.get(id);
	}
}
