/*
 * Binds each BuildableListDataContainer to a list or grid row view, in one of two shapes. Unit
 * rows, used in the in-game, map-edit, all-units and cosmetics modes, show a sample unit's name,
 * its turn or skin count, any XP requirement, a favourite star, a background chosen from its
 * disabled, favourite or modder state, a player-coloured shrunken bitmap, and a blink when the row
 * matches the last selection. Every other mode shows terrain tile rows, with the tile bitmap, its
 * class name and its id. getAndSetNeedDisable turns the container's reason flags into a disable
 * verdict and, when a ViewHolder is given, writes the message into the row's third text. Its
 * static overload returns the verdict without touching any view.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSDrawableManager;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.AccountDataLocalOnly;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.cosmetics.CosmUnit;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.ui.BitmapHandler;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.util.ArrayList;
import java.util.List;

public class BuildableListArrayAdapter extends ArrayAdapter<BuildableListFragment.BuildableListDataContainer> {
    /**
     * Both fields stay at their defaults (null and false) when no case matches; the upgrade-hint
     * case also leaves errorMsg null.
     */
    public static class GetAndSetNeedDisableResult {
		String errorMsg;
		boolean isNeedDisable;
	} 
	public BuildableListArrayAdapter(Context context, int resource, int textViewResourceId, List<BuildableListFragment.BuildableListDataContainer> objects, BuildableListFragment.BuildParams buildParams, GameForm gameForm) {
        super(context, resource, textViewResourceId, objects);

        this.context = context;
        this.dataList = objects;
        params = buildParams;
        this.mf = gameForm;
        
        assetManager = ZTSApplication.getContext().getAssets();
        
        // The XP level is read only in the two modes that show level requirements. Any failure
        // leaves it at 0, so every positive requirement is then shown in red.
        if (params.listMode == BuildableListFragment.EListModes.MAPEDIT_UNITS || params.listMode == BuildableListFragment.EListModes.ALL_UNITS_N_TECHS) {
        	try {
				observingUserXPLevel = new AccountDataHandler().getAccountData().getXp().getLevel();
			} catch (Exception e) { }
        }
    }

    /**
     * Returning false makes the list ask isEnabled for each position instead of assuming every row
     * is enabled.
     */
    @Override 
    public boolean areAllItemsEnabled() { return false; }
    
    public GameForm mf;
    
    BuildableListFragment.BuildParams params;
    Context context;
    List<BuildableListFragment.BuildableListDataContainer> dataList;
    AssetManager assetManager;
    /**
     * Static and created lazily on the first terrain row, so one cache is shared by every adapter
     * instance.
     */
    public static PreparedTextures.ImageCache imageCache;
    
    ZTSDrawableManager drawableManager;
    int observingUserXPLevel = 0;
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        ViewHolder h;
        if (convertView == null) {
            // The layout is chosen from the static isListActive flag when a row is first inflated;
            // recycled views keep the layout and holder they were built with.
            convertView = inflater.inflate(BuildableListFragment.isListActive ? R.layout.buildable_list_item : R.layout.buildable_list_grid_item , null, false);
            h = new ViewHolder(convertView);
            convertView.setTag(h);
        } else {
            h=(ViewHolder)convertView.getTag();
        }
    
        // The position is stored on the image so that other handlers can tell which row a tapped
        // image belongs to.
        h.img1.setTag(position);

        BuildableListFragment.BuildableListDataContainer idc = dataList.get(position);
        
        if (params.listMode == BuildableListFragment.EListModes.IN_GAME || params.listMode == BuildableListFragment.EListModes.MAPEDIT_UNITS || params.listMode == BuildableListFragment.EListModes.ALL_UNITS_N_TECHS || params.listMode == BuildableListFragment.EListModes.COSMETICS) {
        	// Rows carry only a class, so a shared sample unit supplies the name, type, cost and
        	// bitmap.
        	Unit sampleUnit = UnitSamples.getSample(idc.clazz);
        	
        	// The star exists only in the list layout; in the grid layout findViewById returns
        	// null and the row skips it.
        	if (BuildableListFragment.isListActive && h.imgFavourite != null) {
        		if (params.isNeedFavouriteCase()) {
        			h.imgFavourite.setVisibility(View.VISIBLE);
        			updateFavourite(h, sampleUnit.type);
        			final int unitTypeFinal = sampleUnit.type;
        			final ViewHolder viewHolderfinal = h;
    				// The listener is reattached on every bind, so a recycled row always toggles
    				// the type it is showing now. The final copies are needed because the listener
    				// runs after getView returns.
    				h.imgFavourite.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    	        			Log.e("Pressed", "fav button");
    	        			
    						boolean state = AccountDataLocalOnly.isUnitTypeFavourite(unitTypeFinal);
    	        			// The stored flag is flipped first and the star is redrawn from
    	        			// storage afterwards, so the icon always reflects the saved state.
    	        			AccountDataLocalOnly.setUnitTypeFavourite(unitTypeFinal, !state);
    	        			updateFavourite(viewHolderfinal, unitTypeFinal);
    					}
    				});
    			} else {
    				h.imgFavourite.setVisibility(View.GONE);
    			}
        	}
            
            h.txt1.setText(sampleUnit.name());
            
            Unit builderUnit = params.builderUnit;
            
            if (params.listMode == BuildableListFragment.EListModes.COSMETICS) {
            	CosmUnit cu = CosmUnitHandler.getCosmeticUnit(sampleUnit.type);
            	
            	int skinCount = 0;
    			if (cu != null) {
    				// A unit with no cosmetic entry shows 0 skins.
    				skinCount = cu.defs.size(); 
    			}
    			
            	h.txt2.setText(skinCount + " " + Lang.getString(R.string.dialog_buildables_skins));
            } else {
            	// In map-edit and all-units mode the check short-circuits before builderUnit is
            	// touched. In in-game mode builderUnit must be non-null, and a non-factory builder
            	// shows its own turn count for the type instead of the raw cost.
            	if (params.listMode == BuildableListFragment.EListModes.MAPEDIT_UNITS || params.listMode == BuildableListFragment.EListModes.ALL_UNITS_N_TECHS || builderUnit.isFactory()) {
                	h.txt2.setText(ZTSPacket.repStr(Lang.getString(R.string.dialog_buildables_turns), sampleUnit.costTurn));
                } else {
                	h.txt2.setText(ZTSPacket.repStr(Lang.getString(R.string.dialog_buildables_turns), builderUnit.getTurnsToBuildThis(sampleUnit.type)));
                }
            }
            
           	// Cleared on every bind, because a recycled row may still hold a previous row's level
           	// or error text.
           	h.txt3.setText("");
            if (params.listMode == BuildableListFragment.EListModes.MAPEDIT_UNITS || params.listMode == BuildableListFragment.EListModes.ALL_UNITS_N_TECHS) {
            	int neededLevel = Defines.getLevelReqOfUnitType(sampleUnit.type);
            	if (neededLevel > 0) {
            		h.txt3.setText("XP Lv" + neededLevel);
            		// Example: a requirement of 5 with the user at level 3 shows "XP Lv5" in red,
            		// and at level 7 it shows in dark gray. A requirement of 0 leaves the text
            		// empty and only sets the colour.
            		if (observingUserXPLevel >= neededLevel) {
            			h.txt3.setTextColor(Color.DKGRAY);
            		} else {
            			h.txt3.setTextColor(Color.RED);
            		}
            	} else {
            		h.txt3.setTextColor(Color.RED);	
            	}
            }

            // Re-enabled before the disable check, because a recycled row may have been disabled
            // by getAndSetNeedDisable earlier.
            h.txt1.setEnabled(true);
            boolean isNeedDisable = false;
            // All-units and cosmetics rows are never checked for disabling, so they always get the
            // enabled look.
            if (params.listMode != BuildableListFragment.EListModes.ALL_UNITS_N_TECHS && params.listMode != BuildableListFragment.EListModes.COSMETICS) {
            	
            	GetAndSetNeedDisableResult res = getAndSetNeedDisable(mf, h, idc, sampleUnit);
            	isNeedDisable = res.isNeedDisable;
            }
            
            int itembg = R.drawable.ic_unit_background;
            if (params.listMode == BuildableListFragment.EListModes.COSMETICS) {
            	itembg = R.drawable.ic_unit_background; // cosmetics BG is default
            } else {
            	// Priority is disabled first, then favourite (grid layout only, since the list
            	// layout shows the star instead), then a default non-shop unit for modders.
            	if (isNeedDisable) {
            		itembg = R.drawable.ic_unit_background_disabled;
            	} else if (BuildableListFragment.isListActive == false && params.isNeedFavouriteCase() && AccountDataLocalOnly.isUnitTypeFavourite(sampleUnit.type)) {
            		itembg = R.drawable.ic_unit_background_favourite;
            	} else if (AccountFragment.isUserModder() && Unit.isDefaultUnitNonShopUnit(sampleUnit.type)) {
            		itembg = R.drawable.ic_unit_background_default_unit;
            	}
            }
        	h.img1.setBackgroundResource(itembg);
        
        	Defines.EColors unitColor = Defines.EColors.RED;
        	// In-game rows use the current player's colour; other modes fall back to red.
        	if (params.listMode == BuildableListFragment.EListModes.IN_GAME) {
        		unitColor = mf.game.turnHandler.currentPlayer.getColor();
        	} else {
        		unitColor = Defines.EColors.RED;
        	}
        	
        	// in the map editor the selected player's color is used
        	if (params.listMode == BuildableListFragment.EListModes.MAPEDIT_UNITS) {
        		// Map-edit rows use the selected player's colour when one is set, and stay red
        		// otherwise.
        		if (params.mPlayer != null) {
        			unitColor = params.mPlayer.getColor();
        		}
        	}
        	
            Bitmap fullBitmap = BitmapHandler.getUiUnitBitmap(sampleUnit, unitColor, assetManager, true);
            // The full coloured bitmap is built first and then shrunk for the row icon.
            Bitmap bp = BitmapHandler.getUiUnitBitmapShrink(sampleUnit.type, fullBitmap);
            h.img1.setImageBitmap(bp);
            
            // Evaluated on every bind, so a recycled row that blinked for another unit stops when
            // it no longer matches the last selection.
            h.blinkStartStop(
            		BuildableListFragment.lastSelected != null && 
            		idc.clazz.equals(BuildableListFragment.lastSelected.unitType)
            		); 
        } else {
        	TerrainTileDefinition td;
        	// The container's tile id must exist in terrainTileDefinitions, otherwise td is null
        	// and the next line throws.
        	td = Maps.terrainTileDefinitions.get(idc.terrainTileID.intValue());
        	int generalRes = R.drawable.ic_unit_background;
        	// Background priority: master tile first, then a tile with alternatives, then a
        	// decoration-layer tile, otherwise the plain background.
        	if (LoadTerrain.getTerrainJoinFile().isMasterTile(td.id)) {
        		generalRes = R.drawable.ic_unit_background_mastertile;
        	} else if (LoadTerrain.getTerrainJoinFile().hasAlternatives(td.id)) {
        		generalRes = R.drawable.ic_unit_background_alternatived;
        	} else if (td.layer == PreparedSprites.ETargetedLayers.TERRAIN_DECOR) {
        		generalRes = R.drawable.ic_unit_background_decoration;
        	}
        	h.img1.setBackgroundResource(generalRes);
        	
        	if (imageCache == null) {
        		imageCache = new PreparedTextures.ImageCache();
        	}
        	Bitmap tileBitmap = Maps.getBitmapForTdBlock(td, imageCache);
        	h.img1.setImageBitmap(tileBitmap);
        	
        	h.blinkStartStop(
        			BuildableListFragment.lastSelected != null &&
        			idc.terrainTileID.equals(BuildableListFragment.lastSelected.tileID)
        			);
        	
        	// Tiles without a class name show "-".
        	if (td.terrainClassName != null) {
        		h.txt1.setText(td.terrainClassName);
        	} else {
        		 h.txt1.setText("-");
        	}
        	
        	h.txt2.setText(String.valueOf(td.id));
        	h.txt3.setText("");
        }

        return convertView;
    }

	/**
	 * Caches the view lookups for a recycled row. Any field is null when the inflated layout has
	 * no view with that id.
	 */
	class ViewHolder {
        View convertView;
        TextView txt1;
        TextView txt2;
        TextView txt3;
        ImageView img1;
        ImageView imgFavourite;

        public ViewHolder(View convertView) {
            this.convertView = convertView;

            txt1 = (TextView) convertView.findViewById(R.id.text1);
            txt2 = (TextView) convertView.findViewById(R.id.text2);
            txt3 = (TextView) convertView.findViewById(R.id.text3);
            img1 = (ImageView) convertView.findViewById(R.id.image1);
            imgFavourite = (ImageView) convertView.findViewById(R.id.imageFavourite);
        }

        /**
         * Starts or stops a continuous blinking of the image.
         * @param isStartBlink
         */
		public void blinkStartStop(boolean isStartBlink) {
			if (img1 == null) {
				return; // image not present in the layout
			}
			
			if (isStartBlink) {
				// Alpha goes from 0.4 to 1.0 over 300 ms and then back again, with infinite
				// repeats, so the icon pulses until clearAnimation is called.
				Animation anim = new AlphaAnimation(0.4f, 1.0f);
				anim.setDuration(300); // time for one blink
				anim.setStartOffset(20); // time between blinks
				anim.setRepeatMode(Animation.REVERSE);
				anim.setRepeatCount(Animation.INFINITE);
				img1.startAnimation(anim);
			} else {
				img1.clearAnimation();
			}
		}
	}

	private void updateFavourite(ViewHolder h, int sampleUnitTYPE) {
		if (h.imgFavourite != null) {
			// Reads the stored flag each time, so the icon matches storage and not the row's
			// earlier state.
			if(AccountDataLocalOnly.isUnitTypeFavourite(sampleUnitTYPE)) {
				h.imgFavourite.setImageResource(R.drawable.favourite_star);
			} else {
				h.imgFavourite.setImageResource(R.drawable.favourite_star_disabled);
			}
		}
	}

	public static GetAndSetNeedDisableResult getAndSetNeedDisable(GameForm gameForm, BuildableListFragment.BuildableListDataContainer idc) {
		// With no sample unit the upgrade-hint case can never match, so this overload reports only
		// flag-based disabling.
		return getAndSetNeedDisable(gameForm, null, idc, null);
	}
	
	/**
	 * The cases are tested in order and the first match wins. For example, a container with
	 * missing techs that is also flagged as already running reports only the missing techs. When h
	 * is null, nothing is written to any view.
	 */
	public static GetAndSetNeedDisableResult getAndSetNeedDisable(GameForm gameForm, ViewHolder h, BuildableListFragment.BuildableListDataContainer idc, Unit sampleUnitAsArg) {
		boolean showHolder = h != null;

		GetAndSetNeedDisableResult res = new GetAndSetNeedDisableResult();
		
		// techCase
		if (idc.missingRequiredTechs != null) {
			String txt = getMissingRequiredTechsToShow(idc);
			
			res.errorMsg = txt;
			if (showHolder) {
				h.txt3.setText(res.errorMsg);
				h.txt3.setTextColor(Color.parseColor("#FF0000"));
				h.txt1.setEnabled(false);
			}
			res.isNeedDisable = true;
			
		} else if (idc.hasSpec(BuildableListFragment.BuildableListDataContainer.EReasonFlags.IS_TECH_ALREADY_RUNNING)) {
			res.errorMsg = Lang.getString(R.string.dialog_buildables_already_building1);
			if (showHolder) {
				h.txt3.setText(res.errorMsg);
				h.txt3.setTextColor(Color.parseColor("#FF0000"));
				h.txt1.setEnabled(false);
			}
			res.isNeedDisable = true;

		} else if (idc.hasSpec(BuildableListFragment.BuildableListDataContainer.EReasonFlags.IS_LEGENDARY_UNIQUE_EXISTS)) {
			res.errorMsg = Lang.getString(R.string.dialog_buildables_unique_unit_exists);
			if (showHolder) {
				h.txt3.setText(res.errorMsg);
				h.txt3.setTextColor(Color.parseColor("#FF0000"));
				h.txt1.setEnabled(false);
			}
			res.isNeedDisable = true;

		} else if (idc.hasSpec(BuildableListFragment.BuildableListDataContainer.EReasonFlags.IS_NEED_MORE_TC)) {
			res.errorMsg = Lang.getString(R.string.dialog_buildables_requires_TC);
			if (showHolder) {
				h.txt3.setText(res.errorMsg);
				h.txt3.setTextColor(Color.parseColor("#FF0000"));
				h.txt1.setEnabled(false);
			}
			res.isNeedDisable = true;
		} else if (idc.hasSpec(BuildableListFragment.BuildableListDataContainer.EReasonFlags.IS_OTHER_UNI_RUNNING)) {
			res.errorMsg = Lang.getString("dialog_buildables_uni_collision");
			if (showHolder) {
				h.txt3.setText(res.errorMsg);
				h.txt3.setTextColor(Color.parseColor("#FF0000"));
				h.txt1.setEnabled(false);
			}
			res.isNeedDisable = true;

		} else if (idc.hasSpec(BuildableListFragment.BuildableListDataContainer.EReasonFlags.IS_WAIT_VERSION)) {
			res.errorMsg = Lang.getString("dialog_buildables_vesion_wait");
			if (showHolder) {
				h.txt3.setText(res.errorMsg);
				h.txt3.setTextColor(Color.parseColor("#FF0000"));
				h.txt1.setEnabled(false);
			}
			res.isNeedDisable = true;

		} else if (sampleUnitAsArg != null && 
				(
					sampleUnitAsArg.isUnitUpgradable() ||
					Unit.getUpgradeRequiredTechs(sampleUnitAsArg, gameForm.game.turnHandler.currentPlayer).size() > 0
				)
			) {
			
			String descr = getTechNamesToShow(gameForm, sampleUnitAsArg);
			
			if (showHolder) {
				h.txt3.setText(descr);
				// A muted colour, unlike the red error text, marks this as information rather than
				// a block.
				h.txt3.setTextColor(Color.parseColor("#8a8ab3"));
				h.txt1.setEnabled(true);
			}
			res.isNeedDisable = false;
		}
		return res;
	}

	/**
	 * The caller must have checked that missingRequiredTechs is non-null. Example: two techs named
	 * A and B give the short prefix followed by "A, B", while a single tech gets the long prefix.
	 */
	private static String getMissingRequiredTechsToShow(BuildableListFragment.BuildableListDataContainer idc) {
		String text, prefix, txt;
		Unit tmpUnitForName;
		if (idc.missingRequiredTechs.size() > 1) {
			prefix = Lang.getString(R.string.dialog_buildables_requires_short);
		} else {
			prefix = Lang.getString(R.string.dialog_buildables_requires_long);
		}
		text = prefix;
		boolean isFirst = true;
		for(Integer techType : idc.missingRequiredTechs) {
			tmpUnitForName = UnitSamples.getSample(techType);
			txt = tmpUnitForName.name();
			if (isFirst) { 
				// nothing
			} else {
				text += ", ";
			}
			text += txt;
			isFirst = false;
		}
		return text;
	}

	/**
	 * Collects each grantor tech from this unit's upgrade definitions that the current player
	 * lacks, without duplicates, and passes that list to getUpgradeRequiredTechs. The names it
	 * returns are joined with ", ".
	 */
	private static String getTechNamesToShow(GameForm gameForm, Unit singleUnitOnlyUpgradesNeeded) {
		ArrayList<Integer> shieldedUpgradeGrantorUnitTypes = new ArrayList<>(); // this can be fed into getUpgradeRequiredTechs()
		
		// Without a cache entry the error is logged and an empty grantor list is passed on.
		if (singleUnitOnlyUpgradesNeeded.hasUpgradeCacheItem()) {
			ArrayList<Unit.UnitUpgradeDef> uudefs = UnitRelations.upgradeDefs.get(singleUnitOnlyUpgradesNeeded.type);
			for(Unit.UnitUpgradeDef uudef: uudefs) {
				if (uudef.getGrantorTech() != null && uudef.getGrantorTech().size() > 0) {
					for(int grantorTechTypeRequired: uudef.getGrantorTech()) {
						if (!gameForm.game.turnHandler.currentPlayer.hasTech(grantorTechTypeRequired)) {
							if (!shieldedUpgradeGrantorUnitTypes.contains(grantorTechTypeRequired)) {
								shieldedUpgradeGrantorUnitTypes.add(grantorTechTypeRequired);
							}
						}
					}
				}
			}
		} else {
			Log.e("getTechNamesToShow", "ERROR: no cache on unit: " + singleUnitOnlyUpgradesNeeded.unitTypeName);
		}
		
		ArrayList<Integer> x = Unit.getUpgradeRequiredTechs(singleUnitOnlyUpgradesNeeded, gameForm.game.turnHandler.currentPlayer, shieldedUpgradeGrantorUnitTypes);
		String prefix = "";
		String uniqueTechs = ""; 
		String txt;
		Unit tmpUnitForName;
		boolean isFirst = true;
		for(Integer techType : x) {
			tmpUnitForName = UnitSamples.getSample(techType);
			txt = tmpUnitForName.name();
			if (isFirst) { 
				// nothing
			} else {
				uniqueTechs += ", ";
			}
			uniqueTechs += txt;
			isFirst = false;
		}
		// With no required techs the prefix stays empty and the method returns "".
		if (x.size() > 1) {
			prefix = Lang.getString(R.string.dialog_buildables_upgrade_short);
		} else if (x.size() == 1) {
			prefix = Lang.getString(R.string.dialog_buildables_upgrade_long);
		}

		return prefix + uniqueTechs;
	}
}
