/*
 * Checks quadtree keys and tiles for a position at several levels in both hemispheres, and the
 * bounds and neighbours of its tile.
 */
package com.normetec.its.common.mapmatching;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class QuadTreeConverterTest {

	@Test
	public void quadTreeLevelsForPosition() {
		// Paris: tile x 129, y 88 counted from the north at level 8
		assertEquals("1/2/0/2/2/0/0/1", QuadTreeConverter.getQuadTree(48.8584, 2.2945, 8));
		assertEquals("1", QuadTreeConverter.getQuadTree(48.8584, 2.2945, 1));
		assertEquals("", QuadTreeConverter.getQuadTree(48.8584, 2.2945, 0));
		// southern and western hemispheres
		assertEquals("2", QuadTreeConverter.getQuadTree(-33.8688, -70.0, 1));
		assertEquals("3", QuadTreeConverter.getQuadTree(-33.8688, 151.2, 1));

		QuadTreeConverter.Tile tile = QuadTreeConverter.getContainingTile(48.8584, 2.2945, 8);
		QuadTreeConverter.Bounds bounds = QuadTreeConverter.getTileBoundsLL(tile);
		assertEquals(true, bounds.minX <= 2.2945 && 2.2945 < bounds.maxX);
		assertEquals(true, bounds.minY <= 48.8584 && 48.8584 < bounds.maxY);

		List<QuadTreeConverter.Tile> nine = QuadTreeConverter.getNineTiles(tile);
		// The tile and its eight neighbours.
		assertEquals(9, nine.size());
	}
}
