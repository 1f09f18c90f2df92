/*
 * Turns MessageLogItems into list rows that show the message text, a shortened sender name and the
 * turn number, with an arrow when the item has a map position. Recycled rows keep their ViewHolder
 * in the view tag, so child lookups happen once per inflated row.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.zts.ZTSDrawableManager;

import java.util.List;

public class GameMessagesArrayAdapter extends ArrayAdapter<GameMessages.MessageLogItem> {

	ZTSDrawableManager dm;
	Context context;
	/**
	 * This is the same list object given to ArrayAdapter, so getView reads items from it directly.
	 */
	public List<GameMessages.MessageLogItem> dataList;

	public static GameForm mf;

	public GameMessagesArrayAdapter(Context context, int resource, int textViewResourceId, List<GameMessages.MessageLogItem> objects) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
		dataList = objects;
	}
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		final ViewHolder holder;
		if (convertView == null) {
			View newConvertView = inflater.inflate(R.layout.game_messages_item, null, false);
			holder = new ViewHolder(newConvertView);
			newConvertView.setTag(holder);
			convertView = newConvertView;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The position tag and the arrow image are reset on every bind because a recycled view
		// still carries the previous row's values. Clearing the drawable keeps an arrow off rows
		// that have no signal position.
		holder.img1.setTag(position);

		//set data
		GameMessages.MessageLogItem mli = dataList.get(position);
		holder.txt1.setText(mli.getMessageText(context));
		holder.txt2.setText(mli.getSenderString(context, true));
		// Shows turnNr, the observing player's turn, not globallyCalculatedTurnNr.
		holder.txt3.setText(String.format(context.getString(R.string.game_messages_turns), mli.turnNr));

		//show arrow if the message has a signal position
		if (mli.signalPosition != null)
			holder.img1.setImageResource(R.drawable.messages_arrow);
		else
			holder.img1.setImageDrawable(null);
		
		
		return convertView;
	}

	/**
	 * Looks up the three text views and the image once, when a row layout is inflated.
	 */
	class ViewHolder {
		View convertView;

		TextView txt1;
		TextView txt2;
		TextView txt3;
		
		ImageView img1;
		
		public ViewHolder(View myConvertView) {
			convertView = myConvertView;
		    txt1 = (TextView)convertView.findViewById(R.id.text1);
		    txt2 = (TextView)convertView.findViewById(R.id.text2);
		    txt3 = (TextView)convertView.findViewById(R.id.text3);
		    
		    img1 = (ImageView)convertView.findViewById(R.id.image1);
		}
		
	}
	
}
