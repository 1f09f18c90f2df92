/*
 * Runs a drag-to-place confirmation for building, summoning or placing an environment effect on
 * the map. startFloating or startFloatingImage records the request. When no confirmation is needed
 * the listener gets the location at once; otherwise a semi-transparent sprite is attached to the
 * highlight layer and build confirmation mode begins. Callers then use grabbedStart,
 * moveToPosition and unGrabbed, and each move recolors the sprite green or red by whether its tile
 * is among the collected green tiles. doBuild converts the sprite position to a tile, ends the
 * mode through stopFloating and passes the tile to the listener; cancelFloatingByUser only ends
 * the mode.
 */
package com.tellevan.strategylibrary;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.ui.BitmapHandler;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.util.ArrayList;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class BuildConfirmationHandler
{
	/**
	 * True from a non-immediate start until stopFloating, the same span in which floatingSprite is
	 * non-null.
	 */
	public boolean isBuildConfirmationMode = false;

	public AnimatedSprite floatingSprite;
	
	private boolean putAcceptedInCenter = false;
	private int putAroundRadius = 1;
	private Integer unitTypeToPut; 
	/**
	 * Non-null selects env mode: tiles need not be steppable, no build basepoints are used, and
	 * the sprite's center rather than its bottom tile decides the target.
	 */
	private Const.EffectDef effectEnvironment;
	private WorldMap.TileLocation putToSuggestedLocation;
    private WorldMap.TileLocation putAroundCenter;
    private Unit unitBuilder;
    private ArrayList<WorldMap.TileLocation> greens;
    private GameForm.OnBuildListener onBuildListener;
	private final GameForm gameForm;
	public boolean isFloaterGrabbedAtm = false;
	/**
	 * Set only by startFloatingImage; it makes every tile count as green and skips collecting
	 * greens.
	 */
	private boolean isGreenEverywhere;
	/**
	 * Added to each touch position in moveToPosition, so the sprite keeps the offset from the
	 * touch point set by grabbedStart.
	 */
	public float isFloaterGrabbedPosDeltaX = 0;
	public float isFloaterGrabbedPosDeltaY = 0;
	BuildConfirmationHandler(GameForm gameForm)
	{
		this.gameForm = gameForm;
	}
    private boolean isEnvMode()
    {
        return effectEnvironment!=null;
    }
	public boolean startFloating(
			int mySummoningPendingCardIXInDeck, Integer itemTypeToPut2, Const.EffectDef actionEnvironment,
			Unit casterUnit, WorldMap.TileLocation putToLocation,
			WorldMap.TileLocation putAroundCenter, int putAroundRadius, 
			GameForm.OnBuildListener onBuildListener, boolean isProduction)
	{
		this.unitTypeToPut = itemTypeToPut2;
		this.unitBuilder = casterUnit; 
		this.putAroundCenter = putAroundCenter; 
		this.putAroundRadius = putAroundRadius; 
		this.putToSuggestedLocation = putToLocation; 
		this.onBuildListener = onBuildListener;
		this.effectEnvironment = actionEnvironment;
		this.isGreenEverywhere = false;
        if(Defines.isL()){Defines.logv("setOnBuildableClickListener","x.1");}
		
		// Greens must exist before the branches below, which read them to pick a default location.
		collectGreenTiles();
		
		// The target is settled one of three ways. A given location is checked against the build
		// rules and may make the call return false. Env mode always starts at the caster's tile,
		// even when a location was given. Otherwise the call picks the green tile closest to the
		// caster, or returns false when there is none.
		if(putToLocation!=null && !isEnvMode())
		{
			if(!gameForm.game.mWorldMap.getBuildIsPossibleWithBasepoint(
					unitTypeToPut, putToLocation))
			{
				return false;
			}
		}
        else if(isEnvMode())
        {
            WorldMap.TileLocation t = casterUnit.getSafeLocation();
            putToLocation = t; 
        }
		else
		{
			if(greens.size()<=0) {return false;}
			putToLocation = getAlternativeGreenNotToSummonOverSteppable(
					mySummoningPendingCardIXInDeck, casterUnit, getClosestGreenToCaster(casterUnit, greens));
		}
        if(Defines.isL()){Defines.logv("setOnBuildableClickListener","x.2");}
		
		// No sprite is shown for production, when the caster's player is not the observing player,
		// or in read-only mode. In those cases the listener gets the location at once and the
		// method still returns true.
		if(isProduction 
				|| gameForm.game.turnHandler.currentObservingPlayer!=casterUnit.getPlayer()
				|| gameForm.isReadonlyMode())
		{
            if(onBuildListener!=null)
            {
                onBuildListener.onBuild(putToLocation);
            }
            return true;
		}
		else
		{
            TiledTextureRegion tiledTextureRegion = null;
			if(Defines.isL()){Defines.logv("setOnBuildableClickListener","x.3 getTiledTextureRegion:");}
			AssetManager aManager = gameForm.getAssets();

            // Units show their UI bitmap in the current player's color; env effects use the
            // effect's prepared texture.
            if(!isEnvMode())
            {
                Bitmap image = BitmapHandler.getUiUnitBitmap(unitTypeToPut, 
                        gameForm.game.turnHandler.currentPlayer.getColor(),
                        aManager,true);
                tiledTextureRegion = PreparedTextures.getTiledTextureRegion(gameForm, gameForm.getTextureManager(), null, 1, image);
            }
            else
            {
                tiledTextureRegion = PreparedTextures.get(gameForm, gameForm.getTextureManager(),effectEnvironment.actionTextureID);
            }
			
			if(Defines.isL()){Defines.logv("setOnBuildableClickListener","x.4");}
			floatingSprite = new AnimatedSprite(
					Ui.toScene(putToLocation.column), 
					Ui.toScene(putToLocation.row),
					tiledTextureRegion,gameForm.getVertexBufferObjectManager());
			floatingSprite.setCullingEnabled(true);
			
			// Lifting the sprite by its height minus one tile puts its bottom tile on the target
			// tile; doBuild and isGreen read that bottom tile back.
			float w = Ui.getScreenTileWidth();
			floatingSprite.setPosition(Ui.toScene(putToLocation.column),
					Ui.toScene(putToLocation.row)-floatingSprite.getHeight()+w);
			floatingSprite.setUserData(this);
			
			gameForm.ui.layerHighlight.attachChild(floatingSprite);
			gameForm.sceneRegisterTouchArea(floatingSprite);

			floatingSprite.setAlpha(0.7f);
			// Coloring needs the sprite already positioned, since isGreen reads its coordinates.
			refreshColoring();
			
			if(Defines.isL()){Defines.logv("setOnBuildableClickListener","x.5");}
			isBuildConfirmationMode = true;

// The toast is posted with runOnUiThread, since Android widgets such as Toast are used from the UI
// thread.
gameForm.runOnUiThread(new Runnable() 
{	    
	@Override
	public void run() 
	{
		Toast.makeText(ZTSApplication.getContext(),R.string.buildconfirmation_toast,Toast.LENGTH_SHORT).show();
	}
});

            if(Defines.isL()){Defines.logv("setOnBuildableClickListener","x.6");}
			return true;
		}
	}
	
	/**
	 * If the chosen tile holds a steppable unit, prefers the closest green tile that does not hold
	 * a steppable unit of a type this summon could produce. If every green is excluded, the
	 * original tile is returned unchanged.
	 */
	private WorldMap.TileLocation getAlternativeGreenNotToSummonOverSteppable(
	        int mySummoningPendingCardIXInDeck,
			Unit unitCaster, WorldMap.TileLocation loc) 
	{
		Unit u = gameForm.game.mWorldMap.getTileUnit(loc);
		if(u!=null && u.hasSpecUnitAction(Unit.ESpecUnitAction.IS_STEPPABLE))
		{
            ArrayList<Integer> allPossibles 
            = Unit.getRandomTypeForProductionAllPossibles(
                    mySummoningPendingCardIXInDeck,
                    UnitRelations.ERndProdScope.SUMMON);
			
			ArrayList<WorldMap.TileLocation> greenInminusSteppables = new ArrayList<WorldMap.TileLocation>();
			
			for(WorldMap.TileLocation green : greens)
			{
				Unit tu = gameForm.game.mWorldMap.getTileUnit(green);
				// skip tiles holding a steppable unit of a type that could be summoned
				if(tu!=null && tu.hasSpecUnitAction(Unit.ESpecUnitAction.IS_STEPPABLE)
                        && allPossibles.contains(tu.type))
				{
				}
				else
				{
					greenInminusSteppables.add(green);
				}
			}
			
			if(greenInminusSteppables.size()>0)
			{
				loc = getClosestGreenToCaster(unitCaster, greenInminusSteppables);
			}		
		}
		return loc;
	}
    
    /**
     * Needs a non-empty list, since gn.get(0) throws on an empty one. Keeps the first tile with
     * the smallest distance and stops at the first tile at distance 1, so distances 3, 1, 0 return
     * the second tile.
     */
    public WorldMap.TileLocation getClosestGreenToCaster(Unit unitCaster, ArrayList<WorldMap.TileLocation> gn)
    {
        WorldMap.TileLocation best = gn.get(0);
        int bestTD = Integer.MAX_VALUE;
        WorldMap.TileLocation c = unitCaster.getSafeLocation();
        for(WorldMap.TileLocation g : gn)
        {
            int td = WorldMap.getTileDistance(g, c);
            if(bestTD>td)
            {
                best = g;
                bestTD = td; 
            }
            if(td==1) {break;}
        }
        return best;
    }
    
	/**
	 * Places an arbitrary bitmap with every tile green and env mode cleared. Unlike startFloating,
	 * it has no observer or read-only check; only isProduction skips the sprite.
	 */
	public boolean startFloatingImage(Bitmap image, WorldMap.TileLocation putToLocation, 
			GameForm.OnBuildListener onBuildListener, boolean isProduction)
	{
	    isGreenEverywhere = true;
	    this.effectEnvironment = null;
		this.putToSuggestedLocation = putToLocation; 
		this.onBuildListener = onBuildListener;
		
			if(isProduction)
			{
	            if(onBuildListener!=null)
	            {
	                onBuildListener.onBuild(putToLocation);
	            }
			    return true;
			}
			else
			{
	            TiledTextureRegion tiledTextureRegion = null;
				if(Defines.isL()){Defines.logv("setOnBuildableClickListener","x.3v2 getTiledTextureRegion:");}
				if(Defines.isL()){Defines.logv("setOnBuildableClickListener","x.3v2 getTiledTextureRegion: imagew:"+image.getWidth()+" h:"+image.getHeight());}
				AssetManager aManager = gameForm.getAssets();

                tiledTextureRegion = PreparedTextures.getTiledTextureRegion(gameForm, gameForm.getTextureManager(), null, 1, image);
				if(Defines.isL()){Defines.logv("setOnBuildableClickListener","x.4v2");}
				
				floatingSprite = new AnimatedSprite(
						Ui.toScene(putToLocation.column), 
						Ui.toScene(putToLocation.row),
						tiledTextureRegion,gameForm.getVertexBufferObjectManager());
				if(Defines.isL()){Defines.logv("setOnBuildableClickListener","x.3v2 getTiledTextureRegion: imager:"+putToLocation.column+" c:"+putToLocation.row);}
				if(Defines.isL()){Defines.logv("setOnBuildableClickListener","x.3v2 getTiledTextureRegion: image sr:"+Ui.toScene(putToLocation.column)+" sc:"+Ui.toScene(putToLocation.row));}

				floatingSprite.setCullingEnabled(true);
				float w = Ui.getScreenTileWidth();
				floatingSprite.setPosition(Ui.toScene(putToLocation.column),
						Ui.toScene(putToLocation.row)-floatingSprite.getHeight()+w);
				floatingSprite.setUserData(this);
				
				gameForm.ui.layerHighlight.attachChild(floatingSprite);
				gameForm.sceneRegisterTouchArea(floatingSprite);
				
				floatingSprite.setAlpha(0.7f);
				refreshColoring();
				
	            if(Defines.isL()){Defines.logv("setOnBuildableClickListener","x.5v2");}
				isBuildConfirmationMode = true;

	gameForm.runOnUiThread(new Runnable() 
	{	    
		@Override
		public void run() 
		{
			Toast.makeText(ZTSApplication.getContext(),R.string.buildconfirmation_toast,Toast.LENGTH_SHORT).show();
		}
	});

	            if(Defines.isL()){Defines.logv("setOnBuildableClickListener","x.6v2");}
				return true;
			}
	}

    /**
     * Ends the mode like stopFloating and shows a cancel message; the listener is not called.
     */
    public void cancelFloatingByUser() 
    {
        stopFloating();
        gameForm.spotTextManager.showTextForAbilities(Lang.getString(R.string.game_msg_float_cancelled));
    }

	/**
	 * Expects floatingSprite to be set, since it unregisters and detaches that sprite before
	 * clearing the field. Afterwards isGreen, doBuild and moveToPosition need a new start before
	 * use.
	 */
	public void stopFloating()
	{
		if(Defines.isL()){Defines.logv("setOnBuildableClickListener","STOP FLOATING!");}
		
		gameForm.scene.unregisterTouchArea(floatingSprite);
		gameForm.detachAnything(floatingSprite);
		floatingSprite = null;
		
		isFloaterGrabbedAtm = false;
		isBuildConfirmationMode = false;
	}

    /**
     * Linear scan of greens by row and column; isGreenEverywhere accepts any tile, even one
     * outside the map.
     */
    private boolean isTileInGreenList(int tr, int tc)
    {
        if(isGreenEverywhere)
        {
            return true;
        }
        for(WorldMap.TileLocation tl : greens)
        {
            if(tl.row==tr && tl.column == tc)
            {
                return true;
            }
        }
       return false; 
    }
    
    /**
     * Without a center, greens are the build basepoints around the suggested location. With a
     * center, decideIfGreenTile tests each valid tile within putAroundRadius of the builder's
     * tiles, or of the center when there is no builder. A single-tiled builder uses the tiles of
     * the unit from getMegaBuildingIAmIn.
     */
    private void collectGreenTiles()
    {
        greens = new ArrayList<WorldMap.TileLocation>();
        if(isGreenEverywhere) { return; }
        final WorldMap worldMap = gameForm.game.mWorldMap;
        if(putAroundCenter==null)
        {
            greens = worldMap.getBuildBasepoints(
                    unitTypeToPut,
                    putToSuggestedLocation,false);
        }
        else
        {
            // collect the tiles around the builder itself, not around its build basepoints
            greens = new ArrayList<WorldMap.TileLocation>();
            ArrayList<WorldMap.TileLocation> tiles;
            if(unitBuilder!=null)
            {
                Unit mu = unitBuilder.getMegaBuildingIAmIn();
                tiles = worldMap.getValidAdjacentTiles(
                      ((!unitBuilder.isSingleTiled())?unitBuilder:mu)
                        .getUnitTiles(), putAroundRadius,false,false);
            }
            else
            {
                tiles = worldMap.getValidAdjacentTiles(
                        new WorldMap.TileLocation[]{putAroundCenter}, putAroundRadius,false,false);
            }
            for(WorldMap.TileLocation tile : tiles)
            {
                decideIfGreenTile(tile.row, tile.column, worldMap);
            }
            
        }
    }
    
    /**
     * A tile qualifies when it is on the map, is steppable for the unit type unless in env mode,
     * and is not blocked by isTargetingBlocked. It then adds all the unit's build basepoints for
     * that tile, or just the tile in env mode, so greens can hold duplicates where basepoints
     * overlap.
     */
    private void decideIfGreenTile(int tr, int tc, WorldMap worldMap)
    {
        // targeting is checked from the builder tile closest to the candidate tile
        int x = this.putAroundCenter.row;
        // x holds the row and y the column, matching the row-first order of getTileLocation.
        int y = this.putAroundCenter.column;
        if(unitBuilder!=null)
        {
            WorldMap.TileLocation c =
                    unitBuilder.getTileClosestUnitTileHandleMegaBuilding(
                        tr, tc);
            x=c.row;
            y=c.column;
        }
        final boolean isGoodExtenredActionTarget
            = (worldMap.isTileInMap(tr,tc)
               && (isEnvMode()
                    || worldMap.isTileSteppableByBuildable(tr, tc, unitTypeToPut))
               && !Unit.isTargetingBlocked(worldMap, 
                        worldMap.getTileLocation(x, y), 
                        worldMap.getTileLocation(tr, tc),
                        null, null));
        
        if(isGoodExtenredActionTarget)
        {
            ArrayList<WorldMap.TileLocation> tiles = null;
            if(!isEnvMode())
            {
                tiles = worldMap.getBuildBasepoints(
                                unitTypeToPut,
                                worldMap.getTileLocation(tr, tc),
                                false);
            }
            else
            {
                tiles = new ArrayList<WorldMap.TileLocation>();
                tiles.add(worldMap.getTileLocation(tr, tc));
            }
            
            // A null basepoint list adds nothing for this tile.
            if(tiles == null) return;
            for(WorldMap.TileLocation tile : tiles)
            {
                greens.add(tile);
            }
        }
    }
	
	public void doBuild()
	{
		float tileWidth = Ui.getScreenTileWidth();
		float r = tileWidth/2;
		// The reference point is the center of the sprite's bottom tile, the tile it was placed
		// on; env mode uses the sprite's center instead.
		float sx = floatingSprite.getX()+r;
		float sy = floatingSprite.getY()+floatingSprite.getHeight()-r;
		
		if(isEnvMode())
		{
			r = floatingSprite.getWidth()/2;
			sx = floatingSprite.getX()+r;
			sy = floatingSprite.getY()+floatingSprite.getHeight()/2;
		}
		
		// Math.round(v + .5) - 1 equals floor(v). With tile width 64, sx 160 gives 2.5 + .5 = 3,
		// which rounds to 3, so column 2; sx 200 gives 3.125 + .5, which rounds to 4, so column 3.
		int column = Math.round(sx/tileWidth+.5f)-1;
		int row = Math.round(sy/tileWidth+.5f)-1;
		
		// The tile is read before stopFloating clears floatingSprite, and the listener runs after
		// the mode has ended.
		stopFloating();
        if(onBuildListener!=null)
        {
            onBuildListener.onBuild(gameForm.game.mWorldMap.getTileLocation(row, column));
        }
	}
    
    /**
     * Uses the same reference point and tile conversion as doBuild and checks the result against
     * greens; refreshColoring calls it after every move.
     */
    public boolean isGreen()
    {
        float tileWidth = Ui.getScreenTileWidth();
        float r = tileWidth/2;
        float sx = floatingSprite.getX()+r;
        float sy = floatingSprite.getY()+floatingSprite.getHeight()-r;

        if(isEnvMode())
        {
            r = floatingSprite.getWidth()/2;
            sx = floatingSprite.getX()+r;
            sy = floatingSprite.getY()+floatingSprite.getHeight()/2;
        }
        
        int column = Math.round(sx/tileWidth+.5f)-1;
        int row = Math.round(sy/tileWidth+.5f)-1;
        
        return isTileInGreenList(row,column);
    }
    
    private void refreshColoring()
    {
        if(isGreen())
        {
            floatingSprite.setColor(0,1,0);
        }
        else
        {
            floatingSprite.setColor(1,0,0);
        }
    }

    /**
     * The new position is the touch point plus the grab offset. grabbed then re-applies the
     * enlarged scale, and the color is recomputed for the new tile.
     */
    public void moveToPosition(final float x, final float y)
    {
        float cx = x + isFloaterGrabbedPosDeltaX;
        float cy = y + isFloaterGrabbedPosDeltaY;
        floatingSprite.setPosition(cx, cy);
        grabbed();
        refreshColoring();
    }

    public void unGrabbed()
    {
        floatingSprite.setScale(1f);
        isFloaterGrabbedAtm = false;
    }
    
    /**
     * Sprites taller than one tile grow by 10% and single-tile ones by 50%; unGrabbed restores
     * scale 1.
     */
    public void grabbed()
    {
        if(floatingSprite.getHeight()>Ui.getScreenTileWidth())
        {
            floatingSprite.setScale(1.1f);
        }
        else
        {
            floatingSprite.setScale(1.5f);
        }
        isFloaterGrabbedAtm = true;
    }

    /**
     * Sets the offset that later moveToPosition calls add, so it must come first in each grab.
     */
    public void grabbedStart(float deltaX, float deltaY)
    {
        isFloaterGrabbedPosDeltaX = deltaX;
        isFloaterGrabbedPosDeltaY = deltaY;
        grabbed();
    }
}
