/*
 * Binds game log items to list rows: the message text, a shortened sender name, the turn number
 * and an arrow icon for messages tied to a map position. Row views are recycled with a ViewHolder
 * kept in the row's tag, so the view lookups run once per inflated row.
 */
package com.tellevan.strategylibrary.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.zts.ZTSDrawableManager;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.Lang;

import java.util.List;

public class GameMessagesArrayAdapter extends ArrayAdapter<GameMessages.MessageLogItem> {

	
	ZTSDrawableManager dm;
	Context context;
	public List<GameMessages.MessageLogItem> dataList;
	public static GameForm mf;
	
	
	public GameMessagesArrayAdapter(Context context, int resource,
			int textViewResourceId, List<GameMessages.MessageLogItem> objects) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
		this.dataList = objects;		
	}

	
	class ViewHolder {
		View convertView;
		TextView txt1;
		TextView txt2;
		TextView txt3;
		ImageView img1;
		public ViewHolder(View v) {			
			convertView = v;
			txt1 =  (TextView)v.findViewById(R.id.text1);
			txt2 =  (TextView)v.findViewById(R.id.text2);
			txt3 =  (TextView)v.findViewById(R.id.text3);
			img1 =  (ImageView)v.findViewById(R.id.image1);			
		}
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(context);
		// reuse views
		ViewHolder viewHolder = null;			
		
		
		// Only a null convertView inflates a new row; a recycled row is expected to carry the
		// ViewHolder set here as its tag.
		if (convertView == null) {
			// inflate the layout
			convertView = inflater.inflate(R.layout.game_messages_item, null, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			// reuse the row view
			viewHolder = (ViewHolder) convertView.getTag();			
		}
		viewHolder.img1.setTag(position);
		GameMessages.MessageLogItem t = dataList.get(position);
		String extraIndicatorAtStart = "";
		// Only ALL_PLAYERS messages get a prefix; ally and single-player messages show their text
		// as is.
		if (t.messageTargetType == GameMessages.EMessageTargetType.ALL_PLAYERS) {
			extraIndicatorAtStart = "@*:"; //indicates that this was send to all players with an * prefix
		}
		viewHolder.txt1.setText(extraIndicatorAtStart + t.getMessageText(context));
		viewHolder.txt2.setText(t.getSenderString(context, true));
		String turnCaption =  Lang.getString(R.string.game_messages_turns);
		// Shows turnNr, the observing player's own turn when the item was logged, not the globally
		// comparable number.
		viewHolder.txt3.setText(ZTSPacket.strFormat(turnCaption, t.turnNr));		
		// The image is reset in both branches because a recycled row may still show the previous
		// message's arrow.
		if (t.signalPosition!=null) {
			viewHolder.img1.setImageResource(R.drawable.messages_arrow);					
		} else {
			viewHolder.img1.setImageDrawable(null);
		}
		return convertView;

	}
}
