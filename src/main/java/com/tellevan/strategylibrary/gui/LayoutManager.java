/*
 * Builds and serves the HUD layout: positions, textures, scales and colours for buttons, images
 * and text labels, each keyed by a string id. A caller picks one of the two loaders, which differ
 * only in a few flags, offsets and text sizes, and then looks up entries through getBtnDef,
 * getImgDef and getTextDef. Each texture is fetched and loaded through the GameForm's texture
 * manager as its definition is built, so that manager must be usable before a loader runs. Lookups
 * are linear scans of the lists the loaders fill, and an unknown id throws instead of returning
 * null.
 */
package com.tellevan.strategylibrary.gui;

import android.graphics.Color;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;

public class LayoutManager {
    /**
     * Holds the shared button settings (buttonAlign, spell button spacing and fade, the empty
     * button texture) as well as the ordered list that getBtnDef searches.
     */
    public ButtonDefinitions buttons = new ButtonDefinitions();
    public ImageDefinitions images = new ImageDefinitions();
    public TextDefinitions texts = new TextDefinitions();

    /**
     * Kept only so that getTx and the loaders can reach getTextureManager(); it is set once in the
     * constructor.
     */
    GameForm gameForm;


    /**
     * Only stores the form, so all three definition lists start empty and every getXxxDef call
     * throws until one of the load methods has run.
     */
    public LayoutManager(GameForm gameForm){
        this.gameForm = gameForm;


    }
    /**
     * Fills the lists with one layout variant and does not clear them first. Calling this after
     * loadDefinitions, or calling it twice, appends a second entry for each id, and the lookups
     * then return the entry added first.
     */
    public void loadDefinitionsWW2(){

        buttons.buttonAlign.buttonScale = 0.5f;

        buttons.buttonAlign.contentScaleModifier = 0.7f;

        buttons.buttonAlign.contentPadding = 15;

        // Buttons on this layout sit on a 31 px grid, and many x and y values below are multiples
        // of 31. For example, CAMERA_WIDTH-62 and CAMERA_WIDTH-31 put two buttons side by side
        // against the right edge.
        buttons.spellButtonDistPx = 31;

        buttons.spellButtonFade = 0.5f;

        // Does the same getHolder-then-load sequence that getTx(String) performs, but keeps the
        // holder in emptyButton instead of in a definition.
        buttons.emptyButton = PreparedTextures.getHolder(PreparedTextures.translateTextureIDString("TEXTURE_HUD_BUTT_EMPTY"));
        buttons.emptyButton.load(gameForm.getTextureManager());


        // Unlike loadDefinitions, the zoom buttons here use the constructor without the boolean
        // argument, and so do the menu and "more" buttons below.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDZoomIn", 0, 0, getTx("TEXTURE_HUD_BUTT_ZOOM_IN")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDZoomOut", 31, 0, getTx("TEXTURE_HUD_BUTT_ZOOM_OUT")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_UNIT_PREV", GameForm.CAMERA_WIDTH-62, 31, getTx("TEXTURE_HUD_BUTT_UNIT_PREV")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_UNIT_NEXT", GameForm.CAMERA_WIDTH-31, 31, getTx("TEXTURE_HUD_BUTT_UNIT_NEXT")));
        // Placed 31 px up from CAMERA_HEIGHT, so a 31 px button ends at the bottom edge;
        // TX_SPOT_ABILITY_DESC is positioned relative to this same row.
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTTON_MENU", 0, GameForm.CAMERA_HEIGHT-31f, getTx("TEXTURE_HUD_BUTT_MENU")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MORE", 0, 31, getTx("TEXTURE_HUD_BUTT_MORE")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SELECT_WAR_FACTORIES", 31, 31, getTx("TEXTURE_HUD_BUTT_WAR_FACT")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SHOW_PRODUCTIONS", 62, 31, getTx(PreparedTextures.TEXTURE_HUD_SHOW_PRODUCTIONS)));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MISSION_BRIEFING", 93, 31, getTx("TEXTURE_HUD_BUTT_MSG")));
        // Reuses the TEXTURE_HUD_BUTT_MSG texture that the briefing button already uses. getTx
        // runs load on that holder again.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDMessages", GameForm.CAMERA_WIDTH-31, 131, getTx("TEXTURE_HUD_BUTT_MSG")));
        // Takes the holder straight from Ui, so it does not go through the load call that getTx
        // makes.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDNextHighlight", GameForm.CAMERA_WIDTH-31, 100, Ui.imgHUDNextHighlight));

        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDKillUnit", GameForm.CAMERA_WIDTH-200, 0f, getTx("TEXTURE_HUD_BUTT_KILL")));
        // Moving left from CAMERA_WIDTH-200, these buttons step by 38, 38 and then 31 px. With a
        // width of 800, for example, kill is at 600, unit info at 562, waypoint at 524 and stand
        // ground at 493.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDUnitInfo", GameForm.CAMERA_WIDTH-200-38, 0f, true, getTx("TEXTURE_HUD_BUTT_UNITINFO")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDWaypoint", GameForm.CAMERA_WIDTH-200-38-38, 0f, true, getTx("TEXTURE_HUD_BUTT_WAYPOINT")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDStandGround", GameForm.CAMERA_WIDTH-200-38-38-31, 0f, getTx("TEXTURE_HUD_BUTT_STAND_GND")));


        //shop
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopConvert", GameForm.CAMERA_WIDTH - 405, 0, Ui.imgHUDShopConvert));
        // The six shop buttons use only three x slots: convert and clone share CAMERA_WIDTH-405,
        // stuffy and cure share -374, and incinerate and strengthen share -343. Their positions
        // therefore overlap pairwise.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopStuffy", GameForm.CAMERA_WIDTH - 405 + 31, 0, Ui.imgHUDShopStuffy));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopIncinerate", GameForm.CAMERA_WIDTH - 405 + 31 + 31, 0, Ui.imgHUDShopIncinerate));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopClone", GameForm.CAMERA_WIDTH - 405, 0, Ui.imgHUDShopClone));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopCure", GameForm.CAMERA_WIDTH - 405 + 31, 0, Ui.imgHUDShopCure));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopStrengthen", GameForm.CAMERA_WIDTH - 405 + 31 + 31, 0, Ui.imgHUDShopStrengthen));

        //mapedit buttons
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_UNDO", GameForm.CAMERA_WIDTH - 31, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_UNDO)));
        // The map-edit tools run leftward from x 286, with 80 as the smallest; stamp, fill,
        // erase-decor and erase-unit are 31 px apart (80, 111, 142, 173). Undo is placed at the
        // right edge, at the same spot as the next-turn button.
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_AUTOTILEING", 286, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_AUTOTILEING)));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_SCROLL_LOCK", 255, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_SCROLL_LOCK)));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_PICK", 204, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_PICK)));


        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_ERASE_UNIT", 173, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_UNIT)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_ERASE_DECOR", 142, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_DECOR)));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_FILL", 111, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_FILL)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_STAMP", 80, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_STAMP)));




        // Both entries use y values built from the 31 px grid plus 9: 31+31+9 = 71 for terrain and
        // 31+9 = 40 for unit.
        buttons.buttonDefinitions.add(new ButtonDefinition("addButtonChooseTerrain",0, 31+31+9,true, getTx("TEXTURE_HUD_BUTT_EMPTY"))); //use this button and do nothing with it, drawing will be done by code
        buttons.buttonDefinitions.add(new ButtonDefinition("addButtonChooseUnit",0,31+9,true, getTx("TEXTURE_HUD_BUTT_EMPTY"))); //use this button and do nothing with it, drawing will be done by code

        // The next-turn button and its animated version share one position and each gets its own
        // ButtonAlign (1f, 1f, padding 15) instead of the shared defaults set at the top; the two
        // fast-forward buttons below are set up the same way one row lower.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDNextTurn", GameForm.CAMERA_WIDTH - 31, 0, false, getTx("TEXTURE_HUD_BUTT_NEXTTURN"), new ButtonAlign(null,1f,1f,15)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_NEXTTURN_ANIM", GameForm.CAMERA_WIDTH - 31, 0, false, getTx("TEXTURE_HUD_BUTT_NEXTTURN_ANIM"), new ButtonAlign(null,1f,1f,15)));

        //ffw buttons
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_FFW", GameForm.CAMERA_WIDTH - 31, 31,false, getTx("TEXTURE_HUD_BUTT_FFW"), new ButtonAlign(null,1f,1f,15)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_FFWWWW", GameForm.CAMERA_WIDTH - 31, 31,false, getTx("TEXTURE_HUD_BUTT_FFWW"), new ButtonAlign(null,1f,1f,15)));



        //standard reusable labels
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_IMG_LABEL1",GameForm.CAMERA_WIDTH-140, 0f, 0.5f,getTx("TEXTURE_HUD_IMG_LABEL1")));

        // The decor icons are at x 19, 60 and 110, and their text entries further down are at x
        // 25, 70 and 120, which places each text 6 or 10 px to the right of its icon.
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_FACTORY",19,15,0f,getTx("TEXTURE_HUD_LABEL_DECOR_FACTORY")));
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_CASTLE",60,15,0f,getTx("TEXTURE_HUD_LABEL_DECOR_CASTLE")));
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_POP",110,15,0f,getTx("TEXTURE_HUD_LABEL_DECOR_POP")));


        texts.textDefinitions.add(new TextDefinition("TX_DECOR_FACTORY", 25, 0, 0.8f, Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_DECOR_CASTLE", 70, 0, 0.8f, Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_DECOR_POP", 120, 0, 0.8f, Color.WHITE));

        // Every spot text entry has a float argument of 0.8f in this variant, while
        // loadDefinitions uses 0.5f. Heal text is at x 18 and in green, while the others are at x
        // 3 and in white.
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_MISS", 3, 0, 0.8f, Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_DAMAGE_TARGET", 3, 0, 0.8f, Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_DAMAGE_COUNTER", 3, 0, 0.8f, Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_HEAL", 18, 0, 0.8f, Color.GREEN));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_MSG", 3, 0, 0.8f, Color.WHITE));

        // The y value sits 16 px above the menu button's y of CAMERA_HEIGHT-31. The x value is 2
        // px in from the right edge. In this variant the float argument is 0.4f, and
        // loadDefinitions uses 0.5f.
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_ABILITY_DESC", GameForm.CAMERA_WIDTH-2, GameForm.CAMERA_HEIGHT-31-16, 0.4f, Color.WHITE));


    }


    /**
     * Builds the default layout. It matches loadDefinitionsWW2 except for the boolean flag on the
     * zoom, menu and "more" buttons, x = 118 for TX_DECOR_POP, and 0.5f for the float argument of
     * every spot and ability-description text. It appends to the lists without clearing them, like
     * the other loader.
     */
    public void loadDefinitions(){

        buttons.buttonAlign.buttonScale = 0.5f;

        buttons.buttonAlign.contentScaleModifier = 0.7f;

        buttons.buttonAlign.contentPadding = 15;

        buttons.spellButtonDistPx = 31;

        buttons.spellButtonFade = 0.5f;

        buttons.emptyButton = PreparedTextures.getHolder(PreparedTextures.translateTextureIDString("TEXTURE_HUD_BUTT_EMPTY"));
        buttons.emptyButton.load(gameForm.getTextureManager());

        // The extra true argument is what sets these two buttons apart from the WW2 variant; the
        // menu and "more" buttons below receive it as well.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDZoomIn", 0, 0, true, getTx("TEXTURE_HUD_BUTT_ZOOM_IN")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDZoomOut", 31, 0, true, getTx("TEXTURE_HUD_BUTT_ZOOM_OUT")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_UNIT_PREV", GameForm.CAMERA_WIDTH-62, 31, getTx("TEXTURE_HUD_BUTT_UNIT_PREV")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_UNIT_NEXT", GameForm.CAMERA_WIDTH-31, 31, getTx("TEXTURE_HUD_BUTT_UNIT_NEXT")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTTON_MENU", 0, GameForm.CAMERA_HEIGHT-31f, true, getTx("TEXTURE_HUD_BUTT_MENU")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MORE", 0, 31, true, getTx("TEXTURE_HUD_BUTT_MORE")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SELECT_WAR_FACTORIES", 31, 31, getTx("TEXTURE_HUD_BUTT_WAR_FACT")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SHOW_PRODUCTIONS", 62, 31, getTx(PreparedTextures.TEXTURE_HUD_SHOW_PRODUCTIONS)));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MISSION_BRIEFING", 93, 31, getTx("TEXTURE_HUD_BUTT_MSG")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDMessages", GameForm.CAMERA_WIDTH-31, 131, getTx("TEXTURE_HUD_BUTT_MSG")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDNextHighlight", GameForm.CAMERA_WIDTH-31, 100, Ui.imgHUDNextHighlight));

        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDKillUnit", GameForm.CAMERA_WIDTH-200, 0f, getTx("TEXTURE_HUD_BUTT_KILL")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDUnitInfo", GameForm.CAMERA_WIDTH-200-38, 0f, true, getTx("TEXTURE_HUD_BUTT_UNITINFO")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDWaypoint", GameForm.CAMERA_WIDTH-200-38-38, 0f, true, getTx("TEXTURE_HUD_BUTT_WAYPOINT")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDStandGround", GameForm.CAMERA_WIDTH-200-38-38-31, 0f, getTx("TEXTURE_HUD_BUTT_STAND_GND")));


        //shop
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopConvert", GameForm.CAMERA_WIDTH - 405, 0, Ui.imgHUDShopConvert));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopStuffy", GameForm.CAMERA_WIDTH - 405 + 31, 0, Ui.imgHUDShopStuffy));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopIncinerate", GameForm.CAMERA_WIDTH - 405 + 31 + 31, 0, Ui.imgHUDShopIncinerate));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopClone", GameForm.CAMERA_WIDTH - 405, 0, Ui.imgHUDShopClone));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopCure", GameForm.CAMERA_WIDTH - 405 + 31, 0, Ui.imgHUDShopCure));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopStrengthen", GameForm.CAMERA_WIDTH - 405 + 31 + 31, 0, Ui.imgHUDShopStrengthen));

        //mapedit buttons
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_UNDO", GameForm.CAMERA_WIDTH - 31, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_UNDO)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_AUTOTILEING", 286, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_AUTOTILEING)));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_SCROLL_LOCK", 255, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_SCROLL_LOCK)));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_PICK", 204, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_PICK)));


        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_ERASE_UNIT", 173, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_UNIT)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_ERASE_DECOR", 142, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_DECOR)));

        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_FILL", 111, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_FILL)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_STAMP", 80, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_STAMP)));




        buttons.buttonDefinitions.add(new ButtonDefinition("addButtonChooseTerrain",0, 31+31+9,true, getTx("TEXTURE_HUD_BUTT_EMPTY"))); //use this button and do nothing with it, drawing will be done by code
        buttons.buttonDefinitions.add(new ButtonDefinition("addButtonChooseUnit",0,31+9,true, getTx("TEXTURE_HUD_BUTT_EMPTY"))); //use this button and do nothing with it, drawing will be done by code

        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDNextTurn", GameForm.CAMERA_WIDTH - 31, 0, false, getTx("TEXTURE_HUD_BUTT_NEXTTURN"), new ButtonAlign(null,1f,1f,15)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_NEXTTURN_ANIM", GameForm.CAMERA_WIDTH - 31, 0, false, getTx("TEXTURE_HUD_BUTT_NEXTTURN_ANIM"), new ButtonAlign(null,1f,1f,15)));

        //ffw buttons
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_FFW", GameForm.CAMERA_WIDTH - 31, 31,false, getTx("TEXTURE_HUD_BUTT_FFW"), new ButtonAlign(null,1f,1f,15)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_FFWWWW", GameForm.CAMERA_WIDTH - 31, 31,false, getTx("TEXTURE_HUD_BUTT_FFWW"), new ButtonAlign(null,1f,1f,15)));



        //standard reusable labels
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_IMG_LABEL1",GameForm.CAMERA_WIDTH-140, 0f, 0.5f,getTx("TEXTURE_HUD_IMG_LABEL1")));

        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_FACTORY",19,15,0f,getTx("TEXTURE_HUD_LABEL_DECOR_FACTORY")));
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_CASTLE",60,15,0f,getTx("TEXTURE_HUD_LABEL_DECOR_CASTLE")));
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_POP",110,15,0f,getTx("TEXTURE_HUD_LABEL_DECOR_POP")));


        texts.textDefinitions.add(new TextDefinition("TX_DECOR_FACTORY", 25, 0, 0.8f, Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_DECOR_CASTLE", 70, 0, 0.8f, Color.WHITE));
        // This value is 118 here and 120 in the WW2 variant, which puts the population text 8 px
        // right of its icon at x 110 instead of 10 px.
        texts.textDefinitions.add(new TextDefinition("TX_DECOR_POP", 118, 0, 0.8f, Color.WHITE));

        // In this variant the spot texts use 0.5f, while the WW2 variant uses 0.8f; the x offsets
        // and colours are the same in both.
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_MISS", 3, 0, 0.5f, Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_DAMAGE_TARGET", 3, 0, 0.5f, Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_DAMAGE_COUNTER", 3, 0, 0.5f, Color.WHITE));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_HEAL", 18, 0, 0.5f, Color.GREEN));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_MSG", 3, 0, 0.5f, Color.WHITE));

        texts.textDefinitions.add(new TextDefinition("TX_SPOT_ABILITY_DESC", GameForm.CAMERA_WIDTH-2, GameForm.CAMERA_HEIGHT-31-16, 0.5f, Color.WHITE));


    }

    /**
     * Resolves an integer texture id to its shared holder and calls load on it with the form's
     * texture manager before returning it. Every call runs load again, even when the same id was
     * requested before.
     */
    public PreparedTextures.PreparedTextureHolder getTx(int textureEnum){
        PreparedTextures.PreparedTextureHolder holder = PreparedTextures.getHolder(textureEnum);
        holder.load(gameForm.getTextureManager());
        return holder;
    }
    /**
     * Same as the int overload, except that the string name is first turned into the integer id by
     * PreparedTextures.translateTextureIDString.
     */
    public PreparedTextures.PreparedTextureHolder getTx(String textureEnumId){
        PreparedTextures.PreparedTextureHolder holder = PreparedTextures.getHolder(PreparedTextures.translateTextureIDString(textureEnumId));
        holder.load(gameForm.getTextureManager());
        return holder;
    }

    /**
     * Scans the buttons in the order they were added and returns the first one whose id matches
     * according to ZTSPacket.cmpString. If there is no match, including when no loader has run, it
     * throws a RuntimeException with the requested id appended.
     */
    public ButtonDefinition getBtnDef(String idString){
        for(ButtonDefinition def: buttons.buttonDefinitions){
            if(ZTSPacket.cmpString(def.idString, idString)){
                return def;
            }
        }
        throw new RuntimeException("Button identifier is not loaded:"+idString);
    }
    /**
     * Searches images.imageDefinitions the same way getBtnDef searches the buttons: first match
     * wins, and a miss throws with the id in the message.
     */
    public ImageDefinition getImgDef(String idString){
        for(ImageDefinition def: images.imageDefinitions){
            if(ZTSPacket.cmpString(def.idString, idString)){
                return def;
            }
        }
        throw new RuntimeException("image identifier is not loaded:"+idString);
    }

    /**
     * Searches texts.textDefinitions the same way; the first match is returned and an unknown or
     * not-yet-loaded id throws a RuntimeException.
     */
    public TextDefinition getTextDef(String idString){
        for(TextDefinition def: texts.textDefinitions){
            if(ZTSPacket.cmpString(def.idString, idString)){
                return def;
            }
        }
        throw new RuntimeException("text identifier is not loaded:"+idString);
    }
}
