package com.tellevan.strategylibrary;
import android.util.Log;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.files.LoadTerrainExtra;
import com.tellevan.strategylibrary.gui.highlight.HighLight;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.Block;
import com.tellevan.strategylibrary.map.terrain.BlockItem;
import com.tellevan.strategylibrary.map.terrain.MasterTile;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainAffectHandlerMethods;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.opengl.texture.region.TiledTextureRegion;

/** this class will handle all the ui updates  */
public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {

	private GameForm mf;

	public HighLight highLight;

	/** Account data access */
	public AccountDataHandler adh;
	/**
	 * Builds a text listing of the unit's visuals, one line per visual with its crop rectangles
	 * appended. It returns "" when the unit has no definition, and null visuals are skipped.
	 */
	private String getVisualSkinChanges(UiUnit unit) {
		UiUnit.UnitDefinition ud = Ui.getUnitDefinitionWithCosmetics(unit.unit);
		String ret2 = "";
		if(ud != null) {
			for (UiUnit.UiDefinition.UiVisual vs : ud.uiDefinition.visuals) {
				if(vs == null) continue;
				String ret = ret2 + " - " + vs.imgName + " " + vs.type + " " + vs.imageDefShort;
                if(vs.imageDefParts != null) {
                    for(UiUnit.UiDefinition.UiImageDefPart pt : vs.imageDefParts) {
                        ret+=" - top:"+pt.cropToRect.top+" left:"+pt.cropToRect.left+" bot:"+pt.cropToRect.bottom+" right:"+pt.cropToRect.right;
                    }
                }
                ret2 = ret+ "\n";
			}
		}
		return ret2;
	}
    
    /**
     * Creates a brand new unit on the tile: -1f keeps the default HP, with no carrier, not under
     * construction and no cosmetic reload.
     */
    public UiUnit addUnit(int id, Player player, final int row, final int col) {
		return addUnit(id, player, row, col, -1f, null, null, false, false);
    }
    
	@Override
	public void showHideWaypointLine(Unit unit, GameForm gf, boolean b) {
		// Without a UI unit or its HP sprite there is nothing to draw the line on, so the call
		// does nothing.
		UiUnit uu = (UiUnit) unit.uiReference; if(uu != null && uu.spriteHp != null) {
			if(unit.wayPoint == null || !b) { uu.spriteHp.getWaypointDirection().hide(); return; }
			// The line is flagged as belonging to the selection only when the single highlighted
			// unit is this same unit.
			Unit u = highLight.getHighlightedOnlyUnit(); boolean isThisSameUnitAsWaypoint = u != null && u == unit;
			uu.spriteHp.getWaypointDirection().show(unit.getSafeLocation(), unit.wayPoint, gf, isThisSameUnitAsWaypoint);
		}
	}

	@Override
	public void refreshUnitUi(Unit unit) {
		// An unknown unit type closes the game form instead of building sprites for it.
		if(!UnitSamples.unitVersionCheck(unit.type, "On refreshing UI")) {
			mf.gameManager.closeGameFormWithWarning("Unknown unit type:"+unit.type+" (refreshUnitUi)"+GameManager.UNKNOWN_UNIT_TYPE_MSG);
			return;
		}
        // The old sprites are destroyed before addUnit rebuilds them for the existing unit, so the
        // unit is shown only once. This version reloads the account cosmetic; refreshUnitUiSkin
        // keeps the current one.
        destroyUiUnit(unit);
        addUnit(unit.type, null, -1, -1, -1f, unit, unit.carriedBy, false, true);
	}

    @Override
    public void refreshUnitUiSkin(Unit unit) {
        if(!UnitSamples.unitVersionCheck(unit.type, "On refreshing UI")) {
			mf.gameManager.closeGameFormWithWarning("Unknown unit type:"+unit.type+"(refreshUnitUiSkin)"+GameManager.UNKNOWN_UNIT_TYPE_MSG);
			return;
		}
        destroyUiUnit(unit);
        addUnit(unit.type, null, -1, -1, -1f, unit, unit.carriedBy, false, false);
    }

    /** adds a unit ui to the map. If no unit is given, a new one is created and put into the carrier or onto the given tile */
    public UiUnit addUnit(int id, Player p, final int row, final int col, float overrideHP,
                          Unit u, Unit carrier, boolean temp, boolean resetCosmeticsFromDb) {
        UiUnit uu;
		uu = new UiUnit();
		// A null u means a new game unit is created. Otherwise only the visuals of u are rebuilt.
		boolean newUnit = u == null;
		if(newUnit) {
			// The unit context is set before the Unit is constructed.
			Game.units.setContext(getMf());
			u = new Unit(getMf().game.mWorldMap, id);
			u.setId(getMf().game.idNextval());
			if(!u.isTC())
				u.name = null; // only TC keeps its name
		}
		// The unit and its UI holder point to each other before any later step that may reach the
		// UI through the unit.
		uu.unit = u; uu.unit.uiReference = uu;
		if(newUnit) {
			uu.unit.setPlayer(p);
			addUnitSetCosmetics(p, uu);
			// -1f is the "no override" value, so the default HP stays.
			if(overrideHP != -1f)
				u.hp = overrideHP;
			u.isUnderConstruction = temp;
			// A unit under construction cannot move this turn.
			if(u.isUnderConstruction)
				u.setRemainingMovement(0);
			if(carrier != null) {
				carrier.carryMe(uu.unit, true);
			} else {
				getMf().game.mWorldMap.putUnitToLoc(uu.unit, row, col);
			}
			u.facingDirection = getUnitDefaultFaceDirection(u);
			// Facing and the before-auras hook run before the sprites are created. The z-index,
			// terrain effects, the spawn hook and the added event run after.
			u.onCreateUnitBeforeAuras();
		} else {
			if(resetCosmeticsFromDb)
				addUnitSetCosmetics(u.getPlayer(), uu);
			// The carrier's status indicators are refreshed to show the rebuilt cargo.
			if(uu.unit.carriedBy != null)
				updateUiUnitStatusIndicators(uu.unit.carriedBy, null, false);
		}

		createUiUnitSprites(row, col, uu, EUnitImageChangeReason.ALL);

		if(newUnit) {
			u.setUnitZIndex();

			TerrainAffectHandlerMethods.applyToUnitIfNeeded(u);
			u.onCreateUnitOnSpawned();
			EventHandler.eventUnitAdded(getMf().game, uu.unit.getPlayer(), uu.unit, carrier);
		} else {
			// The sprites were just recreated, so the stored facing is applied to them again.
			uu.sprites.faceTo(u.facingDirection);
		}
		return uu;
	}
	public void addUnitSetCosmetics(Player p, UiUnit uu) {
		// Only units of the currently observing player get the account's cosmetic. Other units
		// keep their cosmeticID.
		if(getGame().turnHandler.currentObservingPlayer == p) {
			setPlayerDefaultCosmeticOnUnit(uu); // apply the account's selected cosmetic to the unit
		}
	}

	private void setPlayerDefaultCosmeticOnUnit(UiUnit uu) {
		// A new handler is created on every call and replaces the one held in adh.
		adh = new AccountDataHandler();
		if (adh.getAccountData().hasSelectedCosmeticForUnit(uu.unit.type)) {
			int cosmeticID = adh.getAccountData().getSelectedCosmeticForUnit(uu.unit.type);
			uu.unit.cosmeticID = cosmeticID;
		}
	}

	public void createUiUnitSprites(UiUnit uu, EUnitImageChangeReason reason) {
		Unit u = uu.unit;
		// The sprites start hidden while the unit is inside a building or temporarily invisible.
		// This overload places them at the unit's own safe location.
		addUnitInternalJsonBased(uu, uu.unit.getSafeRow(), uu.unit.getSafeCol(), uu.unit.getPlayer().getColor(),
			!u.isUnitHiddenInBuildingOrTemporaryInvisible(), reason);
	}

	public void createUiUnitSprites(int row, int col, UiUnit uu, EUnitImageChangeReason reason) {
		Unit u = uu.unit;
		addUnitInternalJsonBased(uu, row, col, uu.unit.getPlayer().getColor(),
				!u.isUnitHiddenInBuildingOrTemporaryInvisible(), reason);
	}

	/** TERRAIN TILE */ // all Terrain tiles are created as animated sprites (though they can be static as well)

	Sprite[][] terrainTiles;
	SparseArrayToGson<Sprite> terrainDecoration;
	public Entity layerTerrain;
	public Entity layerTerrainDecor;

	public void terrainTilePut(Terrain terrain, int tileNum, PreparedSprites.ETargetedLayers layer, int row, int col) {
		// The tile is stored in the terrain data before its sprite is built.
		terrain.put(row, col, layer, tileNum);
		TerrainTileDefinition td = Maps.terrainTileDefinitions.get(tileNum);
		if(Defines.isL()) Defines.loge("TERRAIN PUT", "typeid:"+tileNum+" td"+(td == null));
		TiledTextureRegion terraintTilesTextureRegion;
		// Any failure here, including a missing tile definition, is rethrown with the tile number.
		try {
			terraintTilesTextureRegion = PreparedTextures.get(getMf(), getMf().getTextureManager(),
				td.imgPrepTextureID);
		} catch(Exception e) {
			throw new RuntimeException("TERRAIN TILE NOt LOADED: "+tileNum+""+ Log.getStackTraceString(e));
		}
		AnimatedSprite sprite = new AnimatedSprite(toScene(col), toScene(row), terraintTilesTextureRegion, getMf().getVertexBufferObjectManager());
		sprite.setCullingEnabled(true);
		if(layer == PreparedSprites.ETargetedLayers.TERRAIN) {
			// The grid is allocated once, at the map size, on the first base-terrain put.
			if(terrainTiles == null)
				terrainTiles = new Sprite[getMf().game.mWorldMap.mapSizeRows][getMf().game.mWorldMap.mapSizeColumns];
			terrainTiles[row][col] = sprite;
			layerTerrain.attachChild(sprite); // add this tile to terrain layer
		} else {
			if(terrainDecoration == null) terrainDecoration = new SparseArrayToGson<>();
			// Decor sprites are kept by the mixed row/col key, which lets them be found again for
			// deletion.
			terrainDecoration.append(Terrain.getMixedFromRowCol(row, col, getGame().mWorldMap.mapSizeColumns), sprite);
			layerTerrainDecor.attachChild(sprite); // add this tile to terrain decor layer
		}

		PreparedTextures.PreparedTextureHolder pth = PreparedTextures.textures.get(td.imgPrepTextureID);
		// Only textures with more than one image column are animated.
		if(pth != null && pth.imgColumns > 1) // this tile is animated
			PreparedSprites.animateSpriteOfTexture(sprite, td.imgPrepTextureID, 200);

		// Keeps the world map's tile data in step with the new visual.
		getMf().game.mWorldMap.alterTileTerrainTile(row, col, td);
	}
	public void terrainTileDeletevisual(PreparedSprites.ETargetedLayers layer, int row, int col) { // removes only the sprite of the tile
		if(layer == PreparedSprites.ETargetedLayers.TERRAIN) {
			Entity layerVisual = layerTerrain;
			float x = toScene(col), y = toScene(row);
			// Base tiles are not indexed, so the layer is searched for the child at the exact
			// scene position. Sprite batches share that position and are skipped. Only the first
			// match is removed.
			int sz = layerVisual.getChildCount();
			for (int i = 0; i < sz; i++) {
				IEntity element =  layerVisual.getChildByIndex(i);
				if (element != null && element.getX() == x && element.getY() == y &&
						element.getClass() != SpriteBatch.class &&
						element.getClass() != MapDrawSpriteBatch.class) { // don't remove mapbatch

					// The detach runs under the engine lock so that the update thread does not
					// walk the layer while it changes.
					Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
					engineLock.lock();
					try {
						getMf().detachAnything(element);
					} finally { engineLock.unlock(); }
					break;
				}
			}
		} else { // layer == TDECOR
			if(terrainDecoration != null) {
				Sprite spr = terrainDecoration.get(Terrain.getMixedFromRowCol(row, col, getGame().mWorldMap.mapSizeColumns));
				if(spr != null) {
					Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
					engineLock.lock();
					try {
						getMf().detachAnything(spr);
					} finally {
						engineLock.unlock();
					}
					// The key is dropped too, so a later put does not find a detached sprite.
					terrainDecoration.remove(Terrain.getMixedFromRowCol(row, col, getGame().mWorldMap.mapSizeColumns));
				}
			}
		}
	}
	public void terrainTilePutSafe(Terrain terrain, int tileNum, PreparedSprites.ETargetedLayers layer, int row, int col, boolean updateNeighbours, boolean allowTilejoin) {
		// The old visual goes first so that sprites never stack on one tile.
		terrainTileDeletevisual(layer, row, col);
		if(Defines.isL()) Defines.logv("tilejoin", "0");
		boolean tileNumChanged = false;
		if(allowTilejoin && LoadTerrain.isTerrainJoinFileLoaded() &&
				(layer == PreparedSprites.ETargetedLayers.TERRAIN || layer == PreparedSprites.ETargetedLayers.TERRAIN_DECOR)) {
			if(Defines.isL()) Defines.logv("tilejoin", "1");
			WorldMap.TileLocation[] adj8 = getGame().mWorldMap.getValidAdjacentTiles8(row, col);
			MapIdent mapIdent = getGame().modifiedMapIdent;
			if(mapIdent.terrain != null && mapIdent.terrain.tileTerrainBase != null) {
			Integer tiles[] = getSurroundingTiles(adj8, mapIdent, layer);
			if(Defines.isL()) Defines.logv("tilejoin", "2");
			// The tile is replaced by the join variant that fits its eight neighbours.
			tileNum = LoadTerrain.getTerrainJoinFile().getReplacementTile(layer, tileNum, tiles);
			tileNumChanged = true;
			}
		}
		// Decor tiles are swapped for their alternative before being placed.
		int tileToPut = (layer == PreparedSprites.ETargetedLayers.TERRAIN_DECOR && LoadTerrain.isTerrainJoinFileLoaded()) ?
				LoadTerrain.getTerrainJoinFile().getAlternative(tileNum) :
				tileNum;
		if(getGame().mWorldMap.isTileInMap(row, col))
			terrainTilePut(terrain, tileToPut, layer, row, col);
		if(allowTilejoin && updateNeighbours && tileNumChanged &&
				(layer == PreparedSprites.ETargetedLayers.TERRAIN || layer == PreparedSprites.ETargetedLayers.TERRAIN_DECOR)) {
			// update surrounding tiles if they are any of the affected surrounding tiles
			WorldMap.TileLocation[] validTiles = getGame().mWorldMap.getValidAdjacentTiles8(row, col);
			MapIdent mapIdent = getGame().modifiedMapIdent;
			for(WorldMap.TileLocation loc : validTiles) {
				if(loc == null) continue;
				int neighb = mapIdent.terrain.getNotNull(loc.row, loc.column, layer);
				MasterTile replacementMt = LoadTerrain.getTerrainJoinFile().getMasterTileSmart(neighb);
				if(replacementMt != null) {
					// Neighbours are refreshed with updateNeighbours false, so the recursion stops
					// after one ring.
					terrainTilePutSafe(terrain, replacementMt.id, layer, loc.row, loc.column, false, getMf().modifyMapAutotileing);
				}
			}
		}
		Block block = LoadTerrain.getTerrainJoinFile().getBlock(tileToPut);
		if(block != null) { // this tile is part of a block: put the other tiles of the block too
			for(BlockItem item : block.blockItems) {
				// Block items are offsets from this tile. Parts that fall outside the map are
				// skipped.
				int otherRow = row + item.getRowDelta();
				int otherCol = col + item.getColDelta();
				if(getGame().mWorldMap.isTileInMap(otherRow, otherCol)) {
					// only the decor layer is cleared before putting the block tile
					if(layer == PreparedSprites.ETargetedLayers.TERRAIN_DECOR)
						terrainTileDeletevisual(layer, otherRow, otherCol);
					terrainTilePut(terrain, item.getTileId(), layer, otherRow, otherCol);
				}
			}
		}
	}
	public void terrainOverDecor(WorldMap worldMap, Terrain terrain) {
		// The draft is saved before the bulk decor pass changes every tile.
		MapEditActivity.saveCurrentlyOpenMapDraft(mf, getGame());
		for(int r=0;r < worldMap.mapSizeRows;r++) { for(int c=0;c< worldMap.mapSizeColumns;c++) {
			tileOverDecor(terrain, r, c);
		}}
	}
	public void tileOverDecor(Terrain terrain, int row, int col) {
		Integer decorInPlace = terrain.get(row, col, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
		// Only empty tiles or automatically placed decor may be replaced. Hand-placed decor stays.
		boolean canUpdate = decorInPlace == null || LoadTerrainExtra.isThisDecorIsAutoDecor(decorInPlace);
		if(!canUpdate) return;
		LoadTerrainExtra.DecorResult updateDecorResult = LoadTerrainExtra.getDecorOnThis(row, col, getGame().mWorldMap, terrain);
		if(updateDecorResult.useThisDecor > 0) {
			terrainTilePutSafe(terrain, updateDecorResult.useThisDecor, PreparedSprites.ETargetedLayers.TERRAIN_DECOR, row, col, false, false);
		}
		else if(decorInPlace != null && updateDecorResult.isTerrainTileIsDefinedToBeDecorated) {
			terrainDecorTileErase(terrain, row, col);
		}
	}

	public Integer[] getSurroundingTiles(WorldMap.TileLocation[] locs, MapIdent mapIdent, PreparedSprites.ETargetedLayers layer) {
		// The result has the same order as locs. Entries stay null where there is no neighbour or
		// the value is 0 or less.
		Integer[] ret = new Integer[8];
		for(int i=0;i<locs.length;i++) {
			Integer ix = 0;
			if(locs[i] != null) ix = mapIdent.terrain.getNotNull(locs[i].row, locs[i].column, layer);
			if(ix > 0) ret[i] = ix;
		}
		return ret;
	}

	@Override
	public void terrainDecorTileErase(Terrain eTerrain, int row, int col) {
		terrainTileDeletevisual(PreparedSprites.ETargetedLayers.TERRAIN_DECOR, row, col);
		eTerrain.del(row, col, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
	}
	public void terrainDecorTileEraseSafe(int row, int col) {
		terrainDecorTileErase(getGame().modifiedMapIdent.terrain, row, col);
		// After erasing decor, the base tile definition is applied again so that the map's tile
		// data is recalculated.
		Integer navY = getGame().modifiedMapIdent.terrain.get(row, col, PreparedSprites.ETargetedLayers.TERRAIN);
		if(navY != null) {
			TerrainTileDefinition td = Maps.terrainTileDefinitions.get((int) navY);
			getMf().game.mWorldMap.alterTileTerrainTile(row, col, td); // update automatically changed navtiles if needed
		}
	}


	@Override
	public void spotShowTextBottomRight(String e) {
		getMf().spotTextManager.showTextForPlayerEmulationStatus(e);
	}

	/** This avoids NullPointer if the unit is not ALSO visually placed on the map */
	public boolean isUnitSpriteVisibleSafe(Unit unit) {
		if(unit == null || unit.uiReference == null)
			return false;
		UiUnit uu = (UiUnit) unit.uiReference;
		if(uu.sprites == null)
		return false; else return uu.sprites.visible;
	}

	@Override
	public void unitSpot(ETextType eTextType, String e, Unit unit) {
		if(unitSpotNeedNoShow(unit)) return;

		if(unit == null || unit.uiReference == null) return;
		if(ETextType.DAMAGE_TARGET == eTextType && unit.getPlayer() != unit.map.turnHandler.currentObservingPlayer &&
				!isUnitSpriteVisibleSafe(unit))
			return; // don't show damage text on another player's unit if the unit is invisible.

		getMf().spotTextManager.showTextForUnits(eTextType, e, unit);
	}
	public boolean unitSpotNeedNoShow(Unit unit) {
		final Player cp = getMf().game.turnHandler.currentObservingPlayer;
		// A unit the observer can see is still treated as hidden while it is carried by another
		// player's unit that is not bridge-like.
		boolean isVisible = cp.isTileVisibleToPlayer(unit.getSafeRow(), unit.getSafeCol());
		if(isVisible) {
			if (cp != unit.getPlayer() &&
				unit.isCarriedCurrently() &&
				!unit.getBiggestCarrier().isBridgeLike())
				isVisible = false; // carried by another player's unit that is not a bridge
		}
		return !isVisible || isUserNeedsNoAnimationsButNeedsVisibility() || !isUserNeedsAnimations();
	}

	@Override
	public void unitSpotDebug(ETextType eTextType, String e, Unit unit, WorldMap.TileLocation sourceTile, int color) {
		if(unitSpotNeedNoShow(unit)) return;
		float timeSecondsVisible = 5.0f;
		getMf().spotTextManager.showTextForUnits(eTextType, e, unit, timeSecondsVisible);
		getMf().spotTextManager.showDebugLine(unit.getSafeLocation(), sourceTile, timeSecondsVisible, color);
	}

	@Override
	public void tileSpotDebug(ETextType eTextType, String e, WorldMap.TileLocation tile, int color) {
		if(!getMf().game.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(tile.row, tile.column)) return;

		getMf().spotTextManager.showTextForLocation(eTextType, e, tile, 5f);
	}

	// spots a box around the tile
	@Override
	public void tileSpotBoxDebug(ETextType eTextType, String e, WorldMap.TileLocation tl, int color, int boxSizeScene) {
		if(!getMf().game.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(tl.row, tl.column)) return;

		float timeSecondsVisible = 5.0f;
		if(!ZTSPacket.isStrEmpty(e))
			getMf().spotTextManager.showTextForLocation(eTextType, e, tl, timeSecondsVisible);
		// The box spans boxSizeScene on each side of the tile centre. For example, a centre of 48
		// with size 10 gives 38 to 58.
		int x1 = toSceneTileCenter(tl.column) - boxSizeScene;
		int x2 = toSceneTileCenter(tl.column) + boxSizeScene;
		int y1 = toSceneTileCenter(tl.row) - boxSizeScene;
		int y2 = toSceneTileCenter(tl.row) + boxSizeScene;
		// Four lines, 3 wide, close the rectangle.
		getMf().spotTextManager.showDebugLine(x1,y1,x1,y2,3,timeSecondsVisible,color);
		getMf().spotTextManager.showDebugLine(x1,y2,x2,y2,3,timeSecondsVisible,color);
		getMf().spotTextManager.showDebugLine(x2,y2,x2,y1,3,timeSecondsVisible,color);
		getMf().spotTextManager.showDebugLine(x2,y1,x1,y1,3,timeSecondsVisible,color);
	}
	@Override
	public void tileSpotGridBoxDebug(ETextType eTextType, String e, WorldMap.TileLocation tlUpLeft, WorldMap.TileLocation tlDownRight, int color, float durationSec) {
		Player p = getMf().game.turnHandler.currentObservingPlayer;
		if(!p.isTileVisibleToPlayer(tlUpLeft.row, tlDownRight.column) || !p.isTileVisibleToPlayer(tlDownRight.row, tlDownRight.column)) return;

		if(!ZTSPacket.isStrEmpty(e))
			getMf().spotTextManager.showTextForLocation(eTextType, e, tlUpLeft, durationSec);
		int colorSci = color;
		int x1 = toScene(tlUpLeft.column);
		// The tile width is added so that the box covers the bottom-right tile itself.
		int x2 = toScene(tlDownRight.column) + Ui.getScreenTileWidth();
		int y1 = toScene(tlUpLeft.row);
		int y2 = toScene(tlDownRight.row) + Ui.getScreenTileWidth();
		getMf().spotTextManager.showDebugLine(x1,y1,x1,y2,3,durationSec,colorSci);
		getMf().spotTextManager.showDebugLine(x1,y2,x2,y2,3,durationSec,colorSci);
		getMf().spotTextManager.showDebugLine(x1,y1,x2,y1,3,durationSec,colorSci);
		getMf().spotTextManager.showDebugLine(x2,y1,x2,y2,3,durationSec,colorSci);
	}
}
