/*
 * Plain stand-in for a map renderer's render theme menu callback (mapsforge 0.5.0 API, as this
 * project calls it).
 */
package org.mapsforge.map.rendertheme;

import java.util.Set;

/**
 * Asked, when a theme with a style menu is read, which categories of the theme to draw.
 */
public interface XmlRenderThemeMenuCallback {
	Set<String> getCategories(XmlRenderThemeStyleMenu styleMenu);
}
