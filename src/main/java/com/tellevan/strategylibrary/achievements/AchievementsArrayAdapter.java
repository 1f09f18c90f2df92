/*
 * Binds each achievement id in a list to a row that shows its name, whether it is done, and its
 * progress. The done state comes from the account's Achievements. Progress reads the account
 * counters and, outside OUT_GAME mode, also the counters of AchievementsFragment.playerOfThisGame.
 * Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.tellevan.strategylibrary.achievements;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.zts.ZTSDrawableManager;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.achievements.AchievementHandler.AchievementDefinition;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.files.LoadAchievements;

import java.util.List;

public class AchievementsArrayAdapter extends ArrayAdapter<String> {

	
	Context context;
	List<String> dataList;
	ZTSDrawableManager dm;
	AccountDataHandler adh;

	/**
	 * Passes type to ArrayAdapter as the layout resource and resource as the text view id; objects
	 * is also kept for lookups by position.
	 */
	public AchievementsArrayAdapter(Context context, int type, int resource, List<String> objects) {
		super(context, type, resource, objects);
		this.context = context;
		this.dataList = objects;
		adh = new AccountDataHandler(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder vh;
		LayoutInflater inflater = LayoutInflater.from(context);
		if (view == null) {
			view = inflater.inflate(R.layout.achievements_item, null, false);
			vh = new ViewHolder(view);
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}
		
		vh.img1.setTag(position);						
		
		// Every id in the list needs a loaded definition, because d is used without a check.
		String id = dataList.get(position);
		AchievementDefinition d = LoadAchievements.loadedAchievements.get(id);
		String bottomText="";
		Achieved ac = adh.getAccountData().getAchievements().achieveds.get(id);
		boolean hasBeenAchieved = (ac!=null);
		String niceName=d.niceName;
		
		String middleText = Lang.getString(R.string.achievements_inprog );
		if (AchievementsFragment.mode == AchievementsFragment.EMode.OUT_GAME)
		{
			Integer punkteOut = adh.getAccountData().getCounterValues().getValue(id);
			if (punkteOut == null) punkteOut = 0;
			// Example: an account count of 3 with amount 10 gives "3/10"; in-game kinds get the
			// ingame label in front, as in label(3/10).
			String progressText = String.valueOf(punkteOut+"/"+d.amount);
			
			if (d.isInGameKind())
			{
				progressText = Lang.getString(R.string.achievements_ingame_type)+"("+progressText+")";
			}
			if (hasBeenAchieved)
			{
				middleText = Lang.getString(R.string.achievements_ready);
			} else
			{
				bottomText = progressText;
			}
		} else
		{
			Integer punkteOut = adh.getAccountData().getCounterValues().getValue(id);
			if (punkteOut == null) punkteOut = 0;
			Integer punkteInplayer = AchievementsFragment.playerOfThisGame.getCounterValues().getValue(id);
			if (punkteInplayer == null) punkteInplayer = 0;
		
			// Example: a player count of 2, an account count of 3 and amount 10 give "2+3/10".
			String progressText = String.valueOf(punkteInplayer +"+"+punkteOut+"/"+d.amount);
			if (hasBeenAchieved)
			{
				middleText = Lang.getString(R.string.achievements_ready);
			} else
			{
				bottomText = progressText;
			}
		}		
		
		// Both branches set the colour because a recycled row keeps the background of the row it
		// showed before; achieved rows get a translucent green tint.
		if (hasBeenAchieved)
		{
			view.setBackgroundColor(0x3F006600);		
		} else
		{
			view.setBackgroundColor(0x00000000);
		}
		
		vh.txt1.setText(niceName);
		vh.txt2.setText(middleText);
		vh.txt3.setText(bottomText);
		
		// All three stars are hidden on every bind.
		for (ImageView s : vh.stars)
		{
			s.setVisibility(View.GONE);
		}
		
		// The icon is loaded from the app assets at Defines.gfxAchievementPath plus the
		// definition's image name.
		Drawable d1 = ZTSPacket.imgHandle.getDrawableFromAsset(context.getAssets(), Defines.gfxAchievementPath+d.imgName);
		vh.img1.setImageDrawable(d1);		
		
		return view;
	}
	
	/**
	 * Caches the row's three texts, its icon and its three star views, so getView skips
	 * findViewById on recycled rows.
	 */
	class ViewHolder
	{
		View convertView;
		ImageView img1, stars[];
		TextView txt1, txt2, txt3;
		
		public ViewHolder(View v)
		{
			convertView = v;
			txt1 = (TextView) v.findViewById(R.id.text1);
			txt2 = (TextView) v.findViewById(R.id.text2);
			txt3 = (TextView) v.findViewById(R.id.text3);
			img1 = (ImageView) v.findViewById(R.id.image1);
			
			ImageView ss[] = {
			(ImageView) v.findViewById(R.id.s1),
			(ImageView) v.findViewById(R.id.s2),
			(ImageView) v.findViewById(R.id.s3)
			};
			stars=ss;
		}
		
	}

}
