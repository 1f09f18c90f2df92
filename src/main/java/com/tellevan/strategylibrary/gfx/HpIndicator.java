/*
 * Builds and refreshes the overlay sprites drawn on a unit: an HP bar over a grey background,
 * stance markers, effect and aura indicators, and the production callout. The constructor creates
 * the two HP rectangles, runs a first update, and attaches them unless the unit cannot be
 * attacked. update(int) gets a colour and width from Ui and then, under the engine lock, resizes
 * the bar, refreshes the stance sprites, the production indicator and the waypoint line.
 * updateIndicators and updateIndicatorsNG sync the effect sprites held in the passed UiUnit's
 * HpIndicator with the unit's current effects, then call updateUiUnitAuraIndicator, which handles
 * the single aura sprite in the same way. Attaching, detaching and stance visibility changes are
 * made while holding the engine lock.
 */
package com.tellevan.strategylibrary.gfx;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.gui.GuiTools;
import com.tellevan.strategylibrary.unit.EffectManager;

import org.andengine.engine.Engine;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class HpIndicator {

	/**
	 * Set only by the constructor; update(int) does not write the new percentage back here.
	 */
	int percent;
	final Ui ui;
	Ui.UiUnit uiUnit;

	/**
	 * The aura sprite currently attached, or null; it is always set and cleared together with
	 * auraIndicatorIsForDEfID.
	 */
	AnimatedSprite auraIndicator;

	/**
	 * Effect sprites keyed by effect definition ID, created lazily by updateIndicators; a null or
	 * empty array means no effect sprite is shown.
	 */
	public SparseArrayToGson<AnimatedSprite> effectIndicators;
	/**
	 * Effect definition ID the aura sprite was built for, -1 for the shared multi-effect aura, or
	 * null when no aura is shown.
	 */
	Integer auraIndicatorIsForDEfID;

	Rectangle hpShapeBg;
	Rectangle hpShape;

	StanceIndicator stanceIndicator;


	WaypointDirection waypointDirection;

	ProductionIndicator productionIndicator;

	public HpIndicator(final Ui ui, Ui.UiUnit uiUnit, int percent) {
		this.ui = ui;
		this.percent = percent;
		this.uiUnit = uiUnit;

		if (stanceIndicator == null) {
			stanceIndicator = new StanceIndicator(uiUnit);
		}
		// Must run before update(percent), which dereferences hpShape and hpShapeBg.
		initHpObjects();

		update(percent);

		// Units that cannot be attacked never get their bar attached, although update above has
		// still coloured and sized it.
		if (!uiUnit.unit.isInattackable()) {
			final Engine.EngineLock lock = ui.getMf().getEngineCustom().getEngineLock();
			lock.lock();
			try {
				uiUnit.sprites.attachIndicator(hpShapeBg);
				uiUnit.sprites.attachIndicator(hpShape);
			} finally {
				lock.unlock();
			}
		}
	}

	public ProductionIndicator getProductionIndicator() {
		return productionIndicator;
	}

	/**
	 * Created on first request, so this never returns null.
	 */
	public WaypointDirection getWaypointDirection() {
		if (waypointDirection == null) {
			waypointDirection = new WaypointDirection();
		}
		return waypointDirection;
	}

	public void initHpObjects() {
		// Starts at a full tile width; update replaces the width with the size computed by Ui.
		hpShape = new Rectangle(Defines.INDICATOR_LPAD, 0, Ui.getScreenTileWidth(), Defines.INDICATOR_HEIGHT, ui.getMf().getVertexBufferObjectManager());

		// The background is a fixed fraction of the tile width, e.g. a 64-pixel tile gives
		// round(64 / 2.7) = round(23.7) = 24.
		long bgWidth = Math.round(Ui.getScreenTileWidth() / 2.7);
		hpShapeBg = new Rectangle(Defines.INDICATOR_LPAD, 0, bgWidth, Defines.INDICATOR_HEIGHT, ui.getMf().getVertexBufferObjectManager());
		// Semi-transparent grey, so the coloured bar drawn over it stands out.
		hpShapeBg.setColor(0.5f, 0.5f, 0.5f, 0.75f);
	}

	public void update(int hpPercent) {
		// Colour and width both come from Ui for this unit and percentage; only the width is
		// applied inside the lock below.
		Ui.HpPercentIndicatorColoringAndSize coloringAndSize = Ui.getHpPercentIndicatorColoringAndSize(uiUnit.unit, hpPercent);
		hpShape.setColor(coloringAndSize.getColor());

		// Computed before the lock is taken, so the lock is held only for scene changes.
		boolean needToShowProductionCallout = ProductionIndicator.isNeedToShowProductionCallout(uiUnit, this);
		final Engine.EngineLock lock = ui.getMf().getEngineCustom().getEngineLock();
		lock.lock();
		try {
			updateHpIndicatorInEngine(coloringAndSize);
			stanceIndicator.updateStanceInEngineLock();
			ProductionIndicator.updateProductionIndicatorInEngine(this, needToShowProductionCallout);
			// The waypoint line is shown only when the production callout is shown and the current
			// highlight includes a factory.
			ui.showHideWaypointLine(uiUnit.unit, ui.getMf(), needToShowProductionCallout && ui.getHighLight().isHasFactoryInHighlight());
		} finally {
			lock.unlock();
		}
		// Runs after the lock is released.
		updateEffectIndicator();
	}

	private void updateEffectIndicator() {
		// Acts only while no effect sprite exists yet; it asks Ui to refresh once, for the first
		// effect whose definition has an indicator texture, then stops scanning.
		if (effectIndicators == null || (effectIndicators.size() == 0)) {
			if (uiUnit.unit.weaponEffectAffects != null) {
				for (Unit.EffectAffect effectAffect : uiUnit.unit.weaponEffectAffects) {
					final Const.EffectDef effectDef = effectAffect.getEffectDef();
					if (effectDef == null) {
						// A missing definition is treated as fatal rather than skipped.
						throw new RuntimeException("Effect not found:" + effectAffect.getEffectDefID() + "(wrong app version?)");
					}
					if (effectDef.getIndicatorTextureID() > 0) {
						ui.updateUiUnitEffectIndicator(uiUnit.unit);
						return;
					}
				}
			}
		}
	}

	private void updateHpIndicatorInEngine(final Ui.HpPercentIndicatorColoringAndSize coloringAndSize) {
		// A size of zero hides both the bar and its background instead of drawing an empty bar.
		hpShape.setWidth(coloringAndSize.getSize());
		hpShape.setVisible(coloringAndSize.getSize() != 0);
		hpShapeBg.setVisible(coloringAndSize.getSize() != 0);
	}

	public void update() {
		// Uses the unit's current HP percentage.
		update(uiUnit.unit.getHpPercentStatus());
	}

	public void updateUiUnitAuraIndicator(Unit aUnit, Ui.UiUnit uiUnit) {
		// Passing true selects the aura variant of the effect lookups; updateIndicators passes
		// false.
		boolean multiEffectInEffect = EffectManager.hasMultiEffectThatHasIndicator(aUnit, true);
		Integer setAuraIndicatorForDEF_ID = null;

		// -1 marks the shared indicator used when several effects are active
		boolean needToRemove = (uiUnit.spriteHp.auraIndicatorIsForDEfID != null && uiUnit.spriteHp.auraIndicatorIsForDEfID.intValue() == -1);

		// Cases: a shared aura (-1) still needed is kept; a shared aura newly needed replaces
		// whatever is shown; a single effect with ID 5 over an aura for 5 changes nothing, while
		// over an aura for 7 or -1 it removes that aura and builds one for 5.
		if (multiEffectInEffect) {
			if (needToRemove) {
				// the multi-effect indicator is already shown
				needToRemove = false;
			} else {
				setAuraIndicatorForDEF_ID = -1;
				needToRemove = true;
			}
		} else {
			Unit.EffectAffect singleEffectInEffect = EffectManager.hasEffectThatHasIndicator(aUnit, true);
			if (singleEffectInEffect == null) {
				// No effect with an indicator is active, so any current aura is removed.
				needToRemove = true;
			} else if (uiUnit.spriteHp.auraIndicatorIsForDEfID == null) {
				setAuraIndicatorForDEF_ID = singleEffectInEffect.getEffectDefID();
				needToRemove = false;
			} else if (uiUnit.spriteHp.auraIndicatorIsForDEfID.intValue() != singleEffectInEffect.getEffectDefID()) {
				setAuraIndicatorForDEF_ID = singleEffectInEffect.getEffectDefID();
				needToRemove = true;
			}
		}

		// Animation is stopped before detaching, and both fields are cleared afterwards so the
		// next call sees a clean state.
		if (needToRemove && uiUnit.spriteHp.auraIndicator != null) {
			AnimatedSprite toRemove = uiUnit.spriteHp.auraIndicator;
			final Engine.EngineLock lock = ui.getMf().getEngineCustom().getEngineLock();
			lock.lock();
			try {
				if (toRemove.isAnimationRunning()) {
					toRemove.stopAnimation();
				}
				uiUnit.sprites.detachIndicator(ui.getMf(), toRemove);
			} finally {
				lock.unlock();
			}
			uiUnit.spriteHp.auraIndicator = null;
			uiUnit.spriteHp.auraIndicatorIsForDEfID = null;
		}

		if (setAuraIndicatorForDEF_ID != null) {
			// For the shared aura the definition is looked up with ID -1.
			final Const.EffectDef effectDef = EffectManager.getEffectDefSafe(setAuraIndicatorForDEF_ID);
			int textureID = effectDef.getIndicatorTextureID();

			// Texture and sprite are prepared outside the lock; only the scene changes below run
			// under it.
			final TiledTextureRegion textureRegion = com.tellevan.strategylibrary.PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), textureID);
			AnimatedSprite sprite = new AnimatedSprite(0, 0, textureRegion, ui.getMf().getVertexBufferObjectManager());

			final Engine.EngineLock lock = ui.getMf().getEngineCustom().getEngineLock();
			lock.lock();
			try {
				sprite.setCullingEnabled(true);
				// Single-tile textures stay static; only multi-tile ones are animated.
				if (sprite.getTileCount() > 1) {
					PreparedSprites.animateSpriteOfTexture(sprite, textureID, Defines.ANIMATION_SPEED_INDICATORS);
				}
				// The fields are set inside the same locked block as the attach, keeping them in
				// step with the scene.
				uiUnit.spriteHp.auraIndicatorIsForDEfID = setAuraIndicatorForDEF_ID;
				uiUnit.spriteHp.auraIndicator = sprite;
				uiUnit.sprites.attachIndicator(sprite);
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Works on uiUnit.spriteHp, the passed unit's indicator, not necessarily on this instance.
	 */
	public void updateIndicators(Unit aUnit, Ui.UiUnit uiUnit) {
		final boolean multiEffectInEffect = EffectManager.hasMultiEffectThatHasIndicator(aUnit, false);

		if (uiUnit.spriteHp.effectIndicators == null) {
			uiUnit.spriteHp.effectIndicators = new SparseArrayToGson<AnimatedSprite>();
		}

		// key 0 holds the shared indicator used when several effects are active
		boolean needToRemove = uiUnit.spriteHp.effectIndicators.size() != 0 && uiUnit.spriteHp.effectIndicators.get(0) != null;
		Integer setIndicatorForDEF_ID = null;
		boolean needCreatePulse = false;

		// Example: with a sprite for effect 12 shown and a second effect starting, key 0 is
		// absent, so the entry at index 0 (12) is removed and a shared sprite is added under key
		// 0; if key 0 already exists it is kept.
		if (multiEffectInEffect) {
			if (!needToRemove) {
				setIndicatorForDEF_ID = 0;
				needToRemove = true;
			} else {
				needToRemove = false;
			}
		} else {
			Unit.EffectAffect singleEffectInEffect = EffectManager.hasEffectThatHasIndicator(aUnit, false);
			// A single effect with exactly one turn left makes its sprite blink.
			if (singleEffectInEffect != null && singleEffectInEffect.turnsLeft == 1) {
				needCreatePulse = true;
			}

			if (singleEffectInEffect == null) {
				needToRemove = true;
			} else if (uiUnit.spriteHp.effectIndicators.get(singleEffectInEffect.getEffectDefID()) == null) {
				setIndicatorForDEF_ID = singleEffectInEffect.getEffectDefID();
			}
		}

		final boolean pulse = needCreatePulse;

		// At most one entry, the one at index 0, is removed per call.
		if (needToRemove && uiUnit.spriteHp.effectIndicators.size() > 0) {
			AnimatedSprite toRemove = uiUnit.spriteHp.effectIndicators.valueAt(0);
			int key = uiUnit.spriteHp.effectIndicators.keyAt(0);
			final Engine.EngineLock lock = ui.getMf().getEngineCustom().getEngineLock();
			lock.lock();
			try {
				uiUnit.sprites.detachIndicator(ui.getMf(), toRemove);
				uiUnit.spriteHp.effectIndicators.remove(key);
			} finally {
				lock.unlock();
			}
		}
		// A new sprite is built from the effect definition's indicator texture, animated when it
		// has several tiles, and stored under its definition ID.
		if (setIndicatorForDEF_ID != null) {
			Const.EffectDef effectDef = EffectManager.getEffectDefSafe(setIndicatorForDEF_ID);
			int textureID = effectDef.getIndicatorTextureID();
			final TiledTextureRegion textureRegion = PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), textureID);
			AnimatedSprite sprite = new AnimatedSprite(0, 0, textureRegion, ui.getMf().getVertexBufferObjectManager());
			final Engine.EngineLock lock = ui.getMf().getEngineCustom().getEngineLock();
			lock.lock();
			try {
				sprite.setCullingEnabled(true);
				if (sprite.getTileCount() > 1) {
					PreparedSprites.animateSpriteOfTexture(sprite, textureID, Defines.ANIMATION_SPEED_INDICATORS);
				}
				uiUnit.spriteHp.effectIndicators.append(setIndicatorForDEF_ID, sprite);
				uiUnit.sprites.attachIndicator(sprite);
			} finally {
				lock.unlock();
			}
		}

		// Blinking applies to the entry at index 0; the shared key 0 sprite never blinks, and
		// alpha is reset to fully opaque when blinking stops.
		if (uiUnit.spriteHp.effectIndicators.size() > 0) {
			int key = uiUnit.spriteHp.effectIndicators.keyAt(0);
			AnimatedSprite animatedSprite = uiUnit.spriteHp.effectIndicators.get(key);
			if (pulse && key != 0) {
				GuiTools.startIndicatorBlinking(animatedSprite, 1f);
			} else {

				GuiTools.stopIndicatorBlinking(animatedSprite);
				animatedSprite.setAlpha(1f);
			}
		}

		// The aura is refreshed on every call, after the effect sprites.
		uiUnit.spriteHp.updateUiUnitAuraIndicator(aUnit, uiUnit);

	}



	/**
	 * Follows the same steps as updateIndicators, fetching the texture inline while building the
	 * sprite.
	 */
	public void updateIndicatorsNG(Unit aUnit, Ui.UiUnit uiUnit) {
		final boolean multiEffectInEffect = EffectManager.hasMultiEffectThatHasIndicator(aUnit, false);

		if (uiUnit.spriteHp.effectIndicators == null) {
			uiUnit.spriteHp.effectIndicators = new SparseArrayToGson<AnimatedSprite>();
		}

		// key 0 holds the shared indicator used when several effects are active
		boolean needToRemove = uiUnit.spriteHp.effectIndicators.size() != 0 && uiUnit.spriteHp.effectIndicators.get(0) != null;
		Integer setIndicatorForDEF_ID = null;
		boolean needCreatePulse = false;

		if (multiEffectInEffect) {
			if (!needToRemove) {
				setIndicatorForDEF_ID = 0;
				needToRemove = true;
			} else {
				needToRemove = false;
			}
		} else {
			Unit.EffectAffect singleEffectInEffect =
				EffectManager.hasEffectThatHasIndicator(aUnit, false);
			// Same one-turn-left pulse rule as updateIndicators.
			if (singleEffectInEffect != null && singleEffectInEffect.turnsLeft == 1) {
				needCreatePulse = true;
			}

			if (singleEffectInEffect == null) {
				needToRemove = true;
			} else if (uiUnit.spriteHp.effectIndicators.get(singleEffectInEffect.getEffectDefID()) == null) {
				setIndicatorForDEF_ID = singleEffectInEffect.getEffectDefID();
			}
		}

		final boolean pulse = needCreatePulse;

		// As above, only the entry at index 0 is removed.
		if (needToRemove && uiUnit.spriteHp.effectIndicators.size() > 0) {
			AnimatedSprite toRemove = uiUnit.spriteHp.effectIndicators.valueAt(0);
			int key = uiUnit.spriteHp.effectIndicators.keyAt(0);
			final Engine.EngineLock lock = ui.getMf().getEngineCustom().getEngineLock();
			lock.lock();
			try {
				uiUnit.sprites.detachIndicator(ui.getMf(), toRemove);
				uiUnit.spriteHp.effectIndicators.remove(key);
			} finally {
				lock.unlock();
			}
		}
		if (setIndicatorForDEF_ID != null) {
			Const.EffectDef effectDef = EffectManager.getEffectDefSafe(setIndicatorForDEF_ID);
			int textureID = effectDef.getIndicatorTextureID();
			AnimatedSprite sprite = new AnimatedSprite(0, 0,
				PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), textureID),
				ui.getMf().getVertexBufferObjectManager());
			final Engine.EngineLock lock = ui.getMf().getEngineCustom().getEngineLock();
			lock.lock();
			try {
				sprite.setCullingEnabled(true);
				if (sprite.getTileCount() > 1) {
					PreparedSprites.animateSpriteOfTexture(sprite, textureID, Defines.ANIMATION_SPEED_INDICATORS);
				}
				uiUnit.spriteHp.effectIndicators.append(setIndicatorForDEF_ID, sprite);
				uiUnit.sprites.attachIndicator(sprite);
			} finally {
				lock.unlock();
			}
		}

		if (uiUnit.spriteHp.effectIndicators.size() > 0) {
			int key = uiUnit.spriteHp.effectIndicators.keyAt(0);
			AnimatedSprite animatedSprite = uiUnit.spriteHp.effectIndicators.get(key);
			// Key 0, the shared sprite, is never made to blink.
			if (pulse && key != 0) {
				GuiTools.startIndicatorBlinking(animatedSprite, 1f);
			} else {

				GuiTools.stopIndicatorBlinking(animatedSprite);
				animatedSprite.setAlpha(1f);
			}
		}

		// The aura is refreshed last, as in updateIndicators.
		uiUnit.spriteHp.updateUiUnitAuraIndicator(aUnit, uiUnit);

	}


	/**
	 * Creates the waypoint and stand-ground sprites on first use, attaches them once at the bottom
	 * of the indicator z-order, and shows at most one of them according to the unit's stance.
	 */
	public class StanceIndicator {
		AnimatedSprite standGroundIndicator;
		AnimatedSprite wpIndicator;
		Ui.UiUnit uiUnit;
		/**
		 * Guards against attaching the same sprites twice, since update runs this on every call.
		 */
		private boolean indicatorsAreAttached = false;

		public StanceIndicator(Ui.UiUnit uiUnit) {
			this.uiUnit = uiUnit;
		}

		public AnimatedSprite getWpIndicator() {
			if (wpIndicator == null) {
				// Built lazily from the waypoint indicator texture, with culling enabled.
				wpIndicator = new AnimatedSprite(0, 0,
					com.tellevan.strategylibrary.PreparedTextures.get(HpIndicator.this.ui.getMf(),
						HpIndicator.this.ui.getMf().getTextureManager(), com.tellevan.strategylibrary.PreparedTextures.TEXTURE_INDICATOR_WAYPOINT),
					HpIndicator.this.ui.getMf().getVertexBufferObjectManager());
				wpIndicator.setCullingEnabled(true);
			}
			return wpIndicator;
		}

		public AnimatedSprite getStandGroundIndicator() {
			if (standGroundIndicator == null) {
				GameForm gameForm = ui.getMf();
				// The stand-ground texture is resolved from its string ID before fetching the
				// region.
				standGroundIndicator = new AnimatedSprite(0, 0,

					com.tellevan.strategylibrary.PreparedTextures.get(gameForm,
						gameForm.getTextureManager(), PreparedTextures.translateTextureIDString("TEXTURE_STANCE_INDICATOR_STAND_GROUND")),

					gameForm.getVertexBufferObjectManager());
				standGroundIndicator.setCullingEnabled(true);
			}
			return standGroundIndicator;
		}


		public void attachIndicators() {
			if (!indicatorsAreAttached) {
				// The getters create the sprites if needed, so attaching works even before either
				// sprite exists.
				uiUnit.sprites.attachIndicatorZorderedToBottom(getWpIndicator());
				uiUnit.sprites.attachIndicatorZorderedToBottom(getStandGroundIndicator());
				indicatorsAreAttached = true;
			}
		}

		public void showProperStanceIndicator() {
			// NORMAL hides both markers; a stance not checked here leaves visibility unchanged.
			if (uiUnit.unit.isStance(Unit.EUnitStance.NORMAL)) {
				getWpIndicator().setVisible(false);
				getStandGroundIndicator().setVisible(false);
			} else if (uiUnit.unit.isStance(Unit.EUnitStance.WAYPOINT_GO)) {
				getWpIndicator().setVisible(true);
				getStandGroundIndicator().setVisible(false);
			} else if (uiUnit.unit.isStance(Unit.EUnitStance.STAND_GROUND)) {
				getWpIndicator().setVisible(false);
				getStandGroundIndicator().setVisible(true);
			}
		}

		/**
		 * update(int) calls this while holding the engine lock.
		 */
		private void updateStanceInEngineLock() {
			attachIndicators();
			showProperStanceIndicator();
		}
	}

}
