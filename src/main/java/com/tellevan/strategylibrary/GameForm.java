/*
 * Hosts one game session on an AndEngine engine, and also owns the app-wide resource cache that
 * every session shares through static fields. The static resourcesLoadSequence chain (steps 0,
 * 1_1, 1_2, then 2) fills map, unit, sound and terrain definitions and loads textures into the
 * texture manager of staticEngine. onCreateEngine either hands that cached texture and font state
 * to a new engine or rebuilds it. onCreateScene builds the helper objects, returns a splash scene,
 * and loads the game on a background task, after which hideSplashScreen swaps in the real scene.
 * The readonly-mode enum, the back-key chain and onStop together decide when input is blocked and
 * when the game is saved or deleted.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSMemory;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.ai.Ai;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadAchievements;
import com.tellevan.strategylibrary.files.LoadBuildables;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.files.LoadConsts;
import com.tellevan.strategylibrary.files.LoadRaces;
import com.tellevan.strategylibrary.files.LoadGraphics;
import com.tellevan.strategylibrary.files.LoadInitialSetup;
import com.tellevan.strategylibrary.files.LoadItems;
import com.tellevan.strategylibrary.files.LoadMaps;
import com.tellevan.strategylibrary.files.LoadShopItems;
import com.tellevan.strategylibrary.files.LoadSounds;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.files.LoadTransformTypes;
import com.tellevan.strategylibrary.files.cache.ParsedJsonHandler;
import com.tellevan.strategylibrary.gui.AnyCosmeticHandler;
import com.tellevan.strategylibrary.gui.GuiTools;
import com.tellevan.strategylibrary.gui.TouchManager;
import com.tellevan.strategylibrary.gui.WaypointEntry;
import com.tellevan.strategylibrary.gui.WaypointToConfirm;
import com.tellevan.strategylibrary.gui.hud.LayoutManager;
import com.tellevan.strategylibrary.gui.spottext.SpotTextManager;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;
import com.tellevan.strategylibrary.trash.EngineX;
import com.tellevan.strategylibrary.unit.InventoryHandler;
import com.tellevan.strategylibrary.unit.UnitRelations;
import com.tellevan.strategylibrary.unit.inventory.InventoryFragment;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.SmoothCamera;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.primitive.Line;
import org.andengine.entity.scene.IOnAreaTouchListener;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.entity.util.FPSLogger;
import org.andengine.input.touch.TouchEvent;
import org.andengine.input.touch.detector.PinchZoomDetector;
import org.andengine.input.touch.detector.ScrollDetector;
import org.andengine.input.touch.detector.SurfaceScrollDetector;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.ui.activity.SimpleBaseGameActivity;

/**
 * Registers itself as both the scene and the area touch listener, and forwards both kinds of event
 * to touchManager.
 */
public class GameForm extends SimpleBaseGameActivity implements IOnSceneTouchListener, IOnAreaTouchListener {

	/**
	 * Static slots for map-creation and map-modify parameters that other screens can set before
	 * this activity starts; nothing in this class reads them.
	 */
	public static MapCreateParam createThisGame = null;

	public static String createThisGameKeepThisGameID = null;
	public static MapIdent createThisGameModifyMapIdent = null;
 
	/**
	 * Defaults only: setCameraSizes overwrites both values, always leaving the width at 480 and
	 * the height scaled to the screen's aspect ratio.
	 */
	public static int CAMERA_WIDTH = 480;
	public static int CAMERA_HEIGHT = 320;
	public static final int C_ON_SCREEN_FONT_HEIGHT = 18;
	/**
	 * Normal maximum camera velocity; cameraVelocityPlayerEmulation raises it five-fold to 5000
	 * while another player's turn is replayed.
	 */
	static final int CAMERA_NORMAL_VELOCITY = 1000;
	/**
	 * True between onStart and onStop, so it flags that this activity is in the foreground.
	 */
	public static transient boolean preventServiceRun = false; 
	public static final String EXTRA_INJECTION_FILE_NAME = "INJECTION_FILE";
	/**
	 * Compile-time switches; of these, only SWITCH_EXTERNAL_RELATIONS_FILE is read in this class,
	 * where it gates loading of the unit relations file.
	 */
	public static final boolean SWITCH_NO_ANIMATION_WHEN_SKIPPED= false;

	public static boolean TURNOFF_ANIMATIONS=false;
	public static final boolean SWITCH_MERGED_TEXTURE_ATLASES=false;
	
	public static final boolean SWITCH_NO_THREADS_ON_AI=false;
	public static final boolean SWITCH_LOAD_USER_MAPS_LATER=false;
	
	public static final boolean SWITCH_RUNTIME_TRANSLATE_UNIT_SAMPLES=true;
	
	public static final boolean SWITCH_LOAD_TEXTURES_RUNTIME=true;
	
	public static final boolean SWITCH_RUNTIME_TRANSLATE_UNIT_SAMPLES2=false;
	public static final boolean SWITCH_UNIT_LOAD_ON_DEMAND=true;
	public static final boolean SWITCH_RUNTIME_LOAD_GRAPHICS=false;

	public static final boolean SWITCH_RUNTIME_SAMPLEBUILDABLES___REMOVED_ONLY_PLACEHOLDERS_LEFT=true;
	public static final boolean SWITCH_RUNTIME_LOAD_UNITS=true; 

	static final boolean SWITCH_NET_VERSION_HANDLING=true; 
	
	public static final boolean SWITCH_GEN2_AI_TASK_EXECUTIONS=true;
	
	public static final boolean SWITCH_EXTERNAL_RELATIONS_FILE=true;
	
	public static final boolean SWITCH_NO_ANY_THREADS_ON_POSTBASICTASK=false;
	
	public static final boolean SWITCH_REMOVE_WATER_FROM_BUILDLIST=true;

	public static final boolean SWITCH_ULTRA_FAST_FORWARD=false;
	
	/**
	 * Pixel heights passed to the font factory in initFonts; the score height is also used for the
	 * spot-text font.
	 */
	public static final int C_ON_SCREEN_SCALED_FONT_HEIGHT = 18; 
	public static final int C_ON_SCREEN_PLAYERSCORE_FONT_HEIGHT = 16;
	/**
	 * Intent extra that holds the game ID to load, or EXTRA_INJECTION_FILE_NAME to load a game
	 * from a JSON file instead.
	 */
	public static final String EXTRA_LOAD_THIS_GAME = "ld_game";

	/**
	 * Reset to false in onResume; while it is false, onPause pauses the music.
	 */
	boolean continueMusic = false;
	public Ai ai;
	/**
	 * Created lazily by getActionListManager; its thread is stopped in onPause and onDestroy and
	 * restarted in onResume.
	 */
	public ActionListManager actionListManager;
	/**
	 * Set by the quit dialog after it has saved, so the following onStop does not save a second
	 * time; onStop then clears it.
	 */
	boolean savedAlreadyBeforeClose = false;
	public BuildConfirmationHandler buildConfirmationHandler;

	public GameUtils gameUtils;
	public LayoutManager layoutManager;
	public GameManager gameManager;
	public Ui ui;
	public GameFormHud gameFormHud;

	public SmoothCamera mCamera;

	public Scene scene;
	public Scene sceneSplash;
	public HUD hud;
	public Entity hudContent;

	public AccountDataHandler adh;

	public Game game;
	public WaypointModeHandler waypointModeHandler;
	public WaypointToConfirm waypointToConfirm;
	public WaypointEntry waypointEntry;
	public SpotTextManager spotTextManager;
	public TouchManager touchManager;

	public Handler handler;

	public PinchZoomDetector pinchZoomDetector;
	public ScrollDetector mScrollDetector;

	public Font mFont;
	public Font mFontScoreTexts;
	public Font mFontSpotText;

	ArrayList<String> undoArray;

	/**
	 * Engine that outlives individual activities and carries the shared texture and font managers;
	 * while it is non-null, isResourceCacheOk reports the cache as ready.
	 */
	public static Engine staticEngine = null;  

	/**
	 * Collects stack traces from the load sequence instead of throwing them, so loading continues
	 * past a failed step; cleared at the start of each sequence.
	 */
	public static ThrowedExceptions throwResourceLoadException = new ThrowedExceptions();

	/**
	 * Static editor state shared with other screens; isModifyMode hides score texts, thickens the
	 * grid and prevents deleting finished games on stop.
	 */
	public static boolean isModifyMode=false;
	public static boolean isModifyModeByCheckboxForModifyMap; 
	public static boolean isModifyUnitsMode=false;
	public static Player modifyUnitsModeSelectedPlayer=null;
	public static int modifyUnitsModeSelectedUnitType;
	public static boolean modifyTerrainMode=false;
	public static TerrainTileDefinition modifyTerrainModeSelectedTerrainDefinition;

	/**
	 * Interaction modes: the two PERMANENT values cover another player's turn (one of them allows
	 * kicking), TEMPORARY_AI covers an AI turn being played, and NOT_READOLY allows full input.
	 */
	enum EReadonlyModes {
		PERMANENT_OTHER_PLAYER_TURN,
		PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK,
		TEMPORARY_AI,
		NOT_READOLY
	}
	
	/**
	 * Current map-editor tool; isScrollLocked only locks scrolling for STAMP and the two ERASE
	 * tools.
	 */
	enum EModifyMapTool {
		STAMP,
		FILL,
		ERASE_DECOR,
		ERASE_UNIT,
		PICK
	}
	/**
	 * Transient, so it is not serialized; loadResources resets it to NOT_READOLY on each full
	 * load.
	 */
	transient EReadonlyModes readonlyMode=EReadonlyModes.NOT_READOLY;

