/*
 * Builds the in-game HUD layout as three in-memory lists of named definitions: buttons, images and
 * text spots. Each entry has a screen position and either a scale and colour or a texture holder,
 * and each texture holder is loaded as it is attached. One of the two loaders must run before any
 * lookup, because the lookups search only what a loader appended and throw when an identifier is
 * absent; buttons also have a lookup that returns null instead. Positions come from the camera
 * size, a 31-pixel grid and a right-edge offset read from a preference at load time. Textures are
 * resolved by string or numeric id through PreparedTextures and loaded with the game form's
 * texture manager.
 */
package com.tellevan.strategylibrary.gui.hud;

import android.graphics.Color;

import com.library.zts.Prefs;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.Ui;

import java.util.ArrayList;

import org.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * Owns the definitions for one form; nothing here is static, so each instance keeps its own lists.
 */
public class LayoutManager {
    /**
     * Holds the shared button styling (scale, content scale, padding, spacing, fade and
     * empty-button texture) plus the ordered button list, and both loaders write into this same
     * object.
     */
    public ButtonDefinitions buttons = new ButtonDefinitions();
    /**
     * Ordered image list; the lookups scan it from front to back.
     */
    public ImageDefinitions images = new ImageDefinitions();
    /**
     * Ordered text-spot list; its entries carry a position, a scale and an Android colour int but
     * no texture.
     */
    public TextDefinitions texts = new TextDefinitions();
    /**
     * Supplies the texture manager for every getTx call and for the empty-button load, and is set
     * once in the constructor.
     */
    GameForm gameForm;

    /**
     * The form must be non-null before any loader or getTx runs, since each of them calls
     * getTextureManager on it.
     */
    public LayoutManager(GameForm f) {
        this.gameForm = f;
    }



