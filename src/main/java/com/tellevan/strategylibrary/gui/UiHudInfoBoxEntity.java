/*
 * Shows a quick-info box for one unit at the bottom of the HUD: name, hit points, power, range and
 * armor, plus a row of effect indicator icons under the name. The constructor builds the box
 * sprite and all text rows, attaches itself to the HUD under the engine lock, and then either
 * fills the box or hides it. showUnitInfo swaps each value text for a freshly built one, rebuilds
 * the indicators, and greys the box when the unit has no action left. Touching the box asks mf.adh
 * to hide it.
 */
package com.tellevan.strategylibrary.gui;

import android.graphics.Color;
import android.util.Log;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.docs.DocHandler;

import java.util.ArrayList;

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
	GameForm mf;

	AnimatedSprite box;
	ArrayList<AnimatedSprite> effectIndicators;
	ArrayList<Text> allTexts; 
	int boxBg = Color.WHITE;
	int txtColor = Color.BLACK;
	int boxBgDisabled = 0xFF7D7D7D;
	Text txName;
	Text txHpValue;
	Text txPowerValue;
	Text txRangeValue;
	Text txArmorValue;
	
	/**
	 * Layout constants are in pixels relative to the box's top-left corner; boxHeight also places
	 * the box flush with the camera's bottom edge.
	 */
	int boxHeight = 70;
	int boxWidth = 140;
	int textDistance = 9;
	int textGapForIndicators = 2;
	int textValueLeft = 45;
	int textLeft = 8;
	int textTop = 5;
	
	int indicatorMaxHeight = 10;
	float textScale = 0.6f;
	
	public UiHudInfoBoxEntity(Unit u, GameForm mf) {
		this.mf = mf;
		
		Font mFontScoreTexts = mf.mFontScoreTexts;
		// touching the box hides it
		box = new AnimatedSprite(0, GameForm.CAMERA_HEIGHT - boxHeight, PreparedTextures.get(mf, mf.getTextureManager(), PreparedTextures.TEXTURE_HUD_UNIT_INFO_BOX), mf.getVertexBufferObjectManager()) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				mf.adh.hideUnitInfoBox(mf);
				return true;
			};
		};
		attachChild(box);
		
		int textDistLeft = textLeft;
		int currentYIndent = textTop;
		
		allTexts = new ArrayList<Text>();
		// With a one-character placeholder, each value Text holds only one character, so
		// showUnitInfo replaces these objects rather than setting longer text on them.
		txName = new Text(textDistLeft, currentYIndent, mFontScoreTexts, "a", mf.getVertexBufferObjectManager());
		allTexts.add(txName);
		// leave room for the effect indicators below the name
		currentYIndent += indicatorMaxHeight;
		// With the defaults the name sits at y 5. This step reserves 10 pixels for indicators plus
		// a 2 pixel gap and a 9 pixel row step, putting HP at y 26, power at 35, range at 44 and
		// armor at 53.
		currentYIndent += textGapForIndicators + textDistance;
		
		allTexts.add(new Text(textDistLeft, currentYIndent, mFontScoreTexts , mf.getString(R.string.unit_quick_info_box_hp), mf.getVertexBufferObjectManager()));
		txHpValue = new Text(textValueLeft, currentYIndent, mFontScoreTexts, "a", mf.getVertexBufferObjectManager());
		allTexts.add(txHpValue);
		currentYIndent += textDistance;
		
		allTexts.add(new Text(textDistLeft, currentYIndent, mFontScoreTexts, mf.getString(R.string.unit_quick_info_box_power), mf.getVertexBufferObjectManager()));
		txPowerValue = new Text(textValueLeft, currentYIndent, mFontScoreTexts, "a", mf.getVertexBufferObjectManager());
		allTexts.add(txPowerValue);
		currentYIndent += textDistance;

		int textRangeLeft = textDistLeft;
		allTexts.add(new Text(textRangeLeft, currentYIndent, mFontScoreTexts, mf.getString(R.string.unit_quick_info_box_range), mf.getVertexBufferObjectManager()));
		txRangeValue = new Text(textValueLeft, currentYIndent, mFontScoreTexts, "a", mf.getVertexBufferObjectManager());
		allTexts.add(txRangeValue);
		currentYIndent += textDistance;

		
		allTexts.add(new Text(textDistLeft, currentYIndent, mFontScoreTexts, mf.getString(R.string.unit_quick_info_box_armor), mf.getVertexBufferObjectManager()));
		txArmorValue = new Text(textValueLeft, currentYIndent, mFontScoreTexts, "a", mf.getVertexBufferObjectManager());
		allTexts.add(txArmorValue);
		
		
		// Every label and value gets the same left alignment, black colour and top-left scaling at
		// 0.6, and each is parented to the box.
		for (Text text : allTexts) {
			text.setHorizontalAlign(HorizontalAlign.LEFT);
			text.setColor(ColorUtils.convertARGBPackedIntToColor(txtColor));
			text.setScaleCenter(0, 0);
			text.setScale(textScale);
			box.attachChild(text);
		}

		// The entity tree may be in use by the engine's update, so the HUD attach is done under
		// the engine lock.
		Engine.EngineLock engineLock = mf.getEngine().getEngineLock();
		engineLock.lock();
		mf.hud.attachChild(this);
		engineLock.unlock();

		
		if (u != null)
			showUnitInfo(u);
		else
			hide();
	}

	// replaces the given text entity with a new one showing the given string
	private Text setSafeText(Text txOld, String text) {
		// Builds the replacement at the old text's position and in its font, with the box's
		// styling, detaches the old text, and then attaches the new one to the box. Callers must
		// store the returned Text, because the old reference is now detached.
		Engine.EngineLock engineLock = mf.getEngine().getEngineLock();
		engineLock.lock();
		Text textAttribute = new Text(txOld.getX(), txOld.getY(), txOld.getFont(), text, mf.getVertexBufferObjectManager());
		textAttribute.setHorizontalAlign(HorizontalAlign.LEFT);
		textAttribute.setColor(ColorUtils.convertARGBPackedIntToColor(txtColor));
		textAttribute.setScaleCenter(0, 0);
		textAttribute.setScale(textScale);
		engineLock.unlock();

		mf.detachAnything(txOld);

		engineLock.lock();
		box.attachChild(textAttribute);
		engineLock.unlock();
		return textAttribute;
	}
	
	public void showUnitInfo(Unit u) {
		// The type's sample unit is the baseline each stat is formatted against, so a sample must
		// exist for u.type.
		Unit uSample = UnitSamples.samples.get(u.type);
		
		txName = setSafeText(txName, u.name());
		
		txHpValue = setSafeText(txHpValue, u.hp + "/" + u.hpMax);
		txPowerValue = setSafeText(txPowerValue, DocHandler.getValueInDifferenceFormat(u.power, uSample.power));
		String rangeAttack = "";
		// Range reads as one value, or as min -> max when the unit has a positive minimum range.
		if (u.rangeAttackMin > 0)
			rangeAttack = DocHandler.getValueInDifferenceFormat(u.rangeAttackMin, uSample.rangeAttackMin) + " -> ";
		rangeAttack += DocHandler.getValueInDifferenceFormat(u.rangeAttack, uSample.rangeAttack);
		txRangeValue = setSafeText(txRangeValue,  rangeAttack);
		txArmorValue = setSafeText(txArmorValue, DocHandler.getValueInDifferenceFormat(u.armorNormal, uSample.armorNormal) + "/" + DocHandler.getValueInDifferenceFormat(u.armorPierce, uSample.armorPierce));
		
		if (effectIndicators == null)
			effectIndicators = new ArrayList<AnimatedSprite>();
		for (AnimatedSprite indic : effectIndicators) {
			mf.detachAnything(indic);
		}
		if (Defines.isL())Log.v("InfoBox", "Has indicator?");
		// The two indicator checks gate the list query, and the list itself may still come back
		// null.
		if (u.hasEffectThatHasIndicator(true) != null || u.hasEffectThatHasIndicator(false) != null) {
			if (Defines.isL())Log.v("InfoBox", "Has indicator");
			ArrayList<Unit.EffectAffect> indicatorEffects = u.hasEffectThatHasIndicatorList(Unit.EQueryIndicators.BOTH, false);
			if (indicatorEffects != null) {
				if (Defines.isL())Log.v("InfoBox", "Has indicator list, cnt:" + indicatorEffects.size());
				int effectIndicatorWidthOffset = 0;
				for (Unit.EffectAffect ea : indicatorEffects) {
					TiledTextureRegion indicatorTexture = PreparedTextures.get(mf, mf.getTextureManager(), Const.effectDefs.get(ea.getEffectDefID()).getIndicatorTextureID());

					// Textures taller than indicatorMaxHeight are shrunk to 10 pixels high with
					// the width scaled in proportion, so a 16x20 texture becomes 8x10.
					float indicatorHeight = indicatorTexture.getHeight();
					if (indicatorTexture.getHeight() > indicatorMaxHeight)
						indicatorHeight = indicatorMaxHeight;
					float indicatorX = textLeft + effectIndicatorWidthOffset;
					// Bottoms line up on one row at 5 + 9 + 2 + 10 - height, so a 10 pixel icon
					// starts at y 16 and a 6 pixel one at y 20, both ending at y 26.
					float indicatorY = textTop + textDistance + textGapForIndicators + indicatorMaxHeight - indicatorHeight;
					
					AnimatedSprite indic = new AnimatedSprite(indicatorX, indicatorY, indicatorTexture, mf.getVertexBufferObjectManager());
					if (indic.getTileCount() > 1) {
						indic.animate(Defines.ANIMATION_SPEED_INDICATORS);
					}
					if (indicatorTexture.getHeight() > indicatorMaxHeight) {
						indic.setWidth(indicatorMaxHeight * indicatorTexture.getWidth() / indicatorTexture.getHeight());
						indic.setHeight(indicatorMaxHeight);
					}
					if (Defines.isL())Log.v("InfoBox", "Has ea:" + ea.getEffectDefID() + " pos:" + indicatorX + "/" + indicatorY+"size:"+indic.getWidth()+":"+indic.getHeight());
					// Units without a remaining action get faded indicators, matching the grey box
					// colour set below.
					if (!u.hasRemainingAction()) {
						indic.setAlpha(0.7f);
					}
					// Each next icon starts one pixel past the previous one's width, so after the
					// 8 pixel icon above the offset becomes 9.
					effectIndicatorWidthOffset = Math.round(effectIndicatorWidthOffset + indic.getWidth() + 1);
					effectIndicators.add(indic);
					Engine.EngineLock engineLock = mf.getEngine().getEngineLock();
					engineLock.lock();
					box.attachChild(indic);
					engineLock.unlock();
				}
			}
		}
		
		// The colour is set on every call, so a box reused for another unit switches between white
		// and grey.
		if (u.hasRemainingAction()) {
			box.setColor(ColorUtils.convertARGBPackedIntToColor(boxBg));
		} else {
			box.setColor(ColorUtils.convertARGBPackedIntToColor(boxBgDisabled));
		}

		this.setVisible(true);
	}

	public void hide() {
		this.setVisible(false);
	}
}
