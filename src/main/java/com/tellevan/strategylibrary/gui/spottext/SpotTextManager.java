/*
 * Draws short-lived text and lines over the game scene: floating labels above map tiles, fading
 * lines between tile centers, and fixed HUD messages. Each text is built twice: first as a black
 * shadow offset by one unit, then in the defined color. The colored copy is attached later, so it
 * sits on top of the shadow. Every item gets an AndEngine modifier whose finish callback detaches
 * it through the game form. The show methods do nothing while the game form or its engine is
 * missing.
 */
package com.tellevan.strategylibrary.gui.spottext;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.IMapUiConnector;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.gui.hud.TextDefinition;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.primitive.Line;
import org.andengine.entity.text.Text;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.color.ColorUtils;
import org.andengine.util.modifier.IModifier;

public class SpotTextManager {

    /**
     * Shared by every method; when it is null, isEngineOk returns false and each show method
     * returns without drawing.
     */
    GameForm gameForm;

    public SpotTextManager(GameForm gameForm) {
        this.gameForm = gameForm;
    }

    public void showTextForAbilities(String text) {
        if (!isEngineOk()) return;
        // Shadow first, then the colored copy on top; both are right-aligned at the definition's
        // position and fade out after 1.5 seconds.
        setupTextForAbilities(gameForm.layoutManager.getTextDef("TX_SPOT_ABILITY_DESC"), text, true);
        setupTextForAbilities(gameForm.layoutManager.getTextDef("TX_SPOT_ABILITY_DESC"), text, false);
    }

    public boolean isEngineOk() {
        // The form is null-checked before its engine is read, so a missing form yields false
        // instead of throwing.
        return gameForm != null && gameForm.getEngine() != null;
    }

    public void showTextForPlayerEmulationStatus(String text) {
        if (!isEngineOk()) return;
        TextDefinition t = gameForm.layoutManager.getTextDef("TX_SPOT_MULTIPLAYER_EMULATION_STATUS");
        setupTextForAbilities(t, text, true);
        setupTextForAbilities(t, text, false);
    }

    public void showTextForPlayerEmulationFrontMessage(String text) {
        if (!isEngineOk()) return;
        TextDefinition t = gameForm.layoutManager.getTextDef("TX_SPOT_MULTIPLAYER_EMULATION_FRONTAL");
        // Centered on the definition's x and faded after 2 seconds, longer than the 1.5 seconds
        // used for ability text.
        setupTextForFrontalFadingMessage(t, text, true);
        setupTextForFrontalFadingMessage(t, text, false);
    }

    public void showTextForLocation(IMapUiConnector.ETextType etype, String text, WorldMap.TileLocation tl, float fadeOutTime) {
        if (!isEngineOk()) return;
        // Fetched on every call though only MISS uses it; for MISS the caller's text is replaced
        // by this localized string.
        String gameSpellUnsuccessfulTxt = Lang.getString(R.string.game_spell_unsuccessful);
        if (etype == IMapUiConnector.ETextType.MISS) {
            text = gameSpellUnsuccessfulTxt;
        }
        // The definition key is built from the enum name, so a type named X looks up
        // TX_SPOT_TEXT_X.
        TextDefinition t = gameForm.layoutManager.getTextDef("TX_SPOT_TEXT_" + etype.name());
        // The shadow copy sits at +1 on both axes from the colored copy, which uses the tile's
        // scene position directly.
        setupTextForUnits(t, text, Ui.toScene(tl.column) + 1, Ui.toScene(tl.row) + 1, true, fadeOutTime);
        setupTextForUnits(t, text, Ui.toScene(tl.column), Ui.toScene(tl.row), false, fadeOutTime);
    }


    public Line showDebugLine(WorldMap.TileLocation from, WorldMap.TileLocation to, float fadeOutTime, int colorPacked) {
        int x1 = Ui.toSceneTileCenter(from.column);
        int y1 = Ui.toSceneTileCenter(from.row);
        int x2 = Ui.toSceneTileCenter(to.column);
        int y2 = Ui.toSceneTileCenter(to.row);

        // Reference comparison: when the same location object is passed twice, both ends would
        // coincide, so the start moves by -4 in x and -6 in y to leave a visible stub.
        if (from == to) {
            x1 -= 4;
            y1 -= 6;
        }
        return showDebugLine(x1, y1, x2, y2, 3, fadeOutTime, colorPacked);
    }

    public void showWaypointLine(WorldMap.TileLocation from, WorldMap.TileLocation to, float fadeOutTime, int colorPacked) {
        int x1 = Ui.toSceneTileCenter(from.column);
        int y1 = Ui.toSceneTileCenter(from.row);
        int x2 = Ui.toSceneTileCenter(to.column);
        int y2 = Ui.toSceneTileCenter(to.row);

        if (from == to) {
            x1 -= 4;
            y1 -= 6;
        }
        // The 8-wide line is attached first and the 4-wide colored line over it, leaving a border
        // 2 units wide on each side; neither line is returned.
        showDebugLine(x1, y1, x2, y2, 8, fadeOutTime, 0);
        showDebugLine(x1, y1, x2, y2, 4, fadeOutTime, colorPacked);
    }

