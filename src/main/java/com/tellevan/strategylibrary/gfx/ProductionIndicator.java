/*
 * Shows what a factory unit is producing as a translucent callout on the waypoint layer: a content
 * image inside it and a small turns-left badge. A static check decides whether a factory needs the
 * callout and creates one per HpIndicator on demand, hidden at first. A later update rebuilds the
 * sprites only when the build type or the rounded turns-left value differs from what they were
 * built for. Building detaches any earlier sprites, picks and scales the content texture, attaches
 * the three sprites under the callout and places it relative to the unit's bottom sprite, with all
 * sizes derived from Defines.MAP_TILE_PIXELS.
 */
package com.tellevan.strategylibrary.gfx;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class ProductionIndicator {
	private final HpIndicator hpIndicator;
	AnimatedSprite callout;
	AnimatedSprite calloutContent;
	/**
	 * Build type the current sprites were made for, or null when the unit was not producing;
	 * updateImageIfNeeded compares against it.
	 */
	Integer currentSpriteUnitType;
	/**
	 * Rounded turns left shown on the badge when the sprites were built, or null when not
	 * producing; set as a side effect of getProductionTurnsLeftTexture.
	 */
	Integer currentTurnsLeftShowing;
	private final Ui ui;
	AnimatedSprite turnsleft;
	
	public ProductionIndicator(HpIndicator hpIndicator, Ui.UiUnit uiu, Ui ui) {
		this.hpIndicator = hpIndicator;
		this.ui = ui;
		makeSprite(uiu);
		
	}

	/**
	 * Asks the map for the current player's units and refreshes each one's status indicators; in
	 * the debug views the player passed to the query is set to null instead.
	 */
	public static void refreshProductionHighlights(GameForm mainForm) {
		Player humanPlayer = mainForm.game.turnHandler.getCurrentPlayer();
		if (Defines.DEV_DEBUG || AccountFragment.isUserAskedAiDebugLv3()) {
			humanPlayer = null;
		}
		for (Unit u : mainForm.game.mWorldMap.getAllPlayerUnits(humanPlayer, 3)) {
			mainForm.ui.updateUiUnitStatusIndicators(u, null, false);
		}
	}

	private void makeSprite(Ui.UiUnit uiu) {
		Integer currentBuildType = getCurrentBuildType(uiu);
		GameForm mf = hpIndicator.ui.getMf();
		TiledTextureRegion productionTexture = getProductionTexture(uiu,
				currentBuildType);
		TiledTextureRegion productionTurnsLeftTexture = getProductionTurnsLeftTexture(
				mf, uiu);
		// calloutContent is non-null only after an earlier build, so on later rebuilds the old
		// sprites are detached before the fields are replaced.
		if (calloutContent != null) {
			uiu.sprites.detachIndicator(mf, callout);
			mf.detachAnything(calloutContent);
			mf.detachAnything(turnsleft);
		}

		callout = new AnimatedSprite(0f, 0f, PreparedTextures.get(mf,
				mf.getTextureManager(),
				PreparedTextures.TEXTURE_INDICATOR_PRODUCTION_CALLOUT),
				mf.getVertexBufferObjectManager());
		callout.setAlpha(0.6f);

		callout.setCullingEnabled(true);
		// The callout must already exist here, because the non-tile-sized branch centres the
		// content using the callout's width and height.
		if (productionTexture.getWidth() >= Defines.MAP_TILE_PIXELS) {
			makeSpriteTileSizedProduction(mf, productionTexture);
		} else {
			makeSpriteNonTileSizedProduction(mf, productionTexture);
		}
		// The badge is placed near the callout's bottom-right corner: with a 64-pixel-wide callout
		// and a 20-pixel-wide badge, x = 64 - 24 = 40.
		turnsleft = new AnimatedSprite(callout.getWidth()
				- productionTurnsLeftTexture.getWidth() * 1.2f,
				callout.getHeight() - productionTurnsLeftTexture.getHeight()
						* 1.5f, productionTurnsLeftTexture,
				mf.getVertexBufferObjectManager());
		turnsleft.setVisible(currentBuildType == null ? false : true);
		// Recorded so updateImageIfNeeded can tell when the build type changes.
		currentSpriteUnitType = currentBuildType;
		attachIndicators();
		setPosition();

	}

	private void makeSpriteTileSizedProduction(GameForm mf, TiledTextureRegion productionTexture) {
		float paddingX = 0;
		float paddingY = 0;
		// Integer division happens before Math.round, so a 64-pixel tile gives 7, and the content
		// is shifted 7 pixels up.
		paddingY = Math.round(Defines.MAP_TILE_PIXELS / 9);
		paddingY *= -1;
		float scaleFactor = 0.6f;

		calloutContent = new AnimatedSprite(paddingX, paddingY,
				productionTexture, mf.getVertexBufferObjectManager());
		calloutContent.setScale(scaleFactor);
		calloutContent.setCullingEnabled(true);
	}

	private void makeSpriteNonTileSizedProduction(GameForm mf, TiledTextureRegion productionTexture) {
		float scaleFactor;
		float textureSize = productionTexture.getWidth() > productionTexture.getHeight() ? productionTexture.getWidth() : productionTexture.getHeight();
		// Scales the longer side to 60% of a tile: on a 64-pixel tile a 32x16 texture gets 2 * 0.6
		// = 1.2, so its long side becomes 38.4 pixels.
		float scaledSize = Float.valueOf(Defines.MAP_TILE_PIXELS) / textureSize;
		scaleFactor = scaledSize * 0.6f;

		// center the scaled content sprite inside the callout
		float y = callout.getHeight() / 2 - (productionTexture.getHeight() * scaleFactor / 2f);
		float x = callout.getWidth() / 2 - (productionTexture.getWidth() * scaleFactor / 2f);
		calloutContent = new AnimatedSprite(x, y, productionTexture,
				mf.getVertexBufferObjectManager());
		calloutContent.setScale(scaleFactor);
		calloutContent.setCullingEnabled(true);
	}

	private TiledTextureRegion getProductionTurnsLeftTexture(GameForm mf,
			Ui.UiUnit uiu) {
		// The MORE texture is kept when nothing is being built or when the rounded value is
		// outside 1..9; for example, 3 turns selects "TEXTURE_TURNSLEFT3", while 0 or 12 keep
		// MORE.
		String turnsLeft = "TEXTURE_TURNSLEFT_MORE";
		if (!uiu.unit.isProducingCurrently()) {
			currentTurnsLeftShowing = null;
		} else {
			currentTurnsLeftShowing = uiu.unit.currentlyBuilding
					.getTurnsLeftRounded();
			if (currentTurnsLeftShowing > 0 && currentTurnsLeftShowing < 10) {
				turnsLeft = "TEXTURE_TURNSLEFT" + currentTurnsLeftShowing;
			}
		}
		final int textureID = PreparedTextures
				.translateTextureIDString(turnsLeft);
		final TiledTextureRegion productionTurnsLeftTexture = PreparedTextures
				.get(mf, mf.getTextureManager(), textureID);
		return productionTurnsLeftTexture;
	}

	private TiledTextureRegion getProductionTexture(Ui.UiUnit uiu,
			Integer unitType) {
		final GameForm mf = hpIndicator.ui.getMf();
		TiledTextureRegion productionTexture;
		// Fallback chain: no build type gives the LAZY_FACTORY texture, a sample with image data
		// gives its bottom image part, and otherwise a texture colored for the owner is made, with
		// the WAYPOINT texture if that throws.
		if (unitType == null) {
			productionTexture = PreparedTextures.get(mf,
					mf.getTextureManager(),
					PreparedTextures.TEXTURE_INDICATOR_LAZY_FACTORY);
		} else {
			Unit want = UnitSamples.getSample(unitType);
			Ui.UiUnit.UiUnitMultiTiled img = Ui.getImgData(want);
			if (img != null) {
				productionTexture = PreparedTextures.get(mf,
						mf.getTextureManager(), img.getBottomImagePart()
								.getPreparedTextureID());
			} else {
				try {
					productionTexture = BitmapHandler.getColoredImgTexture(
							mf.getTextureManager(), want, uiu.unit.getPlayer()
									.getColor());
				} catch (Exception e) {
					productionTexture = PreparedTextures.get(mf,
							mf.getTextureManager(),
							PreparedTextures.TEXTURE_INDICATOR_WAYPOINT);
				}

			}
		}
		return productionTexture;
	}

	/**
	 * Null here selects the LAZY_FACTORY texture and hides the badge in makeSprite.
	 */
	private Integer getCurrentBuildType(Ui.UiUnit uiu) {
		if (uiu.unit.isProducingCurrently()) {
			return uiu.unit.currentlyBuilding.getCreateUnitType();
		} else {
			return null;
		}

	}

	/**
	 * Content and badge are children of the callout, so their coordinates are relative to it and
	 * they move with it.
	 */
	public void attachIndicators() {
		ui.layerWayPoint.attachChild(callout);
		callout.attachChild(calloutContent);
		callout.attachChild(turnsleft);
	}

	public void destroy() {
		ui.getMf().detachAnything(callout);
		
	}

	/**
	 * Rebuilds when the build type changes (null-safe), or when the type is unchanged and non-null
	 * but the rounded turns left differs, e.g. 4 shown and 3 now.
	 */
	public void updateImageIfNeeded(Ui.UiUnit uiu) {
		boolean needto = false;
		Integer currentBuildType = getCurrentBuildType(uiu);

		if (!ZTSPacket.nullSafeEquals(currentBuildType, currentSpriteUnitType)) {
			needto = true;
		}
		if (!needto && currentBuildType != null) {
			if (!ZTSPacket.nullSafeEquals(
					uiu.unit.currentlyBuilding.getTurnsLeftRounded(),
					currentTurnsLeftShowing)) {
				needto = true;
			}
		}
		if (needto) {
			makeSprite(uiu);
		}

	}

	/**
	 * Each guard returns silently; otherwise the callout sits a third of a tile right and half a
	 * tile above the bottom sprite, so +21 and -32 pixels on a 64-pixel tile.
	 */
	public void setPosition() {
		if (callout == null) {
			return;
		}
		if (hpIndicator.uiUnit == null) {
			return;
		}
		if (hpIndicator.uiUnit.sprites == null) {
			return;
		}
		callout.setPosition(
				hpIndicator.uiUnit.sprites.getBottomSprite().getX()
						+ Math.round(Defines.MAP_TILE_PIXELS / 3),
				hpIndicator.uiUnit.sprites.getBottomSprite().getY()
						+ Math.round(Defines.MAP_TILE_PIXELS / 2) * -1);

	}

	public void setVisible(boolean b) {
		callout.setVisible(b);
		
	}

	/**
	 * Rejects map edit mode, non-factories, units under construction, and units seen neither in a
	 * debug view nor by their owner while that owner is the observing player on turn. Then it
	 * rejects factories that are neither lazy nor building. As a side effect it creates the
	 * indicator when the result is true.
	 */
	public static boolean isNeedToShowProductionCallout(Ui.UiUnit uiu, HpIndicator indicator) {
		Ui ui = indicator.ui;
		if (ui.isMapEditMode()) {
			return false;
		}
		Unit u = uiu.unit;
		if (!u.isFactory()) {
			return false;
		}
		boolean ownUnitPlaying = ui.getGame().turnHandler.isCurrentObservingPlayerPlaying()
				&& ui.getGame().turnHandler.currentPlayer == u.getPlayer();
		boolean debugView = Defines.DEV_DEBUG || AccountFragment.isUserAskedAiDebugLv3();
		if (u.isUnderConstruction || !(debugView || ownUnitPlaying)) {
			return false;
		}
		boolean lazyFactory = u.isLazyFactory();
		if (!lazyFactory && !u.isCurrentlyBuilding()) {
			return false;
		}
		// a busy factory only shows its production while factories are highlighted
		boolean needed = lazyFactory
				|| (ui.isNeedProductionIndicator() && ui.getHighLight().isHasFactoryInHighlight());
		if (needed && indicator.productionIndicator == null) {
			indicator.productionIndicator = new ProductionIndicator(indicator, uiu, ui);
			// Kept hidden until updateProductionIndicatorInEngine makes it visible.
			indicator.productionIndicator.setVisible(false);
		}
		return needed;
	}

	/**
	 * The image is refreshed only when the callout is being shown, so hidden callouts are never
	 * rebuilt; it does nothing if no indicator was created.
	 */
	public static void updateProductionIndicatorInEngine(HpIndicator indicator, boolean visible) {
		if (indicator.productionIndicator != null) {
			if (visible) {
				indicator.productionIndicator.updateImageIfNeeded(indicator.uiUnit);
			}
			indicator.productionIndicator.setVisible(visible);
		}
	}

}
