/*
 * Fills the rows of a cosmetics list, one row per data container, drawing each row as a default
 * unit skin, a purchasable unit skin or a generic cosmetic from AnyCosmeticHandler. getView reuses
 * rows through a ViewHolder kept as the row tag and reads ownership and selection from the account
 * data. It then hands off to showUnitDefault, showUnit or showAnyCosmetic, and afterwards sets the
 * lock, checkmark, background tint and optional use button. Visual cosmetic images come from an
 * LRU cache keyed by absolute file path. On a miss an AsyncTask loads the image, fills the cache,
 * and writes to the ImageView only if the view's position tag is still the one it recorded.
 */
package com.tellevan.strategylibrary.cosmetics;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.MusicManager;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.gui.AnyCosmeticHandler;
import com.tellevan.strategylibrary.ui.AnyImageViewerLEGACY;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.lang.ref.WeakReference;
import java.util.List;

import org.andengine.util.adt.cache.concurrent.SynchronizedLRUCache;

public class CosmeticsArrayAdapter extends ArrayAdapter<CosmeticsFragment.BuildableListDataContainer>
{  
    /**
     * Keeps the row's child views so findViewById runs once per inflated row; btUse may be null
     * when the item layout has no such button, which getView checks before using it.
     */
    class ViewHolder
    {
        View convertView;
        TextView txt1;       
        TextView txt2;       
        TextView txt3;
        ImageView img1;
        ImageView imgLock; 
        ImageView imgCheck; 
        Button btUse; 

       public ViewHolder(View row)
        {
            convertView = row;
            if (txt1 == null)
            {
                txt1 = (TextView)row.findViewById(R.id.text1);          // used for unit name / cosmetic name
                txt2 = (TextView)row.findViewById(R.id.text2);          // used for price / used / not used
                txt3 = (TextView)row.findViewById(R.id.text3);
                img1 = (ImageView)row.findViewById(R.id.image1);

                imgLock = (ImageView)row.findViewById(R.id.imgLock);
                imgCheck = (ImageView)row.findViewById(R.id.imgCheck);
                btUse = (Button)row.findViewById(R.id.btUse);            
            }
        }
    }

    /**
     * Same list handed to the ArrayAdapter superclass; getView indexes it directly by position.
     */
    List<CosmeticsFragment.BuildableListDataContainer> dataList;
    AssetManager am;
    /**
     * Queried on every bind for ownership and selection, and handed to the fragment when the use
     * button is clicked.
     */
    AccountDataHandler adh; 
    CosmeticsFragment.EListModes listMode;
    /**
     * Keyed by absolute file path and written from the background loading thread as well as read
     * on the UI thread; its capacity is picked once in the constructor.
     */
    SynchronizedLRUCache<String, Bitmap> cacheImages; 
    /**
     * Cache capacity is 100 entries when the list shows avatars and 40 for any other list mode.
     */
    public final static int CACHE_IMAGE_MAX_SIZE_FOR_AVATARS = 100;
    public final static int CACHE_IMAGE_MAX_SIZE_FOR_WALLPAPERS = 40;
    public static PreparedTextures.ImageCache imageCache;
    
