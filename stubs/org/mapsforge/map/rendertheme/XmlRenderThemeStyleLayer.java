/*
 * Plain stand-in for a map renderer's render theme style layer (mapsforge 0.5.0 API, as this
 * project calls it).
 */
package org.mapsforge.map.rendertheme;

import java.util.List;
import java.util.Set;

/**
 * One style of a theme's style menu: the categories it draws and the overlays that can be switched
 * on over it.
 */
public class XmlRenderThemeStyleLayer {
	private final String id;
	private final boolean enabled;
	private final Set<String> categories;
	private final List<XmlRenderThemeStyleLayer> overlays;

	public XmlRenderThemeStyleLayer(String id, boolean enabled, Set<String> categories,
			List<XmlRenderThemeStyleLayer> overlays) {
		this.id = id;
		this.enabled = enabled;
		this.categories = categories;
		this.overlays = overlays;
	}

	public String getId() {
		return this.id;
	}

	/** Whether the theme switches this overlay on by default. */
	public boolean isEnabled() {
		return this.enabled;
	}

	/** The layer's own, modifiable set of categories. */
	public Set<String> getCategories() {
		return this.categories;
	}

	public List<XmlRenderThemeStyleLayer> getOverlays() {
		return this.overlays;
	}
}
