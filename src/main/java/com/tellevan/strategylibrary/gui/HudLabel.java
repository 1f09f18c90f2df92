/*
 * Draws a HUD label sprite with three decor icons and three counter texts, placed from the layout
 * manager's image and text definitions. createDecorImages and createLabelTexts attach children to
 * the label. updateTexts then rewrites the counters from the observed or logged-in player.
 * updateTexts needs createLabelTexts to have run first, since it writes into those Text fields.
 */
package com.tellevan.strategylibrary.gui;

import android.graphics.Color;

import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Player;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.text.Text;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.ColorUtils;

public class HudLabel extends AnimatedSprite {

	GameForm gameForm;

	Text factories;
	Text castles;
	Text pop;
	
	int txtColor = Color.WHITE; 
	float textScale = 0.8f;
	

	public HudLabel(float pX, float pY, ITiledTextureRegion pTiledTextureRegion, GameForm gameForm) {
		super(pX, pY, pTiledTextureRegion, gameForm.getVertexBufferObjectManager());
		this.gameForm = gameForm;
	}
	
	/**
	 * Each decor texture is loaded on demand through its holder, and each sprite sits at its
	 * definition's coordinates relative to this label.
	 */
	public void createDecorImages() {
		ImageDefinition imgDefPop = gameForm.layoutManager.getImgDef("TEXTURE_HUD_LABEL_DECOR_POP");
		
		TiledTextureRegion textureRegionPopDecor = imgDefPop.txHolder.getTextureAndLoadIfNecessary(gameForm.getTextureManager(), null);
		
		ImageDefinition imgDefCastle = gameForm.layoutManager.getImgDef("TEXTURE_HUD_LABEL_DECOR_CASTLE");
		TiledTextureRegion textureRegionCastleDecor = imgDefCastle.txHolder.getTextureAndLoadIfNecessary(gameForm.getTextureManager(), null);
		
		ImageDefinition imgDefFactory = gameForm.layoutManager.getImgDef("TEXTURE_HUD_LABEL_DECOR_FACTORY");
		TiledTextureRegion textureRegionFactoryDecor = imgDefFactory.txHolder.getTextureAndLoadIfNecessary(gameForm.getTextureManager(), null);
		
		
		AnimatedSprite spritePopDecor = new AnimatedSprite(imgDefPop.x, imgDefPop.y, textureRegionPopDecor, gameForm.getVertexBufferObjectManager());
		AnimatedSprite spriteCastleDecor = new AnimatedSprite(imgDefCastle.x, imgDefCastle.y, textureRegionCastleDecor, gameForm.getVertexBufferObjectManager());
		AnimatedSprite spriteFactoryDecor = new AnimatedSprite(imgDefFactory.x, imgDefFactory.y, textureRegionFactoryDecor, gameForm.getVertexBufferObjectManager());
		
		this.attachChild(spritePopDecor);
		this.attachChild(spriteCastleDecor);
		this.attachChild(spriteFactoryDecor);
	}
	
	public void createLabelTexts() {
		factories = setupText(gameForm.layoutManager.getTextDef("TX_DECOR_FACTORY"));
		castles = setupText(gameForm.layoutManager.getTextDef("TX_DECOR_CASTLE"));
		pop = setupText(gameForm.layoutManager.getTextDef("TX_DECOR_POP"));
	}
	
	public void updateTexts() {
		// Prefers the player being observed this turn and falls back to the logged-in player; with
		// neither, all three counters show 0/0.
		Player currentPlayer = gameForm.game.turnHandler.currentObservingPlayer;
		if (currentPlayer == null)
			currentPlayer = gameForm.game.getLoggedPlayer();
		if (currentPlayer != null) {
			Player.BuildingsStats stats = currentPlayer.countBuildings();
			int currentPopulation = gameForm.game.mWorldMap.getAllPlayerUnitCountForPopLimit(currentPlayer);

			// For example, 2 factories with stats.TCs at 3 reads 2/3; the castle counter puts
			// nonFactoryAffectings over the same TCs value.
			factories.setText(stats.factories + "/" + stats.TCs);
			castles.setText(stats.nonFactoryAffectings + "/" + stats.TCs);
			pop.setText(currentPopulation + "/" + gameForm.game.maxPop);
		} else {
			factories.setText("0/0");
			castles.setText("0/0");
			pop.setText("0/0");
		}
	}
	
	public Text setupText(TextDefinition txDef) {
		// The 19-character placeholder sets how many characters this Text can hold, so later
		// counter strings must fit within it.
		Text textLabel = new Text(txDef.x, txDef.y, gameForm.mFontScoreTexts, "xxxxxxxxxxxxxxxxxxx", gameForm.getVertexBufferObjectManager());
		textLabel.setHorizontalAlign(HorizontalAlign.LEFT);
		textLabel.setColor(ColorUtils.convertARGBPackedIntToColor(txDef.txtColor));
		// Scaling around the top-left corner keeps the text anchored at the definition's position.
		textLabel.setScaleCenter(0, 0);
		textLabel.setScale(txDef.scale);
		this.attachChild(textLabel);
		return textLabel;
	}
}
