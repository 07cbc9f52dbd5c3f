package com.tallevio.cmobile.ui.map;

import org.oscim.tiling.source.oscimap4.OSciMap4TileSource;

/**
 * Tuiles vectorielles OSciMap4 de la region (URL donnee au builder).
 */
public class CTDOSciMap4TileSource extends OSciMap4TileSource {
}
