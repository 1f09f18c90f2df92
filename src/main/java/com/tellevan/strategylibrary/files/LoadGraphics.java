/*
 * Reads a JSON asset describing sprites and textures, turns each entry into prepared texture and
 * sprite records, and later turns those records into AndEngine texture regions and sprites
 * attached to UI layers. loadGraphicsFromJson parses the file, runs loadTextures and then
 * loadSprites, and only then stores the parsed object and rebuilds the lookup maps keyed by id
 * string. Parse failures and unresolved sound pack or post-animation references are appended to
 * throwLoadGraphicsException instead of being thrown. The texture loadAll walks
 * PreparedTextures.textures, crops each image and builds regions, with optional per-color copies.
 * In validate-only mode it records image problems in throwLoadTextureImagesException instead of
 * throwing RuntimeException.
 */
package com.tellevan.strategylibrary.files;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class LoadGraphics {


    /**
     * Set only after a successful parse and both registration passes, so a failed parse leaves the
     * previous value in place.
     */
    public static GraphicsLoad graphicsContent = null;

    /**
     * Error collectors that other code reads after loading; each is cleared at the start of its
     * own load pass.
     */
    public static ThrowedExceptions throwLoadGraphicsException=new ThrowedExceptions();
    public static ThrowedExceptions throwLoadTextureImagesException=new ThrowedExceptions();

    /**
     * Lookups keyed by idString, filled only by buildGraphicsLookups from graphicsContent.
     */
    public static Map<String, SpriteLoad> graphicsContentSprites = new HashMap<String, SpriteLoad>();
    public static Map<String, TextureLoad> graphicsContentTextures = new HashMap<String, TextureLoad>();

    /**
     * Both maps are emptied first so they never keep entries from earlier content. Null entries
     * and entries without an idString are skipped, and when two entries share an idString the
     * later one in the array wins.
     */
    public static void buildGraphicsLookups() {
        graphicsContentSprites.clear();
        graphicsContentTextures.clear();
        if (graphicsContent == null) return;
        if (graphicsContent.sprites != null) for (SpriteLoad s : graphicsContent.sprites) if (s!=null && s.idString!=null) graphicsContentSprites.put(s.idString,s);
        if (graphicsContent.textures != null) for (TextureLoad t : graphicsContent.textures) if (t!=null && t.idString!=null) graphicsContentTextures.put(t.idString,t);
    }


    public enum ESpecTx {NO_ROTATE_360}
    /**
     * Root shape of the graphics JSON, filled by Gson from the "sprites" and "textures" arrays by
     * field name.
     */
    public static class GraphicsLoad{
        public SpriteLoad[] sprites;
        public TextureLoad[] textures;
    }

    /**
     * Each sprite carries its own embedded TextureLoad, which loadSpriteTextures registers under a
     * fresh texture id separate from the top-level textures.
     */
    public static class SpriteLoad{
        public String idString;
        Integer id;// assigned at load time if missing
        PreparedSprites.ETargetedLayers onLayer;
        public ArrayList<String> animationDefs;
        float addRotation;
        public TextureLoad texture;
        String postAnimIdString;// idString of the sprite to play afterwards; translated to a sprite id later
    }

    /**
     * Mirrors the texture fields of PreparedTextures.PreparedTextureHolder; loadTextures and
     * loadSpriteTextures copy them field by field.
     */
    public static class TextureLoad {
        String idString;

        String imgName;
        public int imgColumns;
        boolean withColoring;

        Integer animFrameDuration;
        long animFrameDurations[];
        public int[] animFramePreDelayRandom = null;
        Integer animLoopCount;
        Integer translateX;
        Integer translateY;

        ESpecTx specTx[];
        /**
         * Returns true when any flag in specTx equals the first argument or any of the extra ones;
         * a null specTx means no flags. Example: specTx = [NO_ROTATE_360] and
         * hasSpec(NO_ROTATE_360) returns true on the first element.
         */
        public boolean hasSpec(ESpecTx specTxToCheck,ESpecTx... specTxs) {
            if (specTx == null) return false;
            for (ESpecTx s:specTx) {
                if (s==specTxToCheck) return true;

                // The varargs array may be null or empty, in which case only specTxToCheck is
                // compared.
                if (specTxs !=null && specTxs.length>0) {
                    for (ESpecTx ssSpes:specTxs) {
                        if (s == ssSpes) return true;
                    }
                }
            }
            return false;
        }

        Float fadeOutDurationSec;

        /**
         * Source-image pixel rectangle; the texture loadAll cuts the bitmap to it before building
         * the region.
         */
        Rect cropToRect = null;

        String soundPackIdString;
    }


    /**
     * System values are reset before any holder is processed. Iteration goes by index over the
     * sparse collection, fetching each holder through its key.
     */
    public static void loadAll(GameForm form) {
        PreparedSprites.loadSystemValues();
        for (int i = 0; i < PreparedSprites.sprites.size(); i++) {
            int key = PreparedSprites.sprites.keyAt(i);
            loadOne(form, PreparedSprites.sprites.get(key));
        }
    }

    /**
     * Builds a 1x1 animated sprite on the holder's prepared texture, stores it in the holder,
     * attaches it hidden to the layer chosen by holder.onLayer, and starts the animation right
     * away for textures with more than two tiles.
     */
    public static void loadOne(GameForm form, PreparedSprites.PreparedSpriteHolder holder) {
        AnimatedSprite sprite = new AnimatedSprite(1.0f, 1.0f, PreparedTextures.get(form, form.getTextureManager(), holder.textureID), form.getVertexBufferObjectManager());
        holder.setSprite(sprite);

        Entity layer = form.ui.layerHighlight;
        // Writing the default back into the holder means later reads of onLayer see HIGHLIGHT
        // rather than null.
        if (holder.onLayer == null) holder.onLayer = PreparedSprites.ETargetedLayers.HIGHLIGHT;
        switch (holder.onLayer) {
            case HIGHLIGHT:
                layer = form.ui.layerHighlight;
                break;
            case VISIBILITY:
                layer = form.ui.layerVisibility;
                break;
            case WAYPOINT:
                layer = form.ui.layerWayPoint;
                break;
            // Any other layer value keeps the highlight layer chosen before the switch.
            default:
                break;
        }
        layer.attachChild(sprite);
        // Sprites start hidden; showing them is left to whoever uses the holder.
        sprite.setVisible(false);

        // sprites with more than two tiles are animated right away
        if (sprite.getTileCount() > 2) holder.animate(form, 20, true);
    }


    public static void loadGraphicsFromJson() {

        throwLoadGraphicsException.clear();

        android.content.res.AssetManager assetManager = ZTSApplication.getContext().getAssets();

        Gson gson = new Gson();
        String strJson = "";
        strJson = FileManager.readAssetTextFile(assetManager, Defines.fileGfx);
        // When the asset text is null, nothing is registered, graphicsContent keeps its previous
        // value and no error is recorded.
        if (strJson != null) {

            GraphicsLoad foo=null;
            try {
                foo= gson.fromJson(strJson, GraphicsLoad.class);
            }catch (Exception e)
            {
                // The message holds the stack trace and the whole JSON text; returning here skips
                // registration entirely.
                throwLoadGraphicsException.append("GraphicsLoad Json ERROR:"+Defines.fileGfx+" x:"+ Log.getStackTraceString(e)+":"+strJson);
                return;
            }
            // Top-level textures take their ids from PreparedTextures.nextID before the textures
            // embedded in sprites do.
            loadTextures(foo);
            loadSprites(foo);


            // Rebuilding the lookups right after the assignment keeps the maps consistent with the
            // newly stored content.
            graphicsContent =foo;buildGraphicsLookups();

        }
    }

    /**
     * For each non-null sprite this allocates a new texture id, registers the sprite's embedded
     * texture there, gives the sprite an id when the JSON had none, and adds it to PreparedSprites
     * with that texture id.
     */
    public static void loadSprites(GraphicsLoad foo) {
        if (foo.sprites != null) {
            for (SpriteLoad x : foo.sprites) {
                int textureId = -1;
                if (x != null) {

                    textureId = PreparedTextures.nextID();
                    loadSpriteTextures(x, textureId);

                    if (x.id==null)x.id=PreparedSprites.nextID();
                    // The sprite is registered even when loadSpriteTextures recorded an error and
                    // stored no texture for textureId.
                    PreparedSprites.add(x.id, x.idString, textureId,x.onLayer, x.addRotation,x.postAnimIdString );
                }
            }


            // Checking after the loop lets a sprite name a post-animation sprite that appears
            // later in the array.
            checkPostAnimationReferences(foo);

        }
    }

    /**
     * For each sprite with a non-empty postAnimIdString, the string is translated to a sprite id
     * and looked up; a missing holder adds an error message but does not stop loading.
     */
    public static void checkPostAnimationReferences(GraphicsLoad allLoad)
    {
        for (SpriteLoad sLoad : allLoad.sprites) {
            if (sLoad!=null) {
                if (!ZTSPacket.isStrEmpty(sLoad.postAnimIdString)) {
                    if (PreparedSprites.getHolder(PreparedSprites.translateSpriteIDString(sLoad.postAnimIdString))==null)
                        throwLoadGraphicsException.append("GraphicsLoad: POST sprite not found:"+sLoad.postAnimIdString);
                }
            }
        }
    }

    /**
     * Registers only when the slot is empty. Any exception while copying, including a sprite whose
     * texture is missing, is caught and recorded with the sprite's idString, and then nothing is
     * appended.
     */
    public static void loadSpriteTextures(SpriteLoad x, int textureId) {

        if (PreparedTextures.textures.get(textureId)==null)
        {
            try {
                PreparedTextures.PreparedTextureHolder t = new PreparedTextures.PreparedTextureHolder(x.texture.imgName, x.texture.imgColumns, x.texture.withColoring,x.texture.cropToRect,null,null,null);

                t.animFrameDuration = x.texture.animFrameDuration;
                t.animFrameDurations = x.texture.animFrameDurations;
                t.animFramePreDelayRandom = x.texture.animFramePreDelayRandom;
                t.animLoopCount = x.texture.animLoopCount;
                t.translateX = x.texture.translateX;
                t.translateY = x.texture.translateY;
                t.specTx = x.texture.specTx;
                t.fadeOutDurationSec = x.texture.fadeOutDurationSec;
                t.id = textureId;
                t.idString = x.texture.idString;
                t.cropToRect = x.texture.cropToRect;
                // A result of -1 from the translation is treated as "not found". The error is
                // recorded, but the texture is still appended.
                if (x.texture.soundPackIdString!=null)
                {
                    t.soundPack= LoadSounds.translateSoundPackIDString(x.texture.soundPackIdString);
                    if (t.soundPack==-1)throwLoadGraphicsException.append("GraphicsLoad Json ERROR, :soundPackIdString not found: "+x.texture.soundPackIdString);
                }


                PreparedTextures.textures.append(textureId, t);
            }catch (Exception e)
            {
                throwLoadGraphicsException.append("GraphicsLoad Json ERROR Exception on load: "+x.idString+e.getMessage());
            }

        }
    }

    /**
     * Same field copy as loadSpriteTextures, but without a try/catch, so an exception here
     * propagates out of loadGraphicsFromJson before graphicsContent is assigned.
     */
    public static void loadTextures(GraphicsLoad foo) {

        if (foo.textures != null) {
            for (TextureLoad x : foo.textures) {
                if (x != null) {

                    int textureId = PreparedTextures.nextID();

                    // Only an id whose slot is still empty is filled, so an existing holder is
                    // never replaced.
                    if (PreparedTextures.textures.get(textureId)==null)
                    {
                        PreparedTextures.PreparedTextureHolder t = new PreparedTextures.PreparedTextureHolder(x.imgName, x.imgColumns, x.withColoring,x.cropToRect,null,null,null);
                        t.animFrameDuration = x.animFrameDuration;
                        t.animFrameDurations = x.animFrameDurations;
                        t.animFramePreDelayRandom = x.animFramePreDelayRandom;
                        t.animLoopCount = x.animLoopCount;
                        t.translateX = x.translateX;
                        t.translateY = x.translateY;
                        t.specTx = x.specTx;
                        t.fadeOutDurationSec = x.fadeOutDurationSec;
                        t.cropToRect = x.cropToRect;
                        t.id = textureId;
                        t.idString = x.idString;
                        if (x.soundPackIdString!=null)
                        {
                            t.soundPack= LoadSounds.translateSoundPackIDString(x.soundPackIdString);
                            if (t.soundPack==-1)throwLoadGraphicsException.append("GraphicsLoad Json ERROR, :soundPackIdString not found: "+x.soundPackIdString);
                        }


                        PreparedTextures.textures.append(textureId, t);
                    }
                }
            }
        }
    }


    /**
     * Full load: system values are reset and regions are stored in each texture.
     */
    public static void loadAll(Context myContext, final TextureManager tmViaArg, Defines.EColors[] colorsSet,PreparedTextures.OnLoadProgressListener l) {
        loadAll(myContext,tmViaArg, colorsSet, l,false);
    }
    /**
     * With validateOnly set, this skips resetting system values, does not store regions and does
     * not build colored regions. Problems are appended to throwLoadTextureImagesException instead
     * of being thrown as RuntimeException.
     */
    public static void loadAll(Context myContext, final TextureManager tmViaArg, Defines.EColors[] colorsSet,PreparedTextures.OnLoadProgressListener l,boolean validateOnly) {

        throwLoadTextureImagesException.clear();

        if (!validateOnly)PreparedTextures.loadSystemValues();

        GameForm.logHeap("Prepared1");

        String lastName=null;
        Bitmap bitmap = null;
        int i = 0;
        for (i = 0; i < PreparedTextures.textures.size(); i++) {
            // The listener receives a 1-based count of textures reached so far.
            if (l!=null)l.onLoadProgress(i+1);
            int key = PreparedTextures.textures.keyAt(i);
            PreparedTextures.PreparedTextureHolder texture=PreparedTextures.textures.get(key);

            boolean catchLoadException=Ui.IS_ONE_ATLAS_SPRITE_BATCH_TERRAIN;

            if (texture != null) {
                // the bitmap is reused while consecutive textures share the same image
                if (!ZTSPacket.cmpString(texture.imgName, lastName)) {
                    // lastName is updated before the load attempt, so a following texture with the
                    // same name does not retry a failed load.
                    lastName = texture.imgName;
                    try {
                        bitmap = PreparedTextures.getBitmap(myContext, texture.imgName);
                    } catch (Exception e) {

                        if (!validateOnly)
                            throw new RuntimeException("Error loading texture: " + texture.imgName + " err:" + Log.getStackTraceString(e));
                        else
                            throwLoadTextureImagesException.append("Error loading texture file: " + texture.imgName);
                    }
                }

                // In validate-only mode a missing bitmap is recorded and processing of this
                // texture continues.
                if (bitmap == null) {
                    if (!validateOnly)
                        throw new RuntimeException("image not found in gfx folder: " + texture.imgName);
                    else
                        throwLoadTextureImagesException.append("loaded image not found in gfx folder: " + texture.imgName);
                }

                // Turns 1-based tile rows into a full-width pixel rectangle. Example:
                // needCropFistTile=2 and needCropLastTile=3 give top = 1*MAP_TILE_PIXELS and
                // bottom = 3*MAP_TILE_PIXELS, which covers rows 2 through 3.
                if (texture.needCropFistTile !=null && bitmap != null) texture.cropToRect=new Rect(0, Defines.MAP_TILE_PIXELS*(texture.needCropFistTile -1),bitmap.getWidth(), Defines.MAP_TILE_PIXELS*texture.needCropLastTile);


                // Without a crop rectangle, the shared bitmap itself is used for the region.
                Bitmap bitmapModified=bitmap;

                String extraDebug="";
                Exception loadError=null;
                try {


                    if (texture.cropToRect != null) {
                        int l1 = texture.cropToRect.left;
                        int t1 = texture.cropToRect.top;
                        int w = texture.cropToRect.width();
                        int h = texture.cropToRect.height();
                        extraDebug = "l:" + l1 + "t:" + t1 + "w:" + w + "h:" + h;
                        // Bitmap.createBitmap throws when the rectangle exceeds the bitmap bounds;
                        // that is caught into loadError, and extraDebug keeps the rectangle for
                        // the message.
                        bitmapModified = Bitmap.createBitmap(bitmap, l1, t1, w, h, null, false);
                    }
                }catch(Exception e){
                    loadError = e;
                }
                // the texture region is only built when cropping succeeded
                if (loadError == null) {
                    try {


                        // In validate-only mode the region is still built, which exercises the
                        // atlas path, but it is then discarded.
                        TiledTextureRegion tr = PreparedTextures.getTiledTextureRegion(myContext, tmViaArg, texture.imgName, texture.imgColumns, bitmapModified, null, texture.targetAtlas,null);
                        if (!validateOnly) texture.setTexture(tr);
                    }catch(Exception e){
                        loadError = e;
                    }
                }
                if (loadError != null) {
                    if (!validateOnly)
                        throw new RuntimeException("Error loading texture to cropped size: " + texture.imgName + " err:" + Log.getStackTraceString(loadError));
                    else
                        throwLoadTextureImagesException.append("Error loading texture to cropped size: " + texture.imgName + "extra:" + extraDebug + "err:" + Log.getStackTraceString(loadError).substring(0,100));
                }


                // Each colored copy is recolored from the cropped bitmap and registered under the
                // atlas name plus "_" and the color, so every color gets its own atlas key.
                if (texture.withColoring) {

                    if (!validateOnly) {
                        texture.coloredTextures = new HashMap<Defines.EColors, TiledTextureRegion>();

                        Defines.EColors array[] = colorsSet;
                        // A null colorsSet falls back to the player colors from
                        // Defines.getPlayerColors(true).
                        if (array == null) {
                            array = Defines.getPlayerColors(true);
                            if (Defines.isL())
                                Log.v("setOnClickListener", " GOING WITH default colorset:" + array.length);
                        }
                        for (Defines.EColors color : array) {
                            Bitmap source = Defines.toColoredBitmap(bitmapModified, color);

                            TiledTextureRegion w= PreparedTextures.getTiledTextureRegion(myContext, tmViaArg, texture.imgName, texture.imgColumns, source, null, texture.targetAtlas + "_" + color,null);
                            texture.coloredTextures.put(color, w);
                        }

                    }
                }
                if (i / 10 == Math.round(i / 10)){
                    GameForm.logHeap("Prepared LOAD:" + i + " img:" + texture.imgName);
                }
            }
            // The flag is set after processing in both modes, including when problems were only
            // recorded.
            if (texture!=null)texture.isLoaded=true;
        }


    }




}
