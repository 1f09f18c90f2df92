/*
 * Holds the game board as parallel grids indexed [row][column]: terrain tiles, units, and derived
 * region-id grids for water and land, in which shore tiles carry a negative id. Query methods
 * answer bounds, adjacency rings, ranges and Manhattan distances, and list units either from a
 * player's cached list or by scanning the grid and recursing into carried units. Mutating methods
 * move, place, transform and delete units, keeping multi-tile units written into every tile they
 * cover. initWorldMap must run before anything else, generateTileWaters and generateTileLands must
 * run before any shore or unloading check, and bulk grid rewrites collapse multi-tile units to
 * their base tile first and expand them again afterwards. Highlight methods write into the
 * path-finding manager's shared tilePath array and cache a copy per unit, keyed by a static id.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.ai.Ai;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.path.PathFindingManager;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainAffectHandlerMethods;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.AuraHandler;
import com.tellevan.strategylibrary.unit.DamageManager;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.InventoryHandler;
import com.tellevan.strategylibrary.unit.Transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

public class WorldMap  {
	/**
	 * Master switch for highlight caching; highlightForUnit also needs the static
	 * enableHighlightCache flag set and the unit's cachedHighlightID to match the static id.
	 */
	static transient final boolean ENABLE_HIGHLIGHT_CACHE = true;

	/**
	 * Negative highlight codes live in the same int grids as movement data; isTargetReached treats
	 * -2, -3 and any positive value as reached, and the builders below write HL_CAN_BUILD and
	 * HL_CAN_CASTSPELL.
	 */
	public static final int HL_CAN_BUILD = -100;
	public static final int HL_CAN_CASTSPELL = -101;
	public static final int HL_STEP_CAN_AND_WAS_STEP = -2;
	public static final int HL_STEP_CAN_AND_WAS_STEP_REUSABLE = -3;
	public static final int HL_STEP_NOT_TESTED = 0;
	
	
	/**
	 * highlightForUnitAddTargetables writes TILE_HIGHLIGHT_MOVE into tiles the unit can shoot at,
	 * so in that grid the value 1 marks an attackable tile.
	 */
	public static final int TILE_HIGHLIGHT_NONE = 0;
	public static final int TILE_HIGHLIGHT_MOVE = 1;
	
	public static final int TILE_HIGHLIGHT_ATTACK = 2;
	
	public enum EMapVisibility {
		FOG,
		TERRAIN,
		REVEALED;
	}
	/**
	 * Raw visibility setting; read it through getMapVisiblity, which ignores this value and
	 * answers REVEALED once the game is over.
	 */
	public EMapVisibility mapVisiblity = EMapVisibility.REVEALED;
	
	/**
	 * Terrain cell with a legacy ETileType and an optional terrainTypeID; most predicates test
	 * only the type, while isWater and the intro colour defer to the Const.terrainTypes table when
	 * the id is positive.
	 */
	public static class Tile {
		ETileType type;
		public Tile(ETileType type, int terrainTypeID) {
			this.type = type;
			this.terrainTypeID = terrainTypeID;
		}
		public boolean isWood() {
			return type==ETileType.WOOD;
		}
		public boolean isHill() {
			// OBSTACLE and ROCK count as hill here, so through isLand they also count as land.
			return type==ETileType.HILL || type==ETileType.OBSTACLE || type == ETileType.ROCK;
		}
		public boolean isClearGround() {
			// PLANET counts as clear ground, while WOOD and every hill type do not.
			return isPlanet() || type==ETileType.CLEARGROUND 
					|| type==ETileType.SNOW 
					|| type==ETileType.ROAD 
					|| type==ETileType.BRIDGE 
					|| type==ETileType.DESERT;
		}

		public boolean isLand() {
			// Water, deep water and the three space types are the only types this never accepts.
			return type==ETileType.CLEARGROUND 
					|| type==ETileType.CLEARGROUND 
					|| type==ETileType.BRIDGE 
					|| type==ETileType.SNOW
					|| type==ETileType.ROAD
					|| type==ETileType.DESERT
					|| isHill() || type == ETileType.WOOD;
		}
		public boolean isWater() {
			// The ternary parses as (isterrainwater || type!=BRIDGE) ? isterrainwater : true, so
			// the table's flag decides, except that a BRIDGE tile always counts as water, as it
			// does in the legacy branch below.
			boolean hasTerrainTypeID = hasTerrainTypeID();
			if (hasTerrainTypeID) {
				boolean isterrainwater = isTerrainWater();
				return isterrainwater || type!=ETileType.BRIDGE?isterrainwater:true;
			} else {
				return type==ETileType.WATER || type==ETileType.DWATER ||  type==ETileType.BRIDGE;
			}
		}
		public boolean isSpace() {
			return type==ETileType.SPACE;
		}
		public boolean isSpaceAsteroid() {
			return type==ETileType.ASTEROID;
		}
		public boolean isPlanet() {
			return type==ETileType.PLANET;
		}
		public boolean isSpaceTerrain() {
			return isPlanet() || isSpaceAsteroid() || isSpace();
		}
		public boolean isSubSpaceTerrain() {
			return isLand() || isWater();
		}
		public boolean hasTerrainTypeID() {
			// An id of 0 or below means no table entry, and callers then fall back to the legacy
			// type.
			return terrainTypeID > 0;
		}
		
		public boolean isTerrainWater() {
			// The table entry is read directly, so isWater calls this only after hasTerrainTypeID
			// has returned true.
			return Const.terrainTypes.get(terrainTypeID).isWater;
		}
		public int getIntroMapColor() {
			// A missing table entry gives colour 0 instead of failing.
			Const.TerrainType tt = Const.terrainTypes.get(terrainTypeID);
			if (tt!=null)
				return tt.introMapColor;
			else
				return 0;
		}
		
		public int terrainTypeID;
	}
	/**
	 * Unit to place on a tile when the game starts; generateIntroImage colours such a tile grey
	 * for player 0 and with entry starterUnitPlayer-1 of the player colour list otherwise.
	 */
	public static class TileStarterUnit {
		public TileStarterUnit(int starterUnitType,	int starterUnitPlayer) {
			this.starterUnitType = starterUnitType;
			this.starterUnitPlayer = starterUnitPlayer;
		}
		int starterUnitType;
		/** 0=neutral , 1=player#1 ... etc.*/
		int starterUnitPlayer;
	}
	/**
	 * Both grids are mapSizeRows by mapSizeColumns; a multi-tile unit is stored in every cell it
	 * covers while expanded and only in its base cell while singular.
	 */
	private Tile[][] tileTerrain;
	private Unit[][] tileUnits;
	public int mapSizeRows;
	public int mapSizeColumns;
	public transient Ai ai;
	public String mapName;
	public transient Game game;
	/** units placed on the map when the game starts */
	transient TileStarterUnit[][] tileStarterUnits;
	transient ArrayList<Maps.StarterPlayer> starterPlayers;
	public transient Context context;
	/**
	 * Land-region ids from generateTileLands: 0 for non-land, a positive id inside a region, and
	 * the negated id on a land tile that touches a tile of another kind.
	 */
	public transient int[][] tileLands;
	/**
	 * Lake ids from generateTileWaters, using the same sign rule as tileLands; isTileWaterShore
	 * and generateFactoryWaterAffinity read it.
	 */
	private  transient int[][] tileWaters;
	public transient PathFindingManager pathFindingManager;
	public transient TurnHandler turnHandler;
	/**
	 * Cleared by highlightRemove and carried over cell by cell by resizeMap.
	 */
	transient int[][] tileHighlights;
	public transient AuraHandler auras;

	
	public transient IMapUiConnector mapUiConnector;
	/**
	 * Row/column pair; instances from getTileLocation are cached and shared between callers, so
	 * changing their fields would change every holder's copy.
	 */
	public static class TileLocation {
		public int row;
		public int column;
		
		public String toString() {
			return "tl:"+row+"/"+column;
		}
		public String logMe() {
			return "tl:"+row+"/"+column;
		}
		public TileLocation(int row,int column) {
			this.row=row;
			this.column=column;
		}
		/**
		 * Manhattan distance: (2,3) to (5,1) gives 3 + 2 = 5.
		 */
		public int getDistance(TileLocation other) {
			return Math.abs(row-other.row)+Math.abs(column-other.column);
		}
	
	}
	/**
	 * Cache for getTileLocation keyed by Terrain.getMixedFromRowCol with the current column count;
	 * resizeMap sets it to null because the keys depend on that count.
	 */
	transient SparseArrayToGson<TileLocation> tileLocations = new SparseArrayToGson<TileLocation>();
	
	
    public enum ETileType {
        WATER,DWATER,
        WOOD,
        HILL,
        CLEARGROUND,
		DESERT,
        SNOW,
		ROAD,
		BRIDGE,
        SPACE,
        ASTEROID,
        PLANET, ROCK,
		OBSTACLE
    }
	/**
	 * Sets the size before initWorldMap, which allocates empty grids of that size because it
	 * receives null arrays; the water and land grids are not built here.
	 */
	public WorldMap(Context context, Game g, IMapUiConnector mapUiConnector, Ai aiGroup, String mapname, int sr, int sc, EMapVisibility mapvis) {
		this.mapVisiblity = mapvis;
		this.context = context;
		mapName = mapname;
		mapSizeRows = sr;
		mapSizeColumns = sc;
		game = g;
		initWorldMap(context, g, mapUiConnector, aiGroup,null, null);

	}


	public boolean isRevealedMap() {
		return getMapVisiblity() == EMapVisibility.REVEALED;
	}


	/**
	 * Game over forces REVEALED whatever the stored setting is.
	 */
	public EMapVisibility getMapVisiblity() {
		if (game!=null && game.status == Game.EGameStatus.GAME_OVER)
			return EMapVisibility.REVEALED;
		else
			return mapVisiblity;
	}
	/**
	 * A null tiles or units argument is replaced by an empty grid of mapSizeRows by
	 * mapSizeColumns, so the size fields must already be set. AuraHandler and PathFindingManager
	 * are built last, after the grids exist, and both receive this map.
	 */
	public void initWorldMap(Context context, Game g, IMapUiConnector mapUiConnector, Ai aiGroup, Tile[][] tiles, Unit[][] tileUnits) {
		initWorldMapReferences(context, g, mapUiConnector, aiGroup);
		setTileTerrain(tiles);
		if (getTileTerrain() == null) {
			setTileTerrain(new Tile[mapSizeRows][mapSizeColumns]);
		}
		setTileUnits(tileUnits);
		if (getTileUnits() == null) {
			setTileUnits(new Unit[mapSizeRows][mapSizeColumns]);
		}
		auras = new AuraHandler(this);
		pathFindingManager = new PathFindingManager(this);
	}
	/**
	 * These fields are transient, so they are empty after a map is read back from serialized form;
	 * this re-links them and leaves the grids untouched.
	 */
	public void initWorldMapReferences(Context context, Game g, IMapUiConnector mapUiConnector, Ai aiGroup) {
		this.context = context;
		this.mapUiConnector = mapUiConnector;
		this.ai = aiGroup;
		game = g;
	}
	
	
	/**
	 * && binds tighter than ||: a town-centre factory standing by the shore counts as water here
	 * and as land in isLandLike, so coastal town centres join both a lake and a land region.
	 */
	public boolean isWaterLike(int row, int column) {
		Unit unit = getTileUnits()[row][column];
		Tile tileType = getTileTerrain()[row][column];
		return unit!=null && unit.isTC() && unit.isFactoryByTheShore(this) || tileType.isWater();
	}
	public boolean isLandLike(int row, int column) {
		Unit unit = getTileUnits()[row][column];
		Tile tileType = getTileTerrain()[row][column];
		return unit!=null && unit.isTC() && unit.isFactoryByTheShore(this) || tileType.isLand();
	}
	/**
	 * Row-major scan: every unlabelled water-like tile seeds a flood fill with the next id,
	 * starting at 1, so lakes are numbered in the order their first tile is met.
	 */
	public void generateTileWaters() {
		setTileWaters(new int[mapSizeRows][mapSizeColumns]);
		int lakeid = 1;
		for (int row=0;row<getTileUnits().length;row++) {
			for (int column=0;column<getTileUnits()[row].length;column++) {
				if (getTileWaters()[row][column] == 0 && isWaterLike(row, column)) {
					generateTileWatersFloodfill(lakeid, row, column, true);
					lakeid++;
				}
			}
		}
		
	}

	/**
	 * Integer percentage of water tiles, truncated: 37 of 100 gives 37, 1 of 3 gives 33. Every
	 * cell must hold a tile, and row 0 supplies the width.
	 */
	public static float calcWaterPercent(Tile[][] terrain) {
		int watery = 0;
		for (int row=0;row< terrain.length;row++) {
			for (int column=0;column< terrain[row].length;column++) {
				if (terrain[row][column].isWater())
					watery++;
			}
		}
		return watery * 100 / (terrain.length * terrain[0].length);
	}

	/**
	 * Builds a visibility grid for the static overload: the logged player's own grid, or with no
	 * logged player a uniform grid for non-revealed maps; a revealed map passes null, which draws
	 * everything.
	 */
	public Drawable generateIntroImage(Game game) {
		if (game == null)
			game = mapUiConnector.getGame();

		Player p = game.getLoggedPlayer();
		int[][] visibles=null;
		if (p!=null) {
			// The player gets this game's map assigned before its visibility grid is read.
			if (p.map == null)
				p.map = game.mWorldMap;
			 visibles = p.getTileVisible();
		} else {
			if (!game.mWorldMap.isRevealedMap()) {
				// TERRAIN gives -1, which the static overload draws as terrain without units; FOG
				// gives 0, which it draws black.
				int def = game.mWorldMap.getMapVisiblity()==EMapVisibility.TERRAIN?-1:game.mWorldMap.getMapVisiblity()==EMapVisibility.FOG?0:0;
				visibles = new int[game.mWorldMap.mapSizeRows][game.mWorldMap.mapSizeColumns];
				for(int i=0;i<visibles.length;i++) {
					Arrays.fill(visibles[i], def);
				}
			}
		}
		return generateIntroImage(getTileTerrain(), getTileUnits(), null, visibles, mapSizeRows, mapSizeColumns);
	}
	/**
	 * Draws one pixel per tile, x = column and y = row. Null tiles are red and tiles with
	 * visibility 0 black; otherwise the terrain colour is used, replaced by the table colour when
	 * one exists, and on tiles with visibility exactly 1 by the colour of a visible unit's owner
	 * and then of a starter unit. Anti-aliasing and filtering are off so neighbouring tile colours
	 * do not blend.
	 */
	public static Drawable generateIntroImage(Tile[][] terrain, Unit[][] units, TileStarterUnit[][] tilesStarterUnits, int[][] tilesVisible, int mapsizeRows, int mapSizeColumns) {
		Bitmap bitmap;
		// API 26 and later take the overload with an explicit hasAlpha flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			bitmap = Bitmap.createBitmap(mapSizeColumns, mapsizeRows, Bitmap.Config.ARGB_8888, true);
		} else {
			bitmap = Bitmap.createBitmap(mapSizeColumns, mapsizeRows, Bitmap.Config.ARGB_8888);
		}
		bitmap.setDensity(0);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(false);
		paint.setFilterBitmap(false);
		for (int row=0;row< terrain.length;row++) {
			for (int column=0;column< terrain[row].length;column++) {
				int color;
				Tile tile = terrain[row][column];

				if (tile!=null) {
					Unit unit = null;
					if (units!=null)
						unit = units[row][column];
					// Stealth units are dropped before colouring, so their owner's colour never
					// shows.
					if (unit!=null && unit.isStealthUnit())
						unit = null;

					TileStarterUnit tsu = null;
					if (tilesStarterUnits!=null)
						tsu = tilesStarterUnits[row][column];
					// With no visibility grid every tile counts as fully visible.
					int visible = 1;
					if (tilesVisible!=null)
						visible = tilesVisible[row][column];

					color = Color.BLACK;
					if (visible!=0) {
						if (tile.isClearGround()) {
							if (tile.type ==  ETileType.DESERT) {
								color = Color.rgb(193, 173, 59);
							} else if (tile.type ==  ETileType.SNOW) {
								color = Color.rgb(240, 240, 240);
							} else if (tile.type == ETileType.ROAD) {
								color = Color.rgb(174, 155, 117);
							} else if (tile.type == ETileType.BRIDGE) {
								color = Color.rgb(174, 155, 117);
							} else
								color = Color.rgb(115, 143, 44);
						} else if (tile.isWater()) {
							color = Color.rgb(92, 142, 177);
						} else if (tile.isHill()) {
							color = Color.rgb(128, 128, 128);
						} else if (tile.isWood()) {
							color = Color.rgb(57, 106, 24);
						}
						// A table colour wins over the legacy type colour chosen above.
						if (tile.terrainTypeID > 0) {
							Const.TerrainType tt = Const.terrainTypes.get(tile.terrainTypeID);
							if (tt!=null) {
								color = tt.introMapColor;
							}
						}
						// Only value 1 shows units; the starter unit is applied last and wins. For
						// starterUnitPlayer 2 the colour comes from index 1 of
						// Defines.getPlayerColors(false).
						if (visible==1) {
							if (unit!=null && unit.getPlayer()!=null && unit.getPlayer().getColor() != null) {
								color = unit.getPlayer().isNeutral()?Defines.getIntNeutralGreyColor():Defines.getIntColor(unit.getPlayer().getColor() );
							}
							if (tsu!=null && tsu.starterUnitPlayer >= 0) {
								color = tsu.starterUnitPlayer == 0?Defines.getIntNeutralGreyColor():Defines.getIntColor(Defines.getPlayerColors(false)[tsu.starterUnitPlayer-1]);
							}
						}
					}
				} else {
					color = (Color.RED);
				}
				paint.setColor(color);
				canvas.drawPoint(column,row,paint);
			}
		}
		return new BitmapDrawable(ZTSApplication.getContext().getResources(),bitmap);
	}

	/**
	 * Same scan as generateTileWaters, but for land-like tiles and written into tileLands through
	 * the shared flood fill with watering false.
	 */
	public void generateTileLands() {
		tileLands = new int[mapSizeRows][mapSizeColumns];
		int landid = 1;
		for (int row=0;row<getTileUnits().length;row++) {
			for (int column=0;column<getTileUnits()[row].length;column++) {
				if (tileLands[row][column] == 0 && isLandLike(row, column)) {
					generateTileWatersFloodfill(landid, row, column, false);
					landid++;
				}
			}
		}
		
	}
	/**
	 * Breadth-first flood fill from (row, column) that writes lakeid into tileWaters, or into
	 * tileLands when watering is false. Each queue entry remembers the tile it came from; reaching
	 * a tile of the other kind negates that predecessor to mark it as shore, and Math.abs keeps
	 * repeated marking stable. Example: lake 3 whose tile (4,5) borders land at (4,6) leaves (4,5)
	 * at -3. The target grid must already be allocated. Always returns true.
	 */
	public boolean generateTileWatersFloodfill(int lakeid,int row,int column,boolean watering) {
		Queue<MasterDetailTiles> q = new LinkedList<MasterDetailTiles>();
		q.add(new MasterDetailTiles(null,getTileLocation(row,column)));
		while (!q.isEmpty()) {
			MasterDetailTiles mdt = q.remove();
			TileLocation tl = mdt.tile;
			// Neighbours outside the map or on null terrain are dropped without marking shore, so
			// the map edge never makes a shore.
			if (!isTileInMap(tl.row,tl.column)) continue;
			boolean iswater = isWaterLike(tl.row, tl.column);
			if (!watering) 
				iswater = isLandLike(tl.row, tl.column);
			int[][] myWaters = getTileWaters();
			if (!watering) 
				myWaters = tileLands;
			// A same-kind tile that already has a label, positive or negative, is neither
			// relabelled nor expanded, so each tile enters the region once.
			if (iswater && myWaters[tl.row][tl.column] == 0) {
				myWaters[tl.row][tl.column] = lakeid;
				q.add(new MasterDetailTiles(tl,getTileLocation(tl.row,tl.column-1)));
				q.add(new MasterDetailTiles(tl,getTileLocation(tl.row,tl.column+1)));
				q.add(new MasterDetailTiles(tl,getTileLocation(tl.row-1,tl.column)));
				q.add(new MasterDetailTiles(tl,getTileLocation(tl.row+1,tl.column)));
			} else if (!iswater) {
				// the previous tile borders a different area, so it is marked as shore
				if (mdt.ancTile != null)
					myWaters[mdt.ancTile.row][mdt.ancTile.column] = Math.abs(myWaters[mdt.ancTile.row][mdt.ancTile.column]) * -1;
			}
		}
		return true;
	}
	/**
	 * for each TC on water, counts the TCs sharing its lake (or lying close to it) and stores the percentage
	 */
	public void generateFactoryWaterAffinity() {
		// For each factory town centre standing on a labelled water tile (sign ignored), counts
		// the town centres whose base tile lies in the same lake, or which have a tile of that
		// lake within MAP_TC_LAKE_VINCINITY of their nearest own tile. Matching centres go into
		// infoCommonLakeTCs and the share into infoFactoryAffinityToWaterUnits. generateTileWaters
		// must have run first. A factory spread over several cells is processed once per cell.
		for (int row=0;row<getTileUnits().length;row++) {
			for (int column=0;column<getTileUnits()[row].length;column++) {
				Unit factory = getTileUnits()[row][column];
				int lakeid = getTileWaters()[row][column];
				if (lakeid != 0 && factory!=null && factory.isFactory() && factory.isTC()) {
					factory.infoCommonLakeTCs = Collections.synchronizedSet(new HashSet<Unit>());
					lakeid = Math.abs(lakeid);
					int siscore = 0;
					int allanalyzed = 0;
					for (Unit u : getAllPlayerUnits(null,LIST_TC)) {
						if (Math.abs(getTileWaters()[u.getSafeRow()][u.getSafeCol()]) == lakeid) {
							siscore++;
							factory.infoCommonLakeTCs.add(u);
						} else { // let's search in more vicinity
							int startrow = u.getSafeRow() - Defines.MAP_TC_LAKE_VINCINITY;
							int endrow = u.getSafeRow() + Defines.MAP_TC_LAKE_VINCINITY;
							int startcol = u.getSafeCol() - Defines.MAP_TC_LAKE_VINCINITY;
							int endcol = u.getSafeCol() + Defines.MAP_TC_LAKE_VINCINITY;
							// The search window grows upward by unitSizeRow-1 rows and rightward
							// by unitSizeCol-1 columns, the same widening the range scans below
							// use for multi-tile units.
							if (!u.isSingleTiled()) {
								startrow -= u.unitSizeRow-1;
								endcol += u.unitSizeCol-1;
							}
							// The labelled break stops at the first matching tile, so each town
							// centre adds at most one to siscore.
							vicinity:
							for (int i=startrow;i<=endrow;i++) {
								for (int j=startcol;j<=endcol;j++) {
									if (isTileInMap(i,j) && Math.abs(getTileWaters()[i][j]) == lakeid && getTileDistance(u,i, j) <= Defines.MAP_TC_LAKE_VINCINITY ) {
										siscore++;
										factory.infoCommonLakeTCs.add(u);
										break vicinity;
									}
								}
							}
						}
						allanalyzed ++;
					}
					// Integer division runs before Math.round: 3 of 4 gives 75, and 2 of 3 gives
					// 66.
					factory.infoFactoryAffinityToWaterUnits = Math.round(siscore * 100 / allanalyzed);
				}
				
			}
		}
	}
	
	/**
	 * sets the units, raises the game's id sequence above the largest unit id, and gives ids to units without one
	 */
	public void setTileUnitsSafely(Unit[][] tiles) {
		// Sets the grid and then raises game.idSequence above the largest unit id before any
		// id-less unit is given one through idNextval.
		setTileUnits(tiles);
		int maxid = 0;
		ArrayList<Unit> palist = getAllPlayerUnits(null,LIST_ALL);
		for (Unit u : palist) {
			if (u.getId()>maxid)
				maxid = u.getId();
		}
		// The pre-increment compares against largest id + 1: with 41 as the largest, a sequence
		// below 42 becomes 42. No change when no unit has an id.
		if (maxid > 0 && game.idSequence < ++maxid)
			game.idSequence = maxid;
		for (Unit u : palist) {
			if (u.getId()==0)
				u.setId(game.idNextval() );
		}

	}
	/** removes the mega unit from all of its tiles except its base tile */
	public void generateMegaUnitToSingular(Unit mega) {
		// Clears every covered cell except the base cell, whatever it holds; single-tiled and
		// carried units are left alone, and tiles at -1 are skipped.
		if (!mega.isSingleTiled() && !mega.isCarriedCurrently()) {
			  for (TileLocation tl : mega.getUnitTiles()) {
				if (tl.row == mega.getSafeRow() && tl.column == mega.getSafeCol())
					continue;
				if (tl.row==-1 || tl.column==-1)
					continue;
				getTileUnits()[tl.row][tl.column]= null;
			}
		}
	}
	public void generateMegaUnitToExpanded(Unit me){
		// Writes the unit into each covered cell other than its base. Before each write,
		// beforeStepOnTile with a null stepper removes a steppable or stealth unit standing there.
		// A tile at -1 throws with the full tile list, which generateMegaUnitsToExpanded catches.
		if (!me.isSingleTiled() && !me.isCarriedCurrently()) {
			TileLocation[] tiles = me.getUnitTiles();
			for (TileLocation tl : tiles) {
				if (tl.row == me.getSafeRow() && tl.column == me.getSafeCol())
					continue;
				if (tl.row==-1 || tl.column==-1) {
					String out = "";
					for (TileLocation t:tiles)
						out += t.toString()+",";
					throw new RuntimeException("generateMegaUnitToExpanded: mega unit has -1/-1 in its tiles:"+Unit.logMeSafe(me)+" tiles:"+out);
				}
				// remove the steppable unit from the tile
				beforeStepOnTile(null, tl);
				getTileUnits()[tl.row][tl.column] = me;
			}
		}
	}
	/**
	 * Collapses every unit on the map, including carried ones, which generateMegaUnitToSingular
	 * skips.
	 */
	public void generateMegaUnitsToSingular() {
		for (Unit u : getAllPlayerUnits(null,LIST_ALL)) {
			generateMegaUnitToSingular(u);
		}
	}
	/**
	 * A unit whose expansion fails is wiped from every grid cell that holds it and the loop goes
	 * on; it stays in its player's lists.
	 */
	public void generateMegaUnitsToExpanded() {
		for (Unit u : getAllPlayerUnits(null,LIST_ALL)) {
			try {
				generateMegaUnitToExpanded(u);
            } catch (Exception e) {
                if (Defines.isL()) Defines.logv("setOnBuildableCl", "expand error : " + Log.getStackTraceString(e));
				for (int row = 0; row < getTileUnits().length; row++) {
					for (int column = 0; column < getTileUnits()[row].length; column++) {
						if (getTileUnits()[row][column] == u) {
							getTileUnits()[row][column] = null;
						}
					}
				}
				continue;
            }

        }
	}
	
	/**
	 * Filters for getAllPlayerUnitsSubNeedUnit; a value not listed here filters out every unit.
	 */
	public transient final static int LIST_ALL = 0;
	public transient final static int LIST_UNITS = 1;
	public transient final static int LIST_TC= 2;
	public transient final static int LIST_FACTORY= 3;
	public transient final static int LIST_POP_UNITS= 4;
	/**
	 * Returns the unit when it passes the filter and null otherwise; LIST_ALL passes everything.
	 */
	public static Unit getAllPlayerUnitsSubNeedUnit(Unit u,int listConstanst) {
		switch (listConstanst) {
		case LIST_ALL:
			break;
		case LIST_UNITS:
			if (u.isTC()) u = null;
			break;				
		case LIST_TC:
			if (!u.isTC()) u = null;
			break;
		case LIST_FACTORY:
			if (!u.isFactory()) u = null;
			break;
		case LIST_POP_UNITS:
			if (!u.isUnitPopConsuming()) u = null;
			break;
		default:
			u = null;
		}
		return u;
	}

	/**
	 * The unit on the tile when p owns it, followed by the carried units nested in it that p also
	 * owns; empty otherwise.
	 */
	public ArrayList<Unit> getUnitsAt(Player p, int row, int column){
		ArrayList<Unit> l = new ArrayList<>();
		Unit u = this.getTileUnit(row, column);
		if (u != null && u.getPlayer() == p){
			l.add(u);
			this.getAllPlayerUnitsSubCarrierFetch(l, 0, u, 0, p, new ArrayList<>() );
		}
		return l;
	}
	/**
	 * Depth-first walk through the carried units, adding each unit that passes the filter and the
	 * owner check and returning the running count. The descent into a unit's cargo happens only
	 * when that unit passes the filter, even if it fails the owner check. The contains check is
	 * skipped only when both carrier and cargo are single-tiled; a multi-tile carrier is visited
	 * once per covered cell, so its cargo would otherwise be added again each time.
	 */
	public int getAllPlayerUnitsSubCarrierFetch(ArrayList<Unit> palist,int iter,Unit u,int listConstanst,Player p, ArrayList<EGetUnitsExtras> extras) {
		if (u.isCarryingCurrently()) {
			for (Unit z : u.getCarriedUnitsForReading()) {
				Unit zz = getAllPlayerUnitsSubNeedUnit(z, listConstanst);
				if (zz!=null && (zz.isSingleTiled() && u.isSingleTiled() || !palist.contains(zz))) {
				
					if (this.getAllPlayerUnitsIsPlayerOk(p, extras, zz)) {
						palist.add(zz);
						iter++;
					}
					iter = getAllPlayerUnitsSubCarrierFetch(palist, iter, zz,listConstanst,p,extras);
				}
			}
		} 
		return iter;
	}
	public ArrayList<Unit> getAllPlayerUnits(Player p,int listConstanst,EUnitListOrderBy order) {
		return getAllPlayerUnits(p,listConstanst,false,order);
	}
	public ArrayList<Unit> getAllPlayerUnits(Player p,int listConstanst) {
		return getAllPlayerUnits(p,listConstanst,false,EUnitListOrderBy.DEFAULT);
	}
	/**
	 * withally true asks the slow path to accept allied units too.
	 */
	public ArrayList<Unit> getAllPlayerUnits(Player p,int listConstanst,boolean withally,EUnitListOrderBy order) {
		ArrayList<EGetUnitsExtras> extras = null;
		if (withally) {
			extras = new ArrayList<>();
			extras.add(EGetUnitsExtras.WITH_ALL_ALLIES);
		}
		return getAllPlayerUnits(p,listConstanst,order,extras);
	}

	/**
	 * The fast path needs a non-null player, no extras and an up-to-date player list; a null
	 * player always scans the grid and returns the units of every player.
	 */
	public ArrayList<Unit> getAllPlayerUnits(Player p,int listConstanst,EUnitListOrderBy order,ArrayList<EGetUnitsExtras> extras) {
		if (extras!=null && extras.size() > 0 || p == null || !p.isUnitListUpToDate())
			return getAllPlayerUnitsSlowWay(p, listConstanst, order, extras);
		else
			return getAllPlayerUnitsFastWay(p, listConstanst, order);
	}

	/**
	 * Copies the player's cached list, so callers can change the result; the order is the cached
	 * order unless waypoint ordering is asked for.
	 */
	private ArrayList<Unit> getAllPlayerUnitsFastWay(Player p, int listConstanst, EUnitListOrderBy order) {
		ArrayList<Unit> res = new ArrayList<>( p.getUnitList(listConstanst) );
		if (order == EUnitListOrderBy.WAYPOINT_ORIENTED)
			Collections.sort(res, new ComparatorEUnitListOrderByWaypointOriented());
		return res;
	}

	/**
	 * Row-major grid scan. Single-tiled units are added without the contains check, while
	 * multi-tile units, found once per covered cell, are added only once. Carried units are
	 * collected after their carrier. Sorting, if asked for, happens last.
	 */
	private ArrayList<Unit> getAllPlayerUnitsSlowWay(Player p, int listConstanst, EUnitListOrderBy order,ArrayList<EGetUnitsExtras> extras) {
		int iter = 0;
		if (extras==null) extras = new ArrayList<>();
		ArrayList<Unit> palist = new ArrayList<Unit>();
		if (Defines.isL()) {
			Defines.loge("getAllPlayerUnits Slow","STARTING");
		}
		for (int row=0;row<getTileUnits().length;row++) {
			for (int column=0;column<getTileUnits()[row].length;column++) {
				Unit u = getTileUnits()[row][column];
				// The repair runs before the owner and filter checks, so units that are filtered
				// out still get their coordinates fixed.
				if (u!=null && extras.contains(EGetUnitsExtras.AUTO_FIX_INCONSISTENT_UNITS)) {
					getAllPlayerUnitsFixInconsistency(row, column, u);
				}
				if (u!=null) {
					if (getAllPlayerUnitsIsPlayerOk(p, extras, u)) {
						Unit needed = getAllPlayerUnitsSubNeedUnit(u, listConstanst);
						if (needed!=null && (needed.isSingleTiled() || !palist.contains(needed))) {
							palist.add(needed);
							iter++;
						}
					}
					iter = getAllPlayerUnitsSubCarrierFetch(palist, iter, u,listConstanst,p,extras);
				}
			}
		}
		if (Defines.isL()) {
			Defines.loge("getAllPlayerUnitsSlow","ENDING");
		}
		if (order == EUnitListOrderBy.WAYPOINT_ORIENTED)
			Collections.sort(palist, new ComparatorEUnitListOrderByWaypointOriented());
		return palist;
	}

	/**
	 * A null player accepts everything; otherwise own units, allies under WITH_ALL_ALLIES, animals
	 * under WITH_ANIMALS and reanimatable units under WITH_CORPSES pass. extras must be non-null,
	 * which the slow path ensures.
	 */
	private boolean getAllPlayerUnitsIsPlayerOk(Player p, ArrayList<EGetUnitsExtras> extras, Unit u) {
		if (p != null && u.getPlayer() != p && !(extras.contains(EGetUnitsExtras.WITH_ALL_ALLIES) && u.getPlayer().isAlly(p) ) ){
			if (extras.contains(EGetUnitsExtras.WITH_ANIMALS) && u.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_ANIMAL)) {
				return true;
			} else if (extras.contains(EGetUnitsExtras.WITH_CORPSES) && u.hasSpecUnitAction(Unit.ESpecUnitAction.IS_REANIMATABLE))  {
				return true;
			} else
				return false;
		}
		return true;
	}

	/**
	 * A unit at -1, or a single-tiled unit whose stored position differs from its cell, takes the
	 * cell's coordinates; multi-tile units with a valid position are left as they are, since they
	 * sit in several cells.
	 */
	private void getAllPlayerUnitsFixInconsistency(int row, int column, Unit u) {
		if (u.getSafeRow()==-1 || u.getSafeCol() == -1) {
			if (Defines.isL()) Defines.loge("getAllPlayerUnits","AUTOFIXING unit from -1 !!!: "+u.name());
			u.setRowColumn(row, column);
		}
		if (u.isSingleTiled() && (u.getSafeRow() != row || u.getSafeCol() != column) ) {
			if (Defines.isL()) Defines.loge("getAllPlayerUnits","AUTOFIXING unit from differing value!!!: "+u.name());
			u.setRowColumn(row, column);
		}
	}

	/**
	 * legendary unit types are searched regardless of player
	 * @param utype unit type to find on map
	 * @param p player to search unit for - null if make no difference
	 **/
	public Unit getUniqueOrLegendaryUnitOnMap(int utype, Player p){
		// Legendary types are searched across all players by passing a null player.
		return getFirstUnitOnMap(utype, Unit.hasSpecUnitAction(utype, Unit.ESpecUnitAction.IS_LEGENDARY)?null:p, true);
	}

	public Unit getFirstUnitOnMap(int utype,Player p,boolean countUnderConstruction) {
		return getFirstUnitOnMap(utype, p, countUnderConstruction, LIST_UNITS);
	}
	/**
	 * Returns the first match in list order, skipping units under construction unless
	 * countUnderConstruction is set; null when none.
	 */
	public Unit getFirstUnitOnMap(int utype,Player p,boolean countUnderConstruction, int listUnits) {
		for (Unit u:getAllPlayerUnits(p,listUnits)) {
			if (u.type == utype) {
				if (countUnderConstruction || !u.isUnderConstruction)
					return u;
			}
		}
		return null;
	}
	/**
	 * Returns null, not an empty list, when no idle factory of p is found; a factory covering
	 * several cells is added once per cell, since there is no duplicate check.
	 */
	public ArrayList<Unit> getAllAssignableFactories(Player p) {
		ArrayList<Unit> palist = null;
		for (int row=0;row<getTileUnits().length;row++) {
			for (int column=0;column<getTileUnits()[row].length;column++) {
				Unit u = getTileUnits()[row][column];
				if (u!=null && u.isFactory() && u.getPlayer() == p && u.currentlyBuilding==null) {
					if (palist==null) {
						palist = new ArrayList<Unit>();
					}
					palist.add(u);
				}
			}
		}
		return palist;
	}

	/**
	 * Linear search; a null dataSource means every unit on the map, carried ones included. Null
	 * when the id is absent.
	 */
	public Unit getUnitByID(int unitid,ArrayList<Unit> dataSource) {
		if (dataSource==null) {
			dataSource = getAllPlayerUnits(null,LIST_ALL);
		}
		if (dataSource!=null) {
			for (Unit u : dataSource) {
				if (u.getId() == unitid) return u;
			}
		}
		return null;
	}

	/**
	 * Checks units on the grid first and falls back to the full list, which also covers carried
	 * units, only when none qualifies.
	 */
	public boolean isPlayerHasActiveUnits(Player p) {
		boolean res = false;
		for (int row=0;row<getTileUnits().length;row++) {
			for (int column=0;column<getTileUnits()[row].length;column++) {
				Unit u = getTileUnits()[row][column];
				if (u!=null && u.getPlayer() == p && !u.isPassiveUnitForVictory()) {
					res = true;
					break;
				}
			}
			if (res) break;
		}
		if (!res) {
			for (Unit u : getAllPlayerUnits(p,LIST_ALL)) {
				if (u!=null && !u.isPassiveUnitForVictory()) {
					res = true;
					break;
				}
			}
		}
		return res;
	}
	/**
	 * Iterates a copy because matching units are removed from the carrier's list inside the loop.
	 * A matching unit goes with all its cargo; only non-matching carriers are searched deeper.
	 * Only carrier lists change, not player lists or the UI.
	 */
	public void deleteUnitTypeFromMapSub(int unittype,Unit mainUnit) {
		ArrayList<Unit> cus = mainUnit.getCarriedUnits();
		ArrayList<Unit> cuscopy = new ArrayList<Unit>();
		for (Unit cucus:cus) {
			cuscopy.add(cucus);
		}
		for (Unit zz : cuscopy) {
			if (zz.type == unittype) {
				cus.remove(zz);
			} else if (zz.canCarry() && zz.isCarryingCurrently()) 
				deleteUnitTypeFromMapSub(unittype, zz);
		}
	}
	/**
	 * Nulls every cell holding the type, so a multi-tile unit is cleared from each covered cell as
	 * the scan reaches it.
	 */
	public void deleteUnitTypeFromMap(int unittype){
		for (int row=0;row<getTileUnits().length;row++) {
			for (int column=0;column<getTileUnits()[row].length;column++) {
				Unit u = getTileUnits()[row][column];
				if (u!=null) {
					if (u.type==unittype) {
						getTileUnits()[row][column] = null;
					} else if (u.canCarry() && u.isCarryingCurrently()) {
						this.deleteUnitTypeFromMapSub(unittype, u);
					}
				}
					
			}
		}
	}
	/**
	 * also checks that the terrain tile isn't null
	 */
	public boolean isTileInMap(int row, int column) {
		// A cell with null terrain, such as one left by resizeMap outside the old map, counts as
		// off the map.
		if (!isTileInMapNoTileCheck(row, column)) return false;
		else 
			return getTileTerrain()[row][column] != null; 
	}
	public boolean isTileInMapNoTileCheck(TileLocation tl) {
		return isTileInMapNoTileCheck(tl.row, tl.column);		
	}
	/**
	 * Bounds only: valid rows are 0 to mapSizeRows-1 and valid columns 0 to mapSizeColumns-1.
	 */
	public boolean isTileInMapNoTileCheck(int row, int column) {
		if (column < 0 || row < 0 || column > mapSizeColumns - 1|| row > mapSizeRows-1)
			return false;
		return true;
	}
	

	/**
	 * Neighbour tiles come from the unit's own map reference, not this; a null owner accepts units
	 * of any player.
	 */
	public ArrayList<Unit> getValidAdjacentUnits(Unit u,Player owner) {
		ArrayList<TileLocation> list = u.map.getValidAdjacentTiles(u);
		ArrayList<Unit> res = new ArrayList<Unit>();
		for (TileLocation tl:list) {
			Unit B = u.map.getTileUnit(tl);
			if (B!=null) {
				if (owner == null || B.getPlayer() == owner)
					res.add(B);
			}
		}
		return res;
	}
	/**
	 * Orthogonal ring at distance 1 around every tile the unit covers, corners excluded.
	 */
	public ArrayList<TileLocation> getValidAdjacentTiles(Unit u) {
		return getValidAdjacentTiles(u.getUnitTiles(),1,false,false);
	}
	public Unit getTileUnit(TileLocation tl) {
		return getTileUnit(tl.row, tl.column);
	}
	/**
	 * Returns null for cells off the map or on null terrain instead of indexing the grid.
	 */
	public Unit getTileUnit(int row, int column) {
		Unit pass = null;
		if (isTileInMap(row, column))
			pass = getTileUnits()[row][column];

		return pass;
	}
	/**
	 * Matches by row and column, skipping null slots, so uncached TileLocation objects still
	 * match.
	 */
	public static boolean isTileInArray(TileLocation[] arr,TileLocation tl) {
		boolean res = false;
		for (int i=0;i<arr.length;i++) {
			if (arr[i] != null && arr[i].row == tl.row && arr[i].column == tl.column) {
				res = true;
				break;
			}
		}
		return res;
	}
	/**
	 * The answer depends only on EffectManager finding at least one candidate for the effect's
	 * specCostNr; utype is not read.
	 */
	public boolean hasValidSacrificableUnitForMe(Unit caster, Const.EffectDef castedEffectDef, ENearbyUnitType utype) {
		return EffectManager.getValidSacrificables(this, caster, castedEffectDef, castedEffectDef.specCostNr).size() > 0;
	}
	public enum ENearbyUnitType {
		CORPSE,UNIT
	}

	/**
	 * returns an empty list if fewer than limit matching units are adjacent
	 */
	public ArrayList<Unit> getValidSacrificableUnitsForMe(Unit caster, ENearbyUnitType utype, Collection<Integer> unitTypes, int limit) {
		// Scans the ring around the caster with corners included and stops as soon as limit units
		// are found; fewer than limit empties the list. Example: limit 2 with one suitable
		// neighbour returns an empty list. The ring's tiles are all on the map, so the grid is
		// indexed directly.
		ArrayList<Unit> res = new ArrayList<Unit>();
		if (caster == null) return res;

		ArrayList<TileLocation> list = getValidAdjacentTiles(caster.getUnitTiles(),1,true, false);
		for (TileLocation tl:list) {
			Unit B = getTileUnits()[tl.row][tl.column];
			if (B!=null) {
				if (utype == ENearbyUnitType.UNIT) {
					if (isUnitGoodForSacrifice(caster, B, unitTypes))
						res.add(B);
				} else if (utype == ENearbyUnitType.CORPSE ) {
					if (B.hasSpecUnitAction(Unit.ESpecUnitAction.IS_REANIMATABLE) && (unitTypes==null || unitTypes.contains(B.type)))
						res.add(B);
				}
			}
			if (limit <=res.size())
				break;
		}
		if (res.size() < limit) res.clear();
		return res;
	}
	/**
	 * A sacrifice must belong to the caster's player, be finished, not be a factory, and match
	 * unitTypes when a list is given.
	 */
	public static boolean isUnitGoodForSacrifice(Unit caster, Unit B,Collection<Integer> unitTypes) {
		return B.getPlayer() == caster.getPlayer() && !B.isUnderConstruction && !B.isFactory() 
				&& (unitTypes==null || unitTypes.contains(B.type));
	}

	/**
	 * Only the orthogonal neighbours of the unit's base tile are tried; the first unit under
	 * construction that u can mend there is returned, otherwise null.
	 */
	public Unit getValidAdjacentMendableConstruction(Unit u) {
		Unit baseUnit = null;
		for (TileLocation tl:getValidAdjacentTiles(u.getSafeRow(),u.getSafeCol())) {
			Unit B = tileUnits[tl.row][tl.column];
			if (B!=null && B.isUnderConstruction && u.canMendToTile(this, tl.row, tl.column)) {
				baseUnit = B;
				break;
			}
		}
		return baseUnit;
	}
	/**
	 * tiles within the distance measured from the closest tile of the unit
	 * @param unit
	 * @param distance maximum range from the unit
	 * @return
	 */
	public ArrayList<TileLocation> getTilesInRange(Unit unit, int distance) {
		// Scans a bounding box, widened for multi-tile units, and keeps the cells whose Manhattan
		// distance to the unit's nearest tile is at most distance. Example: a single tile at (5,5)
		// with distance 1 gives the tile itself and its four orthogonal neighbours.
		ArrayList<TileLocation> res = new ArrayList<>();
		int startrow = unit.getSafeRow()-distance;
		int startcolumn = unit.getSafeCol()-distance;
		int endrow = unit.getSafeRow()+distance;
		int endcolumn = unit.getSafeCol()+distance;
		if (!unit.isSingleTiled()) {
			startrow = unit.getSafeRow()-distance-(unit.unitSizeRow-1);
			startcolumn = unit.getSafeCol()-distance;
			endrow = unit.getSafeRow()+distance;
			endcolumn = unit.getSafeCol()+distance +(unit.unitSizeCol-1);
		}
		for (int i = startrow; i<=endrow; i++) {
			for (int j = startcolumn; j<=endcolumn; j++) {
				if (isTileInMap(i, j)) {
					//get all the tiles by distance
					TileLocation tl = unit.getTileClosestUnitTileHandleMegaBuilding(i,j);
					int d = getTileDistance(i,j,tl.row,tl.column);
					if (d<=distance) {
						res.add(getTileLocation(i, j));
					}
				}
			}
		}
		return res;
	}
	/**
	 * Distance-1 orthogonal ring around a single tile.
	 */
	public ArrayList<TileLocation> getValidAdjacentTiles(TileLocation ta) {
		TileLocation[] m = new TileLocation[1];
		m[0] = ta;
		return getValidAdjacentTiles(m,1,false,false);
	}
	public ArrayList<TileLocation> getValidAdjacentTiles(int row,int column) {
		return getValidAdjacentTiles(getTileLocation(row, column));
	}
	/**
	 * With tileOnly, an occupied tile counts only when its unit can carry and lets carried units
	 * mend from it.
	 */
	private boolean isTileInMapAndYouCanBuildFromThere(int row, int column,boolean tileOnly) {
		if (!isTileInMap(row, column)) return false;
		if (tileOnly) {
			Unit unit = getTileUnits()[row][column];
			if (unit!=null && (!unit.canCarry() || !unit.canCarriedUnitsMendFromMe()))
				return false;
		}
		return true;
	}
	/**
	 * Returns a list of tiles within a circular area around a central tile (tile),
	 * spiraling outward from the center.
	 *
	 * @param tile the central tile of the area
	 * @param distance the range or maximum distance from the center tile
	 * @return a list of tiles forming a spiral pattern around the central tile within the specified radius
	 */
	public ArrayList<WorldMap.TileLocation> getTilesAroundInCircleSpiral(WorldMap.TileLocation tile, int distance) {
		// Walks square rings r = 0..radius around the centre along the top, right, bottom and left
		// edges, keeping cells inside the map whose squared Euclidean distance is at most radius².
		// Example: radius 1 yields the centre, then up, right, down and left; the four diagonals
		// fail because 2 > 1. Only bounds are checked, so cells with null terrain can appear.
		int centerRow = tile.row;
		int centerCol = tile.column;
		int radius = distance;

		ArrayList<WorldMap.TileLocation> tilesInSpiral = new ArrayList<>();
		Set<String> visitedTiles = new HashSet<>();

		for (int r = 0; r <= radius; r++) {
			// Top edge
			for (int col = centerCol-r; col <= centerCol+r; col++) {
				int row = centerRow -r;
				getTilesAdd(row, col, centerRow, centerCol, radius, visitedTiles, tilesInSpiral);
			}

			// Right edge
			for (int row = centerRow -r +1; row <= centerRow +r; row++) {
				int col = centerCol +r;
				getTilesAdd(row, col, centerRow, centerCol, radius, visitedTiles, tilesInSpiral);
			}

			// Bottom edge
			for (int col = centerCol +r -1; col >= centerCol -r; col--) {
				int row = centerRow +r;
				getTilesAdd(row, col, centerRow, centerCol, radius, visitedTiles, tilesInSpiral);
			}

			// Left edge
			for (int row = centerRow +r -1; row > centerRow -r; row--) {
				int col = centerCol -r;
				getTilesAdd(row, col, centerRow, centerCol, radius, visitedTiles, tilesInSpiral);
			}
		}

		return tilesInSpiral;
	}
	private void getTilesAdd(int row, int col, int centerRow, int centerCol, int radius, Set<String> visitedTiles,
							 ArrayList<WorldMap.TileLocation> tilesInSpiral) {
		if (isWithinCircleBounds(row, col, centerRow, centerCol, radius) && !visitedTiles.contains(row + "," + col)) {
			tilesInSpiral.add(getTileLocation(row, col));
			visitedTiles.add(row + "," + col);
		}
	}

	/**
	 * Checks bounds first, then compares squared distances so no square root is needed.
	 */
	private boolean isWithinCircleBounds(int row, int col, int centerRow, int centerCol, int radius) {
		if (row >= 0 && row < mapSizeRows && col >= 0 && col < mapSizeColumns) {
			int distance = (row - centerRow) * (row - centerRow) + (col - centerCol) * (col - centerCol);
			return distance <= radius * radius;
		}
		return false;
	}
	/**
	 * Centre is the integer midpoint; the radius is the sum of the row and column half-extents,
	 * which is at least the Euclidean distance to every corner. Example: rows 2..6 and columns
	 * 0..4 give centre (4,2) and radius 4, and corner (2,0) has 4 + 4 = 8 ≤ 16. Cells outside the
	 * rectangle are then dropped, so rowa ≤ rowb and cola ≤ colb are required.
	 */
	public ArrayList<TileLocation> getTilesInSpiral(int rowa, int cola, int rowb, int colb) {
		int row = (rowa + rowb) / 2;
		int col = (cola + colb) / 2;
		int radius = Math.max(Math.abs(row - rowa), Math.abs(row - rowb)) + Math.max(Math.abs(col - cola), Math.abs(col - colb));
		TileLocation tl = getTileLocation(row, col);
		ArrayList<TileLocation> spiraltmp = getTilesAroundInCircleSpiral(tl, radius);
		ArrayList<WorldMap.TileLocation> spiral = new ArrayList<>();
		for (WorldMap.TileLocation tmptl : spiraltmp){
			int rowt = tmptl.row;
			int colt = tmptl.column;
			if (rowt>= rowa && rowt<= rowb && colt>= cola && colt<= colb)
				spiral.add(tmptl);
		}
		return spiral;
	}
	/**
	 * Fixed slots going clockwise from the top-left: 0 TL, 1 T, 2 TR, 3 R, 4 BR, 5 B, 6 BL, 7 L;
	 * slots off the map stay null.
	 */
	public TileLocation[] getValidAdjacentTiles8(int row,int column){
		TileLocation[] t = new TileLocation[8];
		if ( isTileInMapNoTileCheck(row-1, column-1))
			t[0] = getTileLocation(row-1, column-1);
		if ( isTileInMapNoTileCheck(row-1, column))
			t[1] = getTileLocation(row-1, column);
		if ( isTileInMapNoTileCheck(row-1, column+1))
			t[2] = getTileLocation(row-1, column+1);
		if ( isTileInMapNoTileCheck(row, column+1))
			t[3] = getTileLocation(row, column+1);
		if ( isTileInMapNoTileCheck(row+1,column+1))
			t[4] = getTileLocation(row+1, column+1);
		if ( isTileInMapNoTileCheck(row+1, column))
			t[5] = getTileLocation(row+1, column);
		if ( isTileInMapNoTileCheck(row+1, column-1))
			t[6] = getTileLocation(row+1, column-1);
		if ( isTileInMapNoTileCheck(row, column-1))
			t[7] = getTileLocation(row, column-1);
		return t;
	}
	/**
	 * Even slots of getValidAdjacentTiles8 are the diagonal corners.
	 */
	public static boolean isCornerInValidAdjacentTiles8(int num) {
		return num % 2==0;
	}
	
	
	/**
	 * Takes the bounding box of the given tiles and walks rings 1..distancemax around it, top,
	 * right, bottom, left, letting shouldAddTile decide each cell; the result comes back in that
	 * ring order.
	 */
	public ArrayList<TileLocation> getValidAdjacentTiles(TileLocation[] tiles, int distancemax, boolean corners, boolean onlyTile) {
		ArrayList<TileLocation> z = new ArrayList<TileLocation>();

		int rstart = Integer.MAX_VALUE;
		int rend = Integer.MIN_VALUE;
		int cstart = Integer.MAX_VALUE;
		int cend =  Integer.MIN_VALUE;
		for (TileLocation t:tiles) {
			rstart = Math.min(rstart, t.row);
			rend = Math.max(rend, t.row);
			cstart = Math.min(cstart, t.column);
			cend = Math.max(cend, t.column);
		}
		TileSearchContext context = new TileSearchContext(rstart, rend, cstart, cend, distancemax, corners, onlyTile);
		for (int i = 1; i <= context.distance; i++) {
			// Top edge
			for (int col = context.minCol - i; col <= context.maxCol + i; col++) {
				int row = context.minRow - i;
				if (shouldAddTile(row, col, i, context)) {
					z.add(getTileLocation(row, col));
				}
			}

			// Right edge
			for (int row = context.minRow - i + 1; row <= context.maxRow + i; row++) {
				int col = context.maxCol + i;
				if (shouldAddTile(row, col, i, context)) {
					z.add(getTileLocation(row, col));
				}
			}

			// Bottom edge
			for (int col = context.maxCol + i - 1; col >= context.minCol - i; col--) {
				int row = context.maxRow + i;
				if (shouldAddTile(row, col, i, context)) {
					z.add(getTileLocation(row, col));
				}
			}

			// Left edge
			for (int row = context.maxRow + i - 1; row > context.minRow - i; row--) {
				int col = context.minCol - i;
				if (shouldAddTile(row, col, i, context)) {
					z.add(getTileLocation(row, col));
				}
			}
		}

		return z;
	}

	/**
	 * rx and cx are the row and column gaps to the box, zero inside its span. A cell is kept when
	 * rx + cx ≤ distance, which gives a diamond; a diagonal corner with rx = cx = 1 is kept only
	 * at distance 1 with corners requested. Example for tile (5,5) at distance 1: (4,5) is kept,
	 * while (4,4) has a gap of 2 and needs corners. At distance 2 the corner flag changes nothing.
	 */
	private boolean shouldAddTile(int row, int col, int i, TileSearchContext context) {
		int rx = Math.min(Math.abs(row - context.minRow), Math.abs(row - context.maxRow));
		int cx = Math.min(Math.abs(col - context.minCol), Math.abs(col - context.maxCol));
		if (row < context.maxRow && row > context.minRow) {
			rx = 0;
		}
		if (col < context.maxCol && col > context.minCol) {
			cx = 0;
		}

		if (context.distance == 1 && context.includeCorners && rx == 1 && cx == 1) {
			return isTileInMapAndYouCanBuildFromThere(row, col, context.onlyTilesWillLetYouMendFrom);
		} else if (rx + cx <= context.distance) {
			return isTileInMapAndYouCanBuildFromThere(row, col, context.onlyTilesWillLetYouMendFrom);
		}

		return false;
	}

	/**
	 * Bundles the box and options for one getValidAdjacentTiles call; all fields are final.
	 */
	public class TileSearchContext {
		public final int minRow;
		public final int maxRow;
		public final int minCol;
		public final int maxCol;
		public final int distance;
		public final boolean includeCorners;
		public final boolean onlyTilesWillLetYouMendFrom;

		public TileSearchContext(int minRow, int maxRow, int minCol, int maxCol, int distance, boolean includeCorners, boolean onlyTilesWillLetYouMendFrom) {
			this.minRow = minRow;
			this.maxRow = maxRow;
			this.minCol = minCol;
			this.maxCol = maxCol;
			this.distance = distance;
			this.includeCorners = includeCorners;
			this.onlyTilesWillLetYouMendFrom = onlyTilesWillLetYouMendFrom;
		}
	}
	/**
	 * Builds a new Random each call; an empty list makes nextInt(0) throw
	 * IllegalArgumentException.
	 */
	public static TileLocation getRandomTileLocation(ArrayList<TileLocation> tiles) {
		return tiles.get(new Random().nextInt(tiles.size()));
	}	
	/**
	 * A null newsize becomes the count of non-null entries; entries are then copied by position up
	 * to newsize.
	 */
	public static TileLocation[] arrayTrim(TileLocation[] a,Integer newsize) {
		if (newsize==null) {
			newsize = 0;
			for (TileLocation z : a  ) {
				if (z!=null) {
					newsize += 1;
				}
			}
		}
		TileLocation[] res = new TileLocation[newsize];
		int iter = 0;
		for (TileLocation z : a  ) {
			if (iter < newsize) {
				res[iter] = z;
			}
			iter++;
		}
		return res;
	}
	enum EBuildTarget {
		LAND,SPACE,WATER
	}
	/**
	 * Places the type's sample at basePoint so initUnitTiles yields its footprint; every footprint
	 * tile must lie on the map.
	 */
	public boolean getBuildIsPossibleWithBasepointOnlyIsInMapCheck(int utype, TileLocation basePoint) {
		Unit z = UnitSamples.getSample(utype);
		if (!z.isSingleTiled()) {
			z.setRowColumn(basePoint.row, basePoint.column);
			z.initUnitTiles();
			TileLocation[] tiletodo =  z.getUnitTiles();
			for (TileLocation zz:tiletodo) {
				if (!isTileInMap(zz.row, zz.column)) return false;
			}
		} else {
			if (!isTileInMap(basePoint.row, basePoint.column)) return false;
		}
		return true;
	}
	/**
	 * gets list of basepoints of a megaunit, where building is possible
	 * @param utype
	 * @param basepoint
	 * @param onlyFirst
	 * @return
	 */
	public ArrayList<TileLocation> getBuildBasepoints(int utype, TileLocation basepoint, boolean onlyFirst) {
		// A single-tiled type returns the given point unchecked. A multi-tile type tries base
		// points shifted down by 0..unitSizeRow-1 rows and left by 0..unitSizeCol-1 columns, rows
		// outermost. Example for a 2x2 type at (5,5): (5,5), (5,4), (6,5), (6,4).
		Unit unitsample = UnitSamples.getSample(utype);
		ArrayList<TileLocation> basepoints = new ArrayList<>();
		if (unitsample.isSingleTiled()) {
			basepoints.add(basepoint);
		} else {				
			for (int rows = 0;rows<unitsample.unitSizeRow; rows++){
				for (int cols = 0;cols<unitsample.unitSizeCol; cols++){
					TileLocation bp = getTileLocation(basepoint.row+rows, basepoint.column-cols);
					if (getBuildIsPossibleWithBasepoint(utype, bp)) {
						basepoints.add(bp);
						if (onlyFirst)
							return basepoints;
					}
				}
			}
		}
		return basepoints;
	}

	/**
	 * Collections.sort is stable, so tiles at equal distance keep their input order; lists with
	 * fewer than two entries come back as the same instance.
	 */
	public ArrayList<WorldMap.TileLocation> getOrderedTileLocations(int row, int column, ArrayList<TileLocation> tls) {
		if (tls.size() < 2)
			return tls;
		ArrayList<TileLocationDistance> lst = new ArrayList<>();
		for (TileLocation tltmp : tls) {
			lst.add(new TileLocationDistance(tltmp, getTileDistance(row, column, tltmp)));
		}

		Collections.sort(lst, new TileLocationComparator());
		ArrayList<TileLocation> res = new ArrayList<>();
		for (TileLocationDistance res2 : lst){
			res.add(res2.tl);
		}
		return res;
	}

	/**
	 * Strict comparison means the first footprint tile wins a tie.
	 */
	public TileLocation getTileClosestUnitTile(Unit carrier,int row,int column) {
		TileLocation tl = null;
		if (carrier.isSingleTiled()) {
			tl = getTileLocation(carrier.getSafeRow(), carrier.getSafeCol());
		} else {
			TileLocation[] all = carrier.getUnitTiles();
			int minimalDistance = Integer.MAX_VALUE;
			for (int i=0;i<all.length;i++) {
				int dist = getTileDistance(all[i].row, all[i].column, row, column);
				if (minimalDistance > dist ) {
					tl = all[i];
					minimalDistance = dist;
				}
			}
		}
		return tl;
	}
	/**
	 * Strict comparison from 0 means the first farthest tile wins a tie.
	 */
	public TileLocation getTileFarestUnitTile(Unit carrier,int row,int column) {
		TileLocation tl = null;
		if (carrier.isSingleTiled()) {
			tl = getTileLocation(carrier.getSafeRow(), carrier.getSafeCol());
		} else {
			TileLocation[] all = carrier.getUnitTiles();
			int largestDistance = 0;
			for (int i=0;i<all.length;i++) {
				int dist = getTileDistance(all[i].row, all[i].column, row, column);
				if (largestDistance < dist ) {
					tl = all[i];
					largestDistance = dist;
				}
			}
		}
		return tl;
	}

	public static int getTileDistance(int rowA,int columnA,TileLocation tlT) {
		return WorldMap.getTileDistance(rowA, columnA, tlT.row, tlT.column);
	}
	public static int getTileDistance(int rowA,int columnA,int rowB,int columnB) {
		return Math.abs(rowA-rowB)+Math.abs(columnA-columnB);
	}
	public static int getTileDistance(TileLocation tlA,int rowB,int columnB) {
		return WorldMap.getTileDistance(tlA.row, tlA.column, rowB, columnB);
	}

	/**
	 * Any non-negative row with a column inside the width is cached and shared. Negative
	 * coordinates or a column past the width get a fresh, uncached object, so compare locations by
	 * row and column, not by identity.
	 */
	public TileLocation getTileLocation(int row, int column) {
		TileLocation tl;
		if (row>=0 && column >=0 && column < mapSizeColumns) {
			int rc = Terrain.getMixedFromRowCol(row, column, mapSizeColumns);
			// Rebuilt on demand after resizeMap clears the cache.
			if (tileLocations == null) tileLocations = new SparseArrayToGson<>();
			tl = tileLocations.get(rc);
			if (tl == null) {
				tl = new TileLocation(row, column);
				tileLocations.put(rc, tl);
			}
		} else
			tl = new TileLocation(row, column);

		return tl;
	}
	public static int getTileDistance(TileLocation tlA,TileLocation tlT) {
		return WorldMap.getTileDistance(tlA, tlT.row, tlT.column);
	}
	public static int getTileDistance(Unit unit,TileLocation tlT) {
		return WorldMap.getTileDistance(unit, tlT.row, tlT.column);
	}
	/**
	 * For a multi-tile unit the distance is measured from its nearest covered tile.
	 */
	public static int getTileDistance(Unit unit,int row,int column) {
		if (unit.isSingleTiled()) {
			return WorldMap.getTileDistance(unit.getSafeRow(), unit.getSafeCol(), row, column);
		} else {
			TileLocation[] allA = unit.getUnitTiles();
			int minimalDistance = Integer.MAX_VALUE;
			for (int i=0;i<allA.length;i++) {
				int dist = getTileDistance(allA[i].row, allA[i].column, row, column);
				if (minimalDistance > dist ) {
					minimalDistance = dist;
				}
			}
			return minimalDistance;
		}
	}
	/**
	 * A carried unit is measured from its carrier, recursively; otherwise the result is the
	 * smallest distance between any tile of a and any tile of b.
	 */
	public static int getUnitDistance(Unit a, Unit b) {
		if (a.isCarriedCurrently()) return getUnitDistance(a.carriedBy,b);
		if (a.isSingleTiled() && b.isSingleTiled()) {
			return Math.abs(a.getSafeRow()-b.getSafeRow())+Math.abs(a.getSafeCol()-b.getSafeCol());
		} else {
			TileLocation[] all = b.getUnitTiles();
			int minimalDistance = Integer.MAX_VALUE;
			for (int i=0;i<all.length;i++) {
				int dist = getTileDistance(a, all[i].row, all[i].column);
				if (minimalDistance > dist ) {
					minimalDistance = dist;
				}
			}
			return minimalDistance;
		}
	}
	public class TileLocationDistance {
		TileLocation tl;
		int distance;
		public TileLocationDistance(TileLocation tmp, int distance) {
			tl = tmp;
			this.distance = distance;
		}

	}
	public class TileLocationComparator implements Comparator<TileLocationDistance> {

		@Override
		public int compare(TileLocationDistance lhs, TileLocationDistance rhs) {
			// Subtraction is enough here since tile distances are small and non-negative.
			return lhs.distance - rhs.distance;
		}
	}
	/**
	 * Passed on to the UI's death animation in deleteUnit.
	 */
	public static class CausingUnitInfoPack {
		int causingUnitType;
		/**
		 * @param causingUnitType type of the unit causing the death
		 */
		public CausingUnitInfoPack(int causingUnitType) {
			this.causingUnitType = causingUnitType;
		}
	}

	public boolean getBuildIsPossibleWithBasepoint(int utype,TileLocation basePoint) {
		Unit z = UnitSamples.getSample(utype);
		// Only a canStepOnTile result of 2 allows building.
		return z.canStepOnTile(this, basePoint.row, basePoint.column,true,false) == 2;
	}
	public boolean getBuildOrSpawnIsPossibleWithBasepoint(int utype,TileLocation basePoint) {
		Unit z = UnitSamples.getSample(utype);
		// An occupied base point needs the occupant to accept the sample as cargo; a free one
		// accepts step results 2 or 3.
		Unit u = getTileUnit(basePoint);
		if (u != null) {
			return u.canCarryMe(z, true) != null;
		} else {
			int buildHere = z.canStepOnTile(this, basePoint.row, basePoint.column,true,false);
			return buildHere == 2 || buildHere == 3;
		}
	}
	public boolean isTileSteppableByBuildableNoOccupacyCheck(TileLocation tl,int buildingUnitId) {
		Unit unit = UnitSamples.getSample(buildingUnitId);
		return unit.canStepOnTile(this,tl.row,tl.column,0,null,false,true,false) == 2;
	}
	public boolean isTileSteppableByBuildable(int row,int column,int buildingUnitId) {
		Unit unit = UnitSamples.getSample(buildingUnitId);
		return unit.canStepOnTile(this,row,column,0, false ,true,false) == 2;
	}
	public boolean isTileEmpty(int row,int column) {
		// A null cell or a steppable occupant counts as empty; there is no bounds check, so
		// callers pass cells on the map.
		if (getTileUnits()[row][column]==null || getTileUnits()[row][column].hasSpecUnitAction(Unit.ESpecUnitAction.IS_STEPPABLE)) return true;
		else return false;
	}
	public boolean isTileEmpty(TileLocation tl) {
		return isTileEmpty(tl.row, tl.column);
	}

	
	public boolean isTileBuildableOnLand(int row, int column) {
		// Each check requires the cell on the map, the matching terrain and isTileEmpty.
		return isTileInMap(row, column) && getTileTerrain()[row][column].isClearGround() && isTileEmpty(row, column);
	}
	public boolean isTileBuildableOnForest(int row, int column) {
		return isTileInMap(row, column) && getTileTerrain()[row][column].isWood() && isTileEmpty(row, column);
	}
	public boolean isTileBuildableOnSpace(int row, int column) {
		return isTileInMap(row, column) && getTileTerrain()[row][column].isSpace() && isTileEmpty(row, column);
	}
	public boolean isTileBuildableOnWater(int row, int column) {
		return isTileInMap(row, column) && getTileTerrain()[row][column].isWater() && isTileEmpty(row, column);
	}
	public boolean isTileLandShore(int row, int column) {
		// Needs generateTileLands first; shore tiles hold a negative id.
		return tileLands[row][column]<0;
	}
	public boolean isTileWaterShore(int row, int column) {
		return getTileWaters()[row][column]<0;
	}
	public boolean isTileUnloadableToLand(Unit carrier,int filledGoalLakeID,Unit towedUnit,boolean corners) {
		// Uses the carrier's LATER position, not its current one.
		return isTileUnloadableToLand(carrier.getSafeRowLATER(), carrier.getSafeColLATER(), filledGoalLakeID, towedUnit, corners);
	}
	public boolean isTileUnloadableToLand(int carriersFixedSafeRow,int carriersFixedSafeColumn,int filledGoalLakeID,Unit towedUnit,boolean corners) {
		// Checks the carrier tile's orthogonal neighbours for a shore tile of the target land
		// region, one holding -filledGoalLakeID, where the towed unit steps with result 2 or 3.
		// Example: region 4 needs a neighbour holding -4.
		ArrayList<TileLocation> list = getValidAdjacentTiles(carriersFixedSafeRow, carriersFixedSafeColumn);
		for (int i=0;i<list.size();i++) {
			TileLocation tl = list.get(i);
			int canStep = towedUnit.canStepOnTile(this, tl.row, tl.column,corners,false);
			
			if (tileLands[tl.row][tl.column] == filledGoalLakeID*-1 && (canStep==2 || canStep==3) ) {
				return true;
			}
		}
		return false;
	}
	public TileLocation getClosestTileUnloadableToLand(int filledGoalLakeID,Unit mytowedUnit,boolean corners) {
		int minimalDistance = Integer.MAX_VALUE;
		TileLocation tlr = null;
		int goalLakeId = mytowedUnit.carriedBy.getMyLakeID();
		// Each shore tile of the region offers its orthogonal neighbours as carrier positions, and
		// the one nearest the carrier wins; null when none allows unloading.
		for (int row=0;row<tileLands.length;row++) {
			for (int column=0;column<tileLands[row].length;column++) {
				if (tileLands[row][column]==filledGoalLakeID*-1) {
					ArrayList<TileLocation> list = getValidAdjacentTiles(row,column);
					for (TileLocation tl : list) {
						if (isTileUnloadableToLand(tl.row, tl.column, filledGoalLakeID, mytowedUnit,corners)) {
							int myDistance = getTileDistance(mytowedUnit.carriedBy, tl.row, tl.column);
							if (minimalDistance > myDistance) {
								minimalDistance = myDistance;
								tlr = tl;
							}
						}
					}
				}
			}
		}
		return tlr;
	}

	public boolean hasEnemyInRange(Unit unit) {
		// The box is widened for multi-tile units, and every cell, including those off the map, is
		// passed to canShootToTile.
		int distance = unit.rangeAttack;
		int startrow = unit.getSafeRow()-distance;
		int startcolumn = unit.getSafeCol()-distance;
		int endrow = unit.getSafeRow()+distance;
		int endcolumn = unit.getSafeCol()+distance;
		if (!unit.isSingleTiled()) {
			startrow = unit.getSafeRow()-distance-(unit.unitSizeRow-1);
			startcolumn = unit.getSafeCol()-distance;
			endrow = unit.getSafeRow()+distance;
			endcolumn = unit.getSafeCol()+distance +(unit.unitSizeCol-1);
		}
		for (int i = startrow; i<=endrow; i++) {
			for (int j = startcolumn; j<=endcolumn; j++) {
				if (unit.canShootToTile(this, i, j,0)) {
					return true;
				}
			}
		}
		return false;
	}
	public boolean hasEnemyInDistance(Unit unit, int distance) {
		int startrow = unit.getSafeRow()-distance;
		int startcolumn = unit.getSafeCol()-distance;
		int endrow = unit.getSafeRow()+distance;
		int endcolumn = unit.getSafeCol()+distance;
		if (!unit.isSingleTiled()) {
			startrow = unit.getSafeRow()-distance-(unit.unitSizeRow-1);
			startcolumn = unit.getSafeCol()-distance;
			endrow = unit.getSafeRow()+distance;
			endcolumn = unit.getSafeCol()+distance +(unit.unitSizeCol-1);
		}
		for (int i = startrow; i<=endrow; i++) {
			for (int j = startcolumn; j<=endcolumn; j++) {
				// A hit needs an occupant that is neither allied nor neutral and lies within
				// distance of the unit's nearest tile, since the box corners lie farther away.
				if (unit.map.isTileInMap(i,j) && unit.map.getTileUnit(i,j)!=null && !unit.map.getTileUnit(i,j).getPlayer().isAlly(unit.getPlayer()) && !unit.map.getTileUnit(i,j).getPlayer().isNeutral()) {
					if (getTileDistance(unit, i, j) <=distance)
						return true;
				}
			}
		}
		return false;
	}

	public boolean hasHealableInRange(Unit unit) {
		// Same box as hasEnemyInRange, sized by rangeHeal and checked with canHealToTile.
		int startrow = unit.getSafeRow()-unit.rangeHeal;
		int startcolumn = unit.getSafeCol()-unit.rangeHeal;
		int endrow = unit.getSafeRow()+unit.rangeHeal;
		int endcolumn = unit.getSafeCol()+unit.rangeHeal;
		if (!unit.isSingleTiled()) {
			startrow = unit.getSafeRow()-unit.rangeHeal-(unit.unitSizeRow-1);
			startcolumn = unit.getSafeCol()-unit.rangeHeal;
			endrow = unit.getSafeRow()+unit.rangeHeal;
			endcolumn = unit.getSafeCol()+unit.rangeHeal +(unit.unitSizeCol-1);
		}
		for (int i = startrow; i<=endrow; i++) {
			for (int j = startcolumn; j<=endcolumn; j++) {
				if (unit.canHealToTile(this, i, j)) {
					return true;
				}
			}
		}
		return false;
	}
	public boolean hasMendableInRange(Unit unit) {
		// Same box, sized by the unit's safe mend range and checked with canMendToTile.
		int mendrange = unit.getSafeMendRange();
		int startrow = unit.getSafeRow()-mendrange;
		int startcolumn = unit.getSafeCol()-mendrange;
		int endrow = unit.getSafeRow()+mendrange;
		int endcolumn = unit.getSafeCol()+mendrange;
		if (!unit.isSingleTiled()) {
			startrow = unit.getSafeRow()-mendrange-(unit.unitSizeRow-1);
			startcolumn = unit.getSafeCol()-mendrange;
			endrow = unit.getSafeRow()+ mendrange;
			endcolumn = unit.getSafeCol()+mendrange +(unit.unitSizeCol-1);
		}
		for (int i = startrow; i<=endrow; i++) {
			for (int j = startcolumn; j<=endcolumn; j++) {
				if (unit.canMendToTile(this, i, j)) {
					return true;
				}
			}
		}
		return false;
	}
	public void putUnitToLoc(Unit u,int row, int column) {
		// A steppable or stealth occupant is removed first; the old cell is not cleared, and
		// multi-tile units are expanded after their position is set.
		beforeStepOnTile(u, row, column);
		getTileUnits()[row][column]=u;
		u.setRowColumn(row, column);
		generateMegaUnitToExpanded(u);
	}

	public boolean moveUnitToLoc(Unit carriedUnit, int destinationRow, int destinationCol){
		return moveUnitToLoc(carriedUnit, destinationRow,destinationCol,true );
	}
	/**
	 *
	 * @param removeGoldToo 	passed on to canCarryMeAfterMovingIn
	 * @return 			true if the unit moved into an occupiable unit of another player
	 */
	public boolean moveUnitToLoc(Unit carriedUnit, int destinationRow, int destinationCol, boolean removeGoldToo) {
		// Old coordinates are taken before anything moves, for the aura update at the end.
		int oldRow = carriedUnit.getSafeRowLATER();
		int oldColumn = carriedUnit.getSafeColLATER();
		Player oldDeadPlayer = null;
		
		Unit target = null;
		// Single-tiled: the destination occupant, ignoring the mover itself, may be swapped for
		// another teleporter. An ordinary occupant that refuses the mover aborts the move; a
		// steppable or enemy stealth occupant is destroyed instead, and the move stops if that
		// kills the mover.
		if (carriedUnit.isSingleTiled())  {
			Unit steppedUnitA = this.getTileUnits()[destinationRow][destinationCol];
			Unit steppedUnit = findTeleporterInsteadOfCarrier(carriedUnit, steppedUnitA == carriedUnit?null:steppedUnitA);
			boolean nonSteppableMishap = isNonSteppable(carriedUnit, steppedUnit);
			if (steppedUnit!=null) {
				target = steppedUnit.canCarryMeAfterMovingIn(carriedUnit, true, removeGoldToo);
				if (target==null && !nonSteppableMishap)
					return false;
			}
			if (nonSteppableMishap) {
				if (Defines.isL()) Defines.logv("SPY","beforestep called: "+steppedUnit.name());
				if (beforeStepOnTile(carriedUnit, steppedUnit.getSafeLocation()))
					return false;
				else
					target = null;
			}
		} else {
			// Multi-tile: every footprint tile on the map is examined; the first occupant that
			// accepts becomes the target. An ordinary occupant with no acceptor aborts; steppable
			// ones are destroyed, and the mover's death stops the move.
			int destinationRow2 = destinationRow;
			int destinationColumn2 = destinationCol;
			TileLocation[] modelunitpositions = carriedUnit.getUnitTilesWithStartTile(destinationRow2,destinationColumn2);
            ArrayList<Unit> nonSteppableUnits = new ArrayList<>();
			boolean hasSomeUnit = false;
			for (TileLocation tl : modelunitpositions) {
				if (!isTileInMap(tl.row, tl.column)) continue;
				Unit steppedUnitA = this.getTileUnits()[tl.row][tl.column];
				Unit steppedUnit = steppedUnitA == carriedUnit?null:steppedUnitA;
				boolean nonSteppableMishap = isNonSteppable(carriedUnit, steppedUnit);
				if (nonSteppableMishap)
					nonSteppableUnits.add(steppedUnit);
				if (steppedUnit!=null && !nonSteppableMishap)
					hasSomeUnit = true;

				if (steppedUnit!=null) {
					 target = steppedUnit.canCarryMeAfterMovingIn(carriedUnit, true, removeGoldToo);
					 if (target != null){
						 break;
					 }
					 target = null;
				 }
			}
			if (target==null&&hasSomeUnit)
				return false;
			for (Unit nonsteppedUnit : nonSteppableUnits) {
				if (beforeStepOnTile(carriedUnit, nonsteppedUnit.getSafeLocation()))
					return false;
			}
		}

		// The unit leaves its old cells or carrier before being written anywhere new.
		moveUnitToLocFinalizeOldLocation(carriedUnit);
		boolean success = true;
		// Returns true only when the target is occupiable and belongs to another player;
		// same-player entry, a plain carrier or a free tile all give false.
		if (target != null) {
			//now we have plugged target unit finally
			if (target.isOccupiable()) {
				if (!target.getPlayer().isNeutral() && carriedUnit.getPlayer() != target.getPlayer())
					oldDeadPlayer = target.getPlayer();
				if (carriedUnit.getPlayer() == target.getPlayer())
					success = false;
				target.actionOccupy(carriedUnit);
			} else {
				success = false;
			}
			// The mover is loaded into the target only if still alive after the occupation.
			if (carriedUnit.isAlive())
				target.carryMe(carriedUnit, false);
		} else {
			getTileUnits()[destinationRow][destinationCol]=carriedUnit;
			carriedUnit.setRowColumn(destinationRow, destinationCol);
			carriedUnit.initUnitTiles();
			generateMegaUnitToExpanded(carriedUnit);
			success = false;
		}
		// Terrain effects, auras, visibility and the move event run only for a live mover; the
		// game-over check for the occupied unit's former owner runs either way.
		if (carriedUnit.isAlive()) {
			TerrainAffectHandlerMethods.applyToUnitIfNeeded(carriedUnit);
			TileLocation oldLocation = getTileLocation(oldRow, oldColumn);
			auras.auraUnitSpawnedOrMovedOrDies(carriedUnit, oldLocation, false);
			 moveUnitToLocRefreshVisibility(carriedUnit);
			 EventHandler.eventUnitMoved(game, carriedUnit,destinationRow,destinationCol);
		}
		if (oldDeadPlayer!=null) {
			game.gameOverCheck( oldDeadPlayer, null);
		}
		Log.e("UNIT_DEL","Move unit ended");
		return success;
	}

	/**
	 * Applies only when the destination holds a teleport: picks at random among the mover's
	 * player's other teleports of the same type with room, otherwise keeps the original.
	 */
	private Unit findTeleporterInsteadOfCarrier(Unit carriedUnit, Unit originalCarrier) {
		ArrayList<Unit> teleports = new ArrayList<>();
		if (carriedUnit!=null && originalCarrier != null && originalCarrier.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TELEPORT)){
			for (Unit potentialTeleport : getAllPlayerUnits(carriedUnit.getPlayer(), LIST_ALL)){
				if (potentialTeleport != originalCarrier && potentialTeleport.hasSpecUnitAction(Unit.ESpecUnitAction.IS_TELEPORT) && potentialTeleport.canCarryOneMore(true) && potentialTeleport.type==originalCarrier.type){
					teleports.add(potentialTeleport);
				}
			}
		}
		if (teleports.size() > 0)
			return teleports.get(Tools.getRandomItemOfSize0Based(teleports.size()));
		else
			return originalCarrier;
	}

	/**
	 * false if any carrier of the unit blocks terrain affects
	 */
	public boolean isNeedTerrainAffectsApply(Unit unit) {
		// Any carrier in the chain with IS_BLOCKING_TERRAIN_AFFECTS turns terrain effects off.
		boolean needed = true;
		if (unit.isCarriedCurrently()) {
			for (Unit carrier : unit.getCarriers()) {
				if (carrier.hasSpecUnitAction(Unit.ESpecUnitAction.IS_BLOCKING_TERRAIN_AFFECTS)) {
					needed = false;
				}
			}
		}
		return needed;
	}

	public boolean isNonSteppable(Unit mover, Unit dominantUnit) {
		// Enemy stealth units and steppable units are destroyed when stepped on rather than
		// blocking the move.
		boolean nonSteppableMishap = false;
		if (dominantUnit!=null){
			if (dominantUnit.isStealthUnit() && dominantUnit.getPlayer()!= mover.getPlayer()){
				nonSteppableMishap = true;
			} else if (dominantUnit!=null && dominantUnit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_STEPPABLE)){
				nonSteppableMishap = true;
			}
		}
		return nonSteppableMishap;
	}

	public void moveUnitToLocRefreshVisibility(Unit carriedUnit) {
		// The owner's visibility is refreshed even when the unit has died.
		if (carriedUnit.isAlive()) {
			if (carriedUnit.isUnitHiddenInBuildingOrTemporaryInvisible() )
				mapUiConnector.hideUiUnit(carriedUnit);
			else
				showUiUnitStealthSafe(carriedUnit);
		}
		carriedUnit.getPlayer().refreshVisibility(true,true);
	}

	public void showUiUnitStealthSafe(Unit carriedUnit) {
		mapUiConnector.showUiUnit(carriedUnit);
	}

	public boolean isUnitShowableToObserver(Unit carriedUnit) {
		// Non-stealth units are always showable; stealth ones only to an observer who can see
		// them.
		return !carriedUnit.isStealthUnit() ||  game.turnHandler.getCurrentObservingPlayerStealthsSafe().isStealthUnitVisibleToMe(carriedUnit);

	}

	public void moveUnitToLocFinalizeOldLocation(Unit carriedUnit) {
		// A unit on the map is collapsed and its base cell nulled; a carried unit is shown again
		// and released from its carrier.
		if (!carriedUnit.isCarriedCurrently()) {
			generateMegaUnitToSingular(carriedUnit);
			getTileUnits()[carriedUnit.getSafeRow()][carriedUnit.getSafeCol()] = null;
		}

		if (carriedUnit.isCarriedCurrently()) {
			mapUiConnector.showUiUnit(carriedUnit);
			carriedUnit.carriedBy.carryMeNoMore(carriedUnit, false);
		}
	}
	
	public boolean beforeStepOnTile(Unit attacker, TileLocation target) {
		return beforeStepOnTile(attacker, target.row,target.column);
	}
	public boolean beforeStepOnTile(Unit attacker, int targetRow, int targetColumn) {
		// Off-map cells return false. A steppable or stealth unit that does not hold the stepper
		// among its cargo is killed and deleted; if it explodes on step, is armed, finished and a
		// valid target for a vulnerable stepper, it deals its damage first. Returns true only when
		// that damage killed the stepper. A null stepper only removes the unit.
		if (!isTileInMap(targetRow, targetColumn)) return false;
		Unit target=getTileUnits()[targetRow][targetColumn];
		if (Defines.isL()) Defines.logv("SPY", "beforeStepOnTile ");
		if (target!=null && (target.hasSpecUnitAction(Unit.ESpecUnitAction.IS_STEPPABLE) || target.isStealthUnit())) {
			if (Defines.isL()) Defines.logv("SPY", "beforeStepOnTile steppable: "+target.name());
			if (attacker==null || !target.canCarry() || !target.getCarriedUnitsHierarchical().contains(attacker)) {
				boolean isAttackerDead = false;
				if (attacker != null && target.power > 0 
						&& !attacker.hasSpecUnitAction(Unit.ESpecUnitAction.IS_INATTACKABLE, Unit.ESpecUnitAction.IS_INDESTRUCTABLE) 
						&& (target.hasSpecUnitAction( Unit.ESpecUnitAction.STEALTH_EXPLODES_ON_STEP)) 
						&& target.isValidTarget( attacker.type) && !target.isUnderConstruction) {
					DamageManager.applyDamage(attacker, target, target.getSafeRow(), target.getSafeCol());
					mapUiConnector.showSelfExplodeAnimationOnUnit(target);
					isAttackerDead = !attacker.isAlive();
					if (Defines.isL()) Defines.logv("SPY", "beforeStepOnTile steppable damage applied to stepper: "+target.name());
				}
				if (Defines.isL()) Defines.logv("SPY", "beforeStepOnTile spy killed: "+target.name());

				Player targetPlayer =target.getPlayer();
				target.killMe();
				deleteUnit(target, targetPlayer);
				if (isAttackerDead) {
					return true;
				}
			}
		}
		return false;
	}
	public Unit transformUnit(Unit me, Transform transformSpecs, Player loggedPlayer) {
		return transformUnit(me, transformSpecs, loggedPlayer,null,null);
	}
	public Unit transformUnit(Unit me, Transform transformSpecs, Player forceAction, Integer slotNr, Unit.EffectAffect currentlyRunningEffect) {
		// Snapshots the unit, deletes it without events, has the UI connector create the target
		// type at the same position or carrier slot, and restores the id, cargo, inventory and,
		// depending on the spec flags, cooldowns, enchants, movement, actions, hp and name.
		// Returns null when the unit is not on its tile, cannot transform here, already has the
		// target type, or its carrier belongs to a player other than the new owner.
		String name = me.name();
		int originalUnitType = me.type;
		float originalUnitHp = me.hp;
		float originalUnitHpMax = me.hpMax;
		InventoryHandler.Inventory originalInventory = me.inventory;
		ArrayList<String> originalInvSlots = me.invSlots;
		int originalInvBackpackSize = me.invBackpackSize;
		int originalInvBackpackCols = me.invBackpackCols;
		Unit.EFacingDirection originalFacingDirection = me.facingDirection;

		TileLocation oldPosition = me.getSafeLocation();
		if (!isUnitOnTileReally(me, oldPosition))
			return null;
		ArrayList<Unit.EffectAffect> originalWeaponEffectAffects = me.weaponEffectAffects;
		int originalId = me.getId();
		Player player;
		// New owner: neutral for TO_GAIA, else the forced player, else the current owner.
		if (transformSpecs.hasSpec(Transform.ESpec.TO_GAIA)) {
			player = game.playerNeutral;
		} else if (forceAction==null) {
			player = me.getPlayer();
		} else
			player = forceAction;
		Player originalPlayer = me.getPlayer();
		transformSpecs = transformSpecs.getTransform(player);
		
		int type = transformSpecs.getTransformTargetUnitType(player, slotNr);
		if (Defines.isL()) Defines.logv("applyEffectsByThisSlot", "transform final target type : "+type);
		Unit originalCarrier = me.carriedBy;

		if (!me.canTransformUnitHere(transformSpecs, slotNr))
			return null;
		if (type == me.type)
			return null;
		if (player!=null && originalCarrier != null && originalCarrier.getPlayer()!=player) return null;

		// Index of the unit in its carrier's list, so the new unit goes back into the same slot; 0
		// when not found.
		int carrierIndex = 0;
		if (originalCarrier != null) {
			boolean found = false;
			for (Unit zz : originalCarrier.getCarriedUnits()) {
				if (zz == me) {
					found = true;
					break;
				}
				carrierIndex++;
			}
			if (!found)
				carrierIndex = 0;
		}

		int originalRemaining = me.getRemainingActionCount();
		int originalRemainingMoves = me.getRemainingMovement(false);
		int originalMaxMoves = me.getMovementRange();
		// Cargo is detached before deletion so it is handed to the new unit instead of going
		// through the deletion's cargo handling.
		ArrayList<Unit> rawContainedUnits = me.getCarriedUnits();
		me.setCarriedUnits(null);
		SparseIntArrayToGson incomingWeaponEffectOptionCooldowns = null;
		if (me.weaponEffectOptionCooldown!=null)
			incomingWeaponEffectOptionCooldowns = me.weaponEffectOptionCooldown;
		// No destroy event is fired for the old form.
		deleteUnitInternal(me, false, null,false);
		Unit result = mapUiConnector.addUnitToGameCall(type, player,originalCarrier,oldPosition);
		result.facingDirection = originalFacingDirection;
		if (result.facingDirection!=null){
			mapUiConnector.faceToDirection(result,result.facingDirection);
		}
		Log.e("FACING","setting to original facing");
		// put the new unit back to the original position among the carried units
		if (originalCarrier != null) {
			originalCarrier.getCarriedUnits().remove(result);
			originalCarrier.getCarriedUnits().add(carrierIndex, result);
		}
		if (transformSpecs.hasSpec(Transform.ESpec.TO_GAIA)) {
			result.applyPropChange(null, true,false, originalPlayer,null);
		}
		// The original id carries over unless DROP_ID assigns a new one below.
		result.setId(originalId);
		if (rawContainedUnits.size() > 0)
			result.setCarriedUnits(rawContainedUnits);

		result.invSlots = originalInvSlots;
		result.invBackpackSize = originalInvBackpackSize;
		result.invBackpackCols = originalInvBackpackCols;

		result.inventory = originalInventory;
		if (result.inventory!=null) {
			result.inventory.setNewOwnerUnit(result);
			result.inventory.reInitializeAllItemEffects(false);
		}
		Unit callTemplate = UnitSamples.getSample(result.type);
		// Cooldowns carry over only for slots listed under key -3 of the new type's
		// weaponEffectOptions.
		if (incomingWeaponEffectOptionCooldowns !=null && incomingWeaponEffectOptionCooldowns.size() > 0 && callTemplate.weaponEffectOptions != null && callTemplate.weaponEffectOptions.size() > 0){
			int[] targets = callTemplate.weaponEffectOptions.get(-3);
			if (targets != null && targets.length > 0) {
				for (int i = 0; i < incomingWeaponEffectOptionCooldowns.size(); i++) {
					int slot = incomingWeaponEffectOptionCooldowns.keyAt(i);
					int value = incomingWeaponEffectOptionCooldowns.valueAt(i);
					for (int wslot :targets){
						if (wslot == slot) {
							if (result.weaponEffectOptionCooldown == null)
								result.weaponEffectOptionCooldown = new SparseIntArrayToGson();
							result.weaponEffectOptionCooldown.append(slot, value);
							break;
						}
					}
				}
			}
		}
		if (transformSpecs.hasSpec(Transform.ESpec.KEEP_ENCHANTS) && originalWeaponEffectAffects != null) {
			if (result.weaponEffectAffects == null)
				result.weaponEffectAffects = new ArrayList<>();
			for (Unit.EffectAffect ea : originalWeaponEffectAffects) {
				Const.EffectDef ef = ea.getEffectDef();

				// The effect that is running this transform is skipped, so it is not attached
				// again to its own result.
				boolean isThisTransformAffect = currentlyRunningEffect != null && currentlyRunningEffect == ea;
				if (ef.isSticky() && !isThisTransformAffect) {
					EffectManager.applyEffectAttachAndRun(result, ea.effectCasterUnit, ea.origin, ef, ea.origin == 1, ea, new Unit.PropChgModifiers(1f));
				}
			}
		}
		// Full movement on a reset flag or when the old unit had no movement range; none on a
		// clear flag; otherwise a positive remainder becomes the new full range, for example 2
		// left with a new range of 3 gives 3, while 0 stays 0.
		if (transformSpecs.hasSpec(Transform.ESpec.RESET_ACTION_MOVEMENT) || transformSpecs.hasSpec(Transform.ESpec.RESET_MOVEMENT) || originalMaxMoves==0) {
			result.setRemainingMovement(result.getMovementRange());
		} else if (transformSpecs.hasSpec(Transform.ESpec.CLEAR_ACTION_MOVEMENT) || transformSpecs.hasSpec(Transform.ESpec.CLEAR_MOVEMENT)) {
			result.setRemainingMovement(0);
		} else {
			result.setRemainingMovement(originalRemainingMoves);
			if (result.getRemainingMovement(false) > 0)
				result.setRemainingMovement(result.getMovementRange());
		}
		if (transformSpecs.hasSpec(Transform.ESpec.RESET_ACTION_MOVEMENT) || transformSpecs.hasSpec(Transform.ESpec.RESET_ACTION))
			result.remainingActionUnConsume();
		else if (transformSpecs.hasSpec(Transform.ESpec.CLEAR_ACTION_MOVEMENT) || transformSpecs.hasSpec(Transform.ESpec.CLEAR_ACTION))
			result.setRemainingActionCount(0);
		else {
			// Kept actions are capped at the new unit's maxActionCount.
			result.setRemainingActionCount(originalRemaining);
			if (result.getRemainingActionCount() > result.maxActionCount)
				result.setRemainingActionCount(result.maxActionCount);
		}
		// KEEP_HP keeps the hp ratio: 30 of 60 with a new hpMax of 100 gives 50. KEEP_HP_VALUE
		// keeps the raw 30.
		if (transformSpecs.hasSpec(Transform.ESpec.KEEP_HP))
			result.applyHp(originalUnitHpMax > 0 ? result.hpMax * originalUnitHp / originalUnitHpMax : originalUnitHp, true);
		else if (transformSpecs.hasSpec(Transform.ESpec.KEEP_HP_VALUE))
			result.applyHp(originalUnitHp, true);
		if (transformSpecs.hasSpec(Transform.ESpec.KEEP_NAME)) {
			// The old name is kept only when it differed from its type's default name.
			if (!ZTSPacket.cmpString(UnitSamples.getSample(originalUnitType).name(), name))
				result.name = name;
		}
		if (transformSpecs.hasSpec(Transform.ESpec.DROP_ID)){
			result.setId(game.idNextval());
			EventHandler.eventUnitTransformedToNewId(game, result);
		}

		TriggerManager.updateTriggerToUnitReferences(game, result);
		mapUiConnector.updateUiUnitRemainingToDo(result);

		return result;
	}
	private boolean isUnitOnTileReally(Unit me, TileLocation oldPosition) {
			// True when the unit is the tile's occupant or anywhere in that occupant's cargo tree.
			Unit tileTarget = getTileUnit(oldPosition);
			if (tileTarget != null && tileTarget != me)
				return tileTarget.getCarriedUnitsHierarchical().contains(me);
			else if (tileTarget != null && tileTarget == me){
				return true;
			} else
				return false;

	}

	public boolean animateAllDead(Player p,TileLocation originTileLocation,int range,int animiDelay,boolean onlyTest){
		boolean res = false;
		// Scans a Manhattan diamond of the given range. With onlyTest, the first reanimatable unit
		// with a revive transform for p returns true without any change. Otherwise each one is
		// transformed for p, and the unit then in the cell starts with no action or movement.
		for (int row=originTileLocation.row-range;row<=originTileLocation.row+range;row++){
			for (int column=originTileLocation.column-range;column<=originTileLocation.column+range;column++){
				if (!isTileInMap(row,column))
					continue;
				if (WorldMap.getTileDistance(originTileLocation.row,originTileLocation.column,row,column)>range)
					continue;
				Unit target = getTileUnits()[row][column];
				if (target==null)
					continue;
				Transform transformTarget = UnitSamples.getSample(target.type).getTransformOnRevive(p);
				if (target.hasSpecUnitAction(Unit.ESpecUnitAction.IS_REANIMATABLE) && transformTarget!=null) {
					if (onlyTest)
						return true;
					Unit newUnit = transformUnit(target, transformTarget, p);
					if (newUnit!=null) {
						Unit resurrected = getTileUnits()[row][column];
						resurrected.remainingActionConsume(true);
						resurrected.setRemainingMovement(0, true);
						res = true;
					}
				}
			}
		}
		return res;
	}
	public void deleteUnit(Unit unit, Player attackerPlayer) {
		// Default: fires the destroy event, no animation.
		deleteUnit(unit, attackerPlayer, true, false);
	}
	public void deleteUnit(Unit unit, Player attackerPlayer, boolean eventHandled, boolean animationAllowed) {
		deleteUnit(unit, attackerPlayer, null,eventHandled,animationAllowed);
	}
	public void deleteUnit(final Unit u, final Player attackerPlayer, CausingUnitInfoPack causingUnitPack, final boolean eventHandled, boolean animationAllowed) {
		
		boolean animationBegan = false;
		
		// With an animation running, deletion is deferred to a registered task that the
		// animation's callback runs, so the unit may still exist when this returns.
		if (animationAllowed && game.userAskedForSkippingAnimations == Game.EAnimSkip.ANIM) {
			//animating dying
			final Game.GameTask delUnitCaller = game.getTaskDeleteUnitCaller(u,attackerPlayer,eventHandled,true);
            animationBegan = this.mapUiConnector.updateUiUnitImage(u, IMapUiConnector.EUnitImageChangeReason.DIE,causingUnitPack,false,new Runnable() {
                @Override
                public void run() {
                    ArrayList<Unit> list = new ArrayList<>();
                    list.add(u);
                    game.executeTask(delUnitCaller,list,true);
                }
            });
			if (animationBegan) {
				game.addTask(delUnitCaller);
			}
		}
		if (!animationBegan)
			deleteUnitCaller(u, attackerPlayer, eventHandled, animationAllowed);
		
	}
	public void deleteUnitCaller(Unit unit, Player attackerPlayer, boolean eventHandled, boolean animationAllowed) {
		int originalUnitType = unit.type;
		// Units with an inventory fall back to a configured default corpse transform unless
		// steppable; map edit mode never transforms.
		Transform transformOnDie = UnitSamples.getSample(unit.type).getTransformOnDie(unit.getPlayer());
		if (transformOnDie==null && !unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_STEPPABLE) && unit.hasInventory() && !Tools.isStrEmpty(Defines.DEFAULT_CORPSE_TRANSFORM_FOR_INVENTORY))
			transformOnDie = Const.getTransformation(Defines.DEFAULT_CORPSE_TRANSFORM_FOR_INVENTORY);
		if (mapUiConnector.isMapEditMode())
			transformOnDie = null;
		Player originalPlayer = unit.getPlayer();
		// transform to corpse handling
		Unit corpse = null;
		if (transformOnDie!=null) {
			// A corpse is made only when events are handled and the unit is finished; its destroy
			// event fires here, and without a corpse deleteUnitInternal removes the unit and fires
			// it.
			if (eventHandled && !unit.isUnderConstruction) {
				corpse = transformUnit(unit, transformOnDie, null);
				if (corpse != null)
					EventHandler.eventUnitDestroyed(game, originalPlayer, originalUnitType, attackerPlayer);
			}
		}
		if (corpse==null) {
			if (Defines.isL()) Defines.logv("DELETEUNIT", "deleteUnitInternal : "+unit.name());
			deleteUnitInternal(unit, true, attackerPlayer, animationAllowed);
		}
	}

	/**
	 * does most of the job of actually removing unit from map data structure
	 */
	public void deleteUnitInternal(Unit unit, boolean callEventHandlerToo, Player attackerPlayer, boolean animationAllowed) {
		// The event uses the type and owner read before the unit changes.
		int originalUnitType = unit.type;
		Player originalPlayer = unit.getPlayer();
		// carrier handling

		Unit newlySpawnedUnit = null;
		if (unit.canCarry()) {
			int carrierWithHard = 0;
			for (Unit towed : unit.getCarriedUnitsClone()) {
				// When a carrier on the map dies and its cargo survives, only the first carried
				// unit is placed on its base cell, since the cell holds one unit; every other
				// carried unit dies with it.
				if (!unit.isCarriedCurrently() && unit.isCarriedUnitSurvivesIfIDie && carrierWithHard == 0) {
					// The survivor overwrites the carrier's base cell; deleteUnitInternalSub later
					// clears that cell only while it still holds the dying unit, so the survivor
					// stays.
					putUnitToLoc(towed, unit.getSafeRowLATER(), unit.getSafeColLATER());
					towed.carriedBy = null;
					if (!towed.isUnitHiddenInBuildingOrTemporaryInvisible()) {
						mapUiConnector.showUiUnit(towed);
					} else {
						mapUiConnector.hideUiUnit(towed);
					}
					// Unless the carrier has IS_CARRIED_SURVIVES_INTACT, the survivor loses its
					// remaining action and movement.
					if (!unit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_CARRIED_SURVIVES_INTACT)) {
						towed.remainingActionConsume(true);
						towed.setRemainingMovement(0, true);
					}
					newlySpawnedUnit = towed;
					carrierWithHard++;
				} else {
					towed.killMe();
					deleteUnit(towed, attackerPlayer);
				}
			}
		}
		auras.auraUnitSpawnedOrMovedOrDies(unit, null, true);
		if (unit.isCarriedCurrently()) unit.carriedBy.carryMeNoMore(unit, false);
		unit.deassignCalledCarrier();
		if (unit.aiAssignedCarrierForThisUnit!=null)
			unit.aiAssignedCarrierForThisUnit.deassignCalledCarrier();
		
		// Finally death itself
		deleteUnitInternalSub(unit, originalPlayer, animationAllowed);
		
		if (newlySpawnedUnit != null) {
			auras.auraUnitSpawnedOrMovedOrDies(newlySpawnedUnit, null, false);
		} 
		// Visibility is refreshed only when the dead unit's owner is the observing player and is
		// playing.
		if (turnHandler.isCurrentObservingPlayerPlaying() && turnHandler.currentObservingPlayer == originalPlayer) {
			Log.e("REFRESH ON_DELETE","refreshing: observer:"+turnHandler.currentObservingPlayer.name+" currplayer:"+turnHandler.currentPlayer.name);
			originalPlayer.refreshVisibility(true,true);
		} else {
			Log.e("REFRESH ON_DELETE","no refresh! observer:"+turnHandler.currentObservingPlayer.name+" currplayer:"+turnHandler.currentPlayer.name);
		}

		if (callEventHandlerToo) {
			EventHandler.eventUnitDestroyed(game, originalPlayer, originalUnitType, attackerPlayer);
		}
	}
	
	public void deleteUnitInternalSub(Unit u, Player player, boolean animationAllowed) {
		// Removes the unit from its player's list and the UI, collapses its footprint, and clears
		// its base cell only if the cell still holds this unit.
		if (u.isAlive()) u.killMe();
		player.removeUnitFromUnitList(u);
        if (Defines.isL()) Defines.logv("SPY","destroyUiUnit : "+u.name());
        Log.e("UNIT_DEL","Unit Images deleted:"+u.unitTypeName);
        this.mapUiConnector.destroyUiUnit(u);
        generateMegaUnitToSingular(u);
        u.uiReference = null;
        if (isTileInMap(u.getSafeRow(), u.getSafeCol()) && getTileUnits()[u.getSafeRow()][u.getSafeCol()] == u) {
        	Log.e("UNIT_DEL","Tile nullified:"+u.unitTypeName);
        	getTileUnits()[u.getSafeRow()][u.getSafeCol()] = null;
        }
	}
	public void deleteAllPlayerUnits(Player p) {
		// Deletes without events; units killed earlier in the loop, such as cargo of a deleted
		// carrier, are skipped.
		for (Unit u : getAllPlayerUnits(p,LIST_ALL)) {
			if (u.isAlive())
				deleteUnitInternal(u, false, null,false);
		}
	}
	public void deleteAllUnits() {
		for (Player p : game.players) {
			// Uses the low-level removal only: no cargo handling, auras, visibility refresh or
			// events.
			for (Unit u : getAllPlayerUnits(p,LIST_ALL)) {
				if (u.isAlive())
					deleteUnitInternalSub(u, p, false);
			}
		}	
	}


	/**
	 * Static, so shared by every map; changing the id invalidates every unit's cached highlight at
	 * once.
	 */
	private static transient long enableHighlightCacheID = 1;
	private static transient boolean enableHighlightCache;
	public boolean isTargetReached(int myhighlights[][],int row,int column){
		int tiledata = myhighlights[row][column];
		// Reached means -2, -3 or any positive value.
		return tiledata == -2 || tiledata == -3 || tiledata > 0;
	}
	/**
	 * 
	 * @param unit
	 * @param spell [optional] if has castable spell drawing gets the casting tiles too
	 * @return  highlight values of the tiles
	 */
	public int[][] highlightForUnit(Unit unit, int spell, boolean handleEnemyOccupied, boolean handleEnemyForCasting) {
		// Shorthand with disablePhysical false.
		return highlightForUnit(unit, spell, handleEnemyOccupied,handleEnemyForCasting,false);
	}
	/**
	 *
	 * @param unit
	 * @param spell [optional] if has castable spell drawing gets the casting tiles too
	 * @return  highlight values of the tiles
	 */
	public int[][] highlightForUnit(Unit unit, int spell, boolean handleEnemyOccupied, boolean handleEnemyForCasting, boolean disablePhysical) {
        // A cache hit returns the unit's stored array itself, not a copy.
        if (ENABLE_HIGHLIGHT_CACHE && isEnableHighlightCache() && getEnableHighlightCacheID() == unit.cachedHighlightID && unit.cachedHighlight != null){
             if (Defines.isL()) Defines.logv("WorldMap", "HIGHLIGHTED from cache: en:"+isEnableHighlightCache() + " id:"+getEnableHighlightCacheID() + " unitid:"+unit.cachedHighlightID+" isnull:"+(unit.cachedHighlight == null) );
             return unit.cachedHighlight;
        }

		// Movement is computed first and target marks overwrite the same cells, so attack, heal,
		// mend and cast marks take precedence.
		highlightForUnitAddMovement(unit, handleEnemyOccupied, handleEnemyForCasting);
        if (!disablePhysical)
		    highlightForUnitAddTargetables(unit, spell);

        // The cache keeps a clone, while the return value is tilePath itself, which the next
        // highlight computation overwrites.
        if (ENABLE_HIGHLIGHT_CACHE && isEnableHighlightCache()){
            unit.cachedHighlight = pathFindingManager.tilePath.clone();
            unit.cachedHighlightID = getEnableHighlightCacheID();
        } else {
            unit.cachedHighlight = null;
            unit.cachedHighlightID = 0;
        }
        return pathFindingManager.tilePath;
	}

	private void highlightForUnitAddTargetables(Unit unit, int spell) {
		// Healing marks start from the engine flag and are turned off when
		// EffectManager.hasWeaponEffectMulti holds for the unit.
		boolean canHeal = Defines.ENGINE_BASED_CONVERTING_FOR_AOS;
		if (EffectManager.hasWeaponEffectMulti(unit))
			canHeal = false;
		Const.EffectDef castable = null;
		Integer castableWeaponSlot = null;
		if (spell > 0) {
			castable = EffectManager.getEffectDefSafe(spell);
            // The ability's weapon slot is used when the unit has it; otherwise -3 is passed.
            castableWeaponSlot = EffectManager.isUnitHaveThisAbility(unit, spell) ? EffectManager.getWeaponEffectWeapon(unit, spell) : Integer.valueOf(-3);
		}

		for (int row=0;row<pathFindingManager.tilePath.length;row++) {
			for (int column=0;column<pathFindingManager.tilePath[row].length;column++) {
				// With a spell only castable cells are marked; otherwise shoot sets 1, heal -2 and
				// mend -3, later checks overwriting earlier ones, so mend wins.
				if (spell>0){
					if (EffectManager.canEffectToTile(unit, this, row, column, castable, castableWeaponSlot)){
						pathFindingManager.tilePath[row][column] = HL_CAN_CASTSPELL;
					}
				} else {
					if (unit.canShootToTile(this, row, column, 0)){
						pathFindingManager.tilePath[row][column] = TILE_HIGHLIGHT_MOVE;
					}
					if (canHeal && unit.canHealToTile(this, row, column)) {
						pathFindingManager.tilePath[row][column] = -2;
					}
					if (unit.canMendToTile(this, row, column)) {
						pathFindingManager.tilePath[row][column] = -3;
					}
				}
			}
		}
	}

	private void highlightForUnitAddMovement(Unit unit, boolean handleEnemyOccupied, boolean handleEnemyForCasting) {
		// Runs the path search from the unit's LATER position with its remaining movement as the
		// budget; the result lands in pathFindingManager.tilePath.
		int power = unit.getRemainingMovement();
		pathFindingManager.calcUnitPathStepsInit(unit, this);
		pathFindingManager.calcUnitPathSteps(unit, unit.getSafeRowLATER(),unit.getSafeColLATER(), unit.getSafeRowLATER(),unit.getSafeColLATER(),power,(float)power, handleEnemyOccupied, handleEnemyForCasting, this);
	}

	public void highlightRemove() {
		// tileHighlights must be allocated before this is called.
		for (int row=0;row<tileHighlights.length;row++) {
			for (int column=0;column< tileHighlights[row].length;column++) {
				tileHighlights[row][column] = 0;
			}
		}
	}
	/**
	 * The range argument is replaced: convertRange for a converter, 1 for a builder, else 0, and
	 * nothing is marked without a remaining action. Returns a fresh grid holding HL codes.
	 */
	public int[][] highlightForUnitExtra(Unit unit, int range) {

		int[][] res = new int[mapSizeRows][mapSizeColumns];
		boolean canHeal = false;
		if (!EffectManager.hasWeaponEffectMulti(unit))
			canHeal = true;
		if (unit.hasRemainingAction()){
			if (unit.canConvert()) {
				range = unit.convertRange;
			} else if (unit.canBuild()) {
				range = 1;
			} else {
				range = 0;
			}
			for (int i=unit.getSafeRowLATER() - range;i<=unit.getSafeRowLATER()+range;i++) {
				for (int j=unit.getSafeColLATER()-range;j<=unit.getSafeColLATER()+range;j++){
					res = highlightForUnitExtraSub(res, i, j, unit, canHeal);
				}
			}
		}
		return res;
	}
	
	public static long getEnableHighlightCacheID() {
		return enableHighlightCacheID;
	}

	public static void setEnableHighlightCacheID(long id) {
		enableHighlightCacheID = id;
	}
	public static boolean isEnableHighlightCache() {
		return enableHighlightCache;
	}
	public static void setEnableHighlightCache(boolean enABLE) {
		enableHighlightCache = enABLE;
	}

	public int getTileCanBeBuiltOrConverted(int row, int column,Unit u, boolean canHeal) {
		// Building takes precedence over converting and needs distance exactly 1 from the unit's
		// nearest tile; converting also needs canHeal. -1 means nothing to mark.
		if (u.canBuildCurrently() && isTileInMap(row,column) && getTileDistance(u, row, column)==1){
			return HL_CAN_BUILD;
		}
		if (u.canConvert() && u.canConvertToTile(this, row, column, 0, null) && canHeal) {
			return HL_CAN_CASTSPELL;
		}
		return -1;
	}

	public int[][] highlightForUnitExtraSub(int[][] res, int i, int j, Unit u, boolean canHeal) {
		int highlight = getTileCanBeBuiltOrConverted(i, j, u, canHeal);
		if (highlight == -1)
			return res;
		res[i][j] = highlight;

		return res;
	}

	public Tile[][] getTileTerrain() {
		return tileTerrain;
	}

	public void setTileTerrain(Tile[][] tileTerrain) {
		this.tileTerrain = tileTerrain;
	}

	public Unit[][] getTileUnits() {
		return tileUnits;
	}

	public void setTileUnits(Unit[][] tileUnits) {
		this.tileUnits = tileUnits;
	}

	public static String initOnDeviceTerrainRefreshTerrainTileArray(Tile[][] terrainTiles, Terrain terrain) {
		// Applies the TERRAIN layer and then the DECOR layer to each cell, so a decor tile with a
		// terrain class overrides the base tile. Tile numbers without a definition are reported in
		// the returned message instead of thrown.
		String errorMsg = "";
		for (int i = 0; i < terrain.tileTerrainBase.length; i++) {
			for (int j = 0; j < terrain.tileTerrainBase[i].length; j++) {
				Integer tileNum = terrain.get(i, j, PreparedSprites.ETargetedLayers.TERRAIN);
				if (tileNum != null) {
					TerrainTileDefinition terrainTileDef = Maps.terrainTileDefinitions.get(tileNum.intValue());
					if (terrainTileDef == null) {
						errorMsg += "\nTerrain weirdidy: TERRAIN tile in " + " has no terraintiledefinition:" + tileNum + " row:" + i + " col:" + j;
					} else {
						alterTileTerrainTile(terrainTiles, i, j, terrainTileDef);
					}
				}
				tileNum = terrain.get(i, j, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
				if (tileNum != null) {
					TerrainTileDefinition terrainTileDef = Maps.terrainTileDefinitions.get(tileNum.intValue());
					if (terrainTileDef == null) {
						errorMsg += "\nTerrain weirdidy: DECOR tile in " + " has no terraintiledefinition:" + tileNum + " row:" + i + " col:" + j;
					} else {
						alterTileTerrainTile(terrainTiles, i, j, terrainTileDef);
					}
				}
			}
		}
		return errorMsg;
	}
	public void alterTileTerrainTile(int row, int column, TerrainTileDefinition terrainTileDef) {
		alterTileTerrainTile(getTileTerrain(), row, column, terrainTileDef);
	}

	public static void alterTileTerrainTile(Tile[][] tileTerrain, int row, int column, TerrainTileDefinition terrainTileDef) {
		// Class id 0 leaves the tile unchanged; an existing tile is updated in place, with its
		// legacy type taken from the class entry, and an empty cell gets a new Tile.
		if (terrainTileDef.terrainClassID!=0) {
			if (tileTerrain[row][column]!=null) {
				tileTerrain[row][column].terrainTypeID = terrainTileDef.terrainClassID;
				tileTerrain[row][column].type = Const.terrainTypes.get(terrainTileDef.terrainClassID).oldTileTypeForBackwardCompatibility;
			} else {
				tileTerrain[row][column] = new Tile(Const.terrainTypes.get(terrainTileDef.terrainClassID).oldTileTypeForBackwardCompatibility, terrainTileDef.terrainClassID);
			}
		}
	}

	public int[][] getTileWaters() {
		return tileWaters;
	}

	public void setTileWaters(int[][] tileWaters) {
		this.tileWaters = tileWaters;
	}

	public void resizeMap(Terrain tileTerrainDecor, int cropStartRow, int cropStartColumn, int cropEndRow, int cropEndColumn) {
		// Crops to the inclusive window: units outside it are deleted and their decor erased,
		// multi-tile units are collapsed, the window is copied into new grids, the sizes and
		// location cache are reset, unit positions are restamped, terrain is rebuilt from decor,
		// water and land regions are regenerated, and multi-tile units are expanded again.
		// Example: rows 2..5 and columns 1..3 give a 4 by 3 map.
		int newRows = cropEndRow - cropStartRow +1;
		int newColumns = cropEndColumn -cropStartColumn +1;
		Tile[][] newTerrain = new Tile[newRows][newColumns];
		Unit[][] newUnits = new Unit[newRows][newColumns];
		int[][] newHighlights = new int[newRows][newColumns];
		Terrain newTerrainDecor = new Terrain(newRows, newColumns);
		for (int i=0; i< mapSizeRows; i++) {
			for (int j=0; j< mapSizeColumns; j++) {
				if (i < cropStartRow || i > cropEndRow || j < cropStartColumn || j > cropEndColumn) {
					Unit u = tileUnits[i][j];
					if (u != null) {
						deleteUnit(u, null);
					}
					mapUiConnector.terrainDecorTileErase(tileTerrainDecor, i, j);
				}
			}
		}
		// Collapsing first leaves each unit in its base cell only, so the restamp below sets one
		// correct position per unit.
		game.mWorldMap.generateMegaUnitsToSingular();
		int ai = 0; int aj = 0;
		for (int i=cropStartRow; i<=cropEndRow; i++) {
			for (int j=cropStartColumn; j<=cropEndColumn; j++) {
				// Window cells outside the old map get null terrain and the default decor tile.
				if (isTileInMap(i, j)) {
					newTerrain[ai][aj] = tileTerrain[i][j];
					newUnits[ai][aj] =  tileUnits[i][j];
					if (tileHighlights != null)
						newHighlights[ai][aj] = tileHighlights[i][j];
					Integer tileNum = tileTerrainDecor.get(i, j, PreparedSprites.ETargetedLayers.TERRAIN);
					if (tileNum != null) {
						newTerrainDecor.put(ai, aj, PreparedSprites.ETargetedLayers.TERRAIN, tileNum);
					}
					tileNum = tileTerrainDecor.get(i, j, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
					if (tileNum != null) {
						newTerrainDecor.put(ai, aj, PreparedSprites.ETargetedLayers.TERRAIN_DECOR, tileNum);
					}
				} else {
					newTerrain[ai][aj] = null;
					newUnits[ai][aj] = null;
					newHighlights[ai][aj] = 0;
					newTerrainDecor.put(ai, aj, PreparedSprites.ETargetedLayers.TERRAIN, Terrain.getDefaultTile());
				}
				aj++;
			}
			aj = 0;
			ai++;
		}

		game.modifiedMapIdent.sizeRows = newRows;
		game.modifiedMapIdent.sizeColumns = newColumns;
		mapSizeRows = newRows;
		mapSizeColumns = newColumns;
		tileLocations = null; // cached locations are keyed by the old column count
		tileTerrain = newTerrain;
		tileUnits = newUnits;
		// Positions shift by the window origin: old cell (3,2) with the window starting at (2,1)
		// becomes (1,1).
		for (int i=0; i< mapSizeRows; i++) {
			for (int j=0; j< mapSizeColumns; j++) {
				Unit u = tileUnits[i][j];
				if (u!= null) {
					u.setRowColumn(i, j);
				}
			}
		}
		tileHighlights = newHighlights;
		game.modifiedMapIdent.tileTerrain = newTerrain;
		game.modifiedMapIdent.tileUnits = newUnits;
		game.modifiedMapIdent.terrain = newTerrainDecor;
		WorldMap.initOnDeviceTerrainRefreshTerrainTileArray(getTileTerrain(), newTerrainDecor);
		generateTileWaters();
		generateTileLands();
		game.mWorldMap.generateMegaUnitsToExpanded();
	}

	public boolean isLocationOutInSpace( TileLocation tl) {
		// No bounds check; tl must be on the map with non-null terrain.
		return getTileTerrain()[tl.row][tl.column].isSpaceTerrain();
	}
	public boolean isLocationAtSubSpace(TileLocation tl) {
		return getTileTerrain()[tl.row][tl.column].isSubSpaceTerrain();
	}

	public List<TileLocation> findBresenhamLine(TileLocation from,  TileLocation to) {
		// x is the row and y the column; both endpoints are included. Example: (0,0) to (2,1)
		// yields (0,0), (1,0), (1,1), (2,1).
		int x0 = from.row;
		int y0 = from.column;
		int x1 = to.row;
		int y1 = to.column;
		List<TileLocation> res = new ArrayList<>();
		int x;
		int y;

		int dx= Math.abs(y1-y0);
		int dy= Math.abs(x1-x0);
		int stepx = (y0< y1) ? 1:-1;
		int stepy = (x0< x1) ? 1:-1;
		int err = dx-dy;

		while (true){
			y = y0;
			x = x0;
			res.add(getTileLocation(x, y));
			if (y0==y1 && x0==x1)
				return res;
			int e2 = 2*err;
			if (e2 > -dy){
				err = err - dy;
				y0 = y0 + stepx;
			}
			if (e2<dx){
				err = err + dx;
				x0 = x0 + stepy;
			}
		}
	}

	public enum EMapUpgrades{
		NO, ONLY_UNITS, FEW, MANY, UNLIMITED
	}
	public enum EMapTCs{
		FEW, NORMAL, MANY
	}
	public enum EMapStartingUnits {
		MINIMAL, FEW,MANY
	}

	public void removeMapSpecUnits() {
		// Deletes every unit whose type has any map-rule spec; cells cleared by earlier deletions
		// read as null afterwards.
		for (int row=0; row< mapSizeRows; row++){
			for (int col=0; col< mapSizeColumns; col++){
				Unit u = getTileUnit(row,col);
				if(u!=null){
					for (Unit.ESpecUnitAction setai : Unit.getMapRuleSpecs()){
						if (Unit.hasSpecUnitAction(u.type,setai))
							deleteUnit(u, null);
					}
				}
			}
		}
	}

	public InventoryHandler.ItemType findItemMoneyTypeOnMap() {
		// Returns the item type of the first money slot found, in unit-list order, or null.
		for (Unit u:getAllPlayerUnits(null, WorldMap.LIST_ALL)){
			if (u.hasInventory()) {
				InventoryHandler.Slot s = u.getInventory().getAvailableMoneySlot(0f);
				if (s!=null) {
					return s.item.getItemType();
				}
			}
		}
		return null;
	}

	public static ArrayList<GenResultTcLoc> generateTCs(ITileTerrain[][] terrains, ITileUnits[][] units, int rows, int columns) {
		return null;
	}

	/**
	 * Flood-fill queue entry: a tile plus the tile it was reached from, null for the seed.
	 */
	class MasterDetailTiles {
		TileLocation ancTile;
		TileLocation tile;

		public MasterDetailTiles(TileLocation ancTile, TileLocation tile) {
			this.ancTile = ancTile;
			this.tile = tile;
		}
	}

	enum EUnitListOrderBy{
		WAYPOINT_ORIENTED,DEFAULT;
	}
	public class ComparatorEUnitListOrderByWaypointOriented implements Comparator<Unit>
	{
		@Override
		public int compare(Unit unitA, Unit unitB) {
			if (unitA.wayPoint == null && unitB.wayPoint == null)
				return 0;
			if (unitA.wayPoint != null && unitB.wayPoint == null)
				return -1;
			if (unitA.wayPoint == null && unitB.wayPoint != null)
				return 1;
			if (unitA.getMovementRange() > unitB.getMovementRange())
				return -1;
			if (unitA.getMovementRange() < unitB.getMovementRange())
				return 1;
			int distA = WorldMap.getTileDistance(unitA.getSafeRowLATER(), unitA.getSafeColLATER(), unitA.wayPoint.row, unitA.wayPoint.column);
			int distB = WorldMap.getTileDistance(unitB.getSafeRowLATER(), unitB.getSafeColLATER(), unitB.wayPoint.row, unitB.wayPoint.column);
			if (distA < distB)
				return -1;
			if (distA > distB)
				return +1;
			return 0;
		}
	}

    /**
     * Options for the slow unit scan: allied owners, animals, reanimatable units, and repairing
     * stored unit positions.
     */
    public enum EGetUnitsExtras{
        WITH_ALL_ALLIES,WITH_ANIMALS,	WITH_CORPSES,AUTO_FIX_INCONSISTENT_UNITS
    }

	public class GenResultTcLoc {
		int col;
		Integer playerNr;
		int row;
	}
}
