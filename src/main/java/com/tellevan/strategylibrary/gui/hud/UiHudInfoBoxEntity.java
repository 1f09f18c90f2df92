/*
 * Builds and refreshes a HUD info panel for one unit: a background sprite placed at x 0 and y
 * CAMERA_HEIGHT minus boxHeight, with label and value texts and rows of indicator sprites as its
 * children. The constructor creates the box and the texts, attaches this entity to mf.hudContent
 * under the engine lock, then either fills it through showUnitInfo or hides it. Each showUnitInfo
 * call first detaches the previous indicator sprites, swaps each value Text for a new one through
 * setSafeText, then draws attack icons beside the power value and effect icons in the row under
 * the name. imgIndicator is the shared record of every indicator sprite attached, so the next
 * refresh can remove them all.
 */
package com.tellevan.strategylibrary.gui.hud;

import android.util.Log;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const.EffectDef;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.Unit.EQueryIndicators;
import com.tellevan.strategylibrary.Unit.EffectAffect;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.gui.GuiTools;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.ColorUtils;

public class UiHudInfoBoxEntity extends Entity {
	AnimatedSprite box;
	ArrayList<Text> allTexts;
	Text txName;
	Text txHpValue;
	Text txPowerValue;
	Text txRangeValue;
	Text txArmorValue;

	/**
	 * Every indicator sprite currently attached to box; created lazily by initIndicatorImages,
	 * which showUnitInfo runs before any indicator is drawn.
	 */
	ArrayList<AnimatedSprite> imgIndicator;

	/**
	 * Box tint while the unit still has an action left; boxBgDisabled is the grey used once it has
	 * none.
	 */
	int boxBg = 0xffffffff;

	int txtColor = 0xff000000; // black
	int boxBgDisabled = 0xff7d7d7d;
	int boxHeight = 70;
	int boxWidth = 140;

	// gaps
	int textDistance = 9;
	/**
	 * The effect indicator row sits between the name and the hp line, taking indicatorMaxHeight
	 * plus this gap.
	 */
	int textGapForIndicators = 2;

	// value column left
	int textValueLeft = 45;

	// positions
	int textLeft = 8;
	/**
	 * Coordinates are local to box, since all texts and indicators are attached as its children.
	 */
	int textTop = 5;

	// image max heights
	int indicatorMaxHeight = 10;
	/**
	 * Attack icons are capped lower than effect icons so they fit beside the power value.
	 */
	int indicatorAttackMaxHeight = 8;

	GameForm mf;

	/**
	 * Texts draw at 60% of the font size; each scales about its top-left corner so the given x and
	 * y stay fixed.
	 */
	float textScale = 0.6F;

