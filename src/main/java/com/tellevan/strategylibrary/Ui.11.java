package com.tellevan.strategylibrary;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.gfx.HpIndicator;
import com.tellevan.strategylibrary.gui.hud.UiHudInfoBoxEntity;
import com.tellevan.strategylibrary.ui.BitmapHandler;
import java.util.ArrayList;
import java.util.Comparator;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {
    public UiHudInfoBoxEntity hudUnitInfoBox;
    public Entity layerUnits;
    public Entity layerOverlaps;
    public void showUnitInfoBox(Unit currentUnit) {
        // The info box is created on first use and reused afterwards, only switching the shown
        // unit.
        if (hudUnitInfoBox == null) {
            hudUnitInfoBox = new UiHudInfoBoxEntity(currentUnit, getMf());
        } else hudUnitInfoBox.showUnitInfo(currentUnit);
    }

    @Override
    public void showUiUnitWhichIsAttackedInATownCenter(Unit defender) {
    }

    @Override
    public void fireFromTo(Unit attacker, Unit target) {
    }
    public static class UiUnit implements Unit.IUiUnitReference {
        public static class UnitStatSheet {
            public Unit unit;

            public UnitStatSheet build() {
                return this;
            }
        }

        public HpIndicator spriteHp;
        public Unit unit;
        public Sprites sprites;
        public EBuildingHackType isBuildingHackNeeded = null;
        public ArrowSpriteDefinition getUnitDefinitionArrow() {
            // The cosmetic definition is preferred, but if it has no arrow sprites the default
            // definition's are used, which may also be null.
            UnitDefinition unitDefinitionWithCosmetics = Ui.getUnitDefinitionWithCosmetics(unit);
            if (unitDefinitionWithCosmetics.arrowSpriteDefinition == null) {
                unitDefinitionWithCosmetics = Ui.getUnitDefinitionDefault(unit);
            }
            return unitDefinitionWithCosmetics.arrowSpriteDefinition;
        }

        public SoundDefinition getUnitDefinitionSound() {
            UnitDefinition unitDefinitionWithCosmetics = Ui.getUnitDefinitionWithCosmetics(unit);
            if (unitDefinitionWithCosmetics.soundDefinition == null) {
                unitDefinitionWithCosmetics = Ui.getUnitDefinitionDefault(unit);
            }
            return unitDefinitionWithCosmetics.soundDefinition;

        }

        /**
         * A pack default of NOFLIP disables flipping. Otherwise the sprite is flipped whenever the
         * wanted direction differs from the direction the artwork faces.
         */
        public boolean needFlipToFaceThisWay(Unit.EFacingDirection faceDirection) {
            Unit.EFacingDirection defPackFacingDirection = getUnitDefaultFaceDirection(unit);
            if (defPackFacingDirection == Unit.EFacingDirection.NOFLIP)
                return false;
            else return faceDirection != defPackFacingDirection;
        }

        public Integer getSoundPack(ESoundEvents seEvent) {
            if (isUnitDefinitionExists(unit.type)
            ) {
                // Falls back to the default definition's sounds, which can still be null.
                SoundDefinition sd = getUnitDefinitionSound(); //null checked
                if (sd != null) {
                    for (SoundPacks pack :
                            sd.soundPacks) {
                        if (pack.soundEvent == seEvent) {
                            // The first pack matching the event wins. Later duplicates for the
                            // same event are ignored.
                            return pack.soundPackId;
                        }
                    }
                }
            }
            return null;
        }

        public boolean needOccupacyDisplay() {
            return unit.needOccupacyDisplay();
        }

        public int getFeatureSpriteID(EUnitSpriteFeatureTypes feature) {
            if (isUnitDefinitionExists(unit.type)
            ) {
                ArrowSpriteDefinition asd = getUnitDefinitionArrow(); //null checked
                if (asd != null) {
                    for (ArrowSprite spr :
                            asd.arrowSprites) {
                        if (spr.arrowType == feature) {
                            return spr.spriteId;
                        }
                    }
                }
            }
            // 0 means no sprite for this feature; getFeatureSprite only looks up IDs above 0.
            return 0;
        }

        public PreparedSprites.PreparedSpriteHolder getFeatureSprite(EUnitSpriteFeatureTypes feature) {
            int spriteID = getFeatureSpriteID(feature);
            if (spriteID > 0)
                return PreparedSprites.getHolder(spriteID);
            else return null;
        }

        public Unit getNewUnitInstance(WorldMap map) {
            return null;
        }
        public static class UnitDefinition {
            public int unitType;
            public String unitTypeName;
            public String unitTypePutAfter;
            public String unitTypeCopiedFrom;
            public String stringsName;
            public String stringsDesc;
            public int cosmeticID = 0;
            public int skinSeq = 0;
            public static Comparator<UnitDefinition> ComparatorRarityDesc = new Comparator<UnitDefinition>() {
                @Override
                public int compare(UnitDefinition o1, UnitDefinition o2) {
                    // Both definitions need a non-null cosmeticRarity. Comparing rarity2 to
                    // rarity1 puts higher ordinals first.
                    Integer rarity1 = o1.cosmeticRarity.ordinal();
                    Integer rarity2 = o2.cosmeticRarity.ordinal();
                    return rarity2.compareTo(rarity1);
                }
            };
            public CosmCommon.ECosmeticRarity cosmeticRarity = null;
            public String requiresUE;
            public int cosmeticPrice = 0;
            public String skinPackID; // Skin pack id
            public String cosmeticImageName; // image name
            public ArrowSpriteDefinition arrowSpriteDefinition;
            public SoundDefinition soundDefinition;
            public UiDefinition uiDefinition;
            public UnitStatSheet unitStatSheet;
            public UnitDefinition build() {
                return this;
            }
            public String getSkinName() {
                String name = unitTypeName;
                if (this.cosmeticID > 0) {
                    // A per-skin string ID is tried first, built as the type name plus "__S" plus
                    // skinSeq, so type name "archer" with skinSeq 2 looks up "archer__S2". The
                    // pack's string is the fallback. Definitions with cosmeticID 0 always keep
                    // unitTypeName.
                    String skinNameChk = Tools.getTextFromStringID(unitTypeName + "__S" + this.skinSeq, null);
                    if (skinNameChk == null) {
                        String s = CosmUnitHandler.getPackNameInStringsFile(this.skinPackID);
                        skinNameChk = Tools.getTextFromStringID(s, null);
                    }
                    if (skinNameChk != null) name = skinNameChk;
                }
                return name;

            }

            public String getImgNameFirst() {
                // uiDefinition must be non-null. With no visuals, null is returned. Only the first
                // visual is ever considered.
                UiDefinition.UiVisual[] part = this.uiDefinition.visuals;
                if (part.length > 0) {
                    return part[0].imgName;
                }
                return null;
            }

            public UiUnitMultiTiled getImgDataFirst() {
                UiDefinition.UiVisual[] part = this.uiDefinition.visuals;
                if (part.length > 0) {
                    return part[0].uiUnitMultiTiled;
                }
                return null;
            }

            public Bitmap getUnitBitmapFirst(Defines.EColors color) {
                Context context = ZTSApplication.getContext();
                AssetManager assets = context.getAssets();
                // Uses the application context's assets with caching on.
                return getUnitBitmapFirst(color, assets, true, getImgNameFirst(), getImgDataFirst());
            }

            public Bitmap getUnitBitmapFirst(Defines.EColors color, AssetManager assets, boolean useCache, String imgName, UiUnitMultiTiled imgData) {
                PreparedTextures.PreparedTextureHolder pth = null;
                if (imgData != null) {
                    // Only the first image part's texture is used, and its image name overrides
                    // the imgName argument. imgData must hold at least one part, and a missing
                    // prepared texture is fatal.
                    pth = PreparedTextures.getHolder(imgData.getImageParts().get(0).getPreparedTextureID());
                    if (pth != null) imgName = pth.imgName;
                    else throw new RuntimeException("Prepared texture not found:" + imgName + " unit type:" + this.unitTypeName + "/" + unitType);
                }
                Bitmap result = null;
                try {
                    result = BitmapHandler.getUiUnitBitmapInternal(imgName, color, assets, useCache, pth);
                } catch (Exception ex) {
                    // Any failure is rethrown unchecked with the unit type and the stack trace
                    // text, so callers see one exception type.
                    throw new RuntimeException("getUiUnitBitmap2:" + unitType + "/" + this.unitTypeName + " " + Log.getStackTraceString(ex));
                }
                return result;
            }

        }
        public static class SoundDefinition {
            public SoundDefinition build() {
                return this;
            }
            public SoundPacks[] soundPacks;
        }
        public static class SoundPacks {
            public SoundPacks build() {
                return this;
            }
            public ESoundEvents soundEvent;
            public String packName;
            /**
             * transient, so it is not serialized with the definition and stays 0 until something
             * sets it at runtime.
             */
            transient int soundPackId;
        }
        public enum ESoundEvents {
            UNIT_SELECTED,
            UNIT_AFFIRM_MOVE,
            UNIT_ATTACK,
            UNIT_MEND_BUILD,
            UNIT_HEAL,
            UNIT_CONVERT,
            UNIT_DAMAGE,
            GLOBAL_TC_OCCUPY,
            GLOBAL_HUD_BUTTON_PRESS,
            GLOBAL_HUD_BUTTON_SHOP_PRESS,
            GLOBAL_WAYPOINT_SET
        }
        public static class ArrowSpriteDefinition {
            public ArrowSprite[] arrowSprites;
            public ArrowSpriteDefinition build() {
                return this;
            }
        }
        public static class ArrowSprite {
            public ArrowSprite build() {
                return this;
            }
            public EUnitSpriteFeatureTypes arrowType;
            public String spriteName;
            /**
             * transient, so it is not serialized; 0 means no sprite to getFeatureSprite.
             */
            transient int spriteId;
        }
        public enum EUnitSpriteFeatureTypes {
            ATTACK_ARROW,
            ATTACK_FIREBURN,
            CONVERT,
            MEND,
            HEAL,
            EXPLOSION
        }

        public enum EBuildingHackType {
            Carrier1x1,
            NoCarry1x1,
            Carrier3x3;
        }

        public static class UiUnitMultiTiled {
            private ArrayList<ImagePart> imageParts;
            int imagePartListID;

            public UiUnitMultiTiled(ArrayList<ImagePart> imageParts, int imagePartListID) {
                this.setImageParts(imageParts);
                this.imagePartListID = imagePartListID;
            }

            public UiUnitMultiTiled(ArrayList<ImagePart> imageParts) {
                this.setImageParts(imageParts);
                // ID 0 is used when none is given. Two lists both created with ID 0 never trigger
                // a texture swap in tryUpdateSprites.
                imagePartListID = 0;
            }

            public float getImageWidth(Context ctx, TextureManager tm) {
                float width = 0;
                for (ImagePart part : this.getImageParts()) {
                    TiledTextureRegion tr = PreparedTextures.get(ctx, tm, part.getPreparedTextureID());
                    // The column shift is converted to pixels and the widest part wins. For
                    // example, if tiles were 32 pixels, a 64-pixel part shifted one column counts
                    // as 96.
                    float partWidth = tr.getWidth() + part.shiftCol * Defines.MAP_TILE_PIXELS;
                    if (partWidth > width) {
                        width = partWidth;
                    }
                }
                return width;
            }

            public ArrayList<ImagePart> getImageParts() {
                return imageParts;
            }

            public ImagePart getBottomImagePart() {
                // The last part is the bottom one, mirrored by getBottomSprite. An empty list
                // throws.
                return getImageParts().get(getImageParts().size() - 1);
            }

            public void setImageParts(ArrayList<ImagePart> imageParts) {
                this.imageParts = imageParts;
            }
            public static class ImagePart {
                public int id;
                private int preparedTextureID;
                public PreparedSprites.ETargetedLayers layer;
                public int shiftRow = 0;
                public int shiftCol = 0;
                public boolean clickable = true;
                public int shiftIndicatorsDown = 0;

                public ImagePart(int id, int prepSpriteID, PreparedSprites.ETargetedLayers layer, int shiftRow, int shiftCol, boolean clickable, int shiftIndicatorsDown) {
                    super();
                    this.id = id;
                    this.setPreparedTextureID(prepSpriteID);
                    this.layer = layer;
                    this.shiftRow = shiftRow;
                    this.shiftCol = shiftCol;
                    this.clickable = clickable;
                    this.shiftIndicatorsDown = shiftIndicatorsDown;
                }

                public int absRow(int row) {
                    return row + this.shiftRow;
                }
                public int absCol(int col) {
                    return col + this.shiftCol;
                }

                public int getPreparedTextureID() {
                    return preparedTextureID;
                }

                public void setPreparedTextureID(int preparedTextureID) {
                    this.preparedTextureID = preparedTextureID;
                }
            }
        }

        public class Sprites {
            boolean wasOwnerChange = false;
            boolean visible = true;
            ArrayList<UiUnitMultiTiled.ImagePart> imagePartList;
            int imagePartListID;
            public Sprites(UiUnit uiUnit) {
                this.uiUnit = uiUnit;
                // unit is the enclosing UiUnit's field, not the uiUnit argument's, so it must be
                // set before Sprites is constructed.
                if (unit.facingDirection == null) {
                    unit.facingDirection = getUnitDefaultFaceDirection(unit);
                }
            }

            /**
             * Built in imagePartList order, so sprite i always belongs to image part i. Every loop
             * below indexes imagePartList with the sprite's position, which relies on this.
             */
            ArrayList<AnimatedSprite> spriteslist;

            public AnimatedSprite getFirstSprite() {
                return spriteslist.get(0);
            }

            public AnimatedSprite getBottomSprite() {
                return spriteslist.get(spriteslist.size() - 1);
            }

            public void setColor(float r, float g, float b) {
                for (AnimatedSprite anim : spriteslist) {
                    anim.setColor(r, g, b);
                }
            }

            public void faceTo(Unit.EFacingDirection unitDirection) {
                if (unit.facingDirection == null) {
                    unit.facingDirection = getUnitDefaultFaceDirection(unit);
                }

                // NOFLIP on either side means the unit never turns. The flip flag is computed
                // against the pack's default direction rather than the current one, so it is set
                // absolutely and never toggled.
                if (unit.facingDirection != Unit.EFacingDirection.NOFLIP && unitDirection != Unit.EFacingDirection.NOFLIP) {
                    final boolean fliph = needFlipToFaceThisWay(unitDirection);
                    unit.facingDirection = unitDirection;

                    for (AnimatedSprite anim : spriteslist) {
                        anim.setFlippedHorizontal(fliph);
                    }
                }
            }

            public void setVisible(boolean visible) {
                this.visible = visible;
                for (Entity anim : spriteslist) {
                    anim.setVisible(visible);
                }
            }

            public void removeShapesFrom(Ui ui, Entity entityScene) {
                for (AnimatedSprite anim : spriteslist) {
                    ui.removeShapeFrom(entityScene, anim);
                }
            }

            public void setTextureRegionByColor(Context ctx, TextureManager tm, Defines.EColors color) {
                int imageNbr = 0;
                for (AnimatedSprite anim : spriteslist) {
                    // Recolors every part without checking the list ID, unlike tryUpdateSprites.
                    final UiUnitMultiTiled.ImagePart spritePart = imagePartList.get(imageNbr);
                    TiledTextureRegion texture = PreparedTextures.get(ctx, tm, spritePart.getPreparedTextureID(), color);
                    updateTexture(anim, texture);
                    imageNbr++;
                }
            }

            public void setPosition(int row, int col) {
                int imageNbr = 0;
                for (AnimatedSprite anim : spriteslist) {
                    UiUnitMultiTiled.ImagePart spritePart = imagePartList.get(imageNbr);
                    // Each part is offset by its own row and column shift. The production
                    // indicator is repositioned afterwards so it follows the sprites.
                    anim.setPosition(toScene(spritePart.absCol(col)), toScene(spritePart.absRow(row)));
                    imageNbr++;
                }
                if (uiUnit.spriteHp != null && uiUnit.spriteHp.getProductionIndicator() != null)
                    uiUnit.spriteHp.getProductionIndicator().setPosition();
            }

            public void setAlpha(float alpha) {
                for (AnimatedSprite anim : spriteslist) {
                    anim.setAlpha(alpha);
                }
            }

            public void stopAnimation(int startTile) {
                for (AnimatedSprite anim : spriteslist) {
                    // A too-short tile strip is only logged, with unit details only when
                    // Defines.isL(), and the frame is still requested.
                    if (anim.getTileCount() < startTile + 1) {
                        if (uiUnit == null || uiUnit.unit == null) {
                            Log.e("WARNING", "No enough tiles to set the sprite to this tile!  unknown object ");
                        } else if (Defines.isL())
                            Log.e("WARNING", "No enough tiles to set the sprite to this tile! unit: " + Unit.logMeSafe(uiUnit.unit));
                    }
                    anim.stopAnimation(startTile);
                }
            }

            public void setUserData(Object data) {
                for (AnimatedSprite anim : spriteslist) {
                    anim.setUserData(data);
                }
            }

            public void sceneRegisterTouchArea(GameForm scene, boolean doRegister) {
                int imageNbr = 0;
                for (AnimatedSprite anim : spriteslist) {
                    final UiUnitMultiTiled.ImagePart spritePart = imagePartList.get(imageNbr);
                    // Non-clickable parts are never registered or unregistered as touch areas.
                    if (spritePart.clickable == true) {
                        if (doRegister) {
                            scene.sceneRegisterTouchArea(anim);
                        } else {
                            scene.scene.unregisterTouchArea(anim);
                        }
                    }
                    imageNbr++;
                }
            }

            public void attachIndicatorZorderedToBottom(Shape indicator) {
                // The indicator is placed one z below the current first child and the children are
                // re-sorted, so it draws behind what is already attached. With no children it
                // keeps its own z.
                IEntity firstChild = spriteslist.get(0).getFirstChild();
                if (firstChild != null) {
                    indicator.setZIndex(firstChild.getZIndex() - 1);
                }
                attachIndicator(indicator);
                spriteslist.get(0).sortChildren(true);
            }

            public void attachIndicator(Shape indicator) {
                spriteslist.get(0).attachChild(indicator);
                final UiUnitMultiTiled.ImagePart part = imagePartList.get(0);
                // Indicators always hang on the first sprite, and only the first part's
                // shiftIndicatorsDown applies, in pixels.
                if (part.shiftIndicatorsDown > 0)
                    indicator.setPosition(indicator.getX(), indicator.getY() + part.shiftIndicatorsDown);
            }

            public void detachIndicator(GameForm mf, Shape indicator) {
                mf.detachAnything(indicator);
            }

            public void attachToLayer(Ui ui, Entity layerUnits) {
                int imageNbr = 0;
                for (AnimatedSprite anim : spriteslist) {
                    UiUnitMultiTiled.ImagePart spritePart = imagePartList.get(imageNbr);
                    // OVERLAPS parts always go to the Ui's overlap layer. Only the other parts use
                    // the layerUnits argument.
                    if (spritePart.layer == PreparedSprites.ETargetedLayers.OVERLAPS) {
                        ui.layerOverlaps.attachChild(anim);
                    } else {
                        layerUnits.attachChild(anim);
                    }
                    imageNbr++;
                    // The sprite is attached before this block, so a failing texture lookup leaves
                    // it attached but not animated. Exceptions are swallowed on purpose.
                    try {
                        TiledTextureRegion ttr = PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), spritePart.getPreparedTextureID());
                        if (ttr != null)
                            if (ttr.getTileCount() > 2) {
                                PreparedSprites.animateSpriteOfTexture(anim, spritePart.getPreparedTextureID(), zIterruptedValue);
                            }
                    } catch (Exception ex) {
                    }
                }
            }

            static final int zIterruptedValue = 200;

            public void createSprites(int row, int col, Defines.EColors color, GameForm scene, ArrayList<UiUnitMultiTiled.ImagePart> imagePartList, int imagePartListID) {
                this.imagePartList = imagePartList;
                this.imagePartListID = imagePartListID;
                spriteslist = new ArrayList<AnimatedSprite>();
                for (UiUnitMultiTiled.ImagePart spritePart : imagePartList) {
                    TiledTextureRegion texture = PreparedTextures.get(scene, scene.getTextureManager(), spritePart.getPreparedTextureID(), color);
                    AnimatedSprite anim = new AnimatedSprite(Ui.toScene(spritePart.absCol(col)), Ui.toScene(spritePart.absRow(row)), texture,
                            scene.getVertexBufferObjectManager());
                    // Culling lets the engine skip drawing sprites that are off screen.
                    anim.setCullingEnabled(true);
                    spriteslist.add(anim);
                }
            }

            public boolean tryUpdateSprites(Ui ui, Defines.EColors color, ArrayList<UiUnitMultiTiled.ImagePart> imagePartList, int imagePartListID) {
                // True here means nothing needs rebuilding, because there are no sprites to update
                // yet.
                if (spriteslist == null || spriteslist.size() == 0) {
                    //should be previously called createSprite
                    return true;
                }
                this.imagePartList = imagePartList;
                // Textures are swapped only when the list ID changes. Reusing an ID with different
                // textures keeps the old regions, although imagePartList itself is still replaced
                // above.
                if (this.imagePartListID != imagePartListID) {
                    int imageNbr = 0;
                    this.imagePartListID = imagePartListID;
                    for (UiUnitMultiTiled.ImagePart spritePart : imagePartList) {
                        TiledTextureRegion newTr = PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), spritePart.getPreparedTextureID(), color);
                        // Returning false here does not roll back. Sprites before this index
                        // already carry the new textures, so the caller has to rebuild the
                        // sprites.
                        if (spriteslist.size() <= imageNbr)
                            //unexpected state
                            return false;
                        AnimatedSprite sprite = spriteslist.get(imageNbr);
                        // The sprite keeps the size and tile count it was created with, so an
                        // in-place swap is done only when the new region matches on all three.
                        // Otherwise false tells the caller to recreate the sprites.
                        if (newTr.getTileCount() != sprite.getTileCount()
                                || newTr.getWidth() != sprite.getWidth()
                                || newTr.getHeight() != sprite.getHeight()
                        ) {
                            //unexpected state
                            return false;

                        }
                        updateTexture(sprite, newTr);
                        imageNbr++;
                    }
                }
                return true;

            }

            public void updateTexture(AnimatedSprite anim, TiledTextureRegion newTr) {
                anim.setTextureRegion(newTr);
            }

            public void registerEntityMoveModifier(float durationIn, int columnFrom, int columnTo, int rowFrom, int rowTo, IEntityModifier.IEntityModifierListener listener) {
                int imageNbr = 0;
                for (AnimatedSprite anim : spriteslist) {

                    UiUnitMultiTiled.ImagePart spritePart = imagePartList.get(imageNbr);

                    final float xFrom = Ui.toScene(spritePart.absCol(columnFrom));
                    final float yFrom = Ui.toScene(spritePart.absRow(rowFrom));
                    final float xTo = Ui.toScene(spritePart.absCol(columnTo));
                    final float yTo = Ui.toScene(spritePart.absRow(rowTo));
                    // The listener is attached only to the first sprite, so completion fires once
                    // per move even for multi-part units.
                    if (imageNbr == 0)
                        anim.registerEntityModifier(new MoveModifier(durationIn, xFrom, xTo, yFrom, yTo, listener));
                    else
                        anim.registerEntityModifier(new MoveModifier(durationIn, xFrom, xTo, yFrom, yTo));

                    imageNbr++;
                }
            }

            public void registerEntityMoveModifier(float moveDuration, int columnFrom, int rowFrom, WorldMap.TileLocation[] movePath, IEntityModifier.IEntityModifierListener listener) {
                int imageNbr = 0;
                for (AnimatedSprite anim : spriteslist) {

                    UiUnitMultiTiled.ImagePart spritePart = imagePartList.get(imageNbr);


                    int columnFromTmp = columnFrom;
                    int rowFromTmp = rowFrom;
                    ArrayList<MoveModifier> lstEmdings = new ArrayList<MoveModifier>();
                    // Each step of the path gets an equal share of the total time, so a 1.2 second
                    // move over a 3-tile path gives 0.4 seconds per tile. Every step starts where
                    // the previous one ended, beginning at columnFrom/rowFrom.
                    float durationIn = (float) moveDuration / (movePath.length);

                    for (WorldMap.TileLocation d : movePath) {
                        final float xFrom = Ui.toScene(spritePart.absCol(columnFromTmp));
                        final float yFrom = Ui.toScene(spritePart.absRow(rowFromTmp));
                        final float xTo = Ui.toScene(spritePart.absCol(d.column));
                        final float yTo = Ui.toScene(spritePart.absRow(d.row));
                        lstEmdings.add(new MoveModifier(durationIn, xFrom, xTo, yFrom, yTo));
                        columnFromTmp = d.column;
                        rowFromTmp = d.row;
                    }
                    // The listener goes only on the first sprite's sequence, so the caller is
                    // notified once per move rather than once per image part. All parts use the
                    // same duration, so they finish together.
                    if (imageNbr == 0) {
                        anim.registerEntityModifier(new SequenceEntityModifier(listener, lstEmdings.toArray(new MoveModifier[0])));
                    } else
                        anim.registerEntityModifier(new SequenceEntityModifier(lstEmdings.toArray(new MoveModifier[0])));
                    imageNbr++;
                }

            }

            public void setZIndex(Ui ui, int z) {
                boolean hasOverlaps = false;
                boolean hasLayerUnits = false;
                int imageNbr = 0;
                for (AnimatedSprite anim : spriteslist) {
                    anim.setZIndex(z);
                    UiUnitMultiTiled.ImagePart spritePart = imagePartList.get(imageNbr);
                    if (spritePart.layer == PreparedSprites.ETargetedLayers.OVERLAPS) hasOverlaps = true;
                    else
                        hasLayerUnits = true;
                    imageNbr++;
                }
                try {
                    // Only layers that actually hold one of this unit's parts are re-sorted. Sort
                    // failures are ignored and leave the previous order.
                    if (hasOverlaps) ui.layerOverlaps.sortChildren();
                    if (hasLayerUnits) ui.layerUnits.sortChildren();
                } catch (Exception ex) {
                    //unexpected state

                }
            }
            private UiUnit uiUnit;
        }
    }
}
