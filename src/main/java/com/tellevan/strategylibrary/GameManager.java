/*
 * Builds, restores and resets the playable state of one GameForm: it creates new games from
 * creation parameters, loads saved games, draws non-TMX terrain, and keeps a short undo history
 * for the map editor. generateGame and loadGame are the two entry points. Both lead into shared
 * steps for the world map, turn handler, players, units, visibility and derived map data, and
 * their order matters because later steps read what earlier ones set. Undo snapshots are Gson JSON
 * strings of the game's modifiedMapIdent, kept in gameForm.undoArray and applied back on a single
 * background executor. Static helpers at the end decide whether a timed-out network turn may be
 * skipped or kicked.
 */
package com.tellevan.strategylibrary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.xp.XpHandler;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainAffectHandlerMethods;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.InventoryHandler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.color.ColorUtils;

/**
 * Holds little state of its own, only the undo executor and two flags; everything else is read
 * from and written into the GameForm given to the constructor.
 */
public class GameManager {

    /**
     * The owning form, whose game, ui, undoArray and mode flags the instance methods read and
     * change.
     */
    private GameForm gameForm;

    public GameManager(GameForm gameForm) {
        this.gameForm = gameForm;
    }

    /**
     * Set true at the start of loadGame and reset to false before each of its returns, so other
     * code can tell that a load is in progress.
     */
    public boolean loadGameIsRunning = false;

    /**
     * Appended after the unknown unit type caption in initLoadedGameUnits; the leading line breaks
     * separate it from the caption and the type number.
     */
    public static String UNKNOWN_UNIT_TYPE_MSG = "\n\nUpdate Needed!\nPlease be sure to get the latest game version! This game can only continue after next update.\nJoin Discord for more information.";

    /**
     * A single thread, so queued undo jobs run one after another in the order they were submitted
     * and never rewrite the map at the same time.
     */
    public ExecutorService undoExecutor = Executors.newSingleThreadExecutor();
    /**
     * Checked by the undo job and its callbacks before they post anything to the form; volatile so
     * a change written on one thread is seen by the executor thread.
     */
    public volatile boolean isViewAlive = true;

    /**
     * Visits every cell row by row, deletes any unit there and erases both the decor tile and the
     * base terrain visual. Decor is erased against the game's current modifiedMapIdent terrain, so
     * that ident must still be set when this runs, which is why
     * reinitilizeMapBasedOnModifyMapident calls it before installing a new ident.
     */
    public void clearEverythingFromMap() {
        for (int r = 0; r < gameForm.game.mWorldMap.getTileUnits().length; r++) {
            for (int c = 0; c < gameForm.game.mWorldMap.getTileUnits()[r].length; c++) {
                Unit currentUnit;
                currentUnit = gameForm.game.mWorldMap.getTileUnits()[r][c];
                if (currentUnit != null) {
                    gameForm.game.mWorldMap.deleteUnitInternal(currentUnit, false, null, false);
                }
                gameForm.ui.terrainDecorTileErase(gameForm.game.modifiedMapIdent.terrain, r, c);
                gameForm.ui.terrainTileDeletevisual(PreparedSprites.ETargetedLayers.TERRAIN, r, c);
            }
        }
    }

