/*
 * Feeds the compose dialog's grid of predefined-message buttons, one Const.PredefMessage per cell.
 * Each button is labelled with the message's short text, and tapping it writes the full text into
 * the caller-supplied message field and records the position so that button is drawn pressed.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.zts.ZTSDrawableManager;

import java.util.List;

public class GameMessagesNewDialogAdapter extends ArrayAdapter<Const.PredefMessage> {
	public static GameForm mf;

	ZTSDrawableManager dm;
	Context context;
	List<Const.PredefMessage> dataList;
	/**
	 * -1 means no button has been tapped yet.
	 */
	int selectedItemPosition = -1;
	TextView messageText;

	public GameMessagesNewDialogAdapter(Context context, int resource,
			int textViewResourceId, List<Const.PredefMessage> objects,
			TextView messageText) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
		this.dataList = objects;
		this.messageText = messageText;

	}

	class ViewHolder {
		View convertView;
		Button btMsg;
		ImageView img1;

		public ViewHolder(View convertView) {
			this.convertView = convertView;
			this.btMsg = (Button) convertView.findViewById(R.id.btMsg);

		}

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		LayoutInflater inflater = LayoutInflater.from(context);

		// Recycled views keep their ViewHolder in the tag, so findViewById runs only when a cell
		// is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.game_messages_dialog_new_item, null, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Const.PredefMessage mli = dataList.get(position);
		holder.btMsg.setText(mli.shortTextID);
		holder.btMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selectedItemPosition = position;
				messageText.setText(mli.textID);

			}
		});
		// Recycled buttons are reset each time so only the last tapped position appears pressed.
		holder.btMsg.setPressed(position == selectedItemPosition ? true : false);

		return convertView;
	}

}
