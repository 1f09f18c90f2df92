/*
 * Routes a tap on the game map to whichever action is currently armed: setting a waypoint, using
 * the reveal shop item, dropping a message spot, returning a tile to the trigger editor, or
 * map-editor stamping, erasing and picking. setWaypointMode arms a mode and keeps the HUD's
 * current-action indicator in step, and waypointClick turns screen coordinates into a tile,
 * dispatches on the mode and in most modes disarms again. The map-editor helpers wrap each edit in
 * a GameFormHud.ModifyMapToolRunnable and hand it to runMeWithModifyMapTool together with the
 * tapped tile. State shared between calls is the armed mode, the target unit and GameForm's static
 * editor selections.
 */
package com.tellevan.strategylibrary;

import android.content.Intent;
import android.widget.Toast;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.Block;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.map.triggers.MapEditTriggersFragment;

import java.util.Objects;

public class WaypointModeHandler {
    private final GameForm gameForm;

    /**
     * SINGLE applies the next tapped tile to one remembered unit, while MULTI passes null as the
     * unit to the waypoint manager.
     */
    public enum EWaypointModeHandlerModes { NONE, SINGLE, MULTI, REVEALER, MESSAGESPOT, MAP_EDITOR_XY, MAP_EDITOR_UNIT_PUT}
    public EWaypointModeHandlerModes waypointMode;
    /**
     * Only set while the mode is SINGLE; every other mode clears it.
     */
    Unit nextClickSetsWayPointToUnit = null;

    WaypointModeHandler(GameForm gameForm){
        this.gameForm = gameForm;
    }

    public boolean isWayPointMode() {
        return waypointMode != EWaypointModeHandlerModes.NONE;
    }

    /**
     * The unit is kept only for SINGLE, and a SINGLE request without a unit is downgraded to NONE
     * before the HUD is updated, so the indicator never shows a waypoint action with no target.
     */
    public void setWaypointMode (EWaypointModeHandlerModes p_waypointMode, Unit p_UnitWaypointFor) {
        waypointMode = p_waypointMode;
        if (waypointMode == EWaypointModeHandlerModes.SINGLE) {
            nextClickSetsWayPointToUnit = p_UnitWaypointFor;
        } else {
            nextClickSetsWayPointToUnit = null;
        }
        // a single waypoint needs a unit to apply to
        if (nextClickSetsWayPointToUnit == null && waypointMode == EWaypointModeHandlerModes.SINGLE) {
            waypointMode = EWaypointModeHandlerModes.NONE;
        }
        // SINGLE and MULTI both fall through to the final else and show the same WAYPOINT
        // indicator.
        if (waypointMode == EWaypointModeHandlerModes.NONE) {
            gameForm.gameFormHud.showHideHudCurrrentAction(GameFormHud.EHudCurrrentAction.NONE);
        } else if (waypointMode == EWaypointModeHandlerModes.REVEALER) {
            gameForm.gameFormHud.showHideHudCurrrentAction(GameFormHud.EHudCurrrentAction.REVEAL);
        } else if (waypointMode == EWaypointModeHandlerModes.MESSAGESPOT) {
            gameForm.gameFormHud.showHideHudCurrrentAction(GameFormHud.EHudCurrrentAction.MESSAGESPOT);
        } else if (waypointMode == EWaypointModeHandlerModes.MAP_EDITOR_XY) {
            gameForm.gameFormHud.showHideHudCurrrentAction(GameFormHud.EHudCurrrentAction.MAP_EDITOR_XY);
        } else if (waypointMode == EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT) {
            gameForm.gameFormHud.showHideHudCurrrentAction(GameFormHud.EHudCurrrentAction.MAP_EDITOR_UNIT_PUT);
        } else {
            gameForm.gameFormHud.showHideHudCurrrentAction(GameFormHud.EHudCurrrentAction.WAYPOINT);
        }
    }

