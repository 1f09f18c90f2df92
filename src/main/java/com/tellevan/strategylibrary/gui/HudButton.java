/*
 * A tappable HUD button: a sprite attached to the game form's HUD content, registered in
 * ui.allHudButtons, and kept in the HUD's touch areas only while visible. A floating button draws
 * an empty background in the chosen color, and the given texture goes on as a child overlay scaled
 * to fit inside it. A non-floating button draws the texture itself. A press plays a sound and runs
 * a short shrink-and-restore bounce from the scale saved at construction. unHookBeforeDestroy is
 * the teardown path: it drops the touch area, then detaches the sprite.
 */
package com.tellevan.strategylibrary.gui;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Sounds;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.gui.hud.ButtonDefinition;

import java.util.ArrayList;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.entity.Entity;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class HudButton extends AnimatedSprite {
	private Ui ui;
	public boolean enablePress = true;

	VertexBufferObjectManager vertexBufferObjectManager;
	public AnimatedSprite overTexture;
	AnimatedSprite overText;
	HUD hud;
	Entity hudContent;
	public ButtonDefinition bd;
	public GameForm gameForm;
	/**
	 * Base scale from construction, used as the start and end point of the press bounce.
	 */
	float scaleSave;
	
	public HudButton(Ui ui, GameForm gameForm, float pX, float pY, ITiledTextureRegion texture
			,	VertexBufferObjectManager pVertexBufferObjectManager, boolean isFloating, ButtonDefinition buttonDefinition, Defines.EColors eColor) {	
		// Floating buttons take the layout's empty button texture in eColor as their own texture;
		// the caller's texture becomes the overlay further down.
		super(pX, pY, (isFloating) ? gameForm.layoutManager.buttons.emptyButton.getTextureAndLoadIfNecessary(gameForm.getTextureManager(), eColor) : texture, pVertexBufferObjectManager);
		this.ui = ui;
		this.hud = gameForm.hud;
		this.hudContent = gameForm.hudContent;
		this.vertexBufferObjectManager = pVertexBufferObjectManager;
		this.bd = buttonDefinition;
		this.gameForm = gameForm;
		// Scaling about the top-left corner keeps the button anchored at pX, pY whatever the
		// scale.
		this.setScaleCenter(0, 0);
		// Floating buttons always use the layout's default scale; only non-floating buttons can
		// take a scale from their definition.
		float scaleLocal = gameForm.layoutManager.buttons.buttonAlign.buttonScale;
		if (!isFloating) {
			if (buttonDefinition != null && buttonDefinition.hasButtonScale())
				scaleLocal = buttonDefinition.getButtonScale();
		}
		this.setScale(scaleLocal);
		
		scaleSave = scaleLocal;
		Engine.EngineLock engineLock = ui.getMf().getEngineCustom()
				.getEngineLock();
		// The child list is changed under the engine lock so the update and draw thread does not
		// walk it mid-change.
		engineLock.lock();
		try {
			this.hudContent.attachChild(this);
		} finally {
			engineLock.unlock();
		}
		// The overlay is added after attaching, so its lock and size calculations run on an
		// attached, already-scaled sprite.
		if (isFloating)
			setOverTexture(texture, buttonDefinition);
		// Making the button visible also registers it as a HUD touch area.
		this.setVisible(true);
		
		if (ui.allHudButtons == null)
			ui.allHudButtons = new ArrayList<HudButton>();
		ui.allHudButtons.add(this);
	}

	public HudButton(Ui ui, GameForm gameForm, ButtonDefinition buttonDefinition, Defines.EColors eColor)
	{
		// A definition without a background is built as a floating button, with its loaded texture
		// as the overlay.
		this(ui, gameForm, buttonDefinition.x, buttonDefinition.y, buttonDefinition.loadedTexture, 
				gameForm.getVertexBufferObjectManager(), !buttonDefinition.hasBackground, buttonDefinition, eColor);
		this.gameForm = gameForm;
	}
	
	public HudButton(Ui ui, GameForm gameForm, ButtonDefinition buttonDefinition)
	{
		// A null color is passed to the empty-button texture loader when no color is given.
		this(ui, gameForm, buttonDefinition, null);
		this.gameForm = gameForm;
	}

	public void onHudButtonPressed(boolean avoidFlipping, boolean isShop) {
		if (isShop)
			Sounds.playGlobalSound(this.gameForm, Ui.UiUnit.ESoundEvents.GLOBAL_HUD_BUTTON_SHOP_PRESS);
		else
			Sounds.playGlobalSound(this.gameForm, Ui.UiUnit.ESoundEvents.GLOBAL_HUD_BUTTON_PRESS);
		
		float w = this.getWidth();
		float h = this.getHeight();

		// The bounce goes to 95% in 0.1 s and back in 0.2 s. Both legs use scaleSave rather than
		// the current scale, so a press during a running bounce still ends at the original size.
		final ScaleModifier scaleModifierDown = new ScaleModifier(0.1f,
				scaleSave, scaleSave * 0.95f);
		final ScaleModifier scaleModifierUp = new ScaleModifier(0.2f,
				scaleSave * 0.95f, scaleSave);
		this.registerEntityModifier(new SequenceEntityModifier(
				scaleModifierDown, scaleModifierUp));

	}

	@Override
	public void setColor(float r, float g, float b) {
		// The overlay is tinted with the button so both parts change color together.
		if (this.overTexture != null)
			this.overTexture.setColor(r, g, b);

		super.setColor(r, g, b);
	}

	public void setOverTexture(ITiledTextureRegion overTextureView, ButtonDefinition bd) {
		// Any earlier overlay is detached and dropped, so a new sprite is built for the given
		// region.
		if (this.overTexture != null) {
			Engine.EngineLock engineLock = ui.getMf().getEngineCustom()
					.getEngineLock();
			engineLock.lock();
			try {
				this.detachChild(overTexture);
			} finally {
				engineLock.unlock();
			}
			this.overTexture = null;
		}
		if (overTexture == null) {
			overTexture = new AnimatedSprite(0, 0, overTextureView,
					vertexBufferObjectManager);
			Engine.EngineLock engineLock = ui.getMf().getEngineCustom()
					.getEngineLock();
			engineLock.lock();
			try {
				this.attachChild(overTexture);
			} finally {
				engineLock.unlock();
			}
			// Only regions with more than two tiles animate, at 200 ms per frame.
			if (this.overTexture.getTiledTextureRegion().getTileCount() > 2)
				this.overTexture.animate(200);
		} else {
			overTexture.setTextureRegion(overTextureView);
		}
		// Reserves an eighth of the button height as border, top and bottom, when fitting the
		// overlay.
		int borderPixels = Math.round(getHeight()/8);

		Engine.EngineLock engineLock = ui.getMf().getEngineCustom().getEngineLock();
		engineLock.lock();
		try {
			overTexture.setScaleCenter(0, 0);
			// Fits the overlay into the height left after the borders. Example: a 64 px button
			// gives a border of 8, leaving 48; a 48 px overlay with modifier 1 gets scale 1.0.
			float scale = ui.getMf().layoutManager.buttons.buttonAlign.contentScaleModifier * (getHeight()-borderPixels*2)/overTexture.getHeight();
			int padding = ui.getMf().layoutManager.buttons.buttonAlign.contentPadding;
			if (bd != null) {
				if (bd.hasContentScale())
					scale = bd.getContentScale();
				if (bd.hasContentPadding())
					padding = bd.getContentPadding();
			}

			overTexture.setScale(scale);

			float deltaPaddingPixels = (float) padding; 
			// A tall overlay is shifted right by half its scaled excess height to sit centred.
			// Example: 32×48 at scale 1 moves 8 px.
			float scaledHeightCorrection = (overTexture.getHeight() > overTexture.getWidth()) ? (overTexture.getHeight() - overTexture.getWidth())*scale/2 : 0;
			overTexture.setPosition(deltaPaddingPixels + scaledHeightCorrection, deltaPaddingPixels );

			this.overTexture.setVisible((overTextureView != null));
		} finally {
			engineLock.unlock();
		}
	}

	public void setOverText(String text) {
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		
		// Touch registration is skipped when ui, its form or the engine is not available; only the
		// visibility flag changes then.
		if (ui != null && ui.getMf() != null && ui.getMf().getEngine() != null) {
			Engine.EngineLock engineLock = ui.getMf().getEngineCustom()
					.getEngineLock();
			engineLock.lock();
			try {
				if (visible) {
					// The contains checks keep repeated show or hide calls from registering or
					// unregistering twice.
					if (!hud.getTouchAreas().contains(this))
						hud.registerTouchArea(this);
				} else {
					if (hud.getTouchAreas().contains(this))
						hud.unregisterTouchArea(this);
				}
			} finally {
				engineLock.unlock();
			}
		}
	}
	
	/***********************************************************
	 * unHookBeforeDestroy 
	 * Unregister from HUD
	 ***********************************************************/
	public void unHookBeforeDestroy() {
		Engine.EngineLock engineLock = ui.getMf().getEngineCustom().getEngineLock();
		engineLock.lock();
		try {
			if (hud.getTouchAreas().contains(this))
				hud.unregisterTouchArea(this);
		} finally {
			engineLock.unlock();
		}
		// Detaching happens after the touch area is removed, so no touch reaches a button that is
		// leaving the scene.
		ui.getMf().detachAnything(this);
	}
}
