/*
 * Keeps a static registry of sprite descriptions keyed by integer id, each naming a texture id
 * from PreparedTextures, a target layer, an optional extra rotation and optional string ids. add
 * registers a holder only when its id is still free, so the first registration of an id wins. A
 * holder's AnimatedSprite is created on first use: getSprite calls LoadGraphics.loadOne with the
 * game form and then returns whatever sprite was stored through setSprite. The animate methods
 * read frame durations and loop counts from the texture holder and choose between looped,
 * per-frame and uniform animation. nextID hands out generated ids counting up from above 100000.
 */
package com.tellevan.strategylibrary;

import android.util.Log;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.files.LoadGraphics;

import org.andengine.entity.sprite.AnimatedSprite;

public class PreparedSprites {

    public enum ETargetedLayers {
        TERRAIN,
        TERRAIN_DECOR,
        CARRIERS, CARRIERS_THAT_CANMOVE, UNITS, OVERLAPS, HIGHLIGHT, VISIBILITY, WAYPOINT
    }

    /**
     * The counter starts at 100000 and nextID pre-increments it, so the first generated id is
     * 100001, then 100002 and so on.
     */
    public static int AUTO_INCREMENT_START_FROM =100000;
    public static int lastAutoIncrementValue =AUTO_INCREMENT_START_FROM;
    public static int nextID()
    {
        return ++lastAutoIncrementValue;
    }
    /**
     * Maps sprite id to its holder; translateSpriteIDString scans it for a matching string id.
     */
    public static SparseArrayToGson<PreparedSpriteHolder> sprites = new SparseArrayToGson<>();

    public static class PreparedSpriteHolder {
        private AnimatedSprite sprite;
        public int textureID;
        public int id;
        public float addRotation;
        public String postAnimIdString;
        public String idString;
        public ETargetedLayers onLayer;



        public boolean needsRotationByDefault() {
            return (addRotation != 0);
        }


        /**
         * True only when the sprite has a non-zero extra rotation and its texture lacks the
         * NO_ROTATE_360 spec.
         */
        public boolean needsRotationAlterWithDirection()
        {
            PreparedTextures.PreparedTextureHolder txHold = PreparedTextures.getHolder(textureID);

            return needsRotationByDefault() && !txHold.hasSpec(LoadGraphics.ESpecTx.NO_ROTATE_360);

        }

        /**
         * animIndex picks the frame duration and animLoopIndex the loop count from the texture
         * holder; a sprite with one tile or none throws, since there is nothing to cycle through.
         */
        public void animate(GameForm gameForm, int animIndex, int animLoopIndex, AnimatedSprite.IAnimationListener animLis) {
            PreparedTextures.PreparedTextureHolder txHold = PreparedTextures.getHolder(textureID);

            int animDuration = txHold.getAnimFrameDuration(animIndex);
            int loopAnim = txHold.getAnimLoopCount(animLoopIndex);
            if(getSprite(gameForm).getTileCount()<=1)
                throw new RuntimeException("Animation has not enough frames to animate: "+textureID);
            getSprite(gameForm).animate(animDuration, loopAnim, animLis);
        }

        /**
         * Same as the index-based variant, but each frame gets its own duration from the given
         * array.
         */
        public void animate(GameForm gameForm, long[] animDuration, int animLoopIndex, AnimatedSprite.IAnimationListener animLis) {
            PreparedTextures.PreparedTextureHolder txHold = PreparedTextures.getHolder(textureID);

            int loopAnim = txHold.getAnimLoopCount(animLoopIndex);
            if(getSprite(gameForm).getTileCount()<=1)
                throw new RuntimeException("Animation has not enough frames to animate: "+textureID);
            getSprite(gameForm).animate(animDuration, loopAnim, animLis);
        }

        /**
         * When the texture defines a loop count, the looped variants run with loop index 0 and the
         * forever flag is ignored; otherwise per-frame durations are used if the texture has them,
         * else one uniform duration, both honouring forever.
         */
        public void animate(GameForm gameForm, int animIndex, boolean forever) {
            PreparedTextures.PreparedTextureHolder txHold = PreparedTextures.getHolder(textureID);

            int animDuration = txHold.getAnimFrameDuration(animIndex);
            if(txHold.hasAnimLoopCount())
            {
                if(txHold.hasAnimFrameDurationsMultipleFrames()){
                    animate(gameForm,txHold.getAnimFrameDurationsAlteredOnAndroidOnly(),0,null);

                } else{
                    animate(gameForm,animDuration,0,null);
                }

            }
            else if(txHold.hasAnimFrameDurationsMultipleFrames())
                getSprite(gameForm).animate(txHold.getAnimFrameDurationsAlteredOnAndroidOnly(),forever);
            else
                getSprite(gameForm).animate(animDuration,forever);
        }