	public EModifyMapTool modifyMapTool = EModifyMapTool.STAMP;
	public boolean modifyMapScrollLocked = false;
	public boolean modifyMapAutotileing = true;
	/**
	 * When false, onStop neither saves nor deletes the game.
	 */
	public boolean saveOnQuit = true;

	/**
	 * Taken from the launch intent in onCreate; loadGameOrMapInjection may replace it with the
	 * global ID of an injected game.
	 */
	public String gameIDToLoad = null;

	/** true while the game area is being loaded **/
	public boolean isLoadingGameArea=true;
	/**
	 * Volatile because the load sequence can run on a thread other than the one that reads the
	 * flag; it is false from step 0 until step 2 sets it.
	 */
	public static volatile boolean isResourcesLoadSequenceFinished=false;

	public boolean undoSavepointIsMultiStarted = false;

    @Override
	protected void onPause() {
		super.onPause();

		if (actionListManager!=null) { 
			getActionListManager().stopThread();
		}
		
		if (Defines.isL()) Defines.logv("setOnClickListener", "onPause");
		if(!continueMusic) {
			MusicManager.pause();
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (GameForm.isResourceCacheOk() && GameForm.isResourceTerrainsOk()) {   
			if (actionListManager!=null) { 
				getActionListManager().startThread(this);
			}
			continueMusic = false;
			if (Defines.isL()) Defines.logv("GameForm", "onResume");
			MusicManager.start(this, 1);
			Tools.hideSystemUI(this);  
			
			//might need to show map modify tool button
			if (ui!=null && isMapEditMode()) {
				// Failures while re-adding the map-edit button are ignored, so resume still
				// completes.
				try {
					gameFormHud.setHudButtonMapEditUnit();	 
				} catch (Exception e) {} 
			}
		} else {
			Tools.killApplicationAndRestart();  
		}
	}
	
	/**
	 * The only place that creates actionListManager, so every caller that goes through this getter
	 * shares one instance.
	 */
	public ActionListManager getActionListManager() {
		if (actionListManager==null) {
			actionListManager = new ActionListManager(this);
		}
		return actionListManager;
	}
 
    @Override
	protected void onDestroy() {
    	
    	BuildableListFragment.lastSearchString="";
    	try { 
			float zoom = mCamera.getZoomFactor();
			zoom = gameFormHud.normalizeZoomFactor(zoom);
			Log.e("ZOOM", "save zoom: "+zoom);
			Prefs.set(SettingsFragment.PREF_KEY_LAST_NORMALIZED_USER_ZOOM_LEVEL, zoom);
    	} catch (Exception e) {}
		// Stops background work before teardown: the action-list thread and the undo executor, and
		// marks the view as no longer alive for gameManager.
		if (actionListManager!=null) { 
			getActionListManager().stopThread();
		}
		if(gameManager!=null) {
			gameManager.isViewAlive=false;
			if(gameManager.undoExecutor!=null&& !gameManager.undoExecutor.isShutdown()) {
				gameManager.undoExecutor.shutdownNow();
			}
		}
		// Clears the static references that point at this activity or its data, so static holders
		// do not keep them alive after destruction.
		if(Game.units!=null) {
			Game.units.setContext(null);
		}
		InventoryFragment.paramUnit=null;
		InventoryFragment.paramMf=null;
		this.mEngine=null;
		BuildableListArrayAdapter.imageCache=null;
        super.onDestroy();
	}

	/**
	 * Wrapper around getEngine that restarts the application when the engine is missing; if that
	 * call returns, the null is still handed back.
	 */
	public Engine getEngineCustom() {
		final Engine engine = super.getEngine();
		if (engine==null) {
			Tools.killApplicationAndRestart();
		}
		return engine;
	}

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {

		if (pSavedInstanceState!=null) {
			if (pSavedInstanceState.getInt("SavedInstance")>0) {
				Log.e("GameForm onCreate" , "terminate app because it was by savedinastance"); 
				GameForm.terminateAppRun(this); 
				return;
			}
		}

		
		super.onCreate(pSavedInstanceState);
		// After the base setup, reads the game ID to load from the intent extras; absent extras
		// leave gameIDToLoad null, which makes loadGameOrMapInjection return no game.
		ToolsForAndroid.forceLandscapeIfOnGooglePlayGamesPC(this);
		Defines.appStartPointEvent(this);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey(EXTRA_LOAD_THIS_GAME)) {
				gameIDToLoad = extras.getString(EXTRA_LOAD_THIS_GAME);
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		MusicManager.start(this, 1, true,true);
		if (Defines.isL()) {Defines.logv("setOnClickListener", "onCreate");}
	}
	
	/**
	 * Logs the caller's stack trace, then finishes activity request 0, kills its own process and
	 * calls System.exit(10) as a second way out; every exception is swallowed so each step is
	 * tried.
	 */
	public static void terminateAppRun(Activity activity) {
 		Log.e("Intentional terminate" , "terminate app"+Log.getStackTraceString(new Exception()));
 		try {
 			activity.finishActivity(0);
 		} catch (Exception e) {}
 		try {
 			android.os.Process.killProcess(android.os.Process.myPid());
 			System.exit(10);
 		} catch (Exception e) {}
	}

	/**
	 * Reveals the whole map for the player currently observing the turn.
	 */
	void revealAllForObservingPlayer() {
		Player player=game.turnHandler.currentObservingPlayer;
		revealAllForPlayer(player);
	}
	
	/**
	 * Marks every cell of the player's visibility grid with 1, then asks the UI to redraw
	 * visibility for that player.
	 */
	void revealAllForPlayer(Player player) {
		for (int i=0;i<player.tileVisible.length;i++) {
			for (int j=0;j<player.tileVisible[i].length;j++) {
				player.tileVisible[i][j]=1;
			}
		}
		ui.refreshVisibility(player);
	}

	/**
	 * Ensures the action-list manager exists for every game; only network games start its thread
	 * right away.
	 */
	public void setGame(Game game) {
		this.game = game;
		// make sure the action list manager exists
		getActionListManager();
		if (game.isNetworkGame) {
			getActionListManager().startThread(this);
		}
	}

	/**
	 * Scrolling is locked only when the editor lock flag is on, waypoint mode is active, and the
	 * tool is STAMP, ERASE_DECOR or ERASE_UNIT; FILL and PICK always scroll.
	 */
	public boolean isScrollLocked() {
		return modifyMapScrollLocked && waypointModeHandler.isWayPointMode() && (modifyMapTool == EModifyMapTool.ERASE_DECOR || modifyMapTool == EModifyMapTool.ERASE_UNIT || modifyMapTool == EModifyMapTool.STAMP);
	}

	//######### RESOURCE CACHE REGION ############ 
	
	public static boolean isResourceCacheOk() {
		// A surviving staticEngine counts as a ready cache on its own; otherwise every registered
		// texture holder must report isLoaded (null holders are skipped), and the HUD action
		// background set by initUiUnitSystemTextures must exist.
		if (GameForm.staticEngine!=null) return true;
		boolean b = true;
		for (int i=0;i<PreparedTextures.textures.size();i++) {
			final PreparedTextures.PreparedTextureHolder holder = PreparedTextures.getHolder(PreparedTextures.textures.keyAt(i));
			if (holder!=null) {
				if (!holder.isLoaded) {
					b=false;
					break;
				}
			}
		}
		if (Ui.hudTextCurrentActionBg==null) b=false;
		return b;
	}
	
	/**
	 * Terrain.getDefaultTile throws while tile definitions are missing, so the exception itself is
	 * the "not ready" signal.
	 */
	public static boolean isResourceTerrainsOk() {
		try {
			Terrain.getDefaultTile();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
 
	/**
	 * Finishes the given activity when terrain definitions are missing; the texture cache is not
	 * checked here.
	 */
	public static void quitIfNoResources(Activity activity) {
		if (!isResourceTerrainsOk()) {
			Log.e(Defines.APP_PREFIX, activity.getClass().getName()+": still no resources - so quitting!");
			activity.finish();
		}
	}
	
	/**
	 * Clearing the tile definitions makes isResourceTerrainsOk return false, which forces onResume
	 * to restart the app.
	 */
	public static void ruinResourceTerrains() {
		Maps.terrainTileDefinitions = null;
	}
  
	/**
	 * With true, staticEngine must be non-null, since it is destroyed and cleared before the
	 * prepared textures are flushed; with false only the textures are flushed.
	 */
	public static void resourceCacheDestroy(boolean mENgineDestroy) {
		if (mENgineDestroy) {
			GameForm.staticEngine.onDestroy();
			GameForm.staticEngine=null;
		}
		PreparedTextures.flush();
	}
	
	/**
	 * Full teardown: engine and textures, then terrain definitions, then unit sample memory.
	 */
	public static void releaseAllCachesAndResources() {
		GameForm.resourceCacheDestroy(true);
		GameForm.ruinResourceTerrains();
		UnitSamples.clearMemory();
	}
	
	/**
	 * Returns an empty string for non-admin users; otherwise whole seconds since start, truncated
	 * by integer division, e.g. start 1000 ms and end 3500 ms gives " dT:2".
	 */
	private static String elapsedTime(Context context,long start) {
		if (!AccountFragment.isUserAdmin(context)) return "";
		final long end = System.currentTimeMillis();
		return " dT:"+((end-start)/1000);
	}

	public static void logHeap(String message) {
		if (Defines.isL()) {
			Defines.loge("MEM", message+" used:"+ZTSMemory.usedMemory());
		}
	}
	
	/**
	 * Runs the whole load on the calling thread in a fixed order: step 0 resets state and
	 * reinitializes the game model, 1_1 loads maps, 1_2 loads definitions and textures
	 * (staticEngine must already be set), and 2 marks the load finished.
	 */
	public static void resourcesLoadSequence(final Activity activity, final OnLoadProgressListener listener) {
		final long start =  System.currentTimeMillis();
		GameForm.resourcesLoadSequence0(activity,listener);
		GameForm.resourcesLoadSequence1_1(activity,listener,start);
		GameForm.resourcesLoadSequence1_2(activity,listener,start);
		GameForm.resourcesLoadSequence2(activity.getAssets());
	}
	
	public static void resourcesLoadSequence1_1(final Activity activity,final OnLoadProgressListener listener,final long start) {
		// Loads the built-in maps, then the user-created maps; any exception clears the mod
		// directory and is recorded, and the method then returns normally.
		try {
			Log.e("MAPLOAD", "start in sequence");
			if (listener!=null) listener.onLoadProgress(R.string.splash_game_load_json_maps);
			LoadMaps.loadMapsFromJson();
			Log.e("MAPLOAD", "after default maps");

			if (listener!=null) listener.onLoadProgress(R.string.splash_game_load_usermaps);
			LoadMaps.loadMapsUserCreated(activity,null);
			Log.e("MAPLOAD", "after usermaps");

			GameForm.logHeap("after callReinitializer");
			if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 0.3x1");

			if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 0.3x2");
			GameForm.logHeap("after initSampleAllUnitTypes");
		} catch (final Exception e) {
			FileManager.clearModDir();
			GameForm.throwResourceLoadException.append(Log.getStackTraceString(e));
			Log.e("REsource init error:", GameForm.throwResourceLoadException.get());
		}

		// Admin users get a toast with the elapsed time; it is posted to the UI thread because the
		// sequence may run on a background thread.
		if (AccountFragment.isUserAdmin(activity)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ZTSApplication.getContext(), "TH1.1 (maps) LoadTime:"+elapsedTime(ZTSApplication.getContext(), start), Toast.LENGTH_LONG).show();
				}});
		}
	}
	
	public static void resourcesLoadSequence0(final Activity activity, final OnLoadProgressListener listener) {
		// Resets the finished flag and the error log, so a previous run's errors do not leak into
		// this one.
		GameForm.isResourcesLoadSequenceFinished = false;
		GameForm.throwResourceLoadException.clear();

		if (listener!=null) listener.onLoadProgress(R.string.splash_game_loading);
		
		GameForm.logHeap("START");
 		// The anti-aliasing preference, on by default, picks bilinear filtering for all textures
 		// prepared later; when it is off, nearest filtering with premultiplied alpha is used.
 		if (Prefs.getBool(ZTSApplication.getContext(),SettingsFragment.PREF_KEY_ANTI_ALIASING, true)) {
			PreparedTextures.TEXTURE_OPTION_TO_USE=TextureOptions.BILINEAR;
		} else { 
			PreparedTextures.TEXTURE_OPTION_TO_USE=TextureOptions.NEAREST_PREMULTIPLYALPHA;
		} 

		// A modded install loads its own strings file before the initial setup is read.
		if (FileManager.isModded()) {
			if (listener!=null) listener.onLoadProgress(R.string.splash_game_loading_modded_str);
			FileManager.loadManualStringsFile();
		}
		// First of two initial-setup passes; the AFTERUNITS pass runs in step 1_2, once unit
		// definitions exist.
		LoadInitialSetup.loadInitialSetupFromJson(LoadInitialSetup.ELoadScope.PRE);
 
		if (listener!=null) listener.onLoadProgress(R.string.splash_game_initilaizing);
		try {
			// A failed reinitialization is only recorded, so the map and definition steps still
			// run.
			Game.callReinitializer(activity,Game.EReinitializeType.FULL);
		} catch (Exception e) {
			GameForm.throwResourceLoadException.append("Game.callReinitializer: "+Log.getStackTraceString(e));
		}
	}

	public static void resourcesLoadSequence1_2(final Activity activity, final OnLoadProgressListener listener,final long start) {
		// Depends on step 0 having run and on staticEngine being non-null, because textures are
		// loaded through its texture manager.
		try {
			if (listener!=null) listener.onLoadProgress(R.string.splash_game_load_sounds);
			LoadSounds.loadSoundsDefFromJson(); 

			if (listener!=null) listener.onLoadProgress(R.string.splash_game_load_gfx);
			// PreparedTextures.loadToAtlas selects the atlas for the textures requested next; it
			// is switched before each group of loads throughout this method.
			PreparedTextures.loadToAtlas = "ACTION";
			LoadGraphics.loadGraphicsFromJson();

			if (listener!=null) listener.onLoadProgress(R.string.splash_game_load_constants);
			LoadConsts.loadConstsFromJson();
			LoadRaces.loadRacesFromJson();

			long time=System.currentTimeMillis();
			LoadUnitDefinitions.loadUnitDefintionsInit();
			Log.e("DRAFT", "Loading up strted");
			FileHandling.loadAssetFileNamesForUnits("id");
			FileHandling.loadAssetFileNamesForEffects("id");
			
			FileHandling.loadCategoriesFile(); 
			
			// report xp level requirements that refer to unknown unit types
			if (Defines.unitLevelReqs!=null && Defines.unitLevelReqs.size()>0) {
				if (ToolsForAndroid.isDEVVersion()) {
					Iterator<Map.Entry<String, Integer>> it = Defines.unitLevelReqs.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, Integer> pairs = it.next();

						String unitTypeName=pairs.getKey();
						Integer xp = pairs.getValue();
						int id = FileHandling.translateUnitTypeNameToId(unitTypeName);
						if (id==-1) {
							Log.e("ERR_XP_DEF", "Not existing unit type given:"+unitTypeName+" xp level:"+xp);
						}
					}
				}
			}

			Log.e("DRAFT", "categories file ready");
			FileHandling.processCategoriesList();

			LoadBuilders.loadBuildersFromJson();

			Log.e("DRAFT", "Loading up ended");
 
			// Logs one known item as a check that item definitions arrived; if that item is
			// missing, nothing is logged.
			InventoryHandler.ItemType itemType = LoadItems.getItemType("ITEM_WEAPON_SWORD_MITHRIL");
			if (itemType!=null) {
				String typeName = itemType.typeName;
				String imgName = itemType.visualInInventory.imgName;
				String groups = itemType.itemGroups.toString();
				Log.e("ITEM", "arrived: "+typeName+" img:"+imgName+" group:"+groups);
			}

			LoadShopItems.fillUnitShopitemReferences();

			Log.e("UNIT_RUNTIME_LOAD", "txt file load time:" + (System.currentTimeMillis() - time) / 1000f);

			// Switches the target atlas before unit definitions are initialized a second time, so
			// textures requested in this call go to that atlas.
			PreparedTextures.loadToAtlas = "UNITSFROMJSON";
			LoadUnitDefinitions.loadUnitDefintionsInit();

			if (listener!=null) listener.onLoadProgress(R.string.splash_game_loading_transforms);
			// Transform types load in two passes, with true before the relations file and false
			// after it, and then terrain effect references are resolved.
			LoadTransformTypes.loadTransformTypesFromJson(true);
			
			GameForm.logHeap("after loadUnitDefinitions");

			if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 0.3x3 ");
			if (GameForm.SWITCH_EXTERNAL_RELATIONS_FILE) {
				UnitRelations.loadRelationsFile();
			}

			Log.e("Load Time", "loadTransformTypesFromJson");
			LoadTransformTypes.loadTransformTypesFromJson(false);
			Const.terrainAffects.fillReferences();

			Log.e("Load Time", "loadEffectDefinitionTranslations");
			
			Log.e("Load Time", "loadInitialSetupFromJson");
			LoadInitialSetup.loadInitialSetupFromJson(LoadInitialSetup.ELoadScope.AFTERUNITS);

			Log.e("Load Time", "loadBuildList");
			LoadBuildables.loadBuildList();

			Log.e("Load Time", "loadAchDefFromJson");
			LoadAchievements.loadAchDefFromJson();
			
			// Tile definition failures are recorded on their own, so cosmetics and texture loading
			// still run.
			try {  
				Log.e("Load Time", "loadTileDefinitions");
				LoadTerrain.loadTileDefinitions(activity.getAssets());
			} catch (final Exception e) {
				GameForm.throwResourceLoadException.append("loadTileDefinitions: "+Log.getStackTraceString(e));
			} 
			GameForm.logHeap("after loadTileDefinitions");

			if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 0.3x4 (cosmetics start)");
			if (listener!=null) listener.onLoadProgress(R.string.splash_game_loading_cosmetics);
			// Starts each load with an empty per-unit cosmetics map.
			CosmUnitHandler.cosmetics4Units = new SparseArrayToGson<>();

			if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 0.3x5  (graphics start)");
			if (listener!=null) listener.onLoadProgress(R.string.splash_game_loading_textures);
			// Loads all graphics into the shared texture manager; the progress callback is
			// deliberately left empty.
			LoadGraphics.loadAll(activity, GameForm.staticEngine.getTextureManager(), null, new PreparedTextures.OnLoadProgressListener() {
				@Override
				public void onLoadProgress(int percentage) {
				}
				});	
			GameForm.logHeap("after PreparedTextures.loadAll");

			if (listener!=null) listener.onLoadProgress(R.string.splash_game_loading_unit_tx);
			if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 0.3x6  (textures start)");
			initUiUnitSystemTextures(GameForm.staticEngine.getTextureManager());
			if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 0.3x6  (textures start 1)");

			Game.uiUnits.initUiUnitTextures(activity,new EngineX((GameForm.staticEngine)));
			if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 0.3x6  (textures start 2)");
			GameForm.logHeap("after initUiUnitTextures");

			if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 0.3x7  ()");
			// Modded installs, or builds that generate in-code cache scripts, run a second
			// graphics pass with the extra flag set.
			if (FileManager.isModded()||Defines.CACHE_GENERATE_INCODE_SCRIPTS) {
				LoadGraphics.loadAll(ZTSApplication.getContext(), GameForm.staticEngine.getTextureManager(), null,null,true);
			}
			
			
			if (Defines.isL()) Defines.logv("setOnClickListener", "TEXTURES FINISHED!");

			if (AccountFragment.isUserAdmin(activity)) { 
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "TH1.2 (units) LoadTime:"+elapsedTime(activity, start), Toast.LENGTH_LONG).show();
					}});
			}
			
		} catch (final Exception e) {
			FileManager.clearModDir();
			GameForm.throwResourceLoadException.append(Log.getStackTraceString(e));
			Log.e("REsource init error:", GameForm.throwResourceLoadException.get());
		}
   
	}

	/**
	 * The assets argument is not used; after this the parsed JSON cache is emptied, so later
	 * lookups must not rely on it.
	 */
	public static void resourcesLoadSequence2(AssetManager assets) {
		isResourcesLoadSequenceFinished=true;
		// clear the memory cache
		ParsedJsonHandler.clearCache();
	}

	/**
	 * Resolves the fixed HUD and unit-action textures into static Ui fields, switching the target
	 * atlas between ACTION, OTHERS and UNITS so each group lands in its own atlas.
	 */
	public static void initUiUnitSystemTextures(TextureManager textureMan) {
		if (Defines.isL()) Defines.logv("setOnClickListener", "initUiUnitSystemTextures 0");
		final Context context = ZTSApplication.getContext();
		AssetManager assets = context.getAssets();

		
		if (Defines.isL()) Defines.logv("setOnClickListener", "initUiUnitSystemTextures 1");
		PreparedTextures.loadToAtlas = "ACTION";
		
		Ui.imgCrossHairs= PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_CROSSHAIR,1,null);
		
		
		if (Defines.isL()) Defines.logv("setOnClickListener", "initUiUnitSystemTextures 2");
		Ui.imgHeal= PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_HEAL,1,null);
		if (Defines.isL()) Defines.logv("setOnClickListener", "initUiUnitSystemTextures 3");
		Ui.imgConvert= PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_CONVERT,1,null);
		Ui.imgBuild= PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_BUILD,1,null);
		Ui.imgMend= PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_MEND,1,null);
		// The selection marker is kept as a texture holder rather than a region, looked up through
		// its string texture ID.
		Ui.imgSelection = PreparedTextures.getHolder(PreparedTextures.translateTextureIDString("TEXTURE_HUD_UNIT_SELECTION"));
		if (Defines.isL()) Defines.logv("setOnClickListener", "initUiUnitSystemTextures 4");
		PreparedTextures.loadToAtlas = "OTHERS";
		Ui.imgHUDNextTurn = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_HUD_NEXT_TURN,1,null);
		Ui.imgHUDWaypoint = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_HUD_WAYPOINT,1,null);
		Ui.imgHUDShopCure = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_HUD_SHOP_CURE,1,null);
		Ui.imgHUDShopIncinerate = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_HUD_SHOP_INCINERATE,1,null);
		Ui.imgHUDShopStrengthen = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_HUD_SHOP_STRENGHTEN,1,null);
		Ui.imgHUDShopStuffy = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_HUD_SHOP_STUFFY,1,null);
		Ui.imgHUDShopClone = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_HUD_SHOP_CLONE,1,null);
		Ui.imgHUDShopConvert = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_HUD_SHOP_CONVERT,1,null);
		Ui.imgHUDZoomIn = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_HUD_ZOOM_IN,1,null);
		Ui.imgHUDZoomOut = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_HUD_ZOOM_OUT,1,null);
		if (Defines.isL()) Defines.logv("setOnClickListener", "initUiUnitSystemTextures 6");
		Ui.imgHUDUnitInfo = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_HUD_UNIT_INFO,1,null);
		Ui.imgHUDStandGround = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_HUD_STAND_GROUND,1,null);
		Ui.imgHUDKillUnit = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_HUD_KILL_UNIT,1,null);
		Ui.imgHUDNextHighlight = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_HUD_NEXT_HIGHLIGHT,1,null);
		Ui.imgHUDMessages = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_HUD_MESSAGES,1,null);
		
		// isResourceCacheOk treats this field being null as an unfinished cache, so this
		// assignment is part of that check.
		Ui.hudTextCurrentActionBg= PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_HUD_CURRENT_ACTION,1,null);

		Ui.imgHourGlass = new Ui.TextureHolder(assets, textureMan, Defines.IMG_HOURGLASS, 4);
		Ui.imgHourGlassSave = new Ui.TextureHolder(assets, textureMan, Defines.IMG_HOURGLASS_SAVE, 4);
		Ui.imgHourGlassUpload = new Ui.TextureHolder(assets, textureMan, Defines.IMG_HOURGLASS_UPLOAD, 4);
 
		PreparedTextures.loadToAtlas = "UNITS";
		Ui.imgArrow = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_ARROW,1,null);
		Ui.imgArrowHeal = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_ARROW_HEAL,1,null);
		Ui.imgArrowBurn = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_ARROW_BURN,1,null);
		Ui.imgArrowSword = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_ARROW_SWORD,1,null);
		Ui.imgWayPoint = PreparedTextures.getTiledTextureRegion(context, textureMan, Defines.IMG_WAYPOINT,1,null);
		if (Defines.isL()) Defines.logv("setOnClickListener", "initUiUnitSystemTextures 7");
	}
	
	//######### RESOURCE CACHE REGION ############ 

	public boolean isMapEditMode() { 
		return ui.isMapEditMode();
	}

	public boolean isReadonlyModeEmulateOtherMultiPlayer() { 
		return isReadonlyModePermanent();
	}

	/**
	 * True for every mode except NOT_READOLY.
	 */
	public boolean isReadonlyMode() {
		return readonlyMode == EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN || readonlyMode == EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK || readonlyMode == EReadonlyModes.TEMPORARY_AI;

	}

	/**
	 * True only during an AI turn, when the local player is not waiting on another human.
	 */
	public boolean isReadonlyModeButNotOtherHumanWaiting() {
		return readonlyMode == EReadonlyModes.TEMPORARY_AI;
	}

	public boolean isReadonlyModePermanent() {
		return readonlyMode == EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN || readonlyMode == EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK;
	}

	/**
	 * Covers PERMANENT_OTHER_PLAYER_TURN and TEMPORARY_AI but not the kick-allowed variant.
	 */
	public boolean isReadonlyModeForSkipping() {
		return readonlyMode == EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN || readonlyMode == EReadonlyModes.TEMPORARY_AI;
	}

	/**
	 * Speeds up the camera to five times normal, then picks the permanent mode based on whether
	 * kicking is allowed.
	 */
	public void setReadonlyModePermanent(boolean allowKicking) {		
		cameraVelocityPlayerEmulation(mCamera);
		if (!allowKicking) {
			readonlyMode = EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN;
		} else {
			readonlyMode = EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK;
		}
	}

	/**
	 * Either way the camera returns to normal velocity, including when an AI turn begins.
	 */
	public void setReadonlyModeTemporary(boolean pReadonlyMode) {
		Log.e("ActionListManager", "setReadonlyModeTemporary, needReadonly:" + pReadonlyMode);
		if (pReadonlyMode) {
			readonlyMode = EReadonlyModes.TEMPORARY_AI;
		} else {
			readonlyMode = EReadonlyModes.NOT_READOLY;
		}
		cameraVelocityNormal(mCamera);
	}

	/**
	 * Unregisters the area first so it is never registered twice, which would make it receive each
	 * touch twice.
	 */
	public void sceneRegisterTouchArea(ITouchArea iTouchArea) {
		if (scene.getTouchAreas().contains(iTouchArea)) {
			scene.unregisterTouchArea(iTouchArea);
		}
		scene.registerTouchArea(iTouchArea);
	}

	/**
	 * Runs on the engine's update thread, so the entity is not changed while a frame is being
	 * updated; dispose is skipped when the entity is already disposed.
	 */
	public void detachAnything(final IEntity detachMe) {
	      mEngine.runOnUpdateThread(new Runnable() {
              @Override
              public void run() {
					detachMe.detachSelf();
					detachMe.clearEntityModifiers();
					detachMe.clearUpdateHandlers();
					if (!detachMe.isDisposed()) {
						detachMe.dispose();
					}
              }
      });
	}

	@Override
	public Engine onCreateEngine(EngineOptions pEngineOptions) {
		Engine pEngine = null;
		if (GameForm.staticEngine!=null) {
			if (isResourceCacheOk()) {
				pEngine = super.onCreateEngine(pEngineOptions);
				pEngine.setTextureManager(GameForm.staticEngine.getTextureManager());
				pEngine.setFontManager(GameForm.staticEngine.getFontManager());
				GameForm.staticEngine.setFontManager(null);
				GameForm.staticEngine.setTextureManager(null);
				GameForm.staticEngine.onDestroy();
				pEngine.getTextureManager().onCreate();
				pEngine.getTextureManager().onReload();
				GameForm.staticEngine=pEngine;
			} else {
				Log.e("resourcesLoadSequence", "onCreateEngine.isResourceCache falied -> resourceload sequence");
				resourceCacheDestroy(true);
				pEngine = super.onCreateEngine(pEngineOptions);
				GameForm.staticEngine=pEngine;
				resourcesLoadSequence(this,null);
			}
		} else {
			pEngine = super.onCreateEngine(pEngineOptions);
		}

		// The cast holds because getEngineOptions always builds a SmoothCamera.
		mCamera = (SmoothCamera) pEngine.getCamera();
		handler = new Handler();
		if (Defines.isL()) Defines.logv("setOnClickListener", "ENGINE READY ");
		return pEngine;
	}
	
	
 	/**
 	 * Zero means not yet computed; after the first call it stays at 32/MAP_TILE_PIXELS, e.g. 0.5
 	 * with 64-pixel tiles.
 	 */
 	public static float initialZoom=0;
	public static float getInitialZoomFactor(Activity activity) {
		if (initialZoom==0) {
	        final int LIMIT = 32;
			DisplayMetrics displayMetrics = new DisplayMetrics();
			activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			float f = LIMIT/((float)Defines.MAP_TILE_PIXELS);
			initialZoom = f;
			Log.e("ZOOM", "initial value:"+initialZoom);
		}
		return initialZoom;
	}


	/**
	 * Sets the camera size before building the camera, then fixes the orientation to landscape
	 * with a fill resolution policy and turns sound on.
	 */
	public static EngineOptions getEngineOptions(Activity activity) {
		if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateEngineOptions");
		setCameraSizes(activity);
		final SmoothCamera camera = new SmoothCamera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT, CAMERA_NORMAL_VELOCITY, CAMERA_NORMAL_VELOCITY, 1.0f);
		cameraVelocityNormal(camera);
		final EngineOptions engineOptions = new EngineOptions(true, ScreenOrientation.LANDSCAPE_FIXED, new FillResolutionPolicy(), camera);
		engineOptions.getAudioOptions().setNeedsSound(true);
		return engineOptions;
	}

	/**
	 * Restores the maximum camera velocity to 1000 on both axes.
	 */
	public static void cameraVelocityNormal(SmoothCamera pCamera) {
		pCamera.setMaxVelocity(CAMERA_NORMAL_VELOCITY, CAMERA_NORMAL_VELOCITY);
		Log.e("VELOC", "vel (cameraVelocityNormal):"+CAMERA_NORMAL_VELOCITY);
	}

	/**
	 * 5 × 1000 gives 5000 on both axes, so the camera keeps up while another player's turn is
	 * replayed.
	 */
	public static void cameraVelocityPlayerEmulation(SmoothCamera pCamera) {
		int val = 5*CAMERA_NORMAL_VELOCITY;
		pCamera.setMaxVelocity(val, val);
		Log.e("VELOC", "vel (cameraVelocityPlayerEmulation):"+val);
	}

	@Override
	public EngineOptions onCreateEngineOptions() {
		return getEngineOptions(this);
	}

	/**
	 * Offensive shop items need more than four next-turn presses by the observing player; at four
	 * or fewer a toast is posted to the UI thread and false is returned.
	 */
	boolean canUseOffensiveShopEffects() {
		if (game.turnHandler.currentObservingPlayer.cntNextTurnPresses <= 4) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(GameForm.this, R.string.game_button_item_not_until_few_turns, Toast.LENGTH_SHORT).show();
				}
			});
			return false;
		}
		return true;
	}
	
	/**
	 * Attaches terrain, the map frame, the grid, the score texts and the game layers in that
	 * order, which sets the draw order from bottom to top; then applies the saved zoom and shows
	 * the HUD.
	 */
	private void loadSceneFinalization() {
		scene.attachChild(ui.layerTerrain);
		scene.attachChild(ui.layerTerrainDecor);
		
		// frame around the map
		GuiTools.drawRect(-1, -1, game.mWorldMap.mapSizeColumns*Defines.MAP_TILE_PIXELS+1,game.mWorldMap.mapSizeRows*Defines.MAP_TILE_PIXELS+1, 2, 1, 1, 1, null, scene, getVertexBufferObjectManager());
		loadSceneDrawGrid();

		loadSceneCreateScoreTexts();

		if (!isMapEditMode()) {
			ui.hudImageLabel.updateTexts();
		}
		loadSceneSetupLayers();

		scene.setOnAreaTouchTraversalFrontToBack();
		
		float zoomFactor = getInitialZoomFactor(this);
		// The last saved normalized zoom wins; the computed initial zoom is used only when no
		// preference is stored.
		float zoomFactor2 =Prefs.get(SettingsFragment.PREF_KEY_LAST_NORMALIZED_USER_ZOOM_LEVEL, zoomFactor);
		Log.e("ZOOM", "default: "+zoomFactor+" after:"+zoomFactor2);
		
		gameFormHud.setZoomFactorAndVelocity(zoomFactor2,false);
		hudContent.setVisible(true);

		if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 4sprites");

	}
	/**
	 * Set the bounds for the Camera so that it can maximal display the whole map (with padding)
	 * @param zoomFactor
	 */
	public void setCameraBounds(float zoomFactor) {
		final int zoomedOutMapWidth = game.mWorldMap.mapSizeColumns*Defines.MAP_TILE_PIXELS+1;
		final int zoomedOutMapHeight = game.mWorldMap.mapSizeRows*Defines.MAP_TILE_PIXELS+1;

		final float zoomFactorCorrection = (zoomFactor != 0) ? 1f/zoomFactor : zoomFactor;

		mCamera.setBounds(-CAMERA_WIDTH*zoomFactorCorrection/2-(Defines.MAP_TILE_PIXELS),
				-CAMERA_HEIGHT*zoomFactorCorrection/2-(Defines.MAP_TILE_PIXELS),
				zoomedOutMapWidth+CAMERA_WIDTH*zoomFactorCorrection/2+(Defines.MAP_TILE_PIXELS),
				zoomedOutMapHeight+CAMERA_HEIGHT*zoomFactorCorrection/2+(Defines.MAP_TILE_PIXELS));
		mCamera.setBoundsEnabled(true);
	}

	/**
	 * Later attachments draw on top, so the waypoint layer covers visibility, and highlights cover
	 * units.
	 */
	private void loadSceneSetupLayers() {
		scene.attachChild(ui.layerHighlightShootRange);
		scene.attachChild(ui.layerUnitSelection);
		scene.attachChild(ui.layerCarriers);
		scene.attachChild(ui.layerCarriersThatCanMove);
		scene.attachChild(ui.layerUnits);
		scene.attachChild(ui.layerOverlaps);
		scene.attachChild(ui.layerHighlight);
		scene.attachChild(ui.layerVisibility);
		scene.attachChild(ui.layerWayPoint);

	}

	/**
	 * Creates one score text per non-neutral player, none in modify mode; AndEngine fixes a Text's
	 * character capacity at creation from its initial string, so the long placeholder reserves
	 * room for later scores.
	 */
	private void loadSceneCreateScoreTexts() {
		// player scores
		ui.scoreTexts = new ArrayList<Text>();
		if (!isModifyMode) {
			for (Player player:game.players) {
				if (!player.isNeutral()) {
					Text scoreText = new Text(3, 3, mFontScoreTexts, "............................................................................................................................................................", getVertexBufferObjectManager());
					ui.scoreTexts.add(scoreText);
					scene.attachChild(scoreText);
				}
			}
			// Passing null triggers a refresh that fills the placeholder texts with real scores.
			ui.onScoreChanged(null);
		}
	}

	/**
	 * Draws the inner tile lines only, rows-1 horizontal and columns-1 vertical, e.g. 10 rows give
	 * lines at 1 to 9 tiles down; the outer edges come from the frame. Opacity is 0.1, or 0.5 in
	 * modify mode.
	 */
	private void loadSceneDrawGrid() {
		float alphaValue = 0.1f;
		if (isModifyMode) alphaValue = 0.5f;
		// horizontal grid lines
		for (int i = 0; i < game.mWorldMap.mapSizeRows - 1; i++) {
			final Line line = new Line(0 , ((float) (Defines.MAP_TILE_PIXELS)) * ((float) (i + 1))  , (Defines.MAP_TILE_PIXELS ) * ((float) (game.mWorldMap.mapSizeColumns)) , ((float) (Defines.MAP_TILE_PIXELS)) * ((float) (i + 1)) ,1, getVertexBufferObjectManager());
			line.setColor(0, 0, 0, alphaValue);  
			scene.attachChild(line);
		}

		// vertical grid lines
		for (int i = 0; i < game.mWorldMap.mapSizeColumns - 1; i++) {
			final Line line = new Line(Defines.MAP_TILE_PIXELS * ((float) (i + 1)) , 0, Defines.MAP_TILE_PIXELS* ((float) (i + 1)) ,game.mWorldMap.mapSizeRows*Defines.MAP_TILE_PIXELS ,  1, getVertexBufferObjectManager());
			line.setColor(0, 0, 0, alphaValue); 
			scene.attachChild(line);
		}
		
	}

	/**
	 * Player colors are applied to graphics only when no cached engine exists; progress is added
	 * in steps of 40, 5 and 5 as fonts, graphics, HUD and handlers are set up.
	 */
	private void loadResources(Defines.EColors[] colors) {
		if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 0.93start");
		if (GameForm.staticEngine==null) {
			LoadGraphics.loadAll(this, getTextureManager(), colors, null);
		}
		if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateResources 1");
		ZTSConstantsFiller.init();
		// user data
		Game.cacheLoggedUser(this);
		if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateResources 2");

		// initialize readonly mode
		readonlyMode = EReadonlyModes.NOT_READOLY;

		// Later bitmap region loads through the factory resolve their asset paths under gfx/.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");

		if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateResources 3");

		initFonts();
		if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateResources 4");

		ui.progressBarManager.addProgress(40);
		if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 0.93");
		LoadGraphics.loadAll(this);

		ui.progressBarManager.addProgress(5);
		if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 1");
		gameFormHud.initHudButtonsAndTexts();
		if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 2");
		gameFormHud.initHudButtonMenu();
		if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 3");
		initWaypointAndBuildConfigHandlers();
		if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 4");

		ui.progressBarManager.addProgress(5);

		ui.initGlobalSprites(this);

	}

	/**
	 * The waypoint handler starts in mode NONE; the back key checks it before any other handler.
	 */
	private void initWaypointAndBuildConfigHandlers() {

		waypointModeHandler = new WaypointModeHandler(this);
		waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.NONE, null);
		buildConfirmationHandler = new BuildConfirmationHandler(this);

	}

	/**
	 * The menu font is black on a 1024x512 texture; the score and spot fonts are white on 256x256
	 * textures, normal and bold; each must be loaded before it is used.
	 */
	private void initFonts() {
		mFont = FontFactory.create(this.getFontManager(), this.getTextureManager(), 1024, 512, FileManager.typefaceCreate(this.getAssets(), Defines.FONT_MENU), C_ON_SCREEN_FONT_HEIGHT, 0xFF000000);
        mFont.load();
         
		mFontScoreTexts = FontFactory.create(this.getFontManager(), this.getTextureManager(), 256, 256, Typeface.create(Typeface.DEFAULT, Typeface.NORMAL), C_ON_SCREEN_PLAYERSCORE_FONT_HEIGHT, false, 0xffffffff);
		mFontScoreTexts.load();

		mFontSpotText = FontFactory.create(this.getFontManager(), this.getTextureManager(), 256, 256, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), C_ON_SCREEN_PLAYERSCORE_FONT_HEIGHT, false, 0xffffffff);
		mFontSpotText.load();
	}

	@Override
	protected void onCreateResources() {
		//do not init anything
	}
 
	/**
	 * Builds the helpers and returns the splash scene at once; the real scene is shown by
	 * hideSplashScreen after loadGameContentsAsyncTask finishes.
	 */
	private Scene myOnCreateScene() {
		Game.units.setContext(this);
		if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 0.1");

		adh = new AccountDataHandler(this);
		if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 0.2");
		setGame(new Game());

		if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 0.3");
		ui = new Ui(this);
		gameManager = new GameManager(this);
		gameUtils = new GameUtils(this);
		gameFormHud = new GameFormHud(this);
		layoutManager = new LayoutManager(this);
		
		// The layout definition set is chosen by the app prefix value.
		if (ZTSPacket.cmpString(Defines.APP_PREFIX, "AOS") || ZTSPacket.cmpString(Defines.APP_PREFIX, "AOF")) {
			layoutManager.loadDefinitions();
		} else {
			layoutManager.loadDefinitionsWW2();
		}

		// If the launch check fails, the activity finishes and the splash scene is returned
		// without being built.
		if (launchPrelimH()) {
			if (Defines.isL()) {
				Defines.logv("setOnClickListener", "onCreateScene 0.4");
			}
			if (Defines.DEV_DEBUG)
				mEngine.registerUpdateHandler(new FPSLogger());

			if (Defines.isL())
				Defines.logv("setOnClickListener", "onCreateScene 0.5");
			scene = new Scene();

			if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene 0.6");

			// hudContent stays hidden until loadSceneFinalization, so no HUD appears over the
			// splash.
			hud = new HUD();
			hud.attachChild(hudContent = new Entity());
			hudContent.setVisible(false);
			if (Defines.isL())Defines.logv("setOnClickListener", "onCreateScene 0.7");

			ai = new Ai();

			if (Defines.isL())Defines.logv("setOnClickListener", "onCreateScene 0.8");
			mCamera.setHUD(hud);

			// show gui screen, to have something pretty to show
			createSceneSplash();

			touchManager = new TouchManager(this);
			
			waypointToConfirm=new WaypointToConfirm(this);
			waypointEntry=new WaypointEntry(this);

			if (Defines.isL())Defines.logv("setOnClickListener", "onCreateScene 0.9");
			scene.setOnSceneTouchListener(this);
			if (Defines.isL())Defines.logv("setOnClickListener", "onCreateScene 0.91");
			scene.setOnAreaTouchListener(this);
			if (Defines.isL())Defines.logv("setOnClickListener", "onCreateScene 0.92 " + " + " + gameIDToLoad);
			// Both the pinch and scroll detectors report to touchManager; the scroll starts only
			// after the manager's tolerance distance.
			pinchZoomDetector = new PinchZoomDetector(touchManager);

			pinchZoomDetector.setEnabled(true);
			// scroll detector
			mScrollDetector = new SurfaceScrollDetector(touchManager);
			mScrollDetector.setTriggerScrollMinimumDistance(touchManager.scrollTouchToleranceValue);

			// create progress bar manager and load the game's content
			ui.progressBarManager = new ProgressBarManager(hud, getVertexBufferObjectManager(),this);
			ui.progressBarManager.changePosition(Ui.EPositioning.BOTTOM);

			scene.setCullingEnabled(true);

			ui.progressBarManager.addProgress(5);

			// false requests the full load, including resources and scene finalization.
			loadGameContentsAsyncTask(false);
			if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene ENDED game status:" + game.status);
		} else {
			finish();
		}

		return sceneSplash;
	}

	/**
	 * Reads the account's gemCount field by reflection and refuses to launch when it exceeds
	 * 10000; a missing field or failed access lets the launch go ahead.
	 */
	private boolean launchPrelimH() {
		boolean LAUNCH = true;
		// refuse to launch with an implausibly high gem count
		if (adh != null) {
			AccountDataHandler.AccountData acd = adh.getAccountData();
			if (acd != null) {

				Class aClass = acd.getClass();
				Field myField = null;
				boolean accessible = false;
				try {
					myField = aClass.getDeclaredField("gemCount");
					accessible = true;
				} catch (NoSuchFieldException e) {
					accessible = false;
				}
				if (accessible) {
					myField.setAccessible(true);
					try {
						if ((Integer) myField.get(acd) > 10000) {
							LAUNCH = false;
						}
					} catch (IllegalAccessException e) {
					}

				}
			}
		}
		return LAUNCH;
	}

	/**
	 * Called from the background load; without an engine the activity is finished, otherwise the
	 * prepared game scene replaces the splash.
	 */
	public void hideSplashScreen() {
		if (Defines.isL()) Defines.logv("setOnClickListener", "hideSplashScreen start, game status:" + game.status);
		boolean allOk = true;
		if (getEngine() == null) {
			Defines.loge("setOnClickListener", "hideSplashScreen: missing game engine");
			allOk = false;
			try {
				GameForm.this.finish();
			} catch (final Exception e) {
				Defines.loge("setOnClickListener", "hideSplashScreen: missing game engine exception:" + e.getMessage());
			}
		}
		if (allOk) {
			if (Defines.isL()) Defines.logv("setOnClickListener", "hideSplashScreen II.  showing screen, game status:" + game.status);
			getEngineCustom().setScene(scene);
			if (Defines.isL()) Defines.logv("setOnClickListener", "hideSplashScreen showing screen DONE, game status:" + game.status);

		}

	}

	/**
	 * Back-key recovery: if the engine's update thread is WAITING, the engine is stopped and
	 * started again; returns whether that happened, and false after any exception.
	 */
	private boolean EngineRestartIfUpdateThreadIsWaiting() {
		boolean Called = false;
		try {
			
			Engine.UpdateThread updateThread = EngineGetUpdateThreadByReflection();
			
			Log.v("setOnClickListener",
					"restart engine needed? thread:" + updateThread.getState().toString());

			if (updateThread != null && updateThread.getState() == Thread.State.WAITING) {
				Log.e("setOnClickListener", "Error on loadup - restarting engine...");
				getEngineCustom().stop();
				getEngineCustom().start();
				Called = true;
			}

		} catch (Exception e) {
			Log.e("setOnClickListener",
					"Error on loadup - restarting engine... EXCEPTION:" + e.getMessage()
							+ " :" + Log.getStackTraceString(e));
		}
		return Called;
	}

	/**
	 * Reads the engine's private mUpdateThread field by reflection; returns null if the field
	 * cannot be read.
	 */
	private Engine.UpdateThread EngineGetUpdateThreadByReflection() {
		Field updateThreadField;
		Engine.UpdateThread result = null;

		try {
			updateThreadField = Engine.class.getDeclaredField("mUpdateThread");
			updateThreadField.setAccessible(true);
			Engine.UpdateThread updateThread = (Engine.UpdateThread) updateThreadField.get(getEngineCustom());
			result = updateThread;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Fills the whole camera with the wallpaper chosen by the cosmetic handler.
	 */
	private void createSceneSplash() {
		setCameraSizes(GameForm.this);
		sceneSplash = new Scene();
		final TiledTextureRegion textureRegion = AnyCosmeticHandler.getWallpaperToShow(getTextureManager());
		Sprite s = new Sprite(0,0,CAMERA_WIDTH,CAMERA_HEIGHT,textureRegion, getVertexBufferObjectManager());
		sceneSplash.attachChild(s);
	}

	/**
	 * Takes the real display size, swaps it to landscape, then scales the height to a width of
	 * 480; e.g. 1080x2400 becomes 2400x1080, and 1080*480/2400 gives a height of 216.
	 */
	public static void setCameraSizes(Activity activity) { 
  			DisplayMetrics metrics = new DisplayMetrics();
  				activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

	        CAMERA_WIDTH = metrics.widthPixels;
	        CAMERA_HEIGHT = metrics.heightPixels;
	        
	        // always use landscape orientation
	        if (CAMERA_WIDTH<CAMERA_HEIGHT) {
	        	int val = CAMERA_WIDTH;
	        	CAMERA_WIDTH=CAMERA_HEIGHT;
	        	CAMERA_HEIGHT=val;
	        }


	        int MAGIC_BASE_NUMBER = 480;
	    	int BASE_WIDTH = MAGIC_BASE_NUMBER;

	        // scale the height to a fixed width of 480
	        CAMERA_HEIGHT = Math.round((CAMERA_HEIGHT*MAGIC_BASE_NUMBER)/CAMERA_WIDTH);
	        CAMERA_WIDTH=	BASE_WIDTH;
	}
 

	/**
	 * Calling run() instead of start() executes the load on the current thread, so this returns
	 * only when the load is done.
	 */
	public void loadGameContents(final boolean isPlayerEmulationPeriod) {
		isLoadingGameArea=true;
		final Thread loadingScreen = new Thread(new Runnable() {

			@Override
			public void run() {
				loadGameContentInner(isPlayerEmulationPeriod);
			}
		});
			loadingScreen.setPriority(Thread.MAX_PRIORITY);
		loadingScreen.run();
		
	}

	/**
	 * Runs the load on the shared thread pool and then shows the game scene from that same
	 * background thread.
	 */
	public void loadGameContentsAsyncTask(final boolean isPlayerEmulationPeriod) {
		isLoadingGameArea=true;
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] pParams) {
				loadGameContentInner(isPlayerEmulationPeriod); 
				hideSplashScreen();
				return null;
			} 
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ""); 
	}
	
	/**
	 * Loads the saved game if any, then resources, the game model and scene finalization, then
	 * sounds and pending tasks; in a player-emulation period the resource and scene steps are
	 * skipped because the scene already exists.
	 */
	public void loadGameContentInner(boolean isPlayerEmulationPeriod) {
		final long startTime = System.nanoTime();
		Log.v("LOAD", "loadGameContentInner START");
		PreparedTextures.isLoadingGameAreaCurrently=true;
		// The image cache exists only for the length of this load and is dropped at the end.
		if (PreparedTextures.ptImageCache==null) {
			PreparedTextures.ptImageCache =new PreparedTextures.ImageFixCache();
		}
		final Game gameToLoad = loadGameOrMapInjection(null);
		if (!isPlayerEmulationPeriod) {
			Defines.EColors[] colors = getPlayerColors(gameToLoad);
			if (Defines.isL()) Defines.logv("setOnClickListener", "x1  ");
			loadResources(colors);
		}
		if (Defines.isL()) Defines.logv("setOnClickListener", "x2  ");
		gameManager.loadGame(gameToLoad,isPlayerEmulationPeriod);
		if (Defines.isL()) Defines.logv("setOnClickListener", "x3  ");
		if (!isPlayerEmulationPeriod) {
			loadSceneFinalization();
		}

		if (Defines.isL()) Defines.logv("setOnClickListener", "x3.5  ");

		Sounds.loadPacksOnMapLoad();
		if (Defines.isL()) Defines.logv("setOnClickListener", "x3.6  ");
		if (isMapEditMode()) {
			gameFormHud.addButtonChoosePlayerColor();
		}

		// The messages button is shown only when the game has messages and the button exists.
		if (game.getGameMessages().getMessages().size()>0 && ui.hudButtonMessages!=null) {
			ui.hudButtonMessages.setVisible(true);

		}

		this.game.executeAllPendingTasks();

		ui.progressBarManager.release();
		isLoadingGameArea=false;
		PreparedTextures.isLoadingGameAreaCurrently=false;

		if (Defines.isL()) Defines.logv("setOnClickListener", "x4  ");
		PreparedTextures.ptImageCache =null;
		// Nanoseconds over 1,000,000 give milliseconds, and the integer division by 1000 gives
		// whole seconds, e.g. 2,700,000,000 ns logs 2 s.
		Log.v("LOAD", "loadGameContentInner END - Elapsed: "+((System.nanoTime() - startTime)/1000000)/1000+" s");
	
	}

	/**
	 * One color per player, in player order; null when there is no game.
	 */
	private Defines.EColors[] getPlayerColors(Game game) {
		Defines.EColors[] result=null;
		if (game!=null) {
			//set each of player ccolor
			result= new Defines.EColors[game.players.length];
			int i0=0;
			for (int i=0;i<game.players.length;i++) {  
				result[i0] = game.players[i].getColor();
				i0++;
			}
			
		}
		return result;
	}

	/**
	 * With no ID, returns the argument unchanged; the injection ID reads a fixed JSON file and
	 * adopts the loaded game's ID; any other ID loads from local storage. Failures are only logged
	 * and also return the argument.
	 */
	private Game loadGameOrMapInjection(Game pGame) {
		if (!ZTSPacket.isStrEmpty(gameIDToLoad)) {
			try {
				if (ZTSPacket.cmpString(gameIDToLoad, EXTRA_INJECTION_FILE_NAME)) {
					String gameFile = ZTSPacket.Files.readStringFileFromSD("AOS/game.json");
					if (gameFile != null && !ZTSPacket.isStrEmpty(gameFile)) {
						pGame = LocalSaveManager.getLs(this).loadGameFromJson(gameFile,null);
						gameIDToLoad=pGame.globalGameID;
						if (Defines.isL()) {
							Defines.logv("setOnClickListener", "INJECTED!");
						}
					} else {
						if (Defines.isL()) {
							Log.v("setOnClickListener", "cannot INJECT!");
						}
					}
				} else {
					pGame = LocalSaveManager.getLs(this).loadGameFromPhone(gameIDToLoad,null);
				}
			} catch (Exception e) {
				if (Defines.isL()) {
					Log.v("setOnClickListener", "INJECT or load exception:" + Log.getStackTraceString(e));
				}
			}
		}
		return pGame;
	}
	
	@Override
	protected Scene onCreateScene() {
		String exceptions = "First:";
		if (Defines.isL()) Defines.logv("setOnClickListener", "onCreateScene  ");
		try { 
			if (Defines.DEV_DEBUG) {
				return myOnCreateScene();
			} else {
				try {
					return myOnCreateScene();
				} catch (Exception e2) {
					exceptions = "First:"+Log.getStackTraceString(e2);

					if (Defines.isL()) Log.e("setOnClickListener", "REINITAIALIZING ALL ON CREATESCENE!:"+exceptions);
					Log.e("resourcesLoadSequence", "onCreateScene exception -> resourceload sequence exception(s):"+exceptions);
					// Keeps the current engine as staticEngine, flushes only the textures, reruns
					// the full load sequence, then builds the scene again.
					if (GameForm.staticEngine==null)    GameForm.staticEngine = getEngine();
					resourceCacheDestroy(false);
					resourcesLoadSequence(this,null);
					return myOnCreateScene();
				}  
			}

		} catch (final Exception e) {
 			String allErrors = Log.getStackTraceString(e)+"PREV: "+exceptions;
			if (Defines.isL()) {
				Defines.loge("DEBUX", "exception:"+allErrors);
			}
			if (ZTSPacket.errorReporter!=null) {
				ZTSPacket.errorReporter.sendEmailImmediatelyOnCrash=false;
				ZTSPacket.errorReporter.uncaughtExceptionCreateText(e, "MANUAL EXC HANDLE, First exception: "+exceptions);
			}
			Tools.killApplicationAndRestart();
			
			return scene;
		
		}
	}

	/**
	 * Fires the upgrade event, removes the item from the account, then applies the consumable to
	 * the player.
	 */
	public void consumeShopItemInGame(int shopItemId, Player player, Integer homePlayerId) {
		EventHandler.eventUpgradeEffectUsed(adh,true,player,homePlayerId);
		adh.consumeShopItem(shopItemId);
		player.useUpgradeConsumable();
	}

	/**
	 * Draws each non-zero water or land value as text at its tile on the highlight layer; i is the
	 * row and j the column.
	 */
	public void DEBUG_showTileWaters(boolean isHydroPonic) {
		// prints the water or land values of the tiles onto the highlight layer
		if (isHydroPonic) {
			for (int i=0;i<this.game.mWorldMap.getTileWaters().length;i++) {
				for (int j=0;j<this.game.mWorldMap.getTileWaters()[i].length;j++) {
					if (this.game.mWorldMap.getTileWaters()[i][j]!=0) {
						Text text=new Text(5,5, mFont,String.valueOf(game.mWorldMap.getTileWaters()[i][j]),getVertexBufferObjectManager());
						ui.layerHighlight.attachChild(text);
						text.setPosition(Ui.toScene(j), Ui.toScene(i));
						text.setVisible(true);
					}
				}
			}
		} else {
			for (int i=0;i<this.game.mWorldMap.tileLands.length;i++) {
				for (int j=0;j<this.game.mWorldMap.tileLands[i].length;j++) {
					if (this.game.mWorldMap.tileLands[i][j]!=0) {
						Text text=new Text(5,5, mFont,String.valueOf(game.mWorldMap.tileLands[i][j]),getVertexBufferObjectManager());
						ui.layerHighlight.attachChild(text);
						text.setPosition(Ui.toScene(j), Ui.toScene(i));
						text.setVisible(true);
					}
				}
			}
			
		}

		
	}

	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, ITouchArea pTouchArea, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		return touchManager.onAreaClick(pSceneTouchEvent, pTouchArea);
	}

	@Override
	public boolean onSceneTouchEvent(Scene scene, TouchEvent pSceneTouchEvent) {
		return touchManager.onSceneTouchEvent(pSceneTouchEvent);
	}
	

	/**
	 * The load sequences report progress as string resource IDs; the text overload is for
	 * free-form messages.
	 */
	public interface OnLoadProgressListener {
	    public abstract void onLoadProgress(int id);
	    public abstract void onLoadProgress(String progressMessage);
	}

	public interface OnBuildListener {
		void onBuild(WorldMap.TileLocation location);
	}

	/**
	 * Without a game or turn handler it finishes at once; otherwise it asks for confirmation, or
	 * only warns that a move is needed.
	 */
	public void quitWithQuestions() { 
		if (game==null || game.turnHandler==null) {
			finish();
			return;
		}
		final Player player=game.turnHandler.getCurrentPlayer();
		// Quitting is blocked for a network game when the observing player is the current player,
		// has zero next-turn presses and status 0, and the game is not in permanent readonly mode;
		// admins may always quit.
		final boolean showNextTurnNotSentMessage=(!isReadonlyModePermanent() && game.isNetworkGame && player==game.turnHandler.currentObservingPlayer && player.cntNextTurnPresses==0 && player.getStatus()==0);
		// admins may always quit
		final boolean showCanQuit = AccountFragment.isUserAdmin(this) || !showNextTurnNotSentMessage;
		if (showCanQuit) {
			final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(GameForm.this);
			dialog.txtTitle.setText(R.string.ZTS_Confirmation);
			dialog.txtMsg.setText(R.string.dialog_ask_quit_text); 
			dialog.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saves before finishing and sets the flag, so the onStop that follows skips
					// its own save.
					onStopSaveOrDelete();
					savedAlreadyBeforeClose=true;
					GameForm.this.finish();
					dialog.cancel();
				}
			});
			dialog.show();
		} else {
			final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(GameForm.this);
			dialog.txtTitle.setText(R.string.ZTS_Warning);
			dialog.txtMsg.setText(R.string.dialog_ask_next_before_quit_text);  
			dialog.btCancel.setVisibility(View.GONE);
			dialog.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			dialog.show();
		}
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onKeyDownBackHandling();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {

			gameFormHud.menuButtonClicked();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handled in priority order: leave waypoint mode, cancel a floating build, clear unit
	 * highlights, and only then try recovery and quitting.
	 */
	private void onKeyDownBackHandling() {
		// waypoint sending back key must go first before any other
		if (waypointModeHandler != null && waypointModeHandler.isWayPointMode()) {
			waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.NONE, null);
		} else if (buildConfirmationHandler != null && buildConfirmationHandler.isBuildConfirmationMode) {
			buildConfirmationHandler.cancelFloatingByUser();
		} else if((ui.getHighLight().isHighlightedAnyUnit())){
			ui.highLight.hideHighlight();
			ui.highLightPath.hidePath();
		} else {
			// While waiting for other players, the action-list manager may show its player dialog
			// instead, and quitting goes ahead only if it shows none.
			EngineRestartIfUpdateThreadIsWaiting();
			//if I am just waiting for the other players handling, then get the change to restore dialog is possible by the actionlistmanager
			
			boolean doContinue = true;
			if (getActionListManager().state==ActionListManager.EStates.WAIT_OTHERS) {
				doContinue = !getActionListManager().statusDialogManager.playerDialogTryToShow(getActionListManager());
			}
			
			if (doContinue) { 
				quitWithQuestions();
			}
		}
	}
	
	@Override
	protected void onStart() {
		if (Defines.isL()) Defines.logv("setOnClickListener", "gameform onStart");
		preventServiceRun = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (Defines.isL()) Defines.logv("setOnClickListener", "gamesorm onStop");
		if (saveOnQuit) {
			if (GameForm.this.game!=null && GameForm.this.game.mWorldMap!=null) {
				if (!savedAlreadyBeforeClose) {
					game.executeAllPendingTasks();

					onStopSaveOrDelete();
				}
				savedAlreadyBeforeClose=false;
			}
		}
		preventServiceRun = false;
		super.onStop();
	}

	/**
	 * Synchronized because both the quit dialog and onStop call it. A game is deleted instead of
	 * saved when it is over, its map is known, the map says it is not deletable by the user, and
	 * the editor is not open.
	 */
	public synchronized void onStopSaveOrDelete() {
		final boolean isNet = game.isNetworkGame;
		final boolean shouldDeleteIsNotEditMapMode = !GameForm.isModifyMode && (Maps.getMap(game.mWorldMap.mapName)!=null && game.status == Game.EGameStatus.GAME_OVER && !Maps.getMap(game.mWorldMap.mapName).isGameDeletableByUser());
		// In permanent readonly mode nothing is saved and no toast is shown, but the delete rule
		// still applies.
		if (!isReadonlyModePermanent()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isNet) {
						Toast.makeText(GameForm.this, R.string.game_game_saved_multi, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(GameForm.this, R.string.game_game_saved, Toast.LENGTH_LONG).show();
					}
				}
			});
			if (game!=null && !shouldDeleteIsNotEditMapMode) {
				LocalSaveManager.saveGameSyncedWithOptions(this, LocalSaveManager.ESaveGameOptions.SAVE, null, game, null, false,0);
			}
		}
		if (shouldDeleteIsNotEditMapMode) {
			LocalSaveManager.getLs(this).delGame(game.globalGameID);
		}
	}
	
	@Override
    protected void attachBaseContext(Context newBase) {
		//additionally, will use tools and simply handle locale for our application
        super.attachBaseContext(Tools.constrainConfigurationLocale(newBase));
	}
	
    /**
     * The locale is constrained the same way for configuration contexts and configuration changes
     * as for the base context.
     */
    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        return super.createConfigurationContext(Tools.constrainConfigurationLocale(overrideConfiguration));
    }

 
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(Tools.constrainConfigurationLocale(newConfig));
    }

	/**
	 * Serializable creation parameters; tileTerrain is transient and is lost on serialization, and
	 * spec options are kept without duplicates.
	 */
	public static class MapCreateParam implements Serializable {
		Integer bet;
		Defines.EController difficulty;
		String gameName;
		public ArrayList<Game.EGameSpecOption> gameSpecOptions;
		String mapName;
		int mapSizeColumn;
		int mapSizeRow;
		WorldMap.EMapStartingUnits mapStartingUnits;
		String mapTechs;
		WorldMap.EMapUpgrades mapUpgrades;
		WorldMap.EMapVisibility mapVisibility;
		int maxPop;
		int maxTurnLimit;
		int maxWaitMinutesToTakeTurn;
		WorldMap.EMapTCs numberOfTCs;
		String password;
		MapCreateParamPlayer[] players;
		Integer reliabilityFilter;
		transient WorldMap.Tile[][] tileTerrain;
		boolean isMuliplayerGame = false;
		String gameMode = "";
		boolean isMapDesignDraft = false;
		boolean isMapDesignDraftBeingLaunched = false;

		public void addSpecOption(Game.EGameSpecOption option) {
			if (gameSpecOptions==null) {
				gameSpecOptions = new ArrayList<>();
			}
			if (!gameSpecOptions.contains(option)) {
				gameSpecOptions.add(option);
			}
		}

		public boolean hasSpecOption(Game.EGameSpecOption option) {
			return gameSpecOptions!=null && gameSpecOptions.contains(option);
		}

		/**
		 * A null or zero bet means the game is not a bet game.
		 */
		public boolean isBetGame() {
			return bet!=null && bet>0;
		}
	}

	/**
	 * One player slot for game creation; createdPlayer is transient and is not serialized.
	 */
	public static class MapCreateParamPlayer implements Serializable {
		transient Player createdPlayer;
		String name;
		int team;
		Defines.EController controllerType;
		Defines.EColors color;
		int race;
		String playerGlobalID;
		String playerGcmRegID;

		public MapCreateParamPlayer(String name, int race, int team, Defines.EController controllerType, Defines.EColors color, String playerGlobalID, String playerGcmRegID) {
			this.name = name;
			this.team = team;
			this.controllerType = controllerType;
			this.color = color;
			this.race = race;
			this.playerGlobalID = playerGlobalID;
			this.playerGcmRegID = playerGcmRegID;
		}

		boolean isAiPlayer() {
			return Defines.isControllerAi(controllerType);
		}
	}
	
}
