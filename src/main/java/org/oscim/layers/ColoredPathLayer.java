/*
 * Extends PathLayer with a caller-assigned string identifier and a getter for the color of the
 * inherited line style.
 */
package org.oscim.layers;

import org.oscim.map.Map;
import org.oscim.theme.styles.LineStyle;

public class ColoredPathLayer extends PathLayer {
	/**
	 * Stays null until setId is called; this class only stores and returns it.
	 */
	private String id;

	public ColoredPathLayer(Map map, LineStyle style) {
		super(map, style);
	}

	public ColoredPathLayer(Map map, int color, float strokeWidth) {
		super(map, color, strokeWidth);
	}

	public ColoredPathLayer(Map map, int color) {
		super(map, color);
	}

	/**
	 * Reads the color of the inherited mLineStyle, whichever constructor set it up.
	 */
	public int getLineColor() {
		return mLineStyle.color;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