        /**
         * Delegates with no extra rotation and no post-animation id.
         */
        public PreparedSpriteHolder(int id, String idString, int textureID,ETargetedLayers onLayer)
        {
            this(id,idString,textureID,onLayer,0,null);
        }

        public PreparedSpriteHolder(int id,String idString, int textureID,ETargetedLayers onLayer,float addRotation,String postAnimIdString)
        {
            this.idString=idString;
            this.id=id;
            this.textureID = textureID;
            this.onLayer = onLayer;
            this.addRotation=addRotation;
            this.postAnimIdString=postAnimIdString;
        }

        public Integer getSoundPack()
        {
            return PreparedTextures.getHolder(textureID).getSoundPack();
        }
        /**
         * Without a game form the sprite can only be returned if it was set earlier; a missing
         * sprite then throws. After loadOne the field is read again, so the result depends on
         * loadOne having stored the sprite through setSprite.
         */
        public AnimatedSprite getSprite(GameForm gameForm) {
            // load the sprite lazily when first requested
            if(sprite==null && gameForm!=null) {
                LoadGraphics.loadOne(gameForm,this);
                Log.v("SPRITE_RUNTIME_LOAD", "RUNTIME Loading sprite:"+idString);
            }
            else if(sprite==null && gameForm==null)
                throw new RuntimeException("Problem, no MF while sprite load needed:"+idString);
            return sprite;
        }

        public void setSprite(AnimatedSprite newSprite)
        {
            sprite=newSprite;
        }
        }


    /**
     * Registers the message spot sprite under -100, which lies outside the range nextID produces.
     */
    public static void loadSystemValues() {
        add(SPRITE_MESSAGE_SPOT,PreparedTextures.TEXTURE_MESSAGE_SPOT,ETargetedLayers.HIGHLIGHT);
    }
    public static int SPRITE_MESSAGE_SPOT=-100;

    /**
     * Linear scan comparing each holder's string id; returns the numeric id of the first match, or
     * -1 when none matches.
     */
    static public int translateSpriteIDString(String spriteIDString)
    {
        if(sprites!=null){
            for(int x=0;x<sprites.size();x++){
                PreparedSpriteHolder obj = sprites.valueAt(x);
                if(ZTSPacket.cmpString(obj.idString,spriteIDString))
                    return obj.id;
            }
        }

        return -1;
    }

    /**
     * Applies the same choice as the holder's animate(gameForm, animIndex, forever) to any given
     * sprite, using loop index 0 and the engine's default repeat behaviour when no loop count is
     * set.
     */
    public static void animateSpriteOfTexture(AnimatedSprite entity, int textureID, int animIndex) {

        PreparedTextures.PreparedTextureHolder txHold = PreparedTextures.getHolder(textureID);


        int animDuration = txHold.getAnimFrameDuration(animIndex);
        if (txHold.hasAnimLoopCount()) {
            int loopAnim = txHold.getAnimLoopCount(0);
            if (txHold.hasAnimFrameDurationsMultipleFrames()) {
                entity.animate(txHold.getAnimFrameDurationsAlteredOnAndroidOnly(), loopAnim, null);
            } else {
                entity.animate(animDuration, loopAnim, null);
            }
        } else {
            if (txHold.hasAnimFrameDurationsMultipleFrames())
                entity.animate(txHold.getAnimFrameDurationsAlteredOnAndroidOnly());
            else
                entity.animate(animDuration);
        }

    }


    /**
     * Registers without a string id and with no extra rotation.
     */
    public static void add(int id, int textureID, ETargetedLayers onLayer) {
        add(id, textureID, onLayer,0);

    }

    /**
     * An id already present is left untouched, so a later call cannot replace the first holder's
     * texture or layer.
     */
    public static void add(int id,String idString, int textureID, ETargetedLayers onLayer,float addRotation) {
        if(sprites.get(id)!=null)
            return;

        sprites.append(id,new PreparedSpriteHolder(id,idString,textureID,onLayer,addRotation,null));
    }



    /**
     * Routes to the six-argument add with no string id and no post-animation id.
     */
    public static void add(int id, int textureID, ETargetedLayers onLayer,float addRotation) {
        add(id,null, textureID, onLayer,addRotation,null);
    }


    public static void add(int id,String idString, int textureID, ETargetedLayers onLayer,float addRotation,String postAnimIdString) {
        if(sprites.get(id)!=null)
            return;

        sprites.append(id,new PreparedSpriteHolder(id,idString,textureID,onLayer,addRotation,postAnimIdString));
    }



    /**
     * Assumes the id is registered; the call may trigger loading of the sprite through getSprite.
     */
    public static AnimatedSprite get(GameForm gameForm, int id) {
        return sprites.get(id).getSprite(gameForm);

    }

    public static PreparedSpriteHolder getHolder(int id) {
        return sprites.get(id);

    }


}