	public UiHudInfoBoxEntity(Unit unit, GameForm forElement) {
		mf = forElement;
		Font font = mf.mFontScoreTexts;
		// curY steps down the box: name at 5, hp at 5+10+2+9 = 26, then power 35, range 44 and
		// armor 53.
		int curY = textTop;
		{ // bg
			box = new AnimatedSprite(0, GameForm.CAMERA_HEIGHT - boxHeight, PreparedTextures.get(mf, mf.getTextureManager(), PreparedTextures.TEXTURE_HUD_UNIT_INFO_BOX),
					mf.getVertexBufferObjectManager()) {
				@Override
				public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX,
						float pTouchAreaLocalY) {
					// A touch anywhere on the box asks mf.adh to hide the panel; returning true
					// consumes the event.
					mf.adh.hideUnitInfoBox(mf);
					return true;
				}
			};
			attachChild(box);
		}
		{ // txt:
			allTexts = new ArrayList<>();
			// name
			txName = new Text(textLeft, curY, font, "a", mf.getVertexBufferObjectManager());
			allTexts.add(txName);
			// hp
			curY += indicatorMaxHeight + textGapForIndicators + textDistance;
			allTexts.add(
					new Text(textLeft, curY, font, Lang.getString(R.string.unit_quick_info_box_hp), mf.getVertexBufferObjectManager()));
			txHpValue = new Text(textValueLeft, curY, font, "a", mf.getVertexBufferObjectManager());
			allTexts.add(txHpValue);
			// power
			curY += textDistance;
			allTexts.add(new Text(textLeft, curY, font, Lang.getString(R.string.unit_quick_info_box_power), mf.getVertexBufferObjectManager()));
			txPowerValue = new Text(textValueLeft, curY, font, "a", mf.getVertexBufferObjectManager());
			allTexts.add(txPowerValue);
			// range
			curY += textDistance;
			allTexts.add(new Text(textLeft, curY, font, Lang.getString(R.string.unit_quick_info_box_range), mf.getVertexBufferObjectManager()));
			txRangeValue = new Text(textValueLeft, curY, font, "a", mf.getVertexBufferObjectManager());
			allTexts.add(txRangeValue);
			// armor
			curY += textDistance;
			allTexts.add(new Text(textLeft, curY, font, Lang.getString(R.string.unit_quick_info_box_armor), mf.getVertexBufferObjectManager()));
			txArmorValue = new Text(textValueLeft, curY, font, "a", mf.getVertexBufferObjectManager());
			allTexts.add(txArmorValue);
		}
		// align and add
		for (Text t : allTexts) {
			t.setHorizontalAlign(HorizontalAlign.LEFT);
			t.setColor(ColorUtils.convertARGBPackedIntToColor(txtColor));
			t.setScaleCenter(0, 0);
			t.setScale(textScale);
			box.attachChild(t);
		}
		{ // show
			// The child list is changed under the engine lock so the update thread never walks it
			// mid-change.
			Engine.EngineLock lock = mf.getEngineCustom().getEngineLock();
			lock.lock();
			mf.hudContent.attachChild(this);
			lock.unlock();
		}
		// With no unit the panel is built and attached but stays invisible until showUnitInfo is
		// called.
		if (unit != null)
			showUnitInfo(unit);
		else
			hide();
	}

	/**
	 * Builds a new Text instead of calling setText because an AndEngine Text's character capacity
	 * is fixed by its first string; callers must store the returned Text back into their field, or
	 * the next call would detach a stale one.
	 */
	private Text setSafeText(Text txRef, String val) {
		Engine.EngineLock lock = mf.getEngineCustom().getEngineLock();
		Text txNew;
		try {
			txNew = new Text(txRef.getX(), txRef.getY(), txRef.getFont(), val, mf.getVertexBufferObjectManager());
		} catch (Exception e) {
			// If building fails, the exception message is shown in parentheses; messages over 14
			// characters are cut to their first 10, so a 20-character message shows 10 while a
			// 12-character one stays whole.
			String s = e.getMessage();
			if (s == null)
				s = "Unknown";
			else if (s.length() > 14)
				s = s.substring(0, 10);
			txNew = new Text(txRef.getX(), txRef.getY(), txRef.getFont(), "(" + s + ")", mf.getVertexBufferObjectManager());
		}
		lock.lock();
		try {
			txNew.setHorizontalAlign(HorizontalAlign.LEFT);
			txNew.setColor(ColorUtils.convertARGBPackedIntToColor(txtColor));
			txNew.setScaleCenter(0, 0);
			txNew.setScale(textScale);
		} finally {
			lock.unlock();
		}
		// The old Text is detached before the new one is attached, so the box never holds both.
		mf.detachAnything(txRef);
		lock.lock();
		try {
			box.attachChild(txNew);
		} finally {
			lock.unlock();
		}
		return txNew;
	}

	public void showUnitInfo(Unit unit) {
		// Just set the changing properties
		Unit unitBase = UnitSamples.getSample(unit.type);
		// Clears the last unit's indicators first; without this, icons would pile up on every
		// refresh.
		initIndicatorImages();
		txName = setSafeText(txName, unit.name());
		txHpValue = setSafeText(txHpValue, DocHandler.fmt(unit.hp) + "/" + DocHandler.fmt(unit.hpMax));
		txPowerValue = setSafeText(txPowerValue, DocHandler.getFormattedValueInDifferenceFormat(unit.power, unitBase.power));
		// Must run after txPowerValue is replaced, because the attack icons' x depends on its
		// scaled width.
		showAttackPowerIndicators(unit);
		String range = "";
		// The minimum range is shown, followed by " -> ", only when it is positive; otherwise just
		// the maximum appears.
		if (unit.rangeAttackMin>0)
			range += DocHandler.getFormattedValueInDifferenceFormat(unit.rangeAttackMin, unitBase.rangeAttackMin) + " -> ";
		range += DocHandler.getFormattedValueInDifferenceFormat(unit.rangeAttack, unitBase.rangeAttack);
		txRangeValue = setSafeText(txRangeValue, range);
		txArmorValue = setSafeText(txArmorValue,
				DocHandler.getFormattedValueInDifferenceFormat(unit.armorNormal, unitBase.armorNormal) + "/" + DocHandler.getFormattedValueInDifferenceFormat(unit.armorPierce, unitBase.armorPierce));
		showEffectIndicators(unit);

		// Set bg
		if (unit.hasRemainingAction()) {
			box.setColor(ColorUtils.convertARGBPackedIntToColor(boxBg));
		} else {
			box.setColor(ColorUtils.convertARGBPackedIntToColor(boxBgDisabled));
		}
		setVisible(true);
	}

	/**
	 * Places one icon per effect in a single row with no grouping, advancing x by each icon's
	 * rounded width plus 1.
	 */
	public void showEffectIndicatorsOLD(Unit unit) {
		if (Defines.isL())
			Defines.logv("InfoBox", "Has indicator?");
		EffectAffect eaPos = EffectManager.hasEffectThatHasIndicator(unit, true);
		int curX = 0;
		if (eaPos != null || EffectManager.hasEffectThatHasIndicator(unit, false) != null) {
			if (Defines.isL())
				Defines.logv("InfoBox", "Has indicator");
			ArrayList<EffectAffect> ea = EffectManager.hasEffectThatHasIndicatorList(unit, EQueryIndicators.BOTH, false);
			if (ea != null) {
				if (Defines.isL())
					Defines.logv("InfoBox", "Has indicator list, cnt:" + ea.size());
				for (EffectAffect effectAffect : ea) {
					EffectDef ed = EffectManager.getEffectDefSafe(effectAffect.getEffectDefID());
					TiledTextureRegion ttr = PreparedTextures.get(mf, mf.getTextureManager(), ed.getIndicatorTextureID());
					// that's too big, scale
					float height = ttr.getHeight();
					if (height > indicatorMaxHeight)
						height = indicatorMaxHeight;
					float x = textLeft + curX;
					// Bottom-aligns icons: a shorter icon moves down by the missing height, so
					// every bottom edge lands at y 26.
					float curY = textTop + textDistance + textGapForIndicators + indicatorMaxHeight - height;
					AnimatedSprite as = new AnimatedSprite(x, curY, ttr, mf.getVertexBufferObjectManager());
					if (as.getTileCount() > 1)
						as.animate(Defines.ANIMATION_SPEED_INDICATORS);
					// Indicator is fixed size, scale that
					if (ttr.getHeight() > indicatorMaxHeight) {
						as.setWidth(indicatorMaxHeight * ttr.getWidth() / ttr.getHeight());
						as.setHeight(indicatorMaxHeight);
					}
					if (Defines.isL())
						Log.v("InfoBox", "Has ea:" + effectAffect.getEffectDefID() + " pos:" + x + "/" + curY + "size:" + as.getWidth() + ":" + as.getHeight());

					if (!unit.hasRemainingAction()) {
						as.setAlpha(0.7f);
					}
					if (effectAffect.turnsLeft == 1) {
						GuiTools.startIndicatorBlinking(as, as.getAlpha());
					}
					curX = Math.round(curX + as.getWidth() + 1);
					imgIndicator.add(as);
					Engine.EngineLock lock = mf.getEngineCustom().getEngineLock();
					lock.lock();
					try {
						box.attachChild(as);
					} finally {
						lock.unlock();
					}
				}
			}
		}
	}

	/**
	 * Draws effect icons grouped by effect id, overlapping copies of the same effect when a group
	 * is large; group order follows HashMap iteration.
	 */
	public void showEffectIndicators(Unit unit) {
		EffectAffect eaPos = EffectManager.hasEffectThatHasIndicator(unit, true);
		if (eaPos != null || EffectManager.hasEffectThatHasIndicator(unit, false) != null) {
			// Build lists for drawing
			ArrayList<EffectAffect> ea = EffectManager.hasEffectThatHasIndicatorList(unit, EQueryIndicators.BOTH, false);
			if (ea != null) {
				// Grouping by effect id and turns left (1 or more)
				Map<String, List<EffectAffect>> mapByEDID = new HashMap<>();
				for (int i = 0; i < ea.size(); i++) {
					EffectAffect elem = ea.get(i);
					// turnsLeft above 1 maps to -1, so effects expiring this turn (1) get their
					// own blinking group apart from longer-lasting ones.
					int turnsID = (elem.turnsLeft > 1 ? -1 : elem.turnsLeft);
					String key = elem.getEffectDefID() + "_" + turnsID;
					if (!mapByEDID.containsKey(key))
						mapByEDID.put(key, new ArrayList<EffectAffect>());
					mapByEDID.get(key).add(elem);
				}
				float curX = textLeft;
				for (List<EffectAffect> l : mapByEDID.values()) {
					EffectDef ed = EffectManager.getEffectDefSafe(l.get(0).getEffectDefID());
					TiledTextureRegion ttr = PreparedTextures.get(mf, mf.getTextureManager(), ed.getIndicatorTextureID());
					float indWidth = ttr.getWidth();
					// that's too big, scale
					float height = ttr.getHeight();
					if (height > indicatorMaxHeight) {
						// Keeps aspect ratio: a 20×16 texture becomes height 10 and width 12.5.
						indWidth = indicatorMaxHeight * ttr.getWidth() / ttr.getHeight();
						height = indicatorMaxHeight;
					}
					float curY = textTop + textDistance + textGapForIndicators + indicatorMaxHeight - height;
					// overlap the indicators of a group when there are many
					int indCount = l.size();
					float distanceX = 0;
					// Groups of 4–5 overlap each icon by 60% of its width, 6 or more by 80%, and
					// at most 8 icons are drawn; with width 10 and 6 icons each step is 2.
					if (indCount > 3)
						distanceX = indWidth * 0.6f;
					if (indCount > 5)
						distanceX = indWidth * 0.8f;
					if (indCount > 8)
						indCount = 8;
					// Attached from last to first, so the first icon of a group is drawn on top of
					// the overlapping ones.
					for (int i = indCount - 1; i >= 0; i--) {
						EffectAffect effectAffect = l.get(i);
						AnimatedSprite as = new AnimatedSprite(curX + i * (indWidth - distanceX), curY, ttr.deepCopy(), mf.getVertexBufferObjectManager());
						if (ttr.getTileCount() > 1)
							as.animate(Defines.ANIMATION_SPEED_INDICATORS);
						as.setWidth(indWidth);
						as.setHeight(height);

						if (!unit.hasRemainingAction()) {
							as.setAlpha(0.7f);
						}
						if (effectAffect.turnsLeft == 1) {
							GuiTools.startIndicatorBlinking(as, as.getAlpha());
						}
						imgIndicator.add(as);
						Engine.EngineLock lock = mf.getEngineCustom().getEngineLock();
						lock.lock();
						try {
							box.attachChild(as);
						} finally {
							lock.unlock();
						}
					}
					// next x, after the last icon of this group plus 1
					curX += (indCount - 1) * (indWidth - distanceX) + indWidth + 1;
				}
			}
		}
	}

	/**
	 * Draws one attack-type icon per maxActionCount, dimming those for actions already used.
	 */
	public void showAttackPowerIndicators(Unit unit) {
		int indWidth = 0;
		AnimatedSprite as;
		String attackType = DocHandler.getAttackTypeDesignatorStringLowcase(unit);
		// Units whose attack type is "none" get no icons.
		if (ZTSPacket.cmpString(attackType, "none"))
			return;
		// The texture id is looked up from the attack type's name; -1 means no matching texture,
		// so nothing is drawn.
		int atkTxtID = PreparedTextures.translateTextureIDString("TEXTURE_ATTACK_" + attackType.toUpperCase());
		if (atkTxtID > -1) {
			for (int i = 0; i < unit.maxActionCount; i++) {
				TiledTextureRegion ttr = PreparedTextures.get(mf, mf.getTextureManager(), atkTxtID);
				float height = ttr.getHeight();
				if (height > indicatorAttackMaxHeight)
					height = indicatorAttackMaxHeight;
				// Icons start 2 pixels right of the scaled power value; indWidth adds each icon's
				// rounded width plus 1.
				float curX = textValueLeft+2 + txPowerValue.getWidthScaled() + indWidth;
				// Icon bottoms line up at y 44 (5+2+27+10), the top of the range line.
				float curY = textTop + textGapForIndicators + textDistance * 3 + indicatorMaxHeight - height;
				as = new AnimatedSprite(curX, curY, ttr, mf.getVertexBufferObjectManager());
				if (as.getTileCount() > 1)
					as.animate(Defines.ANIMATION_SPEED_INDICATORS);
				// Indicator is fixed size, scale that
				if (ttr.getHeight() > indicatorAttackMaxHeight) {
					as.setWidth(indicatorAttackMaxHeight * ttr.getWidth() / ttr.getHeight());
					as.setHeight(indicatorAttackMaxHeight);
				}
				// With maxActionCount 3 and one action left, icon 0 stays opaque and icons 1 and 2
				// drop to 0.5 alpha.
				if (!unit.hasRemainingAction() || unit.getRemainingActionCount() < i + 1) {
					as.setAlpha(0.5f);
				}
				indWidth = Math.round(indWidth + as.getWidth() + 1);
				imgIndicator.add(as);
				Engine.EngineLock lock = mf.getEngineCustom().getEngineLock();
				lock.lock();
				try {
					box.attachChild(as);
				} finally {
					lock.unlock();
				}

			}
		}
	}

	/**
	 * Detaches and forgets every indicator sprite, creating the list on first use.
	 */
	public void initIndicatorImages() {
		if (imgIndicator == null) {
			imgIndicator = new ArrayList<>();
		}
		for (AnimatedSprite animatedSprite : imgIndicator) {
			mf.detachAnything(animatedSprite);
		}
		imgIndicator.clear();
	}

	/**
	 * Only hides the entity; texts and indicators stay attached, and showUnitInfo makes it visible
	 * again.
	 */
	public void hide() {
		setVisible(false);
	}
}
