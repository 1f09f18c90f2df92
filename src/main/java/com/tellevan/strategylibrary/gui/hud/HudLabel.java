/*
 * Shows a HUD label sprite with three "used/limit" counters for factories, castles and population,
 * plus decor icons attached as children. Positions, textures, colors and scales are looked up by
 * id string from the layout manager. createLabelTexts must run before updateTexts, because
 * updateTexts calls setText on the three Text fields that it creates; createDecorImages does not
 * depend on the others.
 */
package com.tellevan.strategylibrary.gui.hud;

import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Player;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.text.Text;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.ColorUtils;

public class HudLabel extends AnimatedSprite {
	int txtColor = 0xFFFFFFFF;
	float textScale = 0.8f;
	
	GameForm gameForm;
	Text factories;
	Text castles;
	Text pop;

	public HudLabel(float pX, float pY,
			ITiledTextureRegion pTiledTextureRegion, GameForm gameForm) {
		super(pX, pY, pTiledTextureRegion, gameForm.getVertexBufferObjectManager());
		this.gameForm = gameForm;
		
	}	

	/**
	 * Each decor sprite is placed at its image definition's x and y, which as child coordinates
	 * are relative to this label; textures are loaded on first use.
	 */
	public void createDecorImages() {
		TiledTextureRegion texture;
		AnimatedSprite castleLabelDecorSprite;
		AnimatedSprite factoriesLabelDecorSprite;
		AnimatedSprite popLabelDecorSprite;
		
		ImageDefinition imgDef = gameForm.layoutManager.getImgDef("TEXTURE_HUD_LABEL_DECOR_POP");
		texture = imgDef.txHolder.getTextureAndLoadIfNecessary(gameForm.getTextureManager(),null);
		ImageDefinition imgDef1 = gameForm.layoutManager.getImgDef("TEXTURE_HUD_LABEL_DECOR_CASTLE");
		TiledTextureRegion texture1;
		texture1 = imgDef1.txHolder.getTextureAndLoadIfNecessary(gameForm.getTextureManager(),null);
		ImageDefinition imgDef2 = gameForm.layoutManager.getImgDef("TEXTURE_HUD_LABEL_DECOR_FACTORY");
		TiledTextureRegion texture2;
		texture2 = imgDef2.txHolder.getTextureAndLoadIfNecessary(gameForm.getTextureManager(),null);
		
		popLabelDecorSprite = new AnimatedSprite(imgDef.x,imgDef.y,texture,gameForm.getVertexBufferObjectManager());
		castleLabelDecorSprite = new AnimatedSprite(imgDef1.x,imgDef1.y,texture1,gameForm.getVertexBufferObjectManager());
		factoriesLabelDecorSprite = new AnimatedSprite(imgDef2.x,imgDef2.y,texture2,gameForm.getVertexBufferObjectManager());
		this.attachChild(popLabelDecorSprite);
		this.attachChild(castleLabelDecorSprite);
		this.attachChild(factoriesLabelDecorSprite);
	}
	
	/**
	 * Each counter's position, color and scale come from its own text definition.
	 */
	public void createLabelTexts() {
		TextDefinition txtDef;
		
		txtDef = gameForm.layoutManager.getTextDef("TX_DECOR_FACTORY");
		this.factories = setupText(txtDef);
		txtDef = gameForm.layoutManager.getTextDef("TX_DECOR_CASTLE");
		this.castles = setupText(txtDef);
		txtDef = gameForm.layoutManager.getTextDef("TX_DECOR_POP");
		this.pop = setupText(txtDef);

	}
	
	public void updateTexts() {
		Player observingPlayer = gameForm.game.turnHandler.currentObservingPlayer;
		// A watched player takes precedence, so while observing, the counters show that player's
		// stats rather than the logged-in player's.
		Player activeOrLoggedPlayer = observingPlayer != null ? observingPlayer : gameForm.game.getLoggedPlayer();
		if(activeOrLoggedPlayer != null) {
			int factCounter = 0;
			int castCounter = 0;
			int popCounter = 0;
			// Building counts and buildable limits come from the returned stats, while population
			// counts the player's units against the world map.
			Player.BuildingsStats buildStats = activeOrLoggedPlayer.countBuildings(factCounter);
			popCounter = activeOrLoggedPlayer.getUnitCountForPopLimit(gameForm.game.mWorldMap);
			// count out all buildings to know usage limits
			factCounter = buildStats.factories;
			castCounter = buildStats.megas;
			
			// For example, 3 factories with 5 buildable shows "3/5".
			factories.setText(factCounter+"/"+buildStats.totalBuildableFactories);
			castles.setText(castCounter+"/"+buildStats.totalBuildableMegas);
			pop.setText( popCounter + "/" + gameForm.game.maxPop); 	
		}
		else {
			// With no player to show, all three counters read "0/0".
			factories.setText("0/0");
			castles.setText("0/0");
			pop.setText("0/0"); 
		}
	}
	
	public Text setupText(TextDefinition txtDef) {
		Text mTxt;
		// In AndEngine the initial string fixes the Text's maximum character count, so later
		// setText values must not be longer than this run of spaces.
		String txt = "                   ";
 		mTxt = new Text(txtDef.x, txtDef.y, gameForm.mFontScoreTexts, txt,
				gameForm.getVertexBufferObjectManager());
		mTxt.setHorizontalAlign(HorizontalAlign.LEFT);
		mTxt.setColor(ColorUtils.convertARGBPackedIntToColor(txtDef.txtColor));
		// Scaling around the top-left corner keeps the text anchored at txtDef.x and txtDef.y
		// instead of drifting as it shrinks or grows.
		mTxt.setScaleCenter(0,0);
		// The definition's scale is a Float that gets unboxed here, so it must not be null.
		mTxt.setScale(txtDef.scale);
		this.attachChild(mTxt);
		return mTxt;
	}
}
