package com.tellevan.strategylibrary;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.gfx.HpIndicator;
import com.tellevan.strategylibrary.gui.hud.HudLabel;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.TerrainAffectHandlerMethods;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;
import com.tellevan.strategylibrary.ui.SparseArrayToGsonUnitDefinition;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.text.Text;
import org.andengine.extension.tmx.TMXLayer;
import org.andengine.extension.tmx.TMXLoader;
import org.andengine.extension.tmx.TMXProperties;
import org.andengine.extension.tmx.TMXProperty;
import org.andengine.extension.tmx.TMXTile;
import org.andengine.extension.tmx.TMXTileProperty;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.extension.tmx.util.exception.TMXLoadException;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.color.Color;

/**
 * UI side of the game: map loading, notification dialogs and
 * tile and screen coordinate helpers.
 */
public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {
    public static SparseArrayToGsonUnitDefinition unitDefinitions;
    private GameForm mf;
    public Entity layerUnits;
    public Entity layerCarriers;
    public Entity layerCarriersThatCanMove;
    public Entity layerHighlight;
    public HudLabel hudImageLabel;
    public TMXTiledMap mTMXTiledMap;

    ArrayList<Text> scoreTexts;

    @Override
    public void notifyUserAndCenterView(final WorldMap.TileLocation tlCenterTo, final String msgTitle, final String message) {
        // Dialog work is queued on the form's handler, so the dialog is built after this call
        // returns.
        getMf().handler.post(new Runnable() {
            @Override
            public void run() {
                final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                artDialog.txtTitle.setText(msgTitle);
                artDialog.txtMsg.setText(message);
                artDialog.btCancel.setVisibility(View.GONE);
                artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The camera moves only when OK is pressed, not when the dialog opens.
                        getMf().gameFormHud.cameraCenterOnTile(tlCenterTo.row, tlCenterTo.column);
                        artDialog.cancel();
                    }
                });
                artDialog.show();
            }
        });
    }

    @Override
    public void notifyAgeReached(final Unit tech, final Player player) {

        getMf().handler.post(new Runnable() {
            @Override
            public void run() {

                String msg = Tools.stringFormat(Lang.getString(R.string.PREDEF_SYSTEM_MESSAGE_PLAYER_REACHED_AGE),
                        player.name, tech.name());

                final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                artDialog.txtTitle.setText(R.string.ZTS_Information);
                artDialog.txtMsg.setText(msg);
                artDialog.btCancel.setVisibility(View.GONE);
                artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        artDialog.cancel();
                    }
                });

                artDialog.show();

            }
        });


    }

    @Override
    public void labelRelevantStateChanged() {
        // The HUD label is refreshed only while the observing player is the one playing and the
        // map is not being edited.
        if (getGame().turnHandler.isCurrentObservingPlayerPlaying() && !Ui.this.isMapEditMode())
            hudImageLabel.updateTexts();
    }

    @Override
    public void setReadonlyEmulateOtherPalyer() {
        Log.e("ActionListManager", "setReadonlyEmulateOtherPalyer");
        mf.setReadonlyModePermanent(false);
    }


    @Override
    public void setPlayerEmulationToWaiting() {
        getMf().getActionListManager().setState(ActionListManager.EStates.WAIT_OTHERS);
    }

    @Override
    public void terrainDecorSet(int decorType, int row, int column) {

        // Decor can only change on non-TMX terrain; otherwise a message is shown at the tile and
        // nothing is modified.
        if (isNotSupportedMapForDecorMAnipulation()) {
            getMf().spotTextManager.showTextForLocation(ETextType.MSG, Lang.getString(R.string.terrain_old_tmx_based), getGame().mWorldMap.getTileLocation(row, column), 7f);
            return;
        }

        // A positive decorType places that decor tile; zero or negative erases the decor.
        if (decorType > 0) {
            terrainTilePutSafe(getGame().modifiedMapIdent.terrain, decorType, PreparedSprites.ETargetedLayers.TERRAIN_DECOR, row, column, true, true);

        } else {
            terrainDecorTileEraseSafe(row, column);
        }

        //apply the terrain effect to the unit on the tile
        Unit unit = getGame().mWorldMap.getTileUnit(row, column);
        // The terrain effect is reapplied after every decor change, so the unit on the tile picks
        // up the new terrain at once.
        if (unit != null) {
            TerrainAffectHandlerMethods.applyToUnit(unit);
        }
    }

    /**
     * decor tiles can only be changed on maps whose terrain is not TMX based
     */
    public boolean isNotSupportedMapForDecorMAnipulation() {
        MapIdent getMap = getGame().modifiedMapIdent;
        // A missing map ident or terrain also counts as unsupported.
        boolean result = getMap == null || getMap.terrain == null
                || !getMap.terrain.isNonTMXBased();
        return result;
    }

    @Override
    public boolean isReadonlyModeEmulateOtherMultiPlayer() {
        boolean result = mf.isReadonlyModeEmulateOtherMultiPlayer();
        Log.e("ActionListManager", "isReadonlyModeEmulateOtherMultiPlayer, result:" + result);
        return result;
    }

    @Override
    public void notifyPopLimitReached(final Unit relatedTC, final int maxPop) {
        // Only the observing player is notified; other players' towns produce no dialog.
        if (relatedTC.getPlayer() != getGame().turnHandler.getCurrentObservingPlayerStealthsSafe())
            return;//not this player business
        getMf().handler.post(new Runnable() {
            @Override
            public void run() {

                String msg = ZTSPacket.repStr(Lang.getString(R.string.game_u_have_reached_pop_limit),
                        maxPop);

                final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                artDialog.txtTitle.setText(R.string.ZTS_Information);
                artDialog.txtMsg.setText(msg);
                artDialog.btCancel.setVisibility(View.GONE);
                artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getMf().gameFormHud.cameraCenterOnUnit(relatedTC);
                        artDialog.cancel();
                    }
                });

                artDialog.show();

            }
        });


    }

    @Override
    public void notifyUniqueOrLegendaryStoppedProduction(final Unit relatedTC, final Unit toBeBuilt) {
        if (relatedTC.getPlayer() != getGame().turnHandler.getCurrentObservingPlayerStealthsSafe())
            return;//not this player business
        getMf().handler.post(new Runnable() {
            @Override
            public void run() {

                String msg = null;
                // Legendary is checked first; any other unit is reported as unique.
                if (toBeBuilt.hasSpecUnitAction(Unit.ESpecUnitAction.IS_LEGENDARY)) {
                    msg = ZTSPacket.repStr(Lang.getString(R.string.game_u_have_legendary_already),
                            toBeBuilt.name());
                } else {
                    msg = ZTSPacket.repStr(Lang.getString(R.string.game_u_have_unique_already),
                            toBeBuilt.name());

                }

                final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                artDialog.txtTitle.setText(R.string.ZTS_Information);
                artDialog.txtMsg.setText(msg);
                artDialog.btCancel.setVisibility(View.GONE);
                artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getMf().gameFormHud.cameraCenterOnUnit(relatedTC);

                        artDialog.cancel();
                    }
                });

                artDialog.show();

            }
        });


    }

    @Override
    public boolean isUserHaveShopItem(int shopItemID) {
        return new AccountDataHandler(getMf()).hasShopItem(shopItemID);
    }

    @Override
    public void onScoreChanged(Player p) {
        // Text objects are changed while holding the engine lock so the update thread never draws
        // a half-updated score list; the finally block releases the lock even if a lookup throws.
        Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
        lock.lock();

        try {
            if (scoreTexts != null) {
                int i = 0;
                for (Text text : scoreTexts) {
                    // Lines stack 16 pixels apart, starting 2 pixels below the bottom edge of the
                    // map; the third line (i = 2) sits 34 pixels below it.
                    text.setPosition(0, 2 + i * 16 + getGame().mWorldMap.mapSizeRows * Defines.MAP_TILE_PIXELS);


                    // Each text is paired with the player at the same index, so scoreTexts must
                    // never hold more entries than the players array.
                    Player tmp = getGame().players[i];
                    String s = tmp.name + ": " +
                            tmp.getScore() + "(" + tmp.getTeamNumber() + ")";
                    // Status 1 appends the won text and status 2 the lost text; any other status
                    // adds nothing.
                    switch (tmp.getStatus()) {
                        case 1: // won
                            s += Lang.getString(R.string.game_player_won);
                            break;
                        case 2: // lost
                            s += Lang.getString(R.string.game_player_lost);
                            break;
                    }
                    text.setText(s);
                    text.setColor(Defines.getColor(tmp.getColor()));

                    i++;
                }//for
            } //if score texts
        } finally {
            lock.unlock();
        }

    }

    @Override
    public void centerOnUnit(Unit unit) {
        getMf().gameFormHud.cameraCenterOnUnit(unit);
    }

    @Override
    public void centerOnTile(int row, int column) {
        getMf().gameFormHud.cameraCenterOnTile(row, column);
    }


    @Override
    public void showMsgHotseatPlayer(final Player p) {
        // The camera is centered on the player before the dialog appears. The message names the
        // turn handler's current player, not the player that was passed in.
        getMf().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Centering happens before the dialog is built, so the view is already on the
                // player when the message shows.
                getMf().gameUtils.centerOnPlayerSomething(p);

                final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                artDialog.txtTitle.setText(R.string.ZTS_Information);
                artDialog.txtMsg.setText(Tools.stringFormat(
                        Lang.getString(R.string.dialog_hotseat_player),
                        getMf().game.turnHandler.getCurrentPlayer().name));
                artDialog.btCancel.setVisibility(View.GONE);

                artDialog.btOK.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        artDialog.cancel();
                    }
                });

                artDialog.show();
            }

        });
    }

    @Override
    public void finishGame() {
        Tools.finishActivity(getMf());
    }

    public static TMXTiledMap createWorldMapLoadTMXMap(Context cx, Engine engine, String resourcePath,
                                                       final WorldMap.TileStarterUnit[][] tileStarterUnits,
                                                       final WorldMap.Tile[][] tileTerrain) {
        TMXTiledMap result = null;


        try {
            TMXLoader tmxLoader = new TMXLoader(cx.getAssets(), engine.getTextureManager(),
                    TextureOptions.BILINEAR_PREMULTIPLYALPHA,
                    engine.getVertexBufferObjectManager(),
                    new TMXLoader.ITMXTilePropertiesListener() {

                        /**
                         * puts a starter unit of the given type on the tile, owned by the player named in the tile properties
                         */
                        public void createWorldMapSubPutStarterUnit(TMXTile pTMXTile,
                                                                    TMXProperties<TMXTileProperty> pTMXTileProperties,
                                                                    int unitType) {
                            int playerNr = 0;
                            // Every player number is checked, so if several match, the highest one
                            // wins; a tile with no player property goes to player 0.
                            for (int i = 0; i < Defines.MAX_PLAYERS; i++) {
                                if (pTMXTileProperties.containsTMXProperty("player", String.valueOf(i))) {
                                    playerNr = i;
                                }
                            }
                            tileStarterUnits[pTMXTile.getTileRow()][pTMXTile.getTileColumn()]
                                    = new WorldMap.TileStarterUnit(unitType, playerNr);
                        }

                        @Override
                        public void onTMXTileWithPropertiesCreated
                                (TMXTiledMap pTMXTiledMap, TMXLayer
                                        pTMXLayer, TMXTile pTMXTile, TMXProperties<TMXTileProperty> pTMXTileProperties) {
                            boolean assigned = false;

                            // If several mapped type values match, each one overwrites the starter
                            // unit, so the last match in keySet order stays.
                            for (String propertyTypeValue : Game.units.getArrTMXPropertyUnitTypeRelation().keySet()) {
                                if (pTMXTileProperties.containsTMXProperty("type",
                                        propertyTypeValue)) {
                                    int unitType = (Integer) Game.units.getArrTMXPropertyUnitTypeRelation().get(propertyTypeValue);
                                    createWorldMapSubPutStarterUnit(pTMXTile, pTMXTileProperties, unitType);

                                    assigned = true;
                                }
                            }

                            // Fallback: match the type property against the names of all unit
                            // types, skipping technologies.
                            if (!assigned) {
                                //check integer constants
                                for (Integer type : Unit.getAllUnitTypes()) {
                                    //exclude unit techs since they cannot be built on map
                                    if (FileHandling.isTechnology(type))
                                        continue;
                                    if (pTMXTileProperties.containsTMXProperty("type",
                                            FileHandling.translateUnitTypeIDToName(type))) {
                                        createWorldMapSubPutStarterUnit(pTMXTile, pTMXTileProperties, type);
                                        assigned = true;
                                    }
                                }//for
                            }

                            // If no unit matched, the name of the first property is read as a
                            // terrain type name. Tiles whose name is not a known terrain keep
                            // whatever terrain they already had.
                            if (!assigned) {
                                //may be it is terrain type already
                                TMXProperty firstProp = pTMXTileProperties.get(0);
                                if (firstProp != null) {
                                    Integer terrainID = Const.getTerrainIDByTypeName(firstProp.getName());
                                    if (terrainID != null) {
                                        Const.TerrainType terrainType = Const.terrainTypes.get(terrainID.intValue());
                                        tileTerrain[pTMXTile.getTileRow()][pTMXTile.getTileColumn()]
                                                = new WorldMap.Tile(
                                                terrainType.oldTileTypeForBackwardCompatibility,
                                                terrainType.id);
                                    }
                                } //if property

                            } //if assigned

                        }//M
                    });


            //load the map text, then put the tileset bodies in place of their search strings
            cx.getAssets();
            // Each tileset body replaces every occurrence of its search string in the map text
            // before parsing. If a tileset file cannot be read, its search string is left in
            // place.
            String mapBodyTxt = ZTSPacket.Files.readAssetTextFile(cx, resourcePath);

            if (Defines.mapTilesetDefinitions != null) {
                String bodyTileset;

                for (Defines.MapTilesetDefinition mapTilesetDefinition : Defines.mapTilesetDefinitions) {
                    bodyTileset = ZTSPacket.Files.readAssetTextFile(cx, Defines.pathTmx + mapTilesetDefinition.tilesetBodyFileName);
                    if (Defines.isL())
                        Defines.logv("mapgen", "map:" + resourcePath + "tileset: " + Defines.pathTmx + mapTilesetDefinition.tilesetBodyFileName);
                    if (bodyTileset != null) {
                        if (Defines.isL())
                            Defines.logv("mapgen", "map:" + resourcePath + "tileset: " + Defines.pathTmx + mapTilesetDefinition.tilesetBodyFileName + " sslength:" + bodyTileset.length());
                        mapBodyTxt = mapBodyTxt.replace(mapTilesetDefinition.tilesetSearchString, bodyTileset);
                    }
                }
            }


            // getBytes() uses the platform default charset to encode the substituted text.
            ByteArrayInputStream is = new ByteArrayInputStream(mapBodyTxt.getBytes());

            result = tmxLoader.load(is);


        } catch (TMXLoadException e) {
            //map could not be loaded, null is returned
        } catch (Exception e) {
            throw new RuntimeException(resourcePath + Log.getStackTraceString(e));
        }

        return result;
    }

    /**
     * load given map tmx and transform it into array-buildable units
     */
    public void createWorldMap(Engine mEngine, Scene mScene) {
        String worldmapID = getMf().game.mWorldMap.mapName;
        // Maps without a TMX file skip loading entirely, so mTMXTiledMap and tileStarterUnits are
        // left untouched.
        if (Maps.isTMXFreeMapID(getMf().game.mWorldMap.mapName))
            return;

        // The starter-unit grid matches the terrain grid; its width is taken from row 0, so the
        // terrain array must be rectangular.
        getMf().game.mWorldMap.tileStarterUnits =
                new WorldMap.TileStarterUnit[getMf().game.mWorldMap.getTileTerrain().length]
                        [getMf().game.mWorldMap.getTileTerrain()[0].length];

        mTMXTiledMap = createWorldMapLoadTMXMap(getMf(), mEngine, worldmapID,
                getMf().game.mWorldMap.tileStarterUnits,
                getMf().game.mWorldMap.getTileTerrain());

        // Only the first TMX layer is attached to the scene.
        TMXLayer tmxLayer = mTMXTiledMap.getTMXLayers().get(0);
        mScene.attachChild(tmxLayer);

        // After loading, every tile must have terrain, either preset or set from its properties;
        // the first missing tile aborts with its row/column.
        for (int row = 0; row < getMf().game.mWorldMap.getTileTerrain().length; row++)
            for (int column = 0; column < getMf().game.mWorldMap.getTileTerrain()[row].length; column++) {
                if (getMf().game.mWorldMap.getTileTerrain()[row][column] == null) {
                    if (Defines.isL())
                        Defines.logv("LOAD_MAP", "NO MAPTERRAININFO PRESENT: "
                                + row + "/" + column);
                    throw new RuntimeException("No tile property present!: " +
                            "NO MAPTERRAININFO: " +
                            row + "/" + column);
                }

            }
        if (Defines.isL())
            Defines.loge("LOAD_MAP", "CHECK OVER");

        getMf().game.mWorldMap.starterPlayers = new ArrayList<>();
        // Player slots are read as p1-name, p2-name and so on, below MAX_PLAYERS, and the scan
        // stops at the first missing name. A type other than HUMAN or AI leaves controllerType at
        // its default.
        for (int i = 1; i < Defines.MAX_PLAYERS; i++) {
            String plName = mTMXTiledMap.getTMXTiledMapProperties()
                    .getTMXPropertyValue("p" + i + "-name");

            if (plName == null)
                break;

            Maps.StarterPlayer tmp = new Maps.StarterPlayer();
            tmp.name = plName;
            tmp.playerNr = i;

            String plType =
                    mTMXTiledMap.getTMXTiledMapProperties()
                            .getTMXPropertyValue("p" + i + "-type");
            if (ZTSPacket.cmpString(plType, "HUMAN"))
                tmp.controllerType = Defines.EController.HUMAN;

            if (ZTSPacket.cmpString(plType, "AI"))
                tmp.controllerType = Defines.EController.AI1;

        }
    }

    public AnimatedSprite initArrowSprite(TiledTextureRegion textureRegion) {
        return initArrowSprite(textureRegion, layerHighlight);
    }

    public AnimatedSprite initArrowSprite(TiledTextureRegion
                                                  textureRegion, Entity layer) {
        //initialized with the size of one tile
        AnimatedSprite sprArrow = new AnimatedSprite(Ui.toScene(1), Ui.toScene(1),
                textureRegion, getMf().getVertexBufferObjectManager());
        sprArrow.setCullingEnabled(true);
        layer.attachChild(sprArrow);
        sprArrow.setVisible(false);

        return sprArrow;
    }

    public int screenToTile(float x) {
        // floor rather than a cast, so negative positions map to negative tiles; with 32-pixel
        // tiles, 70 gives 2 and -5 gives -1, not 0.
        x = x / getScreenTileWidth();
        x = (float) Math.floor(x);
        int result = (int) x;
        return result;
    }

    public static int toScene(int x) {
        return x * getScreenTileWidth();
    }

    public static int toSceneTileCenter(int x) {
        // Half the tile width is integer division, so an odd width rounds down; with 32-pixel
        // tiles, tile 3 centers at 112.
        return toScene(x) + Math.round(getScreenTileWidth() / 2);
    }

    public static Point toPhoneCoordinates(GameForm gf, Point p) {
        float[] cameraCoords = gf.mCamera.getCameraSceneCoordinatesFromSceneCoordinates(p.x, p.y);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        //real size of the display
        gf.getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);

        // Camera coordinates are scaled by the ratio of the real display size to the fixed camera
        // size; with an 800-wide camera on a 1600-pixel display, x = 100 becomes 200.
        int deviceX = Math.round(((float) cameraCoords[0] * (float) displaymetrics.widthPixels / (float) GameForm.CAMERA_WIDTH));
        int deviceY = Math.round(((float) cameraCoords[1] * (float) displaymetrics.heightPixels / (float) GameForm.CAMERA_HEIGHT));

        return new Point(deviceX, deviceY);
    }

    /**
     * converts HUD coordinates to device pixel coordinates
     */
    public static Point toPhoneCoordinatesHUD(GameForm gf, Point hudCoordinates) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        //real size of the display
        gf.getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);
        // All operands are int, so the division truncates before Math.round sees the value; for
        // example 101 * 1080 / 800 gives 136, not 136.35.
        int deviceX = Math.round(hudCoordinates.x * displaymetrics.widthPixels / GameForm.CAMERA_WIDTH);
        int deviceY = Math.round(hudCoordinates.y * displaymetrics.heightPixels / GameForm.CAMERA_HEIGHT);

        return new Point(deviceX, deviceY);
    }

    public static int getScreenTileWidth() {
        return Defines.MAP_TILE_PIXELS;
    }

    public static boolean isUnitDefinitionExists(int unitType) {
        // Returns false rather than throwing when no definitions have been loaded.
        return unitDefinitions != null && unitDefinitions.get(unitType) != null;
    }

    public static class HpPercentIndicatorColoringAndSize {
        private Color color;
        private long size;

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            this.color = color;
        }
    }


    /**
     * color and size of the hp indicator; a negative percent means the unit's own hp percent
     */
    public static HpPercentIndicatorColoringAndSize getHpPercentIndicatorColoringAndSize(Unit unit, int percentOptional) {
        if (percentOptional < 0)
            percentOptional = unit.getHpPercentStatus();
        HpPercentIndicatorColoringAndSize result = new HpPercentIndicatorColoringAndSize();

        if (unit.isUnderConstruction) {
            result.setColor(new Color(0.8f, 0.8f, 0.8f, 0.9f));
        } else {
            // Above 70 is green, 31 to 70 is yellow, and 30 or less is red; a unit under
            // construction is always grey.
            if (percentOptional > 70) {
                result.setColor(new Color(0f, 1f, 0f, 0.9f));
            } else {
                if (percentOptional > 30) {
                    result.setColor(new Color(1f, 1f, 0f, 0.9f));
                } else {
                    result.setColor(new Color(1f, 0f, 0f, 0.9f));
                }
            }
        }
        // The largest bar is about 1/2.7 of a tile, scaled by percent; with a 54-pixel tile, 50
        // percent gives a size of 10. The percent may be above 100, and the size is not capped.
        result.setSize(Math.round((Defines.MAP_TILE_PIXELS / 2.7) * percentOptional / 100));
        // Rounding can give 0 for very low percents, so a bar that is shown is at least 1 pixel.
        if (result.getSize() < 1) {
            result.setSize(1);
        }
        // An uninjured unit gets size 0 whatever the percent, which overrides the 1-pixel minimum
        // above.
        if (!unit.isUnitInjured())
            result.setSize(0);
        return result;
    }


    public <T extends UiUnit> Unit.ParamToBuildClassInfoGrabber getUiUnitAndUnitInfo(int unitType) {
        Unit sampleUnit = UnitSamples.getSample(unitType);
        Unit.ParamToBuildClassInfoGrabber result = new Unit.ParamToBuildClassInfoGrabber();

        result.uiUnitIsOnlyWaterUnit = sampleUnit.canSwimOnly();
        result.uiUnitImgTexture = getImgName(sampleUnit.type);

        result.costTurn = sampleUnit.costTurn;

        return result;
    }

    private void addUnitInternalJsonBased(UiUnit result, int row, int column, Defines.EColors player
            , boolean visible, IMapUiConnector.EUnitImageChangeReason
                                                  unitImageChangeReason) {

        result.sprites = result.new Sprites(result);

        GetBestUiUnitMultiTiledResult getBestUiUnitMultiTiledResult =
                getBestUiUnitMultiTiledWithNeighborRefresh(result.unit, unitImageChangeReason);
        UiUnit.UiUnitMultiTiled definition = getBestUiUnitMultiTiledResult.uiUnitMultiTiled;

        // If sprite creation fails, the exception is rethrown with the unit type, name and skin
        // details added to the message.
        try {
            result.sprites.createSprites(row, column,
                    player, getMf(), definition.getImageParts(), definition.imagePartListID);
        } catch (Exception e) {
            String prs = Log.getStackTraceString(e);
            String vals = getVisualSkinChanges(result);
            throw new RuntimeException("unit type:" + result.unit.type + ":" +
                    result.unit.unitTypeName + " :" + prs + " unit struct:" + vals);
        }

        result.sprites.setUserData(result);

        // Units that can carry go to a carrier layer, split by whether they can move; all other
        // units go to layerUnits.
        if (result.unit.canCarryIfConstructionReady()) {
            if (result.unit.canMove())
                result.sprites.attachToLayer(this, layerCarriersThatCanMove);
            else
                result.sprites.attachToLayer(this, layerCarriers);

        } else //e.g. military unit
        {
            result.sprites.attachToLayer(this, layerUnits);
        }

        // The HP indicator is built only after the sprites are attached.
        result.spriteHp = new HpIndicator(this, result,
                result.unit.getHpPercentStatus());


        // Visibility is applied last, once the sprites and the HP indicator both exist.
        if (visible) {
            showUiUnit(result.unit);
        } else {
            hideUiUnit(result.unit);
        }

    }


}