    /**
     * Brings the live map into line with a snapshot by changing only the cells that differ. Units
     * are compared by type only, so a cell whose unit has the same type but another owner is left
     * as it is. Base terrain is replaced only when both sides have a value and they differ; decor
     * is put when the snapshot has one and erased when only the live map has one. The callback may
     * be null.
     */
    public void updateGameUsingThisMapident(MapIdent mi, MapUpdateProgressCallback callback) {
        // A null snapshot still reports finished, so a waiting progress dialog is closed.
        if (mi == null) {
            if (callback != null) callback.onFinished();
            return;
        }

        Unit currentUnit;
        Unit miUnit;

        if (Defines.isL()) Defines.logv("undo", "5");

        // Calculate total tiles for progress
        int totalTiles = gameForm.game.mWorldMap.getTileUnits().length * gameForm.game.mWorldMap.getTileUnits()[0].length;
        // totalTiles is rows times the length of row 0, which assumes every row has the same
        // length; the final callback depends on the counter reaching exactly that product.
        int processedTiles = 0;

        for (int r = 0; r < gameForm.game.mWorldMap.getTileUnits().length; r++)
            for (int c = 0; c < gameForm.game.mWorldMap.getTileUnits()[r].length; c++) {

                currentUnit = gameForm.game.mWorldMap.getTileUnits()[r][c];

                // A snapshot without tileUnits counts as an empty unit layer, so every live unit
                // on the map is deleted.
                if (mi.tileUnits != null) miUnit = mi.tileUnits[r][c];
                else miUnit = null;

                // Three cases: add a unit where the live cell is empty, delete one the snapshot
                // lacks, or replace one of a different type. The new unit's owner is looked up
                // from the snapshot unit's playerIndex.
                if (currentUnit == null && miUnit != null) {
                    gameForm.ui.addUnit(miUnit.type, gameForm.game.getPlayerByPlayerIndex(miUnit.playerIndex), r, c);
                    if (Defines.isL()) Defines.logv("undo", "do1");
                } else if (currentUnit != null && miUnit == null) {
                    gameForm.game.mWorldMap.deleteUnit(gameForm.game.mWorldMap.getTileUnits()[r][c], null);
                    if (Defines.isL()) Defines.logv("undo", "do2");
                } else if (currentUnit != null && miUnit != null && miUnit.type != currentUnit.type) {
                    gameForm.game.mWorldMap.deleteUnit(gameForm.game.mWorldMap.getTileUnits()[r][c], null);
                    gameForm.ui.addUnit(miUnit.type, gameForm.game.getPlayerByPlayerIndex(miUnit.playerIndex), r, c);
                    if (Defines.isL()) Defines.logv("undo", "do3");
                }

                // Base terrain layer: a null on either side leaves the live tile untouched, so
                // this layer is only ever overwritten by an undo, never cleared.
                Integer currTerrain = gameForm.game.modifiedMapIdent.terrain.get(r, c, PreparedSprites.ETargetedLayers.TERRAIN);
                Integer undoTerrain = mi.terrain.get(r, c, PreparedSprites.ETargetedLayers.TERRAIN);
                if (undoTerrain != null && currTerrain != null && !currTerrain.equals(undoTerrain)) {
                    gameForm.ui.terrainTilePutSafe(gameForm.game.modifiedMapIdent.terrain, undoTerrain, PreparedSprites.ETargetedLayers.TERRAIN, r, c, false, false);
                    if (Defines.isL())
                        Log.v("undo", "do4 : new:" + undoTerrain + " curr:" + currTerrain);
                }

                // Decor layer: unlike the base layer, a snapshot without decor erases the live
                // decor tile.
                currTerrain = gameForm.game.modifiedMapIdent.terrain.get(r, c, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
                undoTerrain = mi.terrain.get(r, c, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
                if (undoTerrain != null && currTerrain != undoTerrain) {
                    gameForm.ui.terrainTilePutSafe(gameForm.game.modifiedMapIdent.terrain, undoTerrain, PreparedSprites.ETargetedLayers.TERRAIN_DECOR, r, c, false, false);
                    if (Defines.isL()) Defines.logv("undo", "do5");
                } else if (undoTerrain == null && currTerrain != null) {
                    gameForm.ui.terrainDecorTileErase(gameForm.game.modifiedMapIdent.terrain, r, c);
                    if (Defines.isL()) Defines.logv("undo", "do6");
                }

                processedTiles++;

                // Reports every 15 tiles and on the last tile. For a 10 by 10 map that is 15, 30,
                // 45, 60, 75, 90 and 100, and onFinished fires only together with the report for
                // 100.
                if (processedTiles % 15 == 0 || processedTiles == totalTiles) {
                    if (callback != null) callback.onProgress(processedTiles, totalTiles);
                    if (processedTiles == totalTiles && callback != null) callback.onFinished();
                }
            }

        if (Defines.isL()) Defines.logv("undo", "6");
    }

    /**
     * Stores the current modifiedMapIdent as a JSON string at the end of the undo history, capped
     * at 5 entries, and shows the undo button as enabled. If serialization throws, the whole
     * history is cleared and serialization is tried once more; an exception from that second try
     * goes to the caller.
     */
    public void undoSavepointSet(Game game) {
        String newVersion;

        Gson g = new Gson();
        try {
            newVersion = g.toJson(game.modifiedMapIdent);
        } catch (Exception e) {
            gameForm.gameManager.undoSavepointClear();
            newVersion = g.toJson(game.modifiedMapIdent);
        }

        if (gameForm.undoArray == null) {
            gameForm.undoArray = new ArrayList<>();
        }

        // An unchanged map adds no entry. The new string is compared only with the newest stored
        // one, so an equal snapshot further back can still be stored again.
        if (gameForm.undoArray.size() == 0 || !ZTSPacket.cmpString(newVersion, gameForm.undoArray.get(gameForm.undoArray.size()- 1))) {
            // Drops the oldest entries until there is room. With 5 stored, index 0 is removed and
            // the new snapshot becomes the fifth.
            while (gameForm.undoArray.size() >= 5) {
                gameForm.undoArray.remove(0);
            }
            gameForm.undoArray.add(newVersion);
        }

        // Enable (solid) icon
        gameForm.ui.hudButtonMapEditUndo.setAlpha(1.0f);
    }

    /**
     * Restores the newest undo snapshot. On the calling thread it only shows a non-cancelable
     * progress dialog with no usable buttons. The work runs on undoExecutor: it saves the open
     * draft, removes the last history entry, parses it and hands it to
     * updateGameUsingThisMapident, while progress and the closing of the dialog are posted back
     * with runOnUiThread. With an empty history it only fades the undo button.
     */
    public void undoSavepointLoad(Game game) {
        if (Defines.isL()) Defines.logv("undo", "2");

        if (gameForm.undoArray == null || gameForm.undoArray.isEmpty()) {
            // Disable (faded) icon
            if (gameForm.ui != null) gameForm.ui.hudButtonMapEditUndo.setAlpha(0.3f);
            return;
        }

        // 1. Start the Blocking Progress Dialog
        final VisualPack.ArtDialog progressDialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
        progressDialog.txtTitle.setText(Tools.tx("mapedit_undo_title"));
        progressDialog.txtMsg.setText("...");
        progressDialog.setCancelable(false);
        progressDialog.btCancel.setVisibility(View.GONE);
        progressDialog.btOK.setEnabled(false); // Block all other clicks
        progressDialog.show();

        // 2. Execute the heavy logic in the Background Thread
        undoExecutor.execute(() -> {
            // The job can start after the form has gone; it then does nothing and the dialog is
            // left to the dying view.
            if (!isViewAlive) return;
            try {
                // The open draft is saved before the snapshot is taken off the list.
                MapEditActivity.saveCurrentlyOpenMapDraft(this.gameForm, game, false);

                // Removes the entry being restored, so repeated undos walk further back and the
                // history shrinks by one each time.
                String mapIdenStr = this.gameForm.undoArray.remove(this.gameForm.undoArray.size() - 1);
                Gson g = new Gson();
                MapIdent c = g.fromJson(mapIdenStr, MapIdent.class);

                // A null parse result closes the dialog and leaves the map unchanged; the entry
                // has already been removed from the history.
                if (c == null) {
                    Log.e("NDF", "Undo failed, no mapident");
                    if (isViewAlive) gameForm.runOnUiThread(() -> progressDialog.cancel());
                    return;
                }

                // Pass a callback that runs on the UI thread for progress updating
                updateGameUsingThisMapident(c, new MapUpdateProgressCallback() {
                    // Both callbacks are invoked on the executor thread from inside
                    // updateGameUsingThisMapident, so each one posts its UI change to the UI
                    // thread.
                    @Override
                    public void onProgress(int current, int total) {
                        if (!isViewAlive) return;
                        gameForm.runOnUiThread(() -> {
                            // Example: 30 of 120 tiles gives 30 * 100 / 120 = 25, shown as "30 /
                            // 120 (25%)" under the localized message.
                            String msg = Tools.tx("mapedit_undo_msg") + "\n" + current + " / " + total + " (" + (int)(current*100f/total) + "%)";
                            if(progressDialog != null) progressDialog.txtMsg.setText(msg);
                        });
                    }

                    @Override
                    public void onFinished() {
                        if (!isViewAlive) return;
                        gameForm.runOnUiThread(() -> {
                            // Dismiss the blocking dialog and enable the screen
                            if (progressDialog != null) progressDialog.cancel();

                            // The button fades only once the last stored snapshot has been used.
                            if (gameForm.undoArray == null || gameForm.undoArray.isEmpty()) {
                                gameForm.ui.hudButtonMapEditUndo.setAlpha(0.3f);
                            }
                        });
                    }
                });

            } catch (Exception ex) {
                // Failures during undo are logged and the blocking dialog is closed.
                Log.e("NDF", "UNDO exch:" + ex.getMessage() + Log.getStackTraceString(ex));
                if (isViewAlive) gameForm.runOnUiThread(() -> progressDialog.cancel());
            }
        });
    }

    // Define the callback interface
    public interface MapUpdateProgressCallback {
        /**
         * current counts processed map cells and total is the number of cells, so current reaches
         * total on the last report.
         */
        void onProgress(int current, int total);
        /**
         * Called once, together with the last progress report, or straight away for a null
         * snapshot.
         */
        void onFinished();
    }

    /**
     * A null list stays null; the button is faded in every case, so gameForm.ui must already exist
     * when this is called.
     */
    public void undoSavepointClear() {
        if (gameForm.undoArray != null && !gameForm.undoArray.isEmpty()) {
            gameForm.undoArray.clear();
        }
        // Disable (faded) icon
        gameForm.ui.hudButtonMapEditUndo.setAlpha(0.3f);
    }

    /**
     * Creates the visuals of a non-TMX terrain. Without sprite batching each base and decor tile
     * is placed one by one through terrainTilePut. With batching, each distinct base tile id gets
     * one SpriteBatch that draws every cell of that id; it is created when the id is first met and
     * skipped afterwards, while tiles with more than one image column still go through
     * terrainTilePut. Decor tiles are placed cell by cell after all batches have been attached.
     */
    public void initOnDeviceTerrain(Terrain terrain) {

        if (Defines.isL()) Log.v("setOnBuildableCl", "initOnDeviceTerrain : is terrain?:" + (terrain != null));

        if (terrain == null) {
            return;
        }

        // Terrain that reports TMX-based use is left untouched here.
        if (!terrain.isNonTMXBased()) {
            if (Defines.isL()) Log.v("setOnBuildableCl", "initOnDeviceTerrain : no terrainbase array");
            return;
        }

        TerrainTileDefinition b;

        if (!Ui.IS_SPRITE_BATCH_TERRAIN) {
            for (int r = 0; r < terrain.tileTerrainBase.length; r++)
                for (int c = 0; c < terrain.tileTerrainBase[r].length; c++) {
                    Integer a = terrain.get(r, c, PreparedSprites.ETargetedLayers.TERRAIN);
                    if (a != null) {
                        // Each id needs a definition in Maps.terrainTileDefinitions; this branch
                        // does not replace unknown ids with the default tile as the batched branch
                        // does.
                        b = Maps.terrainTileDefinitions.get(a.intValue());
                        gameForm.ui.terrainTilePut(terrain, b.id, b.layer, r, c);
                    }
                    a = terrain.get(r, c, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
                    if (a != null) {
                        b = Maps.terrainTileDefinitions.get(a.intValue());
                        gameForm.ui.terrainTilePut(terrain, b.id, b.layer, r, c);
                    }
                }
            return;
        }

        SpriteBatch sb;
        TerrainTileDefinition ttd;

        // The batch map and both navigator grids are created only when missing and then kept
        // across calls, sized from the world map's rows and columns.
        if (gameForm.ui.terrainSpriteBatches == null) {
            gameForm.ui.terrainSpriteBatches = new SparseArrayToGson<SpriteBatch>();
        }

        if (gameForm.ui.terrainSpriteBatchNavigator == null) {
            gameForm.ui.terrainSpriteBatchNavigator = new int[gameForm.game.mWorldMap.mapSizeRows][gameForm.game.mWorldMap.mapSizeColumns];
        }

        if (gameForm.ui.terrainSpriteBatchNavigatorSpriteBatch == null) {
            gameForm.ui.terrainSpriteBatchNavigatorSpriteBatch = new SpriteBatch[gameForm.game.mWorldMap.mapSizeRows][gameForm.game.mWorldMap.mapSizeColumns];
        }

        for (int r = 0; r < terrain.tileTerrainBase.length; r++)
            for (int c = 0; c < terrain.tileTerrainBase[r].length; c++) {

                Integer a = terrain.get(r, c, PreparedSprites.ETargetedLayers.TERRAIN);
                // An id without a definition is swapped for the default tile and written back into
                // the terrain, so the batch pass below groups it with the other default tiles.
                a = changeToDefaultTileIfTileIsMissing(terrain, r, c, a);
                ttd = a != null ? Maps.terrainTileDefinitions.get(a.intValue()) : null;

                // tiles with several image columns are put one by one instead of batched
                if (ttd != null && ttd.imgColumns > 1) {
                    gameForm.ui.terrainTilePut(terrain, ttd.id, ttd.layer, r, c);
                    continue;
                }

                if (a != null) {
                    // One batch per tile id: if a batch for this id already exists, every cell of
                    // the id was drawn when that batch was created.
                    sb = gameForm.ui.terrainSpriteBatches.get(a.intValue(), null);
                    if (sb != null) {
                        //already created
                        continue;
                    }
                    ttd = Maps.terrainTileDefinitions.get(a.intValue());

                    // Counting also writes each matching cell's index inside the batch into
                    // terrainSpriteBatchNavigator; the count becomes the batch capacity.
                    int prefItemCount = countTerrainTiles(terrain, a);

                    //create spritebatch
                    TiledTextureRegion ttr = PreparedTextures.get(ZTSApplication.getContext(), gameForm.getTextureManager(), ttd.imgPrepTextureID);

                    sb = createSpriteBatch(a, prefItemCount, ttr);
                    gameForm.ui.terrainSpriteBatches.put(a.intValue(), sb);

                    // Full scan for the cells holding this id, in the same row-major order that
                    // countTerrainTiles used to number them.
                    for (int i = 0; i < terrain.tileTerrainBase.length; i++)
                        for (int j = 0; j < terrain.tileTerrainBase[i].length; j++) {
                            //tile
                            Integer tile = terrain.get(i, j, PreparedSprites.ETargetedLayers.TERRAIN);
                            if (tile != null) {
                                if (tile.equals(a)) {
                                    drawSpriteBatch(ttr, sb, i, j);
                                    // The id is written back and the world map's terrain
                                    // definition for the cell is updated, so map logic reads the
                                    // same tile that the batch draws.
                                    terrain.put(i, j, PreparedSprites.ETargetedLayers.TERRAIN, a);
                                    gameForm.game.mWorldMap.alterTileTerrainTile(i, j, ttd);
                                }
                            }
                        }
                    // submit finalises the drawn sprites before the batch is attached to the
                    // terrain layer.
                    sb.submit();
                    gameForm.ui.layerTerrain.attachChild(sb);
                }
            }
        //add decorations
        for (int r = 0; r < terrain.tileTerrainBase.length; r++)
            for (int c = 0; c < terrain.tileTerrainBase[r].length; c++) {
                Integer a = terrain.get(r, c, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
                if (a != null) {
                    TerrainTileDefinition tt = Maps.terrainTileDefinitions.get(a.intValue());
                    gameForm.ui.terrainTilePut(terrain, tt.id, tt.layer, r, c);
                }
            }

    }

    /**
     * Draws one tile into the batch at the scene position of cell (r, c): the column gives x and
     * the row gives y, and the sprite is one map tile square. The packed color is opaque white (1,
     * 1, 1, 1), which leaves the texture's colors as they are. The batch is also recorded in the
     * navigator grid so the batch owning a cell can be found later.
     */
    private void drawSpriteBatch(TiledTextureRegion ttr, SpriteBatch sb, int r, int c) {
        float rColor = 1;
        float gColor = 1;
        float bColor = 1;
        float aColor = 1;
        float packedColor = ColorUtils.convertRGBAToABGRPackedFloat(rColor, gColor, bColor, aColor);
        Float f =  (float) Ui.toScene(c);
        Float j =  (float) Ui.toScene(r);

        sb.draw(ttr, f, j,
                Defines.MAP_TILE_PIXELS,
                Defines.MAP_TILE_PIXELS,
                packedColor);

        gameForm.ui.terrainSpriteBatchNavigatorSpriteBatch[r][c] = sb;
    }

    /**
     * Builds a batch that holds prefItemCount sprites of the region's texture. The flag chooses a
     * plain SpriteBatch or a MapDrawSpriteBatch, which also receives the form and the tile id.
     * Culling is switched on so batches outside the camera can be skipped when drawing.
     */
    private SpriteBatch createSpriteBatch(Integer a, int prefItemCount, TiledTextureRegion ttr) {
        SpriteBatch sb;


        if (!Ui.IS_SPRITE_BATCH_TERRAIN_USE_MAP_SPRITEBATCH) {
            sb = new SpriteBatch(ttr.getTexture(), prefItemCount, gameForm.getVertexBufferObjectManager());
        } else {
            sb = new MapDrawSpriteBatch(gameForm, a, ttr.getTexture(), prefItemCount, gameForm.getVertexBufferObjectManager());
        }
        sb.setCullingEnabled(true);
        if (Defines.isL()) Defines.logv("IS_SPRITE_BATCH_TERRAIN", "batch for:" + a + " count:" + prefItemCount);

        return sb;
    }

    /**
     * Counts the cells whose base tile equals a, in row-major order, and stores each match's
     * running index in terrainSpriteBatchNavigator. Example: if the id sits at (0,2), (1,0) and
     * (3,3), those cells get 0, 1 and 2 and the method returns 3. A navigator smaller than the
     * terrain throws on the write; that is logged and the count still goes up.
     */
    private int countTerrainTiles(Terrain terrain, Integer a) {
        int prefItemCount;
        prefItemCount = 0;
        for (int i = 0; i < terrain.tileTerrainBase.length; i++)
            for (int j = 0; j < terrain.tileTerrainBase[i].length; j++) {
                //tile
                Integer b = terrain.get(i, j, PreparedSprites.ETargetedLayers.TERRAIN);

                if (b != null) {
                    if (b.equals(a)) {
                        try {
                            gameForm.ui.terrainSpriteBatchNavigator[i][j] = prefItemCount;
                        } catch (Exception e) {
                            Log.e("SPRITEBATCH", "ERROR: setting spritebatch shows different map size than real map size:" + e.getMessage());
                        }
                        prefItemCount++;
                    }
                }
            }
        return prefItemCount;
    }

    /**
     * Returns a unchanged when it is null or has a definition; an unknown id is replaced by
     * Terrain.getDefaultTile() both in the return value and in the terrain's base layer.
     */
    private Integer changeToDefaultTileIfTileIsMissing(Terrain terrain, int r, int c, Integer a) {
        if (a != null) {
            TerrainTileDefinition ttdx = Maps.terrainTileDefinitions.get(a.intValue());
            {
                if (ttdx == null) {
                    a = Terrain.getDefaultTile();
                    terrain.put(r, c, PreparedSprites.ETargetedLayers.TERRAIN, a);
                }
            }
        }
        return a;
    }

    /**
     * initializes a freshly downloaded or loaded Game to make it work on this
     * device. The world map, turn handler, units and visibility are initialized as well.
     *
     * @param game the loaded game
     * @param isReinitList if true only the world map is reinitialized instead of rebuilding the map visuals
     */
    public void initLoadedGame(Game game, boolean isReinitList) {

        if (!isReinitList) initLoadedGameMap(game);
        else {
            game.mWorldMap.initWorldMap(gameForm, game, gameForm.ui, gameForm.ai, game.mWorldMap.getTileTerrain(), game.mWorldMap.getTileUnits());
        }

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 43x2");

        // The unit step below can end the load, so the turn handler and the players' map
        // references are set up before it.
        initLoadedGameTurnHandler(game);

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 43x4 ");

        iniLoadedGamePlayerMap(game);

        // False means a warning dialog that finishes the form has already been scheduled, so
        // achievements, visibility and map data are not built.
        boolean success = gameForm.gameManager.initLoadedGameUnits(game, false);
        if (!success) {
            return;
        }

        initLoadedGameAchievements(game);
        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 43x5");


        initLoadedGameVisibility(game);
        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 43x7");

        // Derived map data is built only after units and visibility exist; the aura step gets true
        // here and false from generateGameMakeCachesAndRefresh.
        game.mWorldMap.generateTileWaters();
        game.mWorldMap.generateTileLands();
        game.mWorldMap.generateFactoryWaterAffinity();
        game.mWorldMap.auras.generateAurasOnGameLoadOrGenerate(true);

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 43x8");

        // Owner unit lists are filled only after every unit is on the map and the map data is
        // built.
        initLoadedGameFillPlayerUnitListsAndFixInconsistencies(game);

        if (Defines.isL())
            Log.v("setOnBuildableCl", "onCreateScene 43x9 after checking units positions");

        // Random race handling comes after the unit lists are filled, since it reads each player's
        // units.
        initLoadedGameGenStarerUnitsForRandomRacePlayers(game);

        initLoadedGameExecuteRelatedsOnBuildings(game);
    }

    /**
     * Two passes over the non-neutral players: first every player's stealth arrays are set up,
     * then each player's visibility is refreshed, so no refresh runs before all players' arrays
     * exist.
     */
    public void initLoadedGameVisibility(Game game) {
        for (Player p : game.players) {
            if (!p.isNeutral()) {
                p.refreshVisibilityInitUnitsStealthOnFieldArrays();
            }
        }

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 43x6");
        //init player visibility
        for (Player p : game.players) {
            if (!p.isNeutral()) {
                p.refreshVisibility(true, true);
            }
        }
    }

    /**
     * Only human-controlled players get their achievement lists, built with the game and
     * gameForm.adh.
     */
    public void initLoadedGameAchievements(Game game) {
        for (Player p : game.players) {
            if (p.isHumanControlled()) {
                p.getCounterValues().initAchList(game, gameForm.adh);
            }
        }
    }

    /**
     * The neutral player is held in its own field as well, and it is set here too.
     */
    public void iniLoadedGamePlayerMap(Game game) {
        for (Player p : game.players) {
            p.map = game.mWorldMap;
        }
        game.playerNeutral.map = game.mWorldMap;
    }

    /**
     * Initialises the turn handler the loaded game already holds and links it into the world map.
     */
    public void initLoadedGameTurnHandler(Game game) {
        game.turnHandler.initTurnHandler(game, game.mWorldMap, gameForm);
        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 43x3");

        game.mWorldMap.turnHandler = game.turnHandler;
    }

    /**
     * Reruns initWorldMap on the existing arrays, creates the scene map, then draws terrain from
     * the game's modifiedMapIdent when it has one. Otherwise the map list entry named by mapName
     * first loads its triggers and units from its map file and then supplies the terrain.
     */
    public void initLoadedGameMap(Game game) {
        game.mWorldMap.initWorldMap(gameForm, game, gameForm.ui, gameForm.ai, game.mWorldMap.getTileTerrain(), game.mWorldMap.getTileUnits());

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 43x1  ");

        //loading and creating map
        gameForm.ui.createWorldMap(gameForm.getEngineCustom(), gameForm.scene);
        if (game.modifiedMapIdent != null) {
            if (Defines.isL())
                Defines.logv("setOnBuildableCl", "TERRAIN from mapident - onCreateScene 43x1.1  ");

            initOnDeviceTerrain(game.modifiedMapIdent.terrain);
        } else {
            if (Defines.isL())
                Defines.logv("setOnBuildableCl", "TERRAIN from maplist - onCreateScene 43x1.2  ");

            Maps.getMap(game.mWorldMap.mapName).loadTriggersAndUnitsFromMapFile(gameForm, null);

            initOnDeviceTerrain(Maps.getMap(game.mWorldMap.mapName).terrain);
        }
    }

    /**
     * Each player's finished units whose sample has related techs add them to their owner; units
     * under construction add nothing.
     */
    public void initLoadedGameExecuteRelatedsOnBuildings(Game game) {
        //add the related techs of every finished unit of each player (only in a real, editable game)
        if (!gameForm.isReadonlyMode() && !gameForm.isMapEditMode() && !gameForm.game.isMapDesignDraft) {
            for (Player p : game.players) {
                if (!p.isNeutral()) {
                    ArrayList<Unit> allUnits = game.mWorldMap.getAllPlayerUnits(p, 0);
                    for (Unit uu : allUnits) {
                        if (!uu.isUnderConstruction) {
                            Unit sample = UnitSamples.getSample(uu.type);
                            if (sample.hasRelateds()) {
                                uu.getPlayer().addRelatedTechs(sample);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only for network games with several races, and only for players whose next turn press
     * count is still 0, so it applies on each load until that player has pressed next turn once.
     */
    public void initLoadedGameGenStarerUnitsForRandomRacePlayers(Game game) {
        //init starter units and techs for random race players in network games, only before their first turn
        if (!gameForm.isReadonlyMode() && !gameForm.isMapEditMode() && !gameForm.game.isMapDesignDraft) {
            if (game.isNetworkGame && Races.isMultiRaceGame()) {
                for (Player p : game.players) {
                    if (!p.isNeutral() && p.cntNextTurnPresses == 0) {
                        if (Races.isRaceRandomOrSelect(p.raceOfPlayer)) {
                            // A random or select race is turned into a concrete race, and the AI
                            // profile for random maps is stored for that player.
                            p.randomizeRaceIfSelectOrRandomType(true);
                            AiDifficultyManager.storeAiProfilesForPlayer(AiDifficultyManager.EMapTypeForProfile.FOR_RANDOM, p);
                        }

                        // Default techs are added here because addDefaultTechsToPlayers skips
                        // random and select race players when the game is created.
                        p.addDefaultTechs(game.onCreateMapTechs);
                        {
                            ArrayList<Unit> units = game.mWorldMap.getAllPlayerUnits(p, 0);
                            // Starter units are generated only when the player owns exactly one
                            // unit and that unit is a factory that can carry and carries nothing;
                            // a player with any other units gets none.
                            if (units.size() == 1) {
                                Unit u = units.get(0);
                                if (u.isFactory && u.canCarry() && !u.isCarryingCurrently())
                                    GenerateTCHandler.generateInitialUnits(gameForm.ui, game.onCreateMapStartingUnits, u);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets every unit, including allies, with the inconsistency auto-fix option, adds each to its
     * owner's unit list, and then marks every player's list up to date.
     */
    private void initLoadedGameFillPlayerUnitListsAndFixInconsistencies(Game game) {

        //FILL player to player unit array and caches...
        ArrayList<WorldMap.EGetUnitsExtras> extras = new ArrayList<WorldMap.EGetUnitsExtras>();
        extras.add(WorldMap.EGetUnitsExtras.WITH_ALL_ALLIES);
        extras.add(WorldMap.EGetUnitsExtras.AUTO_FIX_INCONSISTENT_UNITS);
        ArrayList<Unit> allPlayerUnits = game.mWorldMap.getAllPlayerUnits(null, 0, WorldMap.EUnitListOrderBy.DEFAULT, extras);
        for (Unit u : allPlayerUnits) {
            u.getPlayer().addUnitToUnitList(u);
        }
        for (Player p : game.players) {
            p.setUnitListUpToDate(true);
        }
    }

    /**
     * creates game using this MapCreateParam option
     *
     * @param gmParam the game creation parameters
     * @return true if everything is fine
     */
    public boolean generateGame(GameForm.MapCreateParam gmParam) {
        // Order matters: values and the pending editor ident first, then the world map, the game
        // id and the scene map, then players and the turn handler, and only then triggers, terrain
        // and units.
        WorldMap.EMapVisibility initMapVisibility = generateGameInitValues(gmParam);
        generateGameSetWorldMap(gmParam, initMapVisibility);
        generateGameSetGameID();

        gameForm.ui.createWorldMap(gameForm.getEngineCustom(), gameForm.scene);

        int loggedPlayerIndex = generateGameAddPlayers(gmParam);
        generateGameInitTurnHandler();

        if (!Maps.isTMXFreeMapID(gmParam.mapName)) {
            MapIdent mi = Maps.getMap(gmParam.mapName).cloneMe();
            Log.e("MAPEDIT", "generateGame now working on a clone Mapident with triggers");

            mi.loadTriggersAndUnitsFromMapFile(gameForm, gmParam.mapName);
        }

        // Terrain and triggers are loaded before units; the returned flag says they came from the
        // map list entry.
        boolean needModifyMapIdentFill = generateGameLoadTriggersAndTerrain(gmParam);
        boolean canRevertAllToNeutral = generateGameLoadUnits(gmParam);

        // When terrain and triggers came from the map list, the game keeps a cloneMe result of
        // that entry as its modifiedMapIdent, not the entry itself.
        if (needModifyMapIdentFill) {
            MapIdent mi = Maps.getMap(gmParam.mapName).cloneMe();
            Log.e("MAPEDIT", "generateGame needModifyMapIdentFill case: now (as always) working on a clone Mapident with triggers");

            gameForm.game.modifiedMapIdent = mi;
        }

        // In modify mode generation stops here with the map as loaded; TCs, AI profiles, techs,
        // the first turn and network setup are only for a game that will be played.
        if (!GameForm.isModifyMode) {
            boolean generateTCsOk = generateGameGenerateTCs(gmParam, canRevertAllToNeutral);
            if (!generateTCsOk) {
                return false;
            }

            gameForm.game.mWorldMap.removeMapSpecUnits();

            AiDifficultyManager.storeAiProfiles(gameForm.game, Maps.getMap(gmParam.mapName));

            addDefaultTechsToPlayers(gmParam);

            generateGameMakeCachesAndRefresh();

            //reset current player
            if (canRevertAllToNeutral && loggedPlayerIndex >= 0) {
                // Returns the turn to the last human player found by generateGameAddPlayers, and
                // only when the map brought player units and a human exists.
                gameForm.game.turnHandler.setCurrentPlayerIndex(loggedPlayerIndex);
            }

            if (gameForm.game.isRandomMap()) {
                if (!Tools.isStrEmpty(gameForm.game.onCreateGameMode)) {
                    TriggerManager.triggerTemplateLoading(gameForm, gameForm.game);
                }
            }

            //reference consistency
            TriggerManager.preserveTriggerConsistency(gameForm.game);
            // A non-null result is an error text; it ends generation with a RuntimeException
            // rather than a dialog.
            String errorFillTriggerRef = TriggerManager.fillTriggerReferences(gameForm.game);
            if (errorFillTriggerRef != null) {
                throw new RuntimeException(errorFillTriggerRef);
            }

            if (Defines.isL())
                Defines.logv("setOnBuildableCl", "onCreateScene 45x16");

            Game.callReinitializer(gameForm, Game.EReinitializeType.MAPS);

            if (Defines.isL())
                Defines.logv("setOnBuildableCl", "onCreateScene 45x17");

            //start the first turn
            gameForm.game.turnHandler.startCurrentPlayerTurn(true, false);

            //if a trigger already moved the screen then dont center
            if (!TriggerManager.wasScreenCenterExecutedSinceLastQueryOfThisFlag()) {
                gameForm.gameUtils.centerOnPlayerSomething(null);
            }

            XpHandler.loadAllMapAndPlayerData(gameForm.game);

            // For network games this saves, uploads and finishes the form; the step that follows
            // still runs after finish has been called.
            generateGameWhenItIsMutiplayer();

            initLoadedGameExecuteRelatedsOnBuildings(gameForm.game);
        }

        return true;
    }

    /**
     * Only for network games: marks the game as waiting for joiners, saves it, sends it to the
     * server, pays the bet for bet games and saves the account data, then opens the running games
     * list in network mode and finishes this form.
     */
    private void generateGameWhenItIsMutiplayer() {
        //create game on server
        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 45x18");

        if (gameForm.game.isNetworkGame) {
            gameForm.game.status = Game.EGameStatus.WAIT_JOINER;
            LocalSaveManager.saveGameSyncedWithOptions(gameForm, LocalSaveManager.ESaveGameOptions.SAVE, null, gameForm.game, null, false, 0);
            LocalSaveManager ls = LocalSaveManager.getLs(gameForm);
            ls.netSendGameToServerIfNeeded(gameForm, gameForm.game.globalGameID, false);
            if (gameForm.game.isBetGame()) {
                gameForm.adh.getAccountData().payBet(gameForm.game.globalGameID, gameForm.game.bet);
                gameForm.adh.saveAccountData();
            }

            //GAME CREATED: show the running network games list
            RunningGamesFragment.isNetworkMode = true;
            RunningGamesFragment.isDraftGameList = false;

            Intent startActivity = new Intent(gameForm, RunningGamesActivity.class);
            // With CLEAR_TOP, a list activity already in the task is brought to the front and the
            // activities above it are closed instead of a new copy being stacked.
            startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity.putExtra("isnetworkmode", true);

            gameForm.startActivity(startActivity);

            gameForm.finish();

            if (Defines.isL())
                Defines.logv("setOnBuildableCl", "onCreateScene 45x19");
        }
    }

    /**
     * Marks every player's unit list up to date, refreshes visibility for each non-neutral player,
     * then rebuilds the derived map data; auras get false here and true on load.
     */
    private void generateGameMakeCachesAndRefresh() {
        //FILL player to player unit array...
        for (Player pl : gameForm.game.players) {
            pl.setUnitListUpToDate(true);
        }

        //init visibility of each player
        for (Player p : gameForm.game.players) {
            if (!p.isNeutral()) {
                p.refreshVisibility(true, true);
            }
        }

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 45x14");

        gameForm.game.mWorldMap.generateTileWaters();
        gameForm.game.mWorldMap.generateTileLands();
        gameForm.game.mWorldMap.generateFactoryWaterAffinity();
        gameForm.game.mWorldMap.auras.generateAurasOnGameLoadOrGenerate(false);

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 45x15");
    }

    /**
     * generates TCs from mapUnits and spawn them to correct locations
     *
     * @param gmParam the game creation parameters
     * @param canRevertAllToNeutral whether the map already contains player units
     * @return if everything is fine
     */
    private boolean generateGameGenerateTCs(GameForm.MapCreateParam gmParam, boolean canRevertAllToNeutral) {
        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 45x13");

        // Example: a FIX map turns units neutral and spawns numberOfTCs TCs with the starting
        // units; a non-FIX map with player units only clears spawn points; a non-FIX map without
        // player units turns only terrain entities neutral and spawns nothing.
        Maps.EMapTypes mapType = Maps.getMap(gmParam.mapName).mapType;

        if (mapType == Maps.EMapTypes.FIX || !canRevertAllToNeutral) {
            turnMapUnitsToNeutral(mapType);

            if (mapType == Maps.EMapTypes.FIX) {
                GenerateTCHandler g = new GenerateTCHandler(gameForm.game, gameForm.ui);
                String errorGenerateTCs = g.generateTCs(gameForm.game, gmParam.numberOfTCs, gmParam.mapStartingUnits, GenerateTCHandler.ETCGenMode.CORNER_SURROUNDING);
                // A generation error shows the closing warning and stops the rest of the setup.
                if (errorGenerateTCs != null) {
                    closeGameFormWithWarning(errorGenerateTCs);
                    return false;
                }
            }
        }
        else {
            new GenerateTCHandler(gameForm.game, gameForm.ui).clearSpawnPoints();
        }

        return true;
    }

    /**
     * Posts to the UI thread a warning dialog whose OK button and cancel both finish the form, so
     * the game cannot go on past it. It can be called from any thread, and callers return false
     * straight after scheduling it.
     */
    public void closeGameFormWithWarning(final String msg) {
        gameForm.runOnUiThread (new Runnable() {
            @Override
            public void run() {
                final VisualPack.ArtDialog gameFormCloser = VisualPack.ArtDialog.makeArtDialog(gameForm);

                gameFormCloser.txtTitle.setText(R.string.ZTS_Warning);
                gameFormCloser.txtMsg.setText(msg);
                gameFormCloser.btCancel.setVisibility(View.GONE);
                gameFormCloser.btOK.setOnClickListener(new  View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gameForm.finish();
                        gameFormCloser.cancel();
                    }
                });
                gameFormCloser.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        gameForm.finish();
                    }
                });

                gameFormCloser.show();
            }});
    }

    /**
     * turns terrain entities, and on FIX maps all non neutral units, to the neutral player
     *
     * @param mapType type of the map
     */
    private void turnMapUnitsToNeutral(Maps.EMapTypes mapType) {
        //make units neutral ...
        ArrayList<Unit> allPlayerUnitsIncNeutral = gameForm.game.mWorldMap.getAllPlayerUnits(null, 0);
        for (Unit u : allPlayerUnitsIncNeutral) {
            // Read as A or (B and C): terrain entities go to neutral on every map type, other
            // owned units only on FIX maps. The unit's UI is refreshed so its display follows the
            // new owner.
            if (u.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TERRAIN_ENTITY) || mapType == Maps.EMapTypes.FIX && !u.getPlayer().isNeutral()) {
                u.setPlayer(gameForm.game.playerNeutral);
                gameForm.game.mWorldMap.mapUiConnector.refreshUnitUi(u);
            }
        }
    }

    /**
     * on generating game
     * loads the units saved by the map editor, or if there are none, the units of the map file,
     * or else the starter units of the map
     *
     * @param gmParam the game creation parameters
     * @return true if the map already contains normal player units
     */
    private boolean generateGameLoadUnits(GameForm.MapCreateParam gmParam) {

        Log.e("LOAD_GAME", "Strating map generateGameLoadUnits:" + gmParam.mapName);

        boolean canRevertAllToNeutral = false;
        boolean unitsLoadedFromMapFile = false;

        // Units saved by the editor take priority over the map file and over the starter units.
        if (gameForm.game.modifiedMapIdent != null) {
            if (gameForm.game.modifiedMapIdent.tileUnits != null) {

                Log.e("LOAD_GAME", "We have stored units data in modifiedMapIdent.tileUnits");

                if (GameForm.isModifyMode) {
                    gameForm.game.mWorldMap.setTileUnitsSafely(gameForm.game.modifiedMapIdent.tileUnits);
                } else {
                    Unit[][] uCopy = (Unit[][]) ZTSPacket.Serializing.safeCopy(gameForm.game.modifiedMapIdent.tileUnits);
                    gameForm.game.mWorldMap.setTileUnitsSafely(uCopy);
                }
                // Editor units count as player units whatever they contain, unlike map file units
                // below.
                canRevertAllToNeutral = true;
            }
        }

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 45x10");

        // Map file units are used only when the editor gave none, and they count as player units
        // only if some unit is neither a TC nor a terrain entity.
        if (!canRevertAllToNeutral && gmParam.mapName != null)
            if (Maps.getMap(gmParam.mapName) != null)
                if (Maps.getMap(gmParam.mapName).tileUnits != null) {

                    Log.e("LOAD_GAME", "We have stored units data in .map file");

                    Unit[][] uCopy = (Unit[][]) ZTSPacket.Serializing.safeCopy(Maps.getMap(gmParam.mapName).tileUnits);
                    gameForm.game.mWorldMap.setTileUnitsSafely(uCopy);

                    for (Unit u : gameForm.game.mWorldMap.getAllPlayerUnits(null, 0))
                        if (!u.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TC) && !u.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TERRAIN_ENTITY))
                            canRevertAllToNeutral = true; //so there is at least one normal player unit

                    unitsLoadedFromMapFile = true;
                }

        // Units from either source get their references filled and are reinitialised through the
        // editor attribute path before the mega unit passes run.
        if (canRevertAllToNeutral || unitsLoadedFromMapFile) {
            LocalSaveManager.jsonToGameInitUnitsFillReferences(gameForm.game, null);
            gameForm.gameManager.initLoadedGameUnits(gameForm.game, true);
            gameForm.game.mWorldMap.generateMegaUnitsToSingular();
            gameForm.game.mWorldMap.generateMegaUnitsToExpanded();
        }

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 45x11");

        // Starter units from a TMX map are placed only when neither the editor nor the map file
        // supplied player units.
        if (!canRevertAllToNeutral) {
            if (!Maps.isTMXFreeMapID(gameForm.game.mWorldMap.mapName)) {
                for (int r = 0; r < gameForm.game.mWorldMap.tileStarterUnits.length; r++)
                    for (int c = 0; c < gameForm.game.mWorldMap.tileStarterUnits[r].length; c++) {
                        WorldMap.TileStarterUnit tsu = gameForm.game.mWorldMap.tileStarterUnits[r][c];

                        if (tsu != null) {
                            // starterUnitPlayer is 1-based, and 0 or less means neutral. players
                            // also holds the neutral player in its last slot, so with 2 players
                            // the array has 3 slots: values 1 and 2 give those players, 3 gives
                            // players[2], which is neutral, and 4 or more are skipped.
                            if (tsu.starterUnitPlayer > gameForm.game.players.length) {
                                continue; //starter unit of a player not present in this game
                            }
                            Player p;

                            if (tsu.starterUnitPlayer > 0) {
                                p = gameForm.game.players[tsu.starterUnitPlayer - 1];
                            } else {
                                p = gameForm.game.playerNeutral;
                            }

                            Ui.UiUnit uUNIT = gameForm.ui.addUnit(tsu.starterUnitType, p, r, c);

                            // Only a non-terrain unit owned by a non-neutral player sets the flag,
                            // so a map with only neutral starter units returns false.
                            if (!uUNIT.unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TERRAIN_ENTITY)) {
                                if (!uUNIT.unit.getPlayer().isNeutral()) {
                                    canRevertAllToNeutral = true; //so there is at least one normal player unit
                                }
                            }
                        }
                    }

            }
        }

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 45x12");
        return canRevertAllToNeutral;
    }

    /**
     * in case of game generation,
     * loads the triggers and terrain from the modified mapident, or from the original map
     *
     * @param gmParam the game creation parameters
     * @return true if the triggers and terrain were taken from the original map
     */
    private boolean generateGameLoadTriggersAndTerrain(GameForm.MapCreateParam gmParam) {
        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 45x8");

        boolean needModifyMapIdentFill = false;
        // Editor data comes first: its triggers and terrain are used directly.
        if (gameForm.game.modifiedMapIdent != null) {
            Log.e("MAPEDIT", " GAME started with mapeditor triggers");

            gameForm.game.setTriggers(gameForm.game.modifiedMapIdent.triggers);
            initOnDeviceTerrain(gameForm.game.modifiedMapIdent.terrain);
        }
        else {
            MapIdent mi = Maps.getMap(gmParam.mapName);
            Log.e("MAPEDIT", " GAME started with original triggers mapname:" + gmParam.mapName + " mi null?:" + (mi == null));
            // A missing map entry causes one reload of the map list before generation gives up
            // with an exception.
            if (mi == null) {
                Game.callReinitializer(gameForm, Game.EReinitializeType.MAPS);
                mi = Maps.getMap(gmParam.mapName);
            }
            if (mi == null)
                throw new RuntimeException("Generating game, but still has no mapident to inherit triggers and terrain, mapname:" + gmParam.mapName);
            // Outside modify mode the triggers and terrain come from a cloneMe result; in modify
            // mode the list entry itself is used.
            if (!GameForm.isModifyMode)
                mi = mi.cloneMe();
            gameForm.game.setTriggers(mi.triggers);
            initOnDeviceTerrain(mi.terrain);
            needModifyMapIdentFill = true;
        }

        // A TMX-free map in the editor has its empty terrain cells filled after the terrain pass
        // above.
        if (GameForm.isModifyMode && Maps.isTMXFreeMapID(gameForm.game.mWorldMap.mapName)) {
            generateMapEditDraftInitialTerrain();
        }

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 45x9");

        return needModifyMapIdentFill;
    }

    /**
     * Fills each cell whose world map terrain is still null, using the editor ident's base tile
     * when it has a positive id there and Terrain.getDefaultTile() otherwise. Cells that already
     * have terrain are left alone.
     */
    private void generateMapEditDraftInitialTerrain() {
        int ValueDefaultTile;
        for (int i = 0; i < gameForm.game.mWorldMap.getTileTerrain().length; i++)
            for (int j = 0; j < gameForm.game.mWorldMap.getTileTerrain()[i].length; j++) {
                if (gameForm.game.mWorldMap.getTileTerrain()[i][j] != null) {
                    continue;
                }

                if (gameForm.game.modifiedMapIdent != null
                        && gameForm.game.modifiedMapIdent.terrain != null
                        && gameForm.game.modifiedMapIdent.terrain.isNonTMXBased()
                        && gameForm.game.modifiedMapIdent.terrain.tileTerrainBase[i][j] > 0) {
                    TerrainTileDefinition ttd = Maps.terrainTileDefinitions.get(gameForm.game.modifiedMapIdent.terrain.tileTerrainBase[i][j]);
                    gameForm.ui.terrainTilePut(gameForm.game.modifiedMapIdent.terrain, ttd.id, ttd.layer, i, j);
                } else {
                    ValueDefaultTile = Terrain.getDefaultTile();
                    TerrainTileDefinition ttd = Maps.terrainTileDefinitions.get(ValueDefaultTile);
                    gameForm.ui.terrainTilePut(gameForm.game.modifiedMapIdent.terrain, ttd.id, ttd.layer, i, j);
                }

            }
    }


    /**
     * The new turn handler is linked into the world map before initTurnHandler is called on it.
     */
    private void generateGameInitTurnHandler() {
        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 45x5");

        gameForm.game.turnHandler = new TurnHandler(gameForm.game, gameForm.game.mWorldMap, gameForm);
        gameForm.game.mWorldMap.turnHandler = gameForm.game.turnHandler;
        gameForm.game.turnHandler.initTurnHandler(gameForm.game, gameForm.game.mWorldMap, gameForm);

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 45x6");
    }

    /**
     * generates players and their ordering and neutral as well
     *
     * @param gmParam the game creation parameters
     * @return index of the last human player, or -1
     */
    private int generateGameAddPlayers(GameForm.MapCreateParam gmParam) {

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 45x4");


        gameForm.game.players = new Player[gmParam.players.length + 1]; //the last index is always the neutral player
        gameForm.game.difficulty = gmParam.difficulty;


        int firstLoggedPlayer = -1;
        for (int i = 0; i < gmParam.players.length; i++) {
            GameForm.MapCreateParamPlayer mapCreateParamPlayer = gmParam.players[i];

            boolean mustWaitUntilSlotIsJoined = false;
            String gid;

            gid = mapCreateParamPlayer.playerGlobalID;

            // Players without a global id get a placeholder: open multiplayer slots get MULTI_
            // plus their index and are marked to wait for a joiner, AI players get AI_ plus their
            // index, and any other controller keeps null.
            if (gid == null) {
                if (mapCreateParamPlayer.controllerType == Defines.EController.MULTIPLAYER) {
                    mustWaitUntilSlotIsJoined = true;
                    gid = "MULTI_" + i;
                } else if (mapCreateParamPlayer.isAiPlayer()) {
                    gid = "AI_" + i;
                }
            }


            Defines.EController controller = mapCreateParamPlayer.controllerType;
            // Controller names are compared as strings: an AI whose controller name sorts before
            // the chosen difficulty's name is raised to that difficulty, so the difficulty acts as
            // a lower bound in name order.
            if (gmParam.difficulty != null && mapCreateParamPlayer.isAiPlayer() && controller.name().compareTo(gmParam.difficulty.name()) < 0) {
                controller = gmParam.difficulty;
            }

            gameForm.game.players[i] = new Player(gid, gameForm.game.mWorldMap, mapCreateParamPlayer.name, mapCreateParamPlayer.color, controller, mapCreateParamPlayer.race, gmParam.players[i].team, mapCreateParamPlayer.playerGcmRegID, i);

            // Status -1 is set only for slots still waiting for a joiner.
            if (mustWaitUntilSlotIsJoined) {
                gameForm.game.players[i].setStatus(-1);
            }
            mapCreateParamPlayer.createdPlayer = gameForm.game.players[i];

            // Overwritten by each human player, so the returned index is the last human player, or
            // -1 when there is none.
            if (gameForm.game.players[i].controller == Defines.EController.HUMAN)
            {
                firstLoggedPlayer = i;
            }

            Log.e("ACH", "initilizing achievements to player? p:" + mapCreateParamPlayer.name);

            // Waiting slots get no achievement list even when their controller is human.
            if (!mustWaitUntilSlotIsJoined && gameForm.game.players[i].isHumanControlled()) {
                Log.e("ACH", "initilizing achievements to player:" + gameForm.game.players[i].name);
                gameForm.game.players[i].getCounterValues().initAchList(gameForm.game, gameForm.adh);
            }
        }


        //Neutral player must belong to the last index
        int neutralPlayerIndexWithArmiesOnly = gameForm.game.players.length > 1 ? gameForm.game.players.length - 1 : 0;
        // players has one more slot than the parameters, so the neutral player takes that last
        // slot; with no parameter players the array has length 1 and neutral takes index 0.
        gameForm.game.players[neutralPlayerIndexWithArmiesOnly] = new Player("NEUTRAL", gameForm.game.mWorldMap, "Neutral", Defines.EColors.NO_PLAYER, Defines.EController.AI1, 0, 0, "", neutralPlayerIndexWithArmiesOnly);
        gameForm.game.playerNeutral = gameForm.game.players[neutralPlayerIndexWithArmiesOnly];


        //player.allyGlobalIDs generate - after creating players
        for (int g = 1; g < Defines.MAX_TEAMS + 1; g++) {
            // Each player's ally list gets the global ids of all players with the same team number
            // from 1 to MAX_TEAMS, its own id included. Example: players 0 and 1 on team 1 and
            // player 2 on team 2 give players 0 and 1 the list [id0, id1] and player 2 the list
            // [id2]; a team number outside that range gets no list.
            for (int i = 0; i < gmParam.players.length; i++) {
                for (int j = 0; j < gmParam.players.length; j++) {
                    if (gmParam.players[i].team == g && gmParam.players[i].team == gmParam.players[j].team) {
                        if (gmParam.players[i].createdPlayer.allyGlobalIDs == null) {
                            gmParam.players[i].createdPlayer.allyGlobalIDs = new ArrayList<String>();
                        }
                        gmParam.players[i].createdPlayer.allyGlobalIDs.add(gmParam.players[j].createdPlayer.globalID);
                        if (Defines.isL())
                            Log.v("GameCreate", "Allies:" + gmParam.players[i].createdPlayer.globalID + " with:" + gmParam.players[j].createdPlayer.globalID);
                    }
                }
            }
        }

        return firstLoggedPlayer;

    }

    /**
     * A preset id in GameForm.createThisGameKeepThisGameID is used once and then cleared, so the
     * next generation gets a freshly generated id.
     */
    private void generateGameSetGameID() {
        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 45x3");


        //set unique game id
        if (GameForm.createThisGameKeepThisGameID != null) {
            gameForm.game.globalGameID = GameForm.createThisGameKeepThisGameID;
            GameForm.createThisGameKeepThisGameID = null;
        } else
            gameForm.game.generateGameID(gameForm);
    }

    /**
     * creates new map object gameForm.game.mWorldMap for current game object
     *
     * @param gmParam the game creation parameters
     * @param initMapVisibility initial visibility of the map
     */
    private void generateGameSetWorldMap(GameForm.MapCreateParam gmParam, WorldMap.EMapVisibility initMapVisibility) {

        // TMX maps are loaded from the TMX path; TMX-free maps pass the bare name, which may be
        // null.
        if (gmParam.mapName != null && !Maps.isTMXFreeMapID(gmParam.mapName)) {
            gameForm.game.mWorldMap = new WorldMap(gameForm, gameForm.game, gameForm.ui, gameForm.ai, Defines.pathTmx + gmParam.mapName, gmParam.mapSizeRow, gmParam.mapSizeColumn, initMapVisibility);
        } else {

            if (Defines.isL())
                Defines.logv("AOS-generateGame", "THERE IS NO MAP TO GENERATE!");

            gameForm.game.mWorldMap = new WorldMap(gameForm, gameForm.game, gameForm.ui, gameForm.ai, gmParam.mapName, gmParam.mapSizeRow, gmParam.mapSizeColumn, initMapVisibility);
        }
    }

    /**
     * inits game value from game creation parameter
     *
     * @param gmParam the game creation parameters
     * @return map visibility init value
     */
    private WorldMap.EMapVisibility generateGameInitValues(GameForm.MapCreateParam gmParam) {
        // Modify mode reveals the whole map whatever the parameters say, and a pending editor
        // ident is taken once from the static field and then cleared.
        WorldMap.EMapVisibility initMapVisibility = gmParam.mapVisibility;

        if (GameForm.isModifyMode) {
            initMapVisibility = WorldMap.EMapVisibility.REVEALED;
        }

        if (GameForm.createThisGameModifyMapIdent != null) {
            Log.v("MAPEDIT", "Modified mapident overwritten with input to edit or to launch");
            gameForm.game.modifiedMapIdent = GameForm.createThisGameModifyMapIdent;
            GameForm.createThisGameModifyMapIdent = null;
        }

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 45x1");

        //set map properties
        gameForm.game.isMapDesignDraft = gmParam.isMapDesignDraft;
        gameForm.game.isMapdesignDraftRunningCurrently = gmParam.isMapDesignDraftBeingLaunched;
        gameForm.game.isNetworkGame = gmParam.isMuliplayerGame;
        gameForm.game.gameName = gmParam.gameName;
        gameForm.game.password = gmParam.password;
        gameForm.game.bet = gmParam.bet;
        gameForm.game.reliabilityFilter = gmParam.reliabilityFilter;

        gameForm.game.onCreateMapStartingUnits = gmParam.mapStartingUnits;
        gameForm.game.onCreateMapTechs = gmParam.mapTechs;
        gameForm.game.onCreateMapUpgrades = gmParam.mapUpgrades;
        gameForm.game.onCreateNumberOfTCs = gmParam.numberOfTCs;
        gameForm.game.onCreateGameMode = gmParam.gameMode;

        gameForm.game.gameSpecOptions = gmParam.gameSpecOptions;

        // Wait time and population cap keep the game's existing values unless the parameters give
        // a positive value; maxTurnLimit is copied as given.
        if (gmParam.maxWaitMinutesToTakeTurn > 0)
            gameForm.game.maxWaitMinutesToTakeTurn = gmParam.maxWaitMinutesToTakeTurn;

        gameForm.game.maxTurnLimit = gmParam.maxTurnLimit;

        if (gmParam.maxPop > 0)
            gameForm.game.maxPop = gmParam.maxPop;

        // Each upgrade level maps to a count from Defines; any other value, null included, leaves
        // 0.
        gameForm.game.maxUsableUpgrades = 0;
        if (gmParam.mapUpgrades == WorldMap.EMapUpgrades.ONLY_UNITS) gameForm.game.maxUsableUpgrades = Defines.MAP_CNT_UPGRADES_ONLY_UNITS;
        else if (gmParam.mapUpgrades == WorldMap.EMapUpgrades.FEW)
            gameForm.game.maxUsableUpgrades = Defines.MAP_CNT_UPGRADES_FEW;
        else if (gmParam.mapUpgrades == WorldMap.EMapUpgrades.MANY)
            gameForm.game.maxUsableUpgrades = Defines.MAP_CNT_UPGRADES_MANY;
        else if (gmParam.mapUpgrades == WorldMap.EMapUpgrades.UNLIMITED)
            gameForm.game.maxUsableUpgrades = Defines.MAP_CNT_UPGRADES_UNLIMITED;

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 45x2");

        return initMapVisibility;
    }

    /**
     * game.players includes the neutral player in its last slot, so neutral also gets default
     * techs unless its race is random or select.
     */
    private void addDefaultTechsToPlayers(GameForm.MapCreateParam gmParam) {
        //random or select race players get their techs when their race is initialized
        for (Player p : gameForm.game.players) {
            if (!Races.isRaceRandomOrSelect(p.raceOfPlayer)) {
                p.addDefaultTechs(gmParam.mapTechs);
            }
        }
    }

    /**
     * Returns the first effect id that has no definition, or 0. It checks the weapon effect
     * affects, then the weapon effects under the keys -3, 1, 2, -1 and -2 in that order, then the
     * keys of the option cooldown list. The caller treats only values above 0 as missing, so a
     * non-positive id found here does not stop the load.
     */
    public int getUnknownEffectOnThisUnit(Unit u) {
        if (u.weaponEffectAffects != null)
            for (Unit.EffectAffect ea : u.weaponEffectAffects) {
                if (ea.getEffectDef() == null) return ea.getEffectDefID();
            }

        if (u.weaponEffects != null) {
            int uee;

            uee = u.weaponEffects.get(-3);
            if (EffectManager.getEffectDef(uee) == null) {
                return uee;
            }
            uee = u.weaponEffects.get(1);
            if (EffectManager.getEffectDef(uee) == null) {
                return uee;
            }
            uee = u.weaponEffects.get(2);
            if (EffectManager.getEffectDef(uee) == null) {
                return uee;
            }
            uee = u.weaponEffects.get(-1);
            if (EffectManager.getEffectDef(uee) == null) {
                return uee;
            }
            uee = u.weaponEffects.get(-2);
            if (EffectManager.getEffectDef(uee) == null) {
                return uee;
            }

        }
        if (u.weaponEffectOptionCooldown != null) {
            for (int i = 0; i < u.weaponEffectOptionCooldown.size(); i++) {
                int uee = u.weaponEffectOptionCooldown.keyAt(i);
                if (EffectManager.getEffectDef(uee) == null) {
                    return uee;
                }
            }
        }
        return 0;

    }

    /**
     * reinits the loaded game units and adds them to the ui
     *
     * @param game the game whose units are initialized
     * @param isFromModifyUnitsReinit if true the unit properties are reinitialized keeping the map editor attributes
     * @return false if the game can not continue (a warning is shown)
     */
    public boolean initLoadedGameUnits(Game game, boolean isFromModifyUnitsReinit) {

        String unknownUnitType = null;
        // Two passes over the same list: the first initialises every unit and the second adds each
        // to the UI and validates it, so no unit is added before all of them are initialised.
        ArrayList<Unit> allPlayerUnits = game.mWorldMap.getAllPlayerUnits(null, 0);
        for (Unit u : allPlayerUnits) {
            u.initUnit(game.mWorldMap);

            // Editor reinit: the editor-set attributes are saved, the properties are reset from
            // the unit's sample, and the saved carried units and carrier are put back after that
            // reset.
            if (isFromModifyUnitsReinit) {
                Unit modifedCopyUnit = u.initUnitPropertiesSaveMapeditorSetAttributes();
                ArrayList<Unit> carriedUnitsTemp = new ArrayList<>(u.getCarriedUnits());
                Unit carriedByTemp = u.carriedBy;

                //re-init the properties from the sample, keeping the carried units
                u.initUnitProperties(true, false);
                u.setCarriedUnits(carriedUnitsTemp);
                u.carriedBy = carriedByTemp;

                Log.e("ATTR", "Loading game unit and messing with attributes: " + u.name());

                // Design drafts re-add the saved attribute changes; other games apply the
                // editor-set attributes.
                if (game.isMapDesignDraft) {
                    u.initUnitPropertiesReaddAttributeChanges(modifedCopyUnit);
                } else {
                    u.initUnitPropertiesApplyMapeditorSetAttributes(modifedCopyUnit);
                }

                // With the modify-map checkbox on, modified stats are also taken over from the
                // saved copy when there is one.
                if (GameForm.isModifyModeByCheckboxForModifyMap) {
                    if (modifedCopyUnit != null) {
                        u.initUnitPropertiesInheritMapeditStatsModified(modifedCopyUnit);
                    }
                }

                if (isFromModifyUnitsReinit) {
                    //remove the effect affects of origin 4
                    if (u.weaponEffectAffects != null) {
                        // Origin-4 entries are collected first and removed afterwards, so the list
                        // is not changed while the for-each walks it.
                        ArrayList<Unit.EffectAffect> eaRemove = new ArrayList<Unit.EffectAffect>();
                        for (Unit.EffectAffect ea : u.weaponEffectAffects) {
                            if (ea != null) {
                                if (ea.origin == 4) {
                                    eaRemove.add(ea);
                                }
                            }
                        }
                        for (Unit.EffectAffect ear : eaRemove) {
                            u.weaponEffectAffects.remove(ear);
                        }
                    }
                }

            }

        }
        for (Unit u : allPlayerUnits) {
            // An unknown unit type stops the second pass; the warning is shown after the loop.
            if (!UnitSamples.unitVersionCheck(u.type, "UnitCheck")) {
                unknownUnitType = "" + u.type;
                break;
            }

            if (Defines.isL())
                Defines.logv("setOnBuildcListener", "Unit add: " + u.name());

            try {
                // Adds the existing unit object to the UI at its own position with no new owner;
                // any exception ends the load with an update warning carrying the unit's details.
                gameForm.ui.addUnit(u.type, null, -1, -1, -1f, u, u.carriedBy, false, false);


                // Carried units have their carriedBy pointed back at this carrier.
                if (u.isCarryingCurrently()) {
                    for (Unit carrie : u.getCarriedUnits()) {
                        carrie.carriedBy = u;
                    }
                }

                TerrainAffectHandlerMethods.applyToUnitIfNeeded(u);

            } catch (Exception e) {
                String msg = "Update Needed!\nPlease be sure to get the latest game version! This game can not continue until next update.";
                closeGameFormWithWarning(msg + "\n\nProblem:(initLoadedGameUnits-oth):" + initLoadedGameUnitsExceptionText(u, e));
                return false;
            }


            //INIT INVENTORY
            if (isFromModifyUnitsReinit && u.hasInventory()) {
                // Inventory effects are rebuilt only on editor reinit, and an item that no longer
                // exists ends the load.
                try {
                    u.getInventory().reInitializeAllItemEffects(false);
                } catch (InventoryHandler.ItemMissingException ime) {
                    closeGameFormWithWarning("Missing inventory item: " + ime.getMessage());
                    return false;
                }
            }

            int anyUnknownEffectID = getUnknownEffectOnThisUnit(u);
            // Only ids above 0 count as unknown effects.
            if (anyUnknownEffectID > 0) {
                String msg = "Update Needed!\nPlease be sure to get the latest game version! This game can not continue until next update.";
                closeGameFormWithWarning("Missing effect: " + anyUnknownEffectID + "! " + msg);
                return false;
            }

            // The current and next products must name known unit types as well; a valid product
            // gets its builder set back to this unit.
            if (u.isProducingCurrently()) {
                int createUnitType = u.currentlyBuilding.getCreateUnitType();
                if (!UnitSamples.unitVersionCheck(createUnitType, "currentlyBuilding Check")) {
                    unknownUnitType = "" + createUnitType;
                    break;
                } else {
                    u.currentlyBuilding.unitBuilder = u;
                }
            }
            if (u.currentlyBuildingNextProduct != null) {
                int createUnitType = u.currentlyBuildingNextProduct.getCreateUnitType();
                if (!UnitSamples.unitVersionCheck(createUnitType, "currentlyBuildingNextProduct Check")) {
                    unknownUnitType = "" + createUnitType;
                    break;
                } else {
                    u.currentlyBuildingNextProduct.unitBuilder = u;
                }
            }

        }

        String dialogCaption = "Unknown unit type:";
        if (unknownUnitType != null) {
            closeGameFormWithWarning(dialogCaption + unknownUnitType + " (initLoadedGameUnits)" + UNKNOWN_UNIT_TYPE_MSG);
            return false;
        } else
            return true;
    }

    /**
     * Builds the same diagnostic text used by the load warning and throws it as an unchecked
     * exception.
     */
    public void initLoadedGameUnitsMakeException(Unit u, Exception e) {
        String msg = initLoadedGameUnitsExceptionText(u, e);

        throw new RuntimeException(msg);
    }

    /**
     * Each part is appended inside one try, so when a getter throws, the text keeps the parts
     * gathered before it and the exception is ignored.
     */
    private String initLoadedGameUnitsExceptionText(Unit u, Exception e) {
        String unitName = "";
        try { //collect as much unit info as possible
            unitName = " v1 type:" + u.type;
            unitName += " name:" + u.name();
            unitName += " row:" + u.getSafeRow();
            unitName += " col:" + u.getSafeCol();
            unitName += " player:" + u.getPlayer().name;
            unitName += " playercolor:" + u.getPlayer().getColor().name();
            unitName += " hastexture:?";
        } catch (Exception kke) {
        }

        return "Init units exception: unit:" + unitName + " exc:" + Log.getStackTraceString(e);
    }

    /**
     * Replaces the whole map from an editor ident: old units and terrain visuals are cleared while
     * the previous ident is still set, then the new ident's units and terrain are installed and
     * the units reinitialised through the editor path.
     */
    public void reinitilizeMapBasedOnModifyMapident(MapIdent modifiedMapIdent) {
        clearEverythingFromMap();

        //TERRAIN
        gameForm.game.modifiedMapIdent = modifiedMapIdent;

        //UNITS
        gameForm.game.mWorldMap.setTileUnits(gameForm.game.modifiedMapIdent.tileUnits);
        initOnDeviceTerrain(gameForm.game.modifiedMapIdent.terrain);

        LocalSaveManager.jsonToGameInitUnitsFillReferences(gameForm.game, null);
        initLoadedGameUnits(gameForm.game, true);
        gameForm.game.mWorldMap.generateMegaUnitsToSingular();
        gameForm.game.mWorldMap.generateMegaUnitsToExpanded();
    }

    /**
     * Loads the given game, or the game of gameForm.gameIDToLoad from the phone,
     * or generates a new game from GameForm.createThisGame
     *
     * @param game the game to load, or null
     * @param isFromModifyUnitsReinit passed on to initLoadedGame
     */
    public void loadGame(Game game, boolean isFromModifyUnitsReinit) {
        // The steps below run on the calling thread; only dialogs and toasts are posted to the UI
        // thread.
        loadGameIsRunning = true;

        String gid = gameForm.gameIDToLoad;

        boolean success = true;
        // A saved id is loaded only when no game object was passed in.
        if (gid != null && game == null) {


            if (Defines.isL())
                Defines.logv("setOnBuildableCl", "onCreateScene 41 ");

            try {
                LocalSaveManager ls = LocalSaveManager.getLs(ZTSApplication.getContext());
                game = ls.loadGameFromPhone(gid, null);
            } catch (Exception e) {
                // A failed load shows a dialog that finishes the form and clears the pending
                // creation request, so the code below falls into the nothing-to-load branch and
                // returns early.
                success = false;

                if (Defines.isL()) Log.e("DEBUX_LOADGAME", "exception:" + Log.getStackTraceString(e));
                GameForm.createThisGame = null;


                gameForm.runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(gameForm).setTitle("Sorry...").setMessage("This saved game is corrupt, please delete it and download it from the server under the 'games you already joined'").setNeutralButton(R.string.ZTS_Ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                gameForm.finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                gameForm.finish();
                            }
                        }).show();
                    }
                });
            }

            if (Defines.isL())
                Defines.logv("setOnBuildableCl", "onCreateScene 42");
        }

        // Progress steps of 5 and 20 are added on every path except the early returns.
        gameForm.ui.progressBarManager.addProgress(5);

        boolean loadedExistingGame = false;
        // Sources in priority order: a game object, then the pending creation parameters, then
        // nothing, in which case the form is finished.
        if (game != null) {
            Log.e("LOAD_GAME", "Starting to load using loadGame Game object");
            gameForm.setGame(game);
            // The map name is recorded for crash reports before initialisation starts.
            ZTSPacket.CRASH_REPORT_EXTRA_DATA = gameForm.game.mWorldMap.mapName;

            if (Defines.isL())
                Defines.logv("setOnBuildableCl", "onCreateScene 43 ");
            initLoadedGame(gameForm.game, isFromModifyUnitsReinit);
            if (Defines.isL())
                Defines.logv("setOnBuildableCl", "onCreateScene 44");
            loadedExistingGame = true;
        } else if (GameForm.createThisGame != null) {
            Log.e("LOAD_GAME", "Starting to load using createThisGame object");
            ZTSPacket.CRASH_REPORT_EXTRA_DATA = GameForm.createThisGame.mapName;

            if (Defines.isL())
                Defines.logv("setOnBuildableCl", "onCreateScene 45");

            success = generateGame(GameForm.createThisGame);
            if (!success) {
                loadGameIsRunning = false;
                return;
            }
            if (Defines.isL())
                Defines.logv("setOnBuildableCl", "onCreateScene 46");
        } else
        {
            Log.e("LOAD_GAME", "Nothing to load");
            if (!success) {
                loadGameIsRunning = false;
                return;
            }
            gameForm.finish();
        }

        gameForm.ui.progressBarManager.addProgress(20);

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 47");

        // In unit modify mode the first player is preselected.
        if (GameForm.isModifyUnitsMode) {
            GameForm.modifyUnitsModeSelectedPlayer = gameForm.game.players[0];
        }

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 48");

        // Play mode handles network status, pending messages and turn start; modify mode instead
        // links the ident's units to the live map.
        if (!GameForm.isModifyMode) {
            Log.w("GAME_STATUS_LOG", "isnet:" + gameForm.game.isNetworkGame + " logg:" + gameForm.game.isLoggedPlayerTurn() + " gameid:" + gameForm.game.globalGameID);

            if (gameForm.game.isNetworkGame)
                loadGameNetworkGame();

            if (Defines.isL())
                Defines.logv("setOnBuildableCl", "onCreateScene 49");

            loadGamePopupMessages();

            if (Defines.isL())
                Defines.logv("setOnBuildableCl", "onCreateScene 50");

            //start the turn of a loaded game
            if (loadedExistingGame) {
                // Only a loaded game starts its turn here; a generated game has already started
                // its first turn inside generateGame.
                gameForm.game.turnHandler.startCurrentPlayerTurn(true, false);

                //if a trigger already moved the screen then dont center
                if (!TriggerManager.wasScreenCenterExecutedSinceLastQueryOfThisFlag()) {
                    gameForm.gameUtils.centerOnPlayerSomething(null);
                }
            }

            if (Defines.isL())
                Defines.logv("setOnBuildableCl", "onCreateScene 51");

            EventHandler.eventGameLoaded(gameForm.game);

            if (Defines.isL())
                Defines.logv("setOnBuildableCl", "onCreateScene 52");
        } else {
            Log.e("LOAD_GAME", "Modify mode, directing units object into modifiedmapident units object");
            // The same array object is assigned, so later unit changes on the world map are also
            // seen through modifiedMapIdent.
            gameForm.game.modifiedMapIdent.tileUnits = gameForm.game.mWorldMap.getTileUnits();
        }

        if (Defines.isL())
            Defines.logv("setOnBuildableCl", "onCreateScene 53");


        loadGameIsRunning = false;
    }

    /**
     * Opens the messages screen once if any message visible to the observing player is newer than
     * one round back and was not sent by that player.
     */
    private void loadGamePopupMessages() {
        if (gameForm.isReadonlyMode()) {
            return;
        }

        for (GameMessages.MessageLogItem lastMsg : gameForm.game.getGameMessages().getMessagesFiltered(gameForm.game.turnHandler.currentObservingPlayer)) {
            if (Defines.isL())
                Log.v("GameForm", "Need message show?:" + lastMsg.globallyCalculatedTurnNr + " current:" + lastMsg.getCalculateGlobalTurnNr(gameForm.game, gameForm.game.turnHandler.currentObservingPlayer));


            // Example: with 4 entries in players, neutral included, and a current global turn of
            // 10, messages from turn 7 on pass, since 7 > 10 - 4 while 6 does not.
            if (lastMsg.globallyCalculatedTurnNr > lastMsg.getCalculateGlobalTurnNr(gameForm.game, gameForm.game.turnHandler.currentObservingPlayer) - gameForm.game.players.length) {
                if (lastMsg.senderPlayer != null && lastMsg.senderPlayer == gameForm.game.turnHandler.currentObservingPlayer) {
                    //own messages are not shown
                    continue;
                }

                gameForm.ui.showMessagesActivity();
                break;
            }
        }
    }

    /**
     * Picks the status message and buttons a network game shows on load. No logged player means
     * read-only, with its own text for admins; a finished game shows won or lost; another player's
     * turn is read-only and, once that turn has timed out, offers skip or kick; on the logged
     * player's own turn nothing is shown unless the version check below fails.
     */
    private void loadGameNetworkGame() {
        //game is network game, show hud
        gameForm.ui.hudButtonMessages.setVisible(true);

        int msgId = -1;

        boolean enableKick = false, enableSkip = false, showAsDialog = false;

        Player lp = gameForm.game.getLoggedPlayer(ZTSApplication.getContext());

        Log.w("GAME_STATUS_LOG", "logged player:" + lp);

        if (lp == null && AccountFragment.isUserAdmin(ZTSApplication.getContext())) {
            msgId = R.string.game_in_readonly_mode_but_admin;
            showAsDialog = true;
        } else if (lp == null) {
            gameForm.setReadonlyModePermanent(false);
            msgId = R.string.game_in_readonly_mode;
            showAsDialog = true;
        } else if (gameForm.game.status == Game.EGameStatus.GAME_OVER) {
            gameForm.setReadonlyModePermanent(false);
            showAsDialog = true;

            if (gameForm.game.isPlayerAWinner(lp)) {
                msgId = R.string.game_in_readonly_mode_won;
            } else {
                msgId = R.string.game_in_readonly_mode_lost;
            }
        } else if (!gameForm.game.isLoggedPlayerTurn()) {
            if (isTimeoutedToBeSkippable(gameForm, lp)) {
                gameForm.setReadonlyModePermanent(true);
                // Skip and kick test wasSkippedEarlier with opposite results, so for unchanged
                // state exactly one is offered: no earlier skip offers skip, an earlier skip
                // offers kick. With IS_ACTION_SAVE_ON the text is the plain read-only message.
                if (isEnableSkip(gameForm, lp)) {
                    enableSkip = true;
                    if (Defines.IS_ACTION_SAVE_ON) {
                        msgId = R.string.game_in_readonly_mode;
                    } else {
                        msgId = R.string.game_in_readonly_mode_but_can_kick;
                    }
                } else {
                    showAsDialog = true;
                }
                if (isEnableKick(gameForm, lp)) {
                    enableKick = true;

                    if (Defines.IS_ACTION_SAVE_ON) {
                        msgId = R.string.game_in_readonly_mode;
                    } else {
                        msgId = R.string.game_in_readonly_mode_but_can_skip_n_kick2;
                    }
                    showAsDialog = false;
                }
            } else {
                //not the logged player's turn and not yet skippable: read only
                gameForm.setReadonlyModePermanent(false);
                msgId = R.string.game_in_readonly_mode;
            }
            gameForm.getActionListManager().setState(ActionListManager.EStates.WAIT_OTHERS);
        } else {
            gameForm.getActionListManager().setState(ActionListManager.EStates.MY_TURN);
            showAsDialog = true;
        }

        // Unknown units or techs replace any chosen message with the invalid version text, and the
        // skip and kick flags are kept.
        boolean bonusOk = gameForm.game.isGameContainsOnlyKnownUnitsAndTechs();

        if (!bonusOk) {
            msgId = R.string.game_invalid_version2;
        }

        if (msgId > -1) {

            //skip and kick are only possible online
            if (enableKick || enableSkip) {
                // Skip and kick need a connection; offline, both are withdrawn and the message
                // says so.
                if (!ZTSPacket.isInternetConnected(ZTSApplication.getContext(), false)) {
                    msgId = R.string.game_skip_only_when_online;
                    enableKick = false;
                    enableSkip = false;
                }
            }

            final int msgIdFinal = msgId;
            // A toast is used only when action saving is on and no dialog was asked for. Otherwise
            // a dialog shows the message with OK, plus skip on the cancel button and kick on the
            // neutral button when enabled.
            if (Defines.IS_ACTION_SAVE_ON && !showAsDialog) {
                gameForm.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(gameForm, msgIdFinal, Toast.LENGTH_LONG).show();

                    }
                });
            } else {
                final boolean finalEnableSkip = enableSkip;
                final boolean finalEnableKick = enableKick;
                gameForm.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(gameForm);
                        a.txtTitle.setText(R.string.ZTS_Confirmation);
                        {
                            a.txtMsg.setText(msgIdFinal);
                            a.btCancel.setVisibility(View.GONE);
                            a.btOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg) {
                                    a.cancel();
                                }
                            });


                            if (finalEnableSkip) {
                                a.btCancel.setText(R.string.game_in_skip_kick_dialog_skip);
                                a.btCancel.setVisibility(View.VISIBLE);
                                a.btCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg) {
                                        // Skip goes through the normal next-turn handler, which is
                                        // given this dialog.
                                        gameForm.gameFormHud.nextTurnButtonPressHandler(a, false);
                                    }
                                });
                            }

                            if (finalEnableKick) {
                                a.btNeutral.setText(R.string.game_in_skip_kick_dialog_kick);
                                a.btNeutral.setVisibility(View.VISIBLE);
                                a.btNeutral.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg) {
                                        // Kick goes through the turn handler and then closes the
                                        // dialog.
                                        gameForm.game.turnHandler.kickCurrentPlayer();
                                        a.cancel();
                                    }
                                });
                            }

                            a.show();
                        }

                    }

                });
            }

        }
    }

    /**
     * True once the current player's turn has been skipped at least once; kick is offered only
     * after that.
     */
    public static boolean wasSkippedEarlier(GameForm gameForm) {
        return gameForm.game.turnHandler.currentPlayer.cntNextTurnSkipped > 0;
    }

    /**
     * A non-null player whose status is not 0 is never skippable, which covers waiting slots with
     * status -1; a null player skips this check. Otherwise the answer comes from the locally
     * stored game list data for this game id.
     */
    public static boolean isTimeoutedToBeSkippable(final GameForm gameFormX, Player p) {
        LocalSaveManager lsm;

        if (p != null) {
            if (p.getStatus() != 0) {
                return false;
            }
        }

        lsm = LocalSaveManager.getLs(ZTSApplication.getContext());
        boolean isTimeoutalbeToBeSkippable = lsm.getGameListData(gameFormX.game.globalGameID).isTimeoutedToBeSkippable();
        return isTimeoutalbeToBeSkippable;
    }

    /**
     * Skip needs a timed-out turn and no earlier skip.
     */
    public static boolean isEnableSkip(GameForm gameFormX, Player p) {
        if (!isTimeoutedToBeSkippable(gameFormX, p)) return false;
        return !wasSkippedEarlier(gameFormX);
    }

    /**
     * Kick needs a timed-out turn and an earlier skip, so for the same state kick and skip are
     * never both true.
     */
    public static boolean isEnableKick(GameForm gameFormX, Player p) {
        if (!isTimeoutedToBeSkippable(gameFormX, p)) return false;
        return wasSkippedEarlier(gameFormX);
    }

}
