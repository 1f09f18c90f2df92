/*
 * Renders a whole-map preview bitmap from a stored MapIdent or from a running Game. It builds one
 * MapRenderer.TileInfo per tile and hands the list to MapRenderer.renderFullMap. For each tile it
 * looks up terrain and decor bitmaps through the shared tile definitions and a per-call image
 * cache, forces fog to revealed, and may add a unit image. Units are hidden on non-revealed maps
 * unless the caller asks to always render them.
 */
package com.tellevan.strategylibrary.map;

import android.graphics.Bitmap;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.ui.BitmapHandler;
import com.tellevan.strategylibrary.ui.MapRenderer;

import java.util.ArrayList;

public class MapViewImageFactory {

    public static Bitmap genMapImage(MapIdent mi, boolean alwaysRenderUnits) {
        return genMapImage(mi, null, alwaysRenderUnits);
    }

    public static Bitmap genMapImage(Game game, boolean alwaysRenderUnits) {
        return genMapImage(null, game, alwaysRenderUnits);
    }

    /**
     * The public overloads pass only one of mi and game; mi is checked first at every step.
     */
    private static Bitmap genMapImage(MapIdent mi, Game game, boolean alwaysRenderUnits) {
        ArrayList<MapRenderer.TileInfo> tiles = new ArrayList<>();
        PreparedTextures.ImageCache imageCache = new PreparedTextures.ImageCache();

        // Both stay zero when neither source is given, so no tiles are collected and the renderer
        // gets a 0 by 0 grid.
        int rows = 0, cols = 0;

        if (mi != null) {
            rows = mi.sizeRows;
            cols = mi.sizeColumns;
        } else if (game != null) {
            rows = game.mWorldMap.mapSizeRows;
            cols = game.mWorldMap.mapSizeColumns;
        }

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {

                MapRenderer.TileInfo ti = new MapRenderer.TileInfo(col, row);
                Integer terrainID = null;
                if (mi != null) {
                    terrainID = mi.terrain.get(row, col, PreparedSprites.ETargetedLayers.TERRAIN);
                } else if (game != null) {
                    // game.getMapIdent() is called for each tile; a null ident leaves the tile
                    // without terrain, so the tile is later dropped.
                    MapIdent mapIdent = game.getMapIdent();
                    if (mapIdent != null)
                        terrainID = mapIdent.terrain.get(row, col, PreparedSprites.ETargetedLayers.TERRAIN);
                }
                if (terrainID != null) {
                    // An id with no definition leaves this layer empty for the tile.
                    TerrainTileDefinition td = Maps.terrainTileDefinitions.get(terrainID.intValue());
                    if (td != null) {
                        ti.terrain = Maps.getBitmapForTd(td, imageCache);
                        // A definition with image columns passes them on as the frame count; zero
                        // or less keeps the TileInfo default.
                        if (td.imgColumns > 0) ti.terrainFramesCount = td.imgColumns;
                    }
                }


                Integer decorID = null;
                if (mi != null) {
                    decorID = mi.terrain.get(row, col, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
                } else if (game != null) {
                    MapIdent mapIdent = game.getMapIdent();
                    if (mapIdent != null)
                        decorID = mapIdent.terrain.get(row, col, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
                }
                if (decorID != null) {
                    TerrainTileDefinition td = Maps.terrainTileDefinitions.get(decorID.intValue());
                    if (td != null) {
                        ti.decor = Maps.getBitmapForTd(td, imageCache);
                        if (td.imgColumns > 0) ti.decorFramesCount = td.imgColumns;
                    }
                }

                if (mi != null) {
                    // The visibility is map-wide, so every tile of one map gets the same fog value
                    // and the same unit decision.
                    ti.fogType = mi.mapVisiblity;
                } else if (game != null) {
                    ti.fogType = game.mWorldMap.getMapVisiblity();
                }

                boolean doRenderUnit = true;

                // Non-revealed maps are drawn revealed, but their units are hidden
                if (ti.fogType != null) {
                    // Example: a fogged map is drawn with its terrain revealed but without units,
                    // unless alwaysRenderUnits is true.
                    if (ti.fogType != WorldMap.EMapVisibility.REVEALED) {
                        ti.fogType = WorldMap.EMapVisibility.REVEALED;
                        doRenderUnit = false;
                    }
                }
                if (alwaysRenderUnits) doRenderUnit = true;

                if (doRenderUnit) {
                    Unit unit = null;
                    boolean isHiddenUnit = false;
                    if (mi != null) {
                        unit = mi.tileUnits[row][col];
                    } else if (game != null) {
                        unit = game.mWorldMap.getTileUnit(row, col);
                    }
                    // Stealth units are skipped even when alwaysRenderUnits is true.
                    if (unit != null) isHiddenUnit = unit.isStealthUnit();
                    // A tile whose unit reports a different position is skipped, so each unit is
                    // drawn only on its own tile.
                    if (unit != null && !isHiddenUnit && unit.getSafeCol() == col && unit.getSafeRow() == row) {
                        Defines.EColors cMif = Defines.EColors.NO_PLAYER;
                        Player p = unit.getPlayer();
                        if (p != null) {
                            cMif = p.getColor();
                        }
                        // Units without a player are colored with NO_PLAYER.
                        ti.megaUnit = BitmapHandler.getUiUnitBitmap(unit, cMif, true, true);
                    }
                }


                // Tiles without a terrain bitmap are dropped entirely, including their decor and
                // unit.
                if (ti.terrain != null) {
                    tiles.add(ti);
                }
            }
        }

        // The pixel size of each tile comes from MAP_TILE_PIXELS, and the grid size from the rows
        // and columns found above.
        Bitmap bMifFull = MapRenderer.renderFullMap(Defines.MAP_TILE_PIXELS, cols, rows, tiles);
        return bMifFull;
    }


}