    /**
     * Attaches the line to the waypoint layer and fades it over fadeOutTime seconds; the finish
     * callback detaches it, so a returned line is no longer in the scene once its fade ends.
     */
    public Line showDebugLine(int x1, int y1, int x2, int y2, int lineWidth, float fadeOutTime, int colorPacked) {
        if (!isEngineOk()) return null;

        Line line = new org.andengine.entity.primitive.Line(x1, y1, x2, y2, lineWidth, gameForm.getVertexBufferObjectManager());
        // colorPacked is read as a packed ARGB int.
        line.setColor(ColorUtils.convertARGBPackedIntToColor(colorPacked));
        gameForm.ui.layerWayPoint.attachChild(line);

        line.registerEntityModifier(new FadeOutModifier(fadeOutTime, new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> iModifier, IEntity iEntity) {

            }

            @Override
            public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity) {
                gameForm.detachAnything(line);
            }
        }));

        return line;
    }

    public void showTextForUnits(IMapUiConnector.ETextType etype, String text, Unit unit, float fadeOutTime) {
        if (!isEngineOk()) return;
        // Delegates with the unit's reported tile; showTextForLocation repeats the engine check.
        showTextForLocation(etype, text, unit.getSafeLocation(), fadeOutTime);

    }

    public void showTextForUnits(IMapUiConnector.ETextType etype, String text, Unit unit) {
        if (!isEngineOk()) return;
        // Uses a default fade of one second.
        showTextForUnits(etype, text, unit, 1f);
    }

    /**
     * Adds the definition's offset to the given scene point, then in parallel rises by half a tile
     * and fades out, both over fadeOutTime; e.g. with fadeOutTime 1 and y 200, the text ends at
     * 200 minus half of MAP_TILE_PIXELS after one second with alpha at zero.
     */
    Text setupTextForUnits(TextDefinition t, String text, float ux, float uy, boolean isShadow, float fadeOutTime) {
        float x = ux + t.x;
        float y = uy + t.y;
        Text textGo = new Text(x, y, gameForm.mFontSpotText, text, gameForm.getVertexBufferObjectManager());
        textGo.setHorizontalAlign(org.andengine.util.HorizontalAlign.LEFT);
        textGo.setColor(isShadow ? Color.BLACK : ColorUtils.convertARGBPackedIntToColor(t.txtColor));
        // Scaling about the top-left corner keeps the text anchored at (x, y).
        textGo.setScaleCenter(0, 0);
        textGo.setScale(t.scale.floatValue());
        gameForm.ui.layerWayPoint.attachChild(textGo);
        float distance = (float) (Defines.MAP_TILE_PIXELS / 2);
        textGo.registerEntityModifier(new ParallelEntityModifier(
                new MoveModifier(
                        fadeOutTime,
                        x,
                        x,
                        y,
                        y - distance,
                        new IEntityModifier.IEntityModifierListener() {
                            @Override
                            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
                            }

                            @Override
                            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                                // Only the move modifier detaches the text; both modifiers share
                                // fadeOutTime, so the fade has also ended by then.
                                gameForm.detachAnything(textGo);
                            }
                        }),
                new FadeOutModifier(fadeOutTime)
        ));
        return textGo;
    }

    /**
     * Right-aligns the text so that its right edge ends at the definition's x: after attaching,
     * the text is moved left by its scaled width; e.g. x 400 with scaled width 120 puts the left
     * edge at 280.
     */
    Text setupTextForAbilities(TextDefinition t, String text, boolean isShadow) {
        float x = t.x;
        float y = t.y;

        if (isShadow) {
            x += 1;
            y += 1;
        }

        Text textGo = new Text(x, y, gameForm.mFontSpotText, text, gameForm.getVertexBufferObjectManager());
        textGo.setHorizontalAlign(org.andengine.util.HorizontalAlign.RIGHT);
        textGo.setColor(isShadow ? Color.BLACK : ColorUtils.convertARGBPackedIntToColor(t.txtColor));
        textGo.setScaleCenter(0, 0);
        textGo.setScale(t.scale.floatValue());
        gameForm.hudContent.attachChild(textGo);
        // Must come after setScale, since getWidthScaled depends on the scale just set.
        textGo.setPosition(x - textGo.getWidthScaled(), y);
        setFadeOut(textGo, 1.5f);
        return textGo;
    }

    /**
     * Works like the ability text but centers it: x 400 with scaled width 120 puts the left edge
     * at 340.
     */
    Text setupTextForFrontalFadingMessage(TextDefinition t, String text, boolean isShadow) {
        float x = t.x;
        float y = t.y;

        if (isShadow) {
            x += 1;
            y += 1;
        }

        final Text textGo = new Text(x, y, gameForm.mFontSpotText, text, gameForm.getVertexBufferObjectManager());
        textGo.setHorizontalAlign(org.andengine.util.HorizontalAlign.CENTER);
        textGo.setColor(isShadow ? Color.BLACK : ColorUtils.convertARGBPackedIntToColor(t.txtColor));
        textGo.setScaleCenter(0, 0);
        textGo.setScale(t.scale.floatValue());
        gameForm.hudContent.attachChild(textGo);
        textGo.setPosition(x - textGo.getWidthScaled() / 2, y);
        setFadeOut(textGo, 2f);
        return textGo;
    }

    /**
     * Fades the text over the given seconds and detaches it from the game form when the fade
     * finishes.
     */
    private void setFadeOut(final Text textGo, float seconds) {
        textGo.registerEntityModifier(new FadeOutModifier(seconds, new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
            }

            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                gameForm.detachAnything(textGo);
            }
        }));
    }
}