    /**
     * Inflated for every new row; it must contain the ids the ViewHolder looks up.
     */
    int itemLayout;
    CosmeticsFragment cosmeticsFragment;   
	
    
    /**
     * itemLayoutResId is both stored for inflation and passed to the superclass as the layout,
     * while resource is passed as the text view id. Views and assets come from the application
     * context rather than the fragment's.
     */
    public CosmeticsArrayAdapter( int itemLayoutResId, int resource, CosmeticsFragment.EListModes currentListMode, List<CosmeticsFragment.BuildableListDataContainer> dataList, CosmeticsFragment parentFragment) 
	{
        super(ZTSApplication.getContext(), itemLayoutResId, resource, dataList); 
        this.dataList = dataList;
        listMode = currentListMode;
        am = ZTSApplication.getContext().getAssets();         
        adh = new AccountDataHandler();
        this.itemLayout = itemLayoutResId;
        cosmeticsFragment = parentFragment;
        if (listMode == CosmeticsFragment.EListModes.AVATAR)
            cacheImages = new SynchronizedLRUCache<String, Bitmap>(CosmeticsArrayAdapter.CACHE_IMAGE_MAX_SIZE_FOR_AVATARS);
        else
            cacheImages = new SynchronizedLRUCache<String, Bitmap>(CosmeticsArrayAdapter.CACHE_IMAGE_MAX_SIZE_FOR_WALLPAPERS);
        
        
    }
    
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) 
    {                
        LayoutInflater inflater = LayoutInflater.from(ZTSApplication.getContext());
        final CosmeticsFragment.BuildableListDataContainer data = dataList.get(position);
        Ui.UiUnit.UnitDefinition uiUnit; 
        ViewHolder holder;
        holder = null;
        // Only a fresh inflation creates a holder; a recycled row brings its old holder back
        // through the tag, so each view changed for a previous position must be reset below.
        if (convertView == null)
        {              
           convertView = inflater.inflate(itemLayout, null, false);
           holder = new ViewHolder(convertView); 
           convertView.setTag(holder);
        } 
        else
            holder = (ViewHolder)convertView.getTag();        
        
        holder.img1.setTag(position); // lets ImageDownloaderTask check that the view was not reused meanwhile
        holder.img1.setImageDrawable(null);    // remove previous image, it can be over former                
        
        // Both flags stay false when no branch matches or the skin lookup returns null, so such
        // rows are drawn as locked with no checkmark.
        boolean bIsOwned = false;
        boolean bIsSelected = false;
        if (data.cosmType == CosmCommon.ECosmeticType.UNIT_SKIN)
        {
            // Default unit skins are always owned, and their selection is looked up per unit type
            // instead of per cosmetic id.
            if (data.isDefaultUnitSkin())
            {
                bIsSelected = adh.getAccountData().isCosmeticDefaultSelected(data.cosmType, data.unitType);
                bIsOwned = true; 
                showUnitDefault(holder, data);                
            }
            else
            {
                uiUnit = CosmUnitHandler.getSkin(data.cosmeticID);
                if (uiUnit != null)
                {
                    bIsOwned = adh.getAccountData().hasCosmetic(data.cosmType, data.cosmeticID);
                    bIsSelected = adh.getAccountData().isCosmeticSelected(data.cosmType, data.cosmeticID);
                    showUnit(holder, data, bIsOwned, bIsSelected, uiUnit);
                }
            } 
        }
        else if (CosmCommon.isCosmeticTypeStandardHandled(data.cosmType))
        {
            AnyCosmeticHandler.AnyCosmetic anyCosm = AnyCosmeticHandler.getAnyCosmeticById(data.cosmType, data.cosmeticID);
            bIsSelected = adh.getAccountData().isCosmeticSelected(data.cosmType, anyCosm.id);   
            // Default cosmetics count as owned without being in the account's inventory.
            if (anyCosm.isDefault == true)
                bIsOwned = true;
            else
                bIsOwned = adh.getAccountData().hasCosmetic(data.cosmType, anyCosm.id);
            
            showAnyCosmetic(holder, data, bIsOwned, bIsSelected, anyCosm);
            
        } 
        
        
        // Unowned rows get a translucent grey tint (alpha 0x3f) and the lock icon; owned rows stay
        // transparent with the lock hidden.
        convertView.setBackgroundColor(bIsOwned==true? Color.TRANSPARENT : 0x3f666666);    
        holder.imgLock.setVisibility(bIsOwned==true? View.GONE : View.VISIBLE);
        // The checkmark shows only for owned items outside in-game skinning, where the use button
        // takes its place.
        holder.imgCheck.setVisibility((bIsOwned==true && !cosmeticsFragment._isForInGameSkinning) ? View.VISIBLE : View.GONE);
   
        if (bIsOwned == true)
            holder.imgCheck.setImageDrawable(ZTSApplication.getContext().getResources().getDrawable(bIsSelected==true ? R.drawable.cosmetics_checkmark_checked : R.drawable.cosmetics_checkmark));
        
        // if has button "use" then set it up
        if (holder.btUse != null)
        {
            Tools.setButtonOrTextFontAndColor(holder.btUse);          
            // The click listener is set again on every bind, so a recycled row fires for its
            // current container, not the one it showed before.
            if (cosmeticsFragment._isForInGameSkinning == true && bIsOwned)
            {
                holder.btUse.setVisibility(View.VISIBLE);
                holder.btUse.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Log.e("skinning", "skin:"+data.cosmeticID);
                        cosmeticsFragment.clickingOnUnitSkin(data, adh);                                                                
                    }
                });
            }
            else
            {
                holder.btUse.setVisibility(View.GONE);
            }
        }
                
        return convertView;
    } 
    
    
    
    
    /**
     * Returning false makes the list ask isEnabled for each position instead of assuming every row
     * is enabled.
     */
    @Override
    public boolean areAllItemsEnabled() 
    {
        return false; 
    }
    

    
    
    
    /**
     * Sets name, price or event note, rarity and image for a generic cosmetic. Audio items get a
     * play icon that starts a preview. Visual items open an image viewer on click, and their
     * bitmap comes from the cache or a background load.
     */
    public void showAnyCosmetic(final ViewHolder holder, final CosmeticsFragment.BuildableListDataContainer data, boolean bIsOwned, boolean bIsSelected, final AnyCosmeticHandler.AnyCosmetic anyCosmeticFinal)
    {     
        final int price = CosmCommon.getPrice(data.cosmType, data.cosmeticID);
        
        holder.txt1.setText(anyCosmeticFinal.name);                            

        String addMsg = "";
        // For event items the note is the translated text, a space, the group name and an
        // exclamation mark.
        if (anyCosmeticFinal.isEventRelated() == true)
            addMsg = Tools.tx("dialog_cosmetics_only_event") + " " + anyCosmeticFinal.groupName + "! ";
        
        // Selected and owned rows show only the event note, which may be empty; unowned rows
        // append the price and the gems label, e.g. a price of 50 gives the note, then 50, then
        // that label.
        if (bIsSelected)
            holder.txt2.setText(""+addMsg);
        else if (bIsOwned)
           holder.txt2.setText(""+addMsg);
        else
        {
            holder.txt2.setText(addMsg + price + Lang.getString("dialog_cosmetics_gems"));
        }
		
        holder.txt3.setText(anyCosmeticFinal.rarity.toString().toLowerCase());
        // Clears any bitmap left from a recycled row before the play icon or the cached or loaded
        // bitmap is set.
        holder.img1.setImageBitmap(null);

        if (anyCosmeticFinal.isAudio() == true)
        {
            holder.img1.setImageResource(android.R.drawable.ic_media_play);
        
            // sets size of image to be shrinked to some general size 
            final int sizeDP = 54;
            // Converts 54 dp to pixels by screen density, rounding; at density 2.0 this gives 108
            // px, at 1.5 it gives 81.
            int sizePX = Math.round(sizeDP * ZTSApplication.getContext().getResources().getDisplayMetrics().density);
            ViewGroup.LayoutParams layoutParams = holder.img1.getLayoutParams();
            // The fixed size is applied only when the ImageView already has layout params.
            if (layoutParams != null)
            {
                layoutParams.width = sizePX;
                layoutParams.height = sizePX;
                holder.img1.setLayoutParams(layoutParams);
            }            
        }
        
        
        // The viewer opens whatever drawable the image view holds at click time, so a click before
        // the background load finishes does nothing.
        if (anyCosmeticFinal.isVisual() == true)
        {
            holder.img1.setOnClickListener(new View.OnClickListener()
            {        
                @Override
                public void onClick(View view)
                {
                    Drawable drw = holder.img1.getDrawable();
                    if (drw != null)
                    {
                        AnyImageViewerLEGACY imageViewer = AnyImageViewerLEGACY.newInstance(drw);
                        imageViewer.show(cosmeticsFragment.getChildFragmentManager(), "image_viewer");
                    }            
                } 
            });
        }
        
        
        // A cosmetic that is both visual and audio keeps only this listener, since a second
        // setOnClickListener replaces the first.
        if (anyCosmeticFinal.isAudio() == true)
        {
            holder.img1.setOnClickListener(new View.OnClickListener()
            {        
                @Override
                public void onClick(View view)
                {
                    // Playback starts before the liveness check, so when the fragment's activity
                    // is gone the preview plays with no stop dialog shown.
                    MusicManager.playPreview(anyCosmeticFinal.getAbsoluteFileNamePath());
                    
                    if (Tools.isActivityOfFragmentAlive(cosmeticsFragment) == true)
                    {
                        VisualPack.ArtDialog ad = VisualPack.showArtDialogSimpleMessage(cosmeticsFragment.getActivity(), Tools.tx("dialog_msg_playing_music_preview_title"), anyCosmeticFinal.name);
                        // With the dialog not cancelable, its OK button, relabelled as stop, is
                        // how the user leaves it, and that button also stops the preview.
                        ad.setCancelable(false);
                        ad.btOK.setText(Tools.tx("dialog_msg_playing_music_preview_stop"));
                        ad.btOK.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                MusicManager.stopPreview();
                                ad.cancel();
                            }
                        });                                
                    }                
                    
                } 
            });
        }      
        
        
        
	
        AnyCosmeticHandler.AnyCosmetic anyCosm = AnyCosmeticHandler.getAnyCosmeticById(data.cosmType, data.cosmeticID);

        if (anyCosm != null && anyCosmeticFinal.isVisual() == true)
        {
            String absolutePathForImageCache = anyCosm.getAbsoluteFileNamePath(); 
            
            // A cache hit shows the bitmap at once; every bind that misses starts its own loading
            // task for this path.
            Bitmap bm = cacheImages.get(absolutePathForImageCache); 
            if (bm != null)
            {
                holder.img1.setImageBitmap(bm);
            }
            else
            {
                ImageDownloaderTask task = new ImageDownloaderTask(holder.img1, absolutePathForImageCache);
                // Set before the task runs and cleared by its background step when loading ends,
                // whether or not a bitmap was returned.
                data.setImageDownloadingNow(true);
                task.execute(data);   
            }        
            
        }
        
        
    }
	
	
    /**
     * Draws the default skin from the unit type's sample unit: its name, no price, the default
     * label, the common rarity background, and the unit bitmap in red shrunk to row size.
     */
    public void showUnitDefault(final ViewHolder holder, final CosmeticsFragment.BuildableListDataContainer data)
    {
        Unit id = UnitSamples.getSample(data.unitType);
        
        holder.txt1.setText(id.name());   
        holder.txt2.setText(""); 
        holder.txt3.setText(R.string.dialog_cosmetics_default);
        holder.img1.setBackgroundResource(CosmCommon.getRarityBackgroundResource(CosmCommon.ECosmeticRarity.COMMON));    
        
        Bitmap source = BitmapHandler.getUiUnitBitmap(id, Defines.EColors.RED, true, true);        
        final Bitmap bm = BitmapHandler.getUiUnitBitmapShrink(data.unitType, source);

        holder.img1.setImageBitmap(bm);
	}
		

	
	
    /**
     * Draws a purchasable unit skin from its definition's skin name, rarity background and first
     * red bitmap; the price with the gems label shows only when the skin is neither selected nor
     * owned.
     */
    public void showUnit(final ViewHolder holder, final CosmeticsFragment.BuildableListDataContainer data, boolean bIsOwned, boolean bIsSelected, Ui.UiUnit.UnitDefinition uiUnit)
    {     
        final int price = CosmCommon.getPrice(data.cosmType, data.cosmeticID);
        holder.txt1.setText(uiUnit.getSkinName());                   
        
        if (bIsSelected)
            holder.txt2.setText("");
        else if (bIsOwned)
            holder.txt2.setText("");
        else
        {
            holder.txt2.setText(price + Lang.getString(R.string.dialog_cosmetics_gems));
        }
		
        holder.txt3.setText(uiUnit.cosmeticRarity.toString().toLowerCase());
        holder.img1.setBackgroundResource(CosmCommon.getRarityBackgroundResource(uiUnit.cosmeticRarity));               
        holder.img1.setImageBitmap(uiUnit.getUnitBitmapFirst(Defines.EColors.RED)); 	
    }
       

    
    
            
    
    /**
     * Loads one bitmap off the UI thread. It holds the ImageView weakly so a pending load does not
     * keep a discarded row alive, and it keeps the view's position tag to notice recycling.
     */
    class ImageDownloaderTask extends AsyncTask<CosmeticsFragment.BuildableListDataContainer, Void, Bitmap> 
    {
        private final WeakReference<ImageView> imageViewReference;
        private Integer position; // used to determine if image was correctly dowloaded
        private String absoluteFileNamePath;

        public ImageDownloaderTask(ImageView imageView, String absoluteFileNamePath) 
        {
            imageViewReference = new WeakReference<ImageView>(imageView);
            // getView sets this tag before showAnyCosmetic runs, so it is the position of the row
            // being bound when the task is made.
            position = (Integer)imageView.getTag();
            this.absoluteFileNamePath = absoluteFileNamePath;
        }

        @Override
        protected Bitmap doInBackground(CosmeticsFragment.BuildableListDataContainer... params) 
        {             
            CosmeticsFragment.BuildableListDataContainer data = params[0];
            // Runs on the background thread; a non-null result is stored under the same path key
            // that showAnyCosmetic looks up, so later binds of this path hit the cache.
            Bitmap bm = PreparedTextures.getBitmap(ZTSApplication.getContext(), absoluteFileNamePath);
            data.setImageDownloadingNow(false);            
            if (bm != null)
            {
                CosmeticsArrayAdapter.this.cacheImages.put(absoluteFileNamePath, bm);
            }
            return bm;        
        }

        @Override
        protected void onPostExecute(Bitmap bm) 
        {    
            // A cancelled task clears the image instead of showing its result.
            if (isCancelled()) 
            {
                bm = null;
            }

            if (imageViewReference != null) 
            {
                // The view may already be collected, in which case the result is only kept in the
                // cache.
                ImageView image = imageViewReference.get();
                if (image != null)
                {
                    if ((Integer)image.getTag() == this.position) // this is to see if image was not changed (so this result can be processed below) - this is connected with code: holder.img1.setTag(position);
                    {
                        // A null bitmap, from a failed load or a cancelled task, clears the image.
                        if(bm != null && image != null)
                            image.setImageBitmap(bm);
                        else if (image != null)
                            image.setImageDrawable(null);
                    }
                }
            }
        }
    }    
	
    
}
