/*
 * Turns marketplace list items into rows showing name, size, downloads, rating, owner, gem price
 * and a status tint. Items whose MapIdent is still null show a loading row and fetch the map from
 * the server once. The isThreadRunningForIt flag on the item prevents repeated requests while a
 * request is pending. When a load succeeds, the item keeps the map and its intro image, and a
 * broadcast refresh redraws the lists so that getView then fills the row.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

import java.util.List;

public class MarketListArrayAdapter extends ArrayAdapter<MarketListFragment.ArrayItem> {
	MarketListFragment marketListFragment;
	List<MarketListFragment.ArrayItem> dataList;
	Context context;

	public MarketListArrayAdapter(MarketListFragment marketListFragment, int resource, int textViewResourceId, List<MarketListFragment.ArrayItem> objects) {
		super(marketListFragment.getActivity(), resource, textViewResourceId, objects);
		this.marketListFragment = marketListFragment;
		// This is the same list passed to the superclass, so getView reads items by position
		// straight from the adapter's backing list.
		this.dataList = objects;
		this.context = marketListFragment.getActivity();
	}

	/**
	 * Caches the row's child views in the row's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	class ViewHolder {
		public TextView txt1;
		public TextView txtBet;
		public LinearLayout llBet;
		public TextView txt2;
		public ImageView imgBadge;
		public ImageView img1;
		public View convertView;
		
		public ViewHolder(View convertView) {
			super();
			this.convertView = convertView;
			txt1 = (TextView) convertView.findViewById(R.id.text1);
			txt2 = (TextView) convertView.findViewById(R.id.text2);
			img1 = (ImageView) convertView.findViewById(R.id.image1);
			imgBadge = (ImageView) convertView.findViewById(R.id.imgBadge);
			txtBet = (TextView) convertView.findViewById(R.id.txtBet);
			llBet = (LinearLayout) convertView.findViewById(R.id.llBet);
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from ( context );
		ViewHolder viewHolder;
		// A new row is inflated only when there is no recycled view. Otherwise the holder stored
		// in the tag is reused.
		if (convertView == null) {
			convertView = inflater.inflate( R.layout.market_list_item, null, false );
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		viewHolder.img1.setTag(position);
		
		MarketListFragment.ArrayItem item = dataList.get(position);

    	if (item.mi != null) {
    		fillViewHolder(viewHolder, item); // fill data into current viewholder
    	} else {
    		// start loading this item from the server
    		if (!item.isThreadRunningForIt) {
    			item.isThreadRunningForIt = true;
	    		viewHolder.img1.setImageResource(android.R.drawable.ic_popup_sync);
	    		viewHolder.txt1.setText(R.string.network_list_loading_item);;
	    		viewHolder.txt2.setText("...");
	    		viewHolder.txtBet.setText("");
	    		
	    		// The request ID depends on the list mode. The checks run in order, so a later
	    		// matching mode overrides an earlier one, and the ID stays 0 if no mode matches.
	    		int mupId = 0;
	    		if (MarketListFragment.isModePublic()) {
	    			mupId = item.marketMapListItem.publicMupId;
	    		}
	    		if (MarketListFragment.isModeRevise()) {
	    			mupId = item.marketMapListItem.reviseMupId;
	    		}
	    		if (MarketListFragment.isModeOwn()) {
	    			mupId = item.marketMapListItem.getMupID();
	    		}
		    	Marketplace.getMarketMap(mupId, marketListFragment.getActivity(), new Marketplace.OnMapLoadFromServerFinishedListener() {
					@Override
					public void OnMapLoadFromServerFinished(MapIdent mi, ZTSHttp.ResponsePack responsePack) {
						// The item is the one captured when the request started, so a refilled
						// list does not redirect the reply.
						if (mi != null) {
				    		item.mi = mi;
							item.drawableIntroImage = 
					    		Maps.getMapIntroImage(marketListFragment.getActivity(), item.mi, true);
				    		// refresh the lists so the loaded item gets drawn
				    		MarketListFragment.refreshListsWithBroadcast(context, mi);
				    	}
						// The flag is cleared even when mi is null, so a failed load is retried
						// the next time this row is drawn.
						item.isThreadRunningForIt = false;
					}
		    	});
    		}
    	}

		return convertView;
	}

	private void fillViewHolder(ViewHolder viewHolder, MarketListFragment.ArrayItem item) {		
		viewHolder.txt1.setText(item.mi.niceName + " " + 
				item.mi.sizeRows + "/" + item.mi.sizeColumns);
		
		StringBuilder sbDetail = new StringBuilder();
		
		if (item.marketMapListItem.downloads > 0) {
			sbDetail.append(item.marketMapListItem.downloads);
			sbDetail.append("dl  ");
		}
		
		if (item.marketMapListItem.stars != null) {
			// Rounds to one decimal place, for example 4.26 becomes 42.6, then 43, then 4.3.
			float stars = Math.round(item.marketMapListItem.stars * 10f)/10f;
			sbDetail.append(stars);
			// The text is built as HTML so that Html.fromHtml below turns this entity into its
			// character.
			sbDetail.append("&#9733; ");
		}

		sbDetail.append(item.marketMapListItem.ownerUserName);
		
		viewHolder.txt2.setText(
				Html.fromHtml(sbDetail.toString()), TextView.BufferType.SPANNABLE);		
		viewHolder.img1.setImageDrawable(item.drawableIntroImage);
				
		// The gem row is shown only for a positive price; free maps hide it.
		if (item.marketMapListItem.gemPrice > 0) {
			viewHolder.llBet.setVisibility(View.VISIBLE);
			viewHolder.txtBet.setText(String.valueOf(item.marketMapListItem.gemPrice));
		} else {
			viewHolder.llBet.setVisibility(View.GONE);
		}
		
		if (ZTSPacket.cmpString(item.marketMapListItem.mupStatus, "FIXABLE"))	{
			// An alpha of 63 out of 255 gives a faint tint with only the red channel set; the
			// green-channel variant below marks maps found by getMapListIDOfMapKey.
			viewHolder.convertView.setBackgroundColor(63 << 24 | 0x660000);
		} else {
			Integer dlMap = Maps.getMapListIDOfMapKey(getContext(), item.marketMapListItem.mapKey);
			if (dlMap != null) {
				viewHolder.convertView.setBackgroundColor(63 << 24 | 0x006600);
			} else {
				// Zero is fully transparent, which clears a tint left on a recycled row.
				viewHolder.convertView.setBackgroundColor(0); // clear old marking (when this row/cell was initially set by a different map)
			}
		}
	}
}