    /**
     * Fills the lists with the same identifiers as loadDefinitions, with these differences: the
     * zoom, menu and more buttons use the constructor without the boolean flag, the population
     * text sits at x 120, the spot texts use scale 0.8 and the ability description uses 0.4.
     * Entries are appended and the lists are never cleared, so running a loader after another
     * leaves duplicates, and because lookups return the first match, the earlier load wins.
     */
    public void loadDefinitionsWW2() {

        // The preference is read once per load, so changing it later does not move buttons that
        // are already defined until the lists are rebuilt.
        float delta = this.getHackButtonDelta();
        this.buttons.buttonAlign.buttonScale = 0.5f;
        this.buttons.buttonAlign.contentScaleModifier = 0.7f;
        this.buttons.buttonAlign.contentPadding = 15;
        this.buttons.spellButtonDistPx = 31;
        this.buttons.spellButtonFade = 0.5f;
        // The empty-button holder skips getTx, so a missing texture here is not caught by that
        // method's null check.
        this.buttons.emptyButton = PreparedTextures.getHolder(PreparedTextures.translateTextureIDString("TEXTURE_HUD_BUTT_EMPTY"));
        this.buttons.emptyButton.load(gameForm.getTextureManager());

        // Buttons sit on a 31-pixel grid: x 0 and x 31 place the two zoom buttons side by side in
        // the top-left corner.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDZoomIn", 0, 0, getTx("TEXTURE_HUD_BUTT_ZOOM_IN")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDZoomOut", 31, 0, getTx("TEXTURE_HUD_BUTT_ZOOM_OUT")));


        // Right-edge placement: with delta 0, next starts at CAMERA_WIDTH - 31 and previous at
        // CAMERA_WIDTH - 62. With the preference on, both shift left by 31, to CAMERA_WIDTH - 62
        // and CAMERA_WIDTH - 93.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_UNIT_PREV", GameForm.CAMERA_WIDTH - 31 * 2 - delta, 31, getTx("TEXTURE_HUD_BUTT_UNIT_PREV")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_UNIT_NEXT", GameForm.CAMERA_WIDTH - 31 - delta, 31, getTx("TEXTURE_HUD_BUTT_UNIT_NEXT")));

        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTTON_MENU", 0, GameForm.CAMERA_HEIGHT - 31, getTx("TEXTURE_HUD_BUTT_MENU")));
        // 31 * 3 + 7 = 100, so this button's top is at CAMERA_HEIGHT - 100, which is 69 pixels
        // (two grid cells plus 7) above the menu button at CAMERA_HEIGHT - 31.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SET_SKIN", 0, GameForm.CAMERA_HEIGHT - 31 * 3 - 7, getTx("TEXTURE_HUD_SET_SKIN")));

        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MORE", 0, 31, getTx("TEXTURE_HUD_BUTT_MORE")));

        // The second row (y 31) steps right in 31-pixel cells from the more button at x 0: 31, 62,
        // 93 and 124.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SELECT_WAR_FACTORIES", 31, 31, getTx("TEXTURE_HUD_BUTT_WAR_FACT")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SHOW_PRODUCTIONS", 31 * 2, 31, getTx(PreparedTextures.TEXTURE_HUD_SHOW_PRODUCTIONS)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_PASS_OWNERSHIP", 31 * 3, 31, getTx("TEXTURE_HUD_PASS_OWNERSHIP")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_INVENTORY", 31 * 4, 31, getTx("TEXTURE_HUD_INVENTORY")));

        // Shares x CAMERA_WIDTH - 276 on the top row with imgHUDWaypoint, so the two occupy the
        // same spot.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MISSION_BRIEFING", GameForm.CAMERA_WIDTH - 276, 0, getTx("TEXTURE_HUD_BUTT_OBJECTIVES")));

        // Messages (y 131) and next-highlight (y 100) sit in the right column below the
        // unit-cycling row and move with delta like the other right-edge cells.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDMessages", GameForm.CAMERA_WIDTH - 31 - delta, 131, this.getTx("TEXTURE_HUD_BUTT_MSG")));
        // The texture comes straight from a Ui field instead of through getTx, so no id lookup,
        // null check or load happens here for it; the same holds for the shop buttons.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDNextHighlight", GameForm.CAMERA_WIDTH - 31 - delta, 100, Ui.imgHUDNextHighlight));

        // Kill and control share the same spot at CAMERA_WIDTH - 200.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDKillUnit", GameForm.CAMERA_WIDTH - 200, 0, this.getTx("TEXTURE_HUD_BUTT_KILL")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDControlUnit", GameForm.CAMERA_WIDTH - 200, 0, this.getTx("TEXTURE_HUD_BUTT_CONVERT")));
        // Unit info, waypoint and stand ground step left through CAMERA_WIDTH - 238, - 276 and -
        // 307; they ignore delta.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDUnitInfo", GameForm.CAMERA_WIDTH - 238, 0, true, this.getTx("TEXTURE_HUD_BUTT_UNITINFO")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDWaypoint", GameForm.CAMERA_WIDTH - 276, 0, true, this.getTx("TEXTURE_HUD_BUTT_WAYPOINT")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDStandGround", GameForm.CAMERA_WIDTH - 307, 0, this.getTx("TEXTURE_HUD_BUTT_STAND_GND")));

        // The two shop groups of three reuse the same offsets of 405, 374 and 343 from the right
        // edge, so each clone/cure/strengthen button lands on a convert/stuffy/incinerate spot.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopConvert", GameForm.CAMERA_WIDTH - 405, 0, Ui.imgHUDShopConvert));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopStuffy", GameForm.CAMERA_WIDTH - 374, 0, Ui.imgHUDShopStuffy));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopIncinerate", GameForm.CAMERA_WIDTH - 343, 0, Ui.imgHUDShopIncinerate));

        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopClone", GameForm.CAMERA_WIDTH - 405, 0, Ui.imgHUDShopClone));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopCure", GameForm.CAMERA_WIDTH - 374, 0, Ui.imgHUDShopCure));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopStrengthen", GameForm.CAMERA_WIDTH - 343, 0, Ui.imgHUDShopStrengthen));


        //map editor
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_UNDO", GameForm.CAMERA_WIDTH - 31 - delta, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_UNDO)));
        // The editor tools use fixed x offsets from the left edge instead of from the camera
        // width: stamp 80, fill 111, erase decor 142, erase unit 173, pick 204, scroll lock 255,
        // autotiling 286, autodecor 317 and set skin 348. The step between pick and scroll lock is
        // 51, not 31.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_AUTOTILEING", 286, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_AUTOTILEING)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_AUTODECOR", 317, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_AUTODECOR)));
        // Uses the same texture name as TEXTURE_HUD_SET_SKIN but is a separate entry with its own
        // id and position.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_SET_SKIN", 348, 0, this.getTx("TEXTURE_HUD_SET_SKIN")));

        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_SCROLL_LOCK", 255, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_SCROLL_LOCK)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_PICK", 204, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_PICK)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_ERASE_UNIT", 173, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_UNIT)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_ERASE_DECOR", 142, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_DECOR)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_FILL", 111, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_FILL)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_STAMP", 80, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_STAMP)));
        // The terrain and unit pickers reuse the empty-button texture and fill the left column at
        // y 93 and y 62, with player colour below them at y 124.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("addButtonChooseTerrain", 0, 3 * 31, true, this.getTx("TEXTURE_HUD_BUTT_EMPTY")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("addButtonChooseUnit", 0, 2 * 31, true, this.getTx("TEXTURE_HUD_BUTT_EMPTY")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_PLAYER_COLOR", 0, 4 * 31, this.getTx("TEXTURE_HUD_MAPEDIT_PLAYER_COLOR")));

        // Next-turn and its animated form share one right-edge cell, which is also the cell of the
        // editor undo button. Each of the two gets its own ButtonAlign instead of relying on the
        // shared buttonAlign.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDNextTurn", GameForm.CAMERA_WIDTH - 31 - delta, 0, false, this.getTx("TEXTURE_HUD_BUTT_NEXTTURN"), new ButtonAlign(null, 0.7f, 1f, 15)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_NEXTTURN_ANIM", GameForm.CAMERA_WIDTH - 31 - delta, 0, false, this.getTx("TEXTURE_HUD_BUTT_NEXTTURN_ANIM"), new ButtonAlign(null, 0.7f, 1f, 15)));

        // Both fast-forward entries sit in the cell below next-turn, which is the same cell as
        // unit-next.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_FFW", GameForm.CAMERA_WIDTH - 31 - delta, 31, false, this.getTx("TEXTURE_HUD_BUTT_FFW"), new ButtonAlign(null, 0.7f, 1f, 15)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_FFWWWW", GameForm.CAMERA_WIDTH - 31 - delta, 31, false, this.getTx("TEXTURE_HUD_BUTT_FFWW"), new ButtonAlign(null, 0.7f, 1f, 15)));

        // The label moves by only half of delta, so with the preference on, its left edge goes
        // from CAMERA_WIDTH - 140 to CAMERA_WIDTH - 155.5.
        this.images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_IMG_LABEL1", GameForm.CAMERA_WIDTH - 140 - delta/2, 0, 0.5f, this.getTx("TEXTURE_HUD_IMG_LABEL1")));
        // The three decor icons sit at y 15 and pair with the texts of the same suffix below. Each
        // text sits a few pixels right of its icon: 19 to 25, 60 to 70, and 110 to 120.
        this.images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_FACTORY", 19, 15, 0.0f, this.getTx("TEXTURE_HUD_LABEL_DECOR_FACTORY")));
        this.images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_CASTLE", 60, 15, 0.0f, this.getTx("TEXTURE_HUD_LABEL_DECOR_CASTLE")));
        this.images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_POP", 110, 15, 0.0f, this.getTx("TEXTURE_HUD_LABEL_DECOR_POP")));

        // Text entries take no texture, so nothing is loaded for them; the colour is an Android
        // ARGB int.
        this.texts.textDefinitions.add(new TextDefinition("TX_DECOR_FACTORY", 25, 0, 0.8f, Color.WHITE));
        this.texts.textDefinitions.add(new TextDefinition("TX_DECOR_CASTLE", 70, 0, 0.8f, Color.WHITE));
        this.texts.textDefinitions.add(new TextDefinition("TX_DECOR_POP", 120, 0, 0.8f, Color.WHITE));
        this.texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_MISS", 3, 0, 0.8f, Color.WHITE));
        this.texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_DAMAGE_TARGET", 3, 0, 0.8f, Color.WHITE));
        this.texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_DAMAGE_COUNTER", 3, 0, 0.8f, Color.WHITE));
        this.texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_HEAL", 18, 0, 0.8f, Color.GREEN));
        this.texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_MSG", 3, 0, 0.8f, Color.WHITE));
        // The ability description and the emulation status are anchored 2 pixels in from the right
        // edge, at 47 and 16 pixels above the bottom.
        this.texts.textDefinitions.add(new TextDefinition("TX_SPOT_ABILITY_DESC", GameForm.CAMERA_WIDTH - 2, GameForm.CAMERA_HEIGHT - 47, 0.4f, Color.WHITE));
        this.texts.textDefinitions.add(new TextDefinition("TX_SPOT_MULTIPLAYER_EMULATION_STATUS", GameForm.CAMERA_WIDTH - 2, GameForm.CAMERA_HEIGHT - 16, 0.4f, Color.WHITE));
        this.texts.textDefinitions.add(new TextDefinition("TX_SPOT_MULTIPLAYER_EMULATION_FRONTAL", GameForm.CAMERA_WIDTH / 2, GameForm.CAMERA_HEIGHT / 3, 1f, Color.WHITE));
        // The loading message shares a height with the emulation status but starts at the left
        // edge.
        this.texts.textDefinitions.add(new TextDefinition("TX_MSG_LOADING", 2, GameForm.CAMERA_HEIGHT - 16, 0.4f, Color.WHITE));

    }

    /**
     * Returns 31, one grid cell, when the reposition preference is set, and 0 when it is false or
     * absent, because the default passed to Prefs.get is false.
     */
    public float getHackButtonDelta(){
        return Prefs.get(SettingsFragment.PREF_KEY_REPOSITION_RIGHT_SIDE_BUTTONS,false)?31f:0f;
    }



    /**
     * Appends the same ids in the same order as the other loader, so the per-layout values depend
     * on which loader ran. Here the zoom, menu and more buttons pass the flag, the population text
     * moves to x 118, and the spot texts shrink to 0.5.
     */
    public void loadDefinitions() {


        float delta = this.getHackButtonDelta();
        this.buttons.buttonAlign.buttonScale = 0.5f;
        this.buttons.buttonAlign.contentScaleModifier = 0.7f;
        this.buttons.buttonAlign.contentPadding = 15;
        this.buttons.spellButtonDistPx = 31;
        this.buttons.spellButtonFade = 0.5f;
        this.buttons.emptyButton = PreparedTextures.getHolder(PreparedTextures.translateTextureIDString("TEXTURE_HUD_BUTT_EMPTY"));
        this.buttons.emptyButton.load(gameForm.getTextureManager());

        // The true flag is passed here but omitted for these buttons in the other loader.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDZoomIn", 0, 0, true, getTx("TEXTURE_HUD_BUTT_ZOOM_IN")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDZoomOut", 31, 0, true, getTx("TEXTURE_HUD_BUTT_ZOOM_OUT")));

        // The right-edge placement and the delta shift here are the same as in the other loader.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_UNIT_PREV", GameForm.CAMERA_WIDTH - 31 * 2 - delta, 31, getTx("TEXTURE_HUD_BUTT_UNIT_PREV")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_UNIT_NEXT", GameForm.CAMERA_WIDTH - 31 - delta, 31, getTx("TEXTURE_HUD_BUTT_UNIT_NEXT")));

        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTTON_MENU", 0, GameForm.CAMERA_HEIGHT - 31, true, getTx("TEXTURE_HUD_BUTT_MENU")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SET_SKIN", 0, GameForm.CAMERA_HEIGHT - 31 * 3 - 7, getTx("TEXTURE_HUD_SET_SKIN")));

        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MORE", 0, 31, true, getTx("TEXTURE_HUD_BUTT_MORE")));

        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SELECT_WAR_FACTORIES", 31, 31, getTx("TEXTURE_HUD_BUTT_WAR_FACT")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SHOW_PRODUCTIONS", 31 * 2, 31, getTx(PreparedTextures.TEXTURE_HUD_SHOW_PRODUCTIONS)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_PASS_OWNERSHIP", 31 * 3, 31, getTx("TEXTURE_HUD_PASS_OWNERSHIP")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_INVENTORY", 31 * 4, 31, getTx("TEXTURE_HUD_INVENTORY")));

        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MISSION_BRIEFING", GameForm.CAMERA_WIDTH - 276, 0, getTx("TEXTURE_HUD_BUTT_OBJECTIVES")));

        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDMessages", GameForm.CAMERA_WIDTH - 31 - delta, 131, this.getTx("TEXTURE_HUD_BUTT_MSG")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDNextHighlight", GameForm.CAMERA_WIDTH - 31 - delta, 100, Ui.imgHUDNextHighlight));

        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDKillUnit", GameForm.CAMERA_WIDTH - 200, 0, this.getTx("TEXTURE_HUD_BUTT_KILL")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDControlUnit", GameForm.CAMERA_WIDTH - 200, 0, this.getTx("TEXTURE_HUD_BUTT_CONVERT")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDUnitInfo", GameForm.CAMERA_WIDTH - 238, 0, true, this.getTx("TEXTURE_HUD_BUTT_UNITINFO")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDWaypoint", GameForm.CAMERA_WIDTH - 276, 0, true, this.getTx("TEXTURE_HUD_BUTT_WAYPOINT")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDStandGround", GameForm.CAMERA_WIDTH - 307, 0, this.getTx("TEXTURE_HUD_BUTT_STAND_GND")));

        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopConvert", GameForm.CAMERA_WIDTH - 405, 0, Ui.imgHUDShopConvert));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopStuffy", GameForm.CAMERA_WIDTH - 374, 0, Ui.imgHUDShopStuffy));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopIncinerate", GameForm.CAMERA_WIDTH - 343, 0, Ui.imgHUDShopIncinerate));

        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopClone", GameForm.CAMERA_WIDTH - 405, 0, Ui.imgHUDShopClone));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopCure", GameForm.CAMERA_WIDTH - 374, 0, Ui.imgHUDShopCure));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopStrengthen", GameForm.CAMERA_WIDTH - 343, 0, Ui.imgHUDShopStrengthen));


        //map editor
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_UNDO", GameForm.CAMERA_WIDTH - 31 - delta, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_UNDO)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_AUTOTILEING", 286, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_AUTOTILEING)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_AUTODECOR", 317, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_AUTODECOR)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_SET_SKIN", 348, 0, this.getTx("TEXTURE_HUD_SET_SKIN")));

        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_SCROLL_LOCK", 255, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_SCROLL_LOCK)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_PICK", 204, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_PICK)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_ERASE_UNIT", 173, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_UNIT)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_ERASE_DECOR", 142, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_DECOR)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_FILL", 111, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_FILL)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_STAMP", 80, 0, this.getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_STAMP)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("addButtonChooseTerrain", 0, 3 * 31, true, this.getTx("TEXTURE_HUD_BUTT_EMPTY")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("addButtonChooseUnit", 0, 2 * 31, true, this.getTx("TEXTURE_HUD_BUTT_EMPTY")));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_PLAYER_COLOR", 0, 4 * 31, this.getTx("TEXTURE_HUD_MAPEDIT_PLAYER_COLOR")));

        // Each entry here gets its own ButtonAlign, while the others share
        // this.buttons.buttonAlign.
        this.buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDNextTurn", GameForm.CAMERA_WIDTH - 31 - delta, 0, false, this.getTx("TEXTURE_HUD_BUTT_NEXTTURN"), new ButtonAlign(null, 0.7f, 1f, 15)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_NEXTTURN_ANIM", GameForm.CAMERA_WIDTH - 31 - delta, 0, false, this.getTx("TEXTURE_HUD_BUTT_NEXTTURN_ANIM"), new ButtonAlign(null, 0.7f, 1f, 15)));

        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_FFW", GameForm.CAMERA_WIDTH - 31 - delta, 31, false, this.getTx("TEXTURE_HUD_BUTT_FFW"), new ButtonAlign(null, 0.7f, 1f, 15)));
        this.buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_FFWWWW", GameForm.CAMERA_WIDTH - 31 - delta, 31, false, this.getTx("TEXTURE_HUD_BUTT_FFWW"), new ButtonAlign(null, 0.7f, 1f, 15)));

        // As in the other loader, the label moves by half of delta.
        this.images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_IMG_LABEL1", GameForm.CAMERA_WIDTH - 140 - delta/2, 0, 0.5f, this.getTx("TEXTURE_HUD_IMG_LABEL1")));
        this.images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_FACTORY", 19, 15, 0.0f, this.getTx("TEXTURE_HUD_LABEL_DECOR_FACTORY")));
        this.images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_CASTLE", 60, 15, 0.0f, this.getTx("TEXTURE_HUD_LABEL_DECOR_CASTLE")));
        this.images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_POP", 110, 15, 0.0f, this.getTx("TEXTURE_HUD_LABEL_DECOR_POP")));

        this.texts.textDefinitions.add(new TextDefinition("TX_DECOR_FACTORY", 25, 0, 0.8f, Color.WHITE));
        this.texts.textDefinitions.add(new TextDefinition("TX_DECOR_CASTLE", 70, 0, 0.8f, Color.WHITE));
        // Two pixels left of the other loader's 120, while its icon stays at x 110.
        this.texts.textDefinitions.add(new TextDefinition("TX_DECOR_POP", 118, 0, 0.8f, Color.WHITE));
        // The floating spot texts use scale 0.5 here instead of 0.8.
        this.texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_MISS", 3, 0, 0.5f, Color.WHITE));
        this.texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_DAMAGE_TARGET", 3, 0, 0.5f, Color.WHITE));
        this.texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_DAMAGE_COUNTER", 3, 0, 0.5f, Color.WHITE));
        this.texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_HEAL", 18, 0, 0.5f, Color.GREEN));
        this.texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_MSG", 3, 0, 0.5f, Color.WHITE));
        // The ability description rises to scale 0.5 from the other loader's 0.4, while the status
        // line keeps 0.4.
        this.texts.textDefinitions.add(new TextDefinition("TX_SPOT_ABILITY_DESC", GameForm.CAMERA_WIDTH - 2, GameForm.CAMERA_HEIGHT - 47, 0.5f, Color.WHITE));
        this.texts.textDefinitions.add(new TextDefinition("TX_SPOT_MULTIPLAYER_EMULATION_STATUS", GameForm.CAMERA_WIDTH - 2, GameForm.CAMERA_HEIGHT - 16, 0.4f, Color.WHITE));
        this.texts.textDefinitions.add(new TextDefinition("TX_SPOT_MULTIPLAYER_EMULATION_FRONTAL", GameForm.CAMERA_WIDTH / 2, GameForm.CAMERA_HEIGHT / 3, 1f, Color.WHITE));
        this.texts.textDefinitions.add(new TextDefinition("TX_MSG_LOADING", 2, GameForm.CAMERA_HEIGHT - 16, 0.4f, Color.WHITE));

    }

    /**
     * Fetches the holder and throws a RuntimeException naming the id when none is registered.
     * Otherwise it loads the holder with the form's texture manager before returning it, and every
     * call runs load again, even for a texture already in use.
     */
    public PreparedTextures.PreparedTextureHolder getTx(int textureID) {
        PreparedTextures.PreparedTextureHolder h = PreparedTextures.getHolder(textureID);
        if (h == null) {
            throw new RuntimeException("Missing texture ID: " + textureID);
        }
        h.load(this.gameForm.getTextureManager());
        return h;
    }

    /**
     * The name is first translated to a numeric id and then handled like the numeric overload; the
     * error message names the original string, not the translated id.
     */
    public PreparedTextures.PreparedTextureHolder getTx(String str) {

        PreparedTextures.PreparedTextureHolder h = PreparedTextures.getHolder(PreparedTextures.translateTextureIDString(str));

        if (h == null) {
            throw new RuntimeException("Missing texture: " + str);
        }
        h.load(this.gameForm.getTextureManager());
        return h;
    }

    /**
     * Throwing variant for callers that need the button to exist; use getBtnDefSafe where a
     * missing id is an expected case.
     */
    public ButtonDefinition getBtnDef(String idString) {
        ButtonDefinition b = this.getBtnDefSafe(idString);
        if (b == null) {
            throw new RuntimeException("Button identifier is not loaded:" + idString);
        }
        return b;
    }

    /**
     * Scans the list in insertion order and returns the first entry whose id matches under
     * ZTSPacket.cmpString, or null if none does. With duplicates from repeated loads, the earliest
     * entry wins.
     */
    public ButtonDefinition getBtnDefSafe(String idString) {
        for (ButtonDefinition b : buttons.buttonDefinitions) {
            if (ZTSPacket.cmpString(b.idString, idString)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Uses the same first-match scan over images, but there is no null-returning form, so an
     * unknown id always throws.
     */
    public ImageDefinition getImgDef(String idString) {
        for (ImageDefinition i : this.images.imageDefinitions) {
            if (ZTSPacket.cmpString(i.idString, idString)) {
                return i;
            }
        }
        throw new RuntimeException("image identifier is not loaded:" + idString);
    }

    /**
     * Uses the same first-match scan over text spots and throws when no loader has added the id.
     */
    public TextDefinition getTextDef(String idString) {
        for (TextDefinition t : this.texts.textDefinitions) {
            if (ZTSPacket.cmpString(t.idString, idString)) {
                return t;
            }
        }
        throw new RuntimeException("text identifier is not loaded:" + idString);
    }
}
