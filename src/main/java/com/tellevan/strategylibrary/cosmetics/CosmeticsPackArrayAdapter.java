/*
 * Shows one row per cosmetic pack: its name, either the owned selection count or the gems still
 * needed, its rarity, a strip of item images and a lock or checkmark icon. Each row reads all of
 * its pack data from CosmUnitHandler using only the row's packID. The list it shows is the list
 * the caller passes in and keeps using. A ViewHolder is built once per inflated row and stored as
 * the row's tag, so recycled rows skip the child-view lookups.
 */
package com.tellevan.strategylibrary.cosmetics;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.core.Lang;

import java.util.ArrayList;
import java.util.List;

public class CosmeticsPackArrayAdapter extends ArrayAdapter<CosmeticsPacksFragment.BuildableListDataContainer>
{
	List<CosmeticsPacksFragment.BuildableListDataContainer> dataList;	
	
	AssetManager am;
	AccountDataHandler adh;	
	
	CosmeticsPacksFragment.EListModes listMode; 
	public static PreparedTextures.ImageCache imageCache;
	
	/**
	 * Holds the child views found once per inflated row; it lives in the row's tag and is fetched
	 * again whenever the list hands back a recycled row.
	 */
	class ViewHolder 
	{
		View convertView;
		
		/**
		 * Works as a template: each pack image created in getView copies this view's layout params
		 * and padding.
		 */
		ImageView imgTest;
		LinearLayout llImages;
		ViewGroup   llImages2;
		
		TextView txt1;
		TextView txt2;
		TextView txt3;
		ImageView imgLock;
		ImageView imgCheck;
		
		public ViewHolder(View convertView)
		{
			this.convertView = convertView;	
			txt1 =  (TextView)convertView.findViewById(R.id.text1);
			txt2 =  (TextView)convertView.findViewById(R.id.text2);
			txt3 =  (TextView)convertView.findViewById(R.id.text3);
			imgTest = (ImageView)convertView.findViewById(R.id.imgTest);
			llImages = (LinearLayout)convertView.findViewById(R.id.llImages);
			llImages2 = (ViewGroup)convertView.findViewById(R.id.llImages2);
			imgLock = (ImageView)convertView.findViewById(R.id.imgLock);		
			imgCheck = (ImageView)convertView.findViewById(R.id.imgCheck);		
			
		}
	}
	
	/**
	 * The context comes from ZTSApplication rather than from the caller, and objects is kept as
	 * dataList, so getView reads the caller's own list.
	 */
	public CosmeticsPackArrayAdapter(int resource, int textViewResourceId, CosmeticsPacksFragment.EListModes listMode, List<CosmeticsPacksFragment.BuildableListDataContainer> objects) 
	{
		super(ZTSApplication.getContext(), resource, textViewResourceId, objects);
		
		dataList = objects;
		this.listMode = listMode;
		am = ZTSApplication.getContext().getAssets();
		adh = new AccountDataHandler();	
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{		
		View row = convertView;
		LayoutInflater inflater = LayoutInflater.from(ZTSApplication.getContext());		
		
		ViewHolder holder;
		// A null convertView means the list has no recycled row to offer, so a new row is inflated
		// and given a fresh holder.
		if(convertView==null)
		{
			if(listMode == CosmeticsPacksFragment.EListModes.PACKS)
				row = inflater.inflate(R.layout.cosmetics_pack_list_item, null, false);
			else
				row = inflater.inflate(R.layout.cosmetics_pack_list_item, null, false);
				
			holder = new ViewHolder(row);	
			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)row.getTag();
		}
		// Rewritten on every bind, because a recycled row would otherwise carry the position of
		// the row it showed before.
		holder.llImages.setTag(Integer.valueOf(position));				
		
		CosmeticsPacksFragment.BuildableListDataContainer dc = dataList.get(position);
		
		
		boolean packIsAllSelected = CosmUnitHandler.getPackIsAllSelected(dc.packID);
		
		// Name
		holder.txt1.setText(CosmUnitHandler.getPackName(dc.packID));
				
		CosmUnitHandler.SelectedPackItems sui = CosmUnitHandler.getPackSelectedCounts(dc.packID);
		int priceLeft = CosmUnitHandler.getPackPriceLeft(dc.packID);
		// A remaining price of zero counts as owned. For example, with 150 gems left txt2 shows
		// 150 followed by the gem string, and with 0 left it shows selected over total, such as
		// [2/5].
		boolean isOwned = priceLeft==0;
		
		//Price
		if(isOwned)
			holder.txt2.setText("["+sui.selected+"/"+sui.sum+"]");
		else
			holder.txt2.setText(priceLeft+Lang.getString(R.string.dialog_cosmetics_gems));
				
		//rarity
		holder.txt3.setText(CosmUnitHandler.getPackRarity(dc.packID).toString().toLowerCase());
		
		// Images
		ArrayList<Ui.UiUnit.UnitDefinition> list = CosmUnitHandler.getPackItems(dc.packID);
		
		// The images are added to llImages2 below, while llImages stays hidden.
		holder.llImages.setVisibility(View.INVISIBLE);
		
		// Clearing is needed because a recycled row still holds the previous pack's images, which
		// the loop would otherwise add to.
		holder.llImages2.removeAllViews();
		for(Ui.UiUnit.UnitDefinition udef : list)
		{
			ImageView img = new ImageView(ZTSApplication.getContext());
			img.setLayoutParams(holder.imgTest.getLayoutParams());	
			img.setPadding(holder.imgTest.getPaddingLeft(), holder.imgTest.getPaddingTop(), holder.imgTest.getPaddingRight(), holder.imgTest.getPaddingBottom());
			
			holder.llImages2.addView(img);
			img.setBackgroundResource(CosmCommon.getRarityBackgroundResource(udef.cosmeticRarity));			
			img.setImageBitmap(udef.getUnitBitmapFirst(Defines.EColors.RED));
		}
		
		// Every visual state is set in both branches so that a recycled row drops the look of its
		// last pack. Unowned rows get a grey overlay with alpha 63 of 255, about 25 percent.
		row.setBackgroundColor(isOwned ? Color.TRANSPARENT : Color.argb(63, 102, 102, 102));
		holder.imgLock.setVisibility(isOwned? View.GONE : View.VISIBLE);
		holder.imgCheck.setVisibility(isOwned? View.VISIBLE : View.GONE);
		
		// The checkmark drawable is set only for owned packs, since the icon is gone otherwise.
		if(isOwned)
			holder.imgCheck.setImageDrawable(ZTSApplication.getContext().getResources().getDrawable(packIsAllSelected ? R.drawable.cosmetics_checkmark_checked : R.drawable.cosmetics_checkmark));

		return row;
	}			
}