    /**
     * Returns true when the tap carried out an action; in MAP_EDITOR_UNIT_PUT only the terrain-put
     * branch sets it, so erase, pick and unit placement return false.
     */
    public boolean waypointClick(float x, float y) {
        // Rows come from the y coordinate and columns from x, both through the same screenToTile
        // conversion, and the resulting pair is only bounds-checked against the map.
        int ytile =  gameForm.ui.screenToTile(y);
        int xtile =  gameForm.ui.screenToTile(x);
        boolean clickedTileInGame = gameForm.game.mWorldMap.isTileInMapNoTileCheck(ytile, xtile);

        boolean executed = false;
        // Waypoint modes are one-shot: the mode is reset whether or not the tap landed inside the
        // map, so tapping outside cancels.
        if (waypointMode == EWaypointModeHandlerModes.SINGLE || waypointMode == EWaypointModeHandlerModes.MULTI) {
            if (clickedTileInGame) {
                if (waypointMode == EWaypointModeHandlerModes.SINGLE) {
                    gameForm.ui.waypointManager.setWaypoint(ytile, xtile, nextClickSetsWayPointToUnit);
                } else {
                    gameForm.ui.waypointManager.setWaypoint(ytile, xtile, null);
                }
                executed = true;
            }
            setWaypointMode(EWaypointModeHandlerModes.NONE, null);
        } else if (waypointMode == EWaypointModeHandlerModes.REVEALER) {
            // The reveal runs only if the player still owns the reveal shop item, and one item is
            // consumed for the current player right after it runs; the mode is reset in either
            // case.
            if (gameForm.adh.hasShopItem(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_REVEAL))
                    && clickedTileInGame) {
                gameForm.game.turnHandler.getCurrentPlayer().shopItemRevealerExecute(ytile, xtile);
                gameForm.consumeShopItemInGame(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_REVEAL).id, gameForm.game.turnHandler.getCurrentPlayer(), null);
                executed = true;
            }
            setWaypointMode(EWaypointModeHandlerModes.NONE, null);
        } else if (waypointMode == EWaypointModeHandlerModes.MESSAGESPOT) {
            // An in-map tap is handled by waypointClickMessageSpot, which disarms the mode itself;
            // only an off-map tap needs the reset here.
            if (clickedTileInGame) {
                waypointClickMessageSpot(ytile, xtile);
                executed = true;
            } else {
                setWaypointMode(EWaypointModeHandlerModes.NONE, null);

            }
        } else if (waypointMode == EWaypointModeHandlerModes.MAP_EDITOR_XY) {
            if (clickedTileInGame) {
                waypointClickSelectXY(ytile, xtile);
                executed = true;
            } else {
                setWaypointMode(EWaypointModeHandlerModes.NONE, null);

            }
        } else if (waypointMode == EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT) {
            // This mode stays armed after each tap so the editor can keep stamping, and off-map
            // taps are simply ignored.
            if (Defines.isL()) Defines.logv("waypointMode", "x:"+x + " y:" + y);
            if (clickedTileInGame) {
                // The tool chosen in GameForm decides the action; with neither erase nor pick
                // selected, the static modifyTerrainMode flag picks between placing a unit and
                // placing terrain.
                if (gameForm.modifyMapTool == GameForm.EModifyMapTool.ERASE_DECOR) {
                    waypointClickEraseDecor(ytile, xtile);
                } else if (gameForm.modifyMapTool == GameForm.EModifyMapTool.ERASE_UNIT) {
                    waypointClickEraseUnit(ytile, xtile);
                } else if (gameForm.modifyMapTool == GameForm.EModifyMapTool.PICK) {
                    waypointClickPick(ytile, xtile);
                } else {
                    if (!GameForm.modifyTerrainMode) {
                        waypointClickMapeditUnitPut(ytile, xtile);
                    } else {
                        waypointClickPutTerrain(ytile, xtile);
                        executed = true;
                    }
                }
            }
        }
        return executed;
    }

    public void waypointClickEraseDecor(int yTile, int xTile) {
        // The terrain grid is created lazily at the map's row and column size so the erase has a
        // grid to work on.
        if (gameForm.game.modifiedMapIdent.terrain == null) {
            gameForm.game.modifiedMapIdent.terrain = new Terrain(gameForm.game.modifiedMapIdent.sizeRows, gameForm.game.modifiedMapIdent.sizeColumns);
        }
        // ModifyMapToolRunnable is an inner class of the HUD, hence the qualified new; run reads
        // the runnable's own row and column fields rather than this method's arguments.
        final GameFormHud.ModifyMapToolRunnable modifyListener = Objects.requireNonNull(gameForm.gameFormHud).new ModifyMapToolRunnable() {
            @Override
            public void run() {
                gameForm.ui.terrainDecorTileErase(gameForm.game.modifiedMapIdent.terrain, row, column);
            }
        };
        gameForm.gameFormHud.runMeWithModifyMapTool(modifyListener, yTile, xTile, false);
    }

    public void waypointClickEraseUnit(int yTile, int xTile) {
        final GameFormHud.ModifyMapToolRunnable modifyListener = Objects.requireNonNull(gameForm.gameFormHud).new ModifyMapToolRunnable() {
            @Override
            public void run() {
                // The unit is looked up through the tile grid, so tapping any tile that references
                // a unit removes that unit.
                Unit unit = gameForm.game.mWorldMap.getTileUnits()[row][column];
                if (unit != null) {
                    gameForm.game.mWorldMap.deleteUnit(unit, null);
                }
            }
        };
        gameForm.gameFormHud.runMeWithModifyMapTool(modifyListener, yTile, xTile, true);
    }

    public void waypointClickMapeditUnitPut(int yTile, int xTile) {
        // If the selected type cannot be built with its base point at the tapped tile, the tap
        // does nothing at all.
        if (gameForm.game.mWorldMap.getBuildIsPossibleWithBasepointOnlyIsInMapCheck(GameForm.modifyUnitsModeSelectedUnitType, gameForm.game.mWorldMap.getTileLocation(yTile, xTile))) {

            final GameFormHud.ModifyMapToolRunnable modifyListener = Objects.requireNonNull(gameForm.gameFormHud).new ModifyMapToolRunnable() {
                @Override
                public void run() {
                    Unit.EFacingDirection unitDelFacingTo = Unit.EFacingDirection.RIGHT;
                    boolean unitDelWillBeRestored = false;
                    WorldMap worldMap = gameForm.game.mWorldMap;
                    // When the tile already holds a unit of the selected type, its facing is
                    // remembered so the replacement can be turned relative to it.
                    if (worldMap.isTileInMap(row, column) && !worldMap.isTileEmpty(row, column)) {
                        Unit unit = worldMap.getTileUnits()[row][column];
                        if (unit.type == GameForm.modifyUnitsModeSelectedUnitType) {
                            unitDelWillBeRestored = true;
                            unitDelFacingTo = unit.facingDirection;
                        }
                    }

                    // Everything inside the new unit's footprint is deleted before the unit is
                    // added, including the unit whose facing was just recorded.
                    waypointClickMapeditUnitPutClearTheWay(GameForm.modifyUnitsModeSelectedUnitType, row, column);


                    //determine player
                    Player modifyUnitPlayer = GameForm.modifyUnitsModeSelectedPlayer;
                    Unit buildUnit = UnitSamples.getSample(GameForm.modifyUnitsModeSelectedUnitType);
                    // Terrain entities that are also unattackable and not factories are always
                    // given to the neutral player; other non-factory terrain entities keep the
                    // selected player but trigger a warning.
                    if (buildUnit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TERRAIN_ENTITY) && buildUnit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_INATTACKABLE)
                            && !buildUnit.isFactory()) {
                        modifyUnitPlayer = gameForm.game.playerNeutral;
                    } else if (buildUnit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TERRAIN_ENTITY) && !buildUnit.isFactory() && (modifyUnitPlayer != gameForm.game.playerNeutral)) {
                        // not a factory and not neutral: warn that a terrain entity should be neutral
                        gameForm.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ZTSApplication.getContext(), R.string.mapeditor_neutral_put_warn_player, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    Ui.UiUnit uiUnit = gameForm.ui.addUnit(GameForm.modifyUnitsModeSelectedUnitType, modifyUnitPlayer, row, column);
                    if (unitDelWillBeRestored) {
                        // The new unit faces the flip of the replaced unit's direction, as
                        // computed by faceToDirectionFlip.
                        Unit.EFacingDirection unitNowFacingTo = Unit.faceToDirectionFlip(unitDelFacingTo);
                        gameForm.ui.faceToDirection(uiUnit.unit, unitNowFacingTo);
                    }
                    // No button sound is played while a multi-step undo savepoint is open.
                    if (!gameForm.undoSavepointIsMultiStarted) Sounds.playGlobalSound(gameForm, Ui.UiUnit.ESoundEvents.GLOBAL_HUD_BUTTON_PRESS);


                }
            };

            gameForm.gameFormHud.runMeWithModifyMapTool(modifyListener, yTile, xTile, true);
        }
    }

    public void waypointClickMapeditUnitPutClearTheWay(int unitType, int yTile, int xTile) {
        //delete units which are in building space
        for (WorldMap.TileLocation unitTileLoc : UnitSamples.getSample(unitType).getUnitTilesWithStartTile(yTile, xTile)) {
            if (gameForm.game.mWorldMap.isTileInMap(unitTileLoc.row, unitTileLoc.column)
                    && !gameForm.game.mWorldMap.isTileEmpty(unitTileLoc)) {
                gameForm.game.mWorldMap.deleteUnit(gameForm.game.mWorldMap.getTileUnits()[unitTileLoc.row][unitTileLoc.column], null);
            }
        }
    }

    public void waypointClickMessageSpot(int yTile, int xTile) {
        // The mode is disarmed before the animation and the messages screen, so a tap from there
        // does not place another spot.
        setWaypointMode(EWaypointModeHandlerModes.NONE, null);
        gameForm.gameFormHud.showMessageAnimation(yTile, xTile, null);

        gameForm.ui.showMessagesActivityWithXYData(yTile, xTile);
    }

    public void waypointClickPick(final int yTile, final int xTile) {
        // Pick copies both the unit type and the terrain-layer tile id of the tapped tile into the
        // static editor selections, so one tap can update both HUD buttons.
        final GameFormHud.ModifyMapToolRunnable modifyListener = Objects.requireNonNull(gameForm.gameFormHud).new ModifyMapToolRunnable() {
            @Override
            public void run() {
                Unit unit = gameForm.game.mWorldMap.getTileUnits()[row][column];
                if (unit != null) {
                    GameForm.modifyUnitsModeSelectedUnitType = unit.type;
                    gameForm.gameFormHud.setHudButtonMapEditUnit();
                }

                // A missing terrain grid counts the same as an empty terrain layer and leaves the
                // terrain selection unchanged.
                Integer decorInTile = gameForm.game.modifiedMapIdent.terrain == null ? null
                        : gameForm.game.modifiedMapIdent.terrain.get(row, column, PreparedSprites.ETargetedLayers.TERRAIN);
                if (decorInTile != null) {
                    GameForm.modifyTerrainModeSelectedTerrainDefinition = Maps.terrainTileDefinitions.get(decorInTile.intValue());
                    gameForm.gameFormHud.setHudButtonMapEditTerrain();
                }

                // After picking, the editor is disarmed and switched back to the STAMP tool.
                setWaypointMode(EWaypointModeHandlerModes.NONE, null);
                gameForm.gameFormHud.setModifyMapToolTo(GameForm.EModifyMapTool.STAMP);
            }
        };

        gameForm.gameFormHud.runMeWithModifyMapTool(modifyListener, yTile, xTile, true);
    }

    public void waypointClickPutTerrain(int yTile, int xTile) {
        // The grid is created lazily, as in erase, so the put has a target.
        if (gameForm.game.modifiedMapIdent.terrain == null) {
            gameForm.game.modifiedMapIdent.terrain = new Terrain(gameForm.game.modifiedMapIdent.sizeRows, gameForm.game.modifiedMapIdent.sizeColumns);
        }
        final GameFormHud.ModifyMapToolRunnable modifyListener = Objects.requireNonNull(gameForm.gameFormHud).new ModifyMapToolRunnable() {
            @Override
            public void run() {
                gameForm.ui.terrainTilePutSafe(gameForm.game.modifiedMapIdent.terrain, GameForm.modifyTerrainModeSelectedTerrainDefinition.id
                        , GameForm.modifyTerrainModeSelectedTerrainDefinition.layer, row, column, true, gameForm.modifyMapAutotileing);
            }
        };
        // Tiles that belong to a block are placed through a floating preview that the player
        // positions and confirms; other tiles are placed directly on the tapped tile.
        if (LoadTerrain.getTerrainJoinFile().isInBlock(GameForm.modifyTerrainModeSelectedTerrainDefinition.id) == 1) {
            // a floating building placement must be stopped before placing a terrain block
            if (gameForm.buildConfirmationHandler.isBuildConfirmationMode) {
                gameForm.buildConfirmationHandler.stopFloating();
            }
            TerrainTileDefinition defToBuild = Maps.terrainTileDefinitions.get(GameForm.modifyTerrainModeSelectedTerrainDefinition.id);
            final Block block = LoadTerrain.getTerrainJoinFile().getBlock(defToBuild.id);
            gameForm.buildConfirmationHandler.startFloatingImage(Maps.getBitmapForTdBlock(defToBuild, null)
                        , new WorldMap.TileLocation(yTile, xTile), new GameForm.OnBuildListener() {
                    @Override
                    public void onBuild(WorldMap.TileLocation startTile) {
                        // shift the start tile to the block's master position
                        modifyListener.column = startTile.column + block.getBoundingBoxMasterPositionCol();
                        modifyListener.row = startTile.row - (block.getBoundingBoxTileRows() - block.getBoundingBoxMasterPositionRow()) + 1;
                        modifyListener.run();
                    }
                }, false);
        } else {
            gameForm.gameFormHud.runMeWithModifyMapTool(modifyListener, yTile, xTile, false);
        }

    }

    /**
     * The chosen tile is handed over through static fields of MapEditTriggersFragment, which must
     * be set before the activity starts so the trigger editor can read them.
     */
    public void waypointClickSelectXY(final int queryXYResultRow, final int queryXYResultCol) {
        MapEditActivity.setMf(gameForm);

        Intent mapEditIntent = new Intent(gameForm, MapEditActivity.class);
        MapEditTriggersFragment.queryXYResultRow = queryXYResultRow;
        MapEditTriggersFragment.queryXYResultCol = queryXYResultCol;
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MapEditActivity back to the front and closes
        // activities above it instead of stacking a new copy.
        mapEditIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setWaypointMode(EWaypointModeHandlerModes.NONE, null);
        gameForm.gameFormHud.showMessageAnimation(queryXYResultRow, queryXYResultCol, null);


        gameForm.startActivity(mapEditIntent);
    }

}
