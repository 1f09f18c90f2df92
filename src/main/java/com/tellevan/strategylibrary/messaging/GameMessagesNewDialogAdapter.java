/*
 * Feeds predefined messages into the compose dialog's button grid. Each button shows the message's
 * short text, and clicking it writes the full text into the shared message field. The adapter
 * remembers the last clicked position and shows that button pressed when rows are rebound, while
 * reusing row views through a ViewHolder tag.
 */
package com.tellevan.strategylibrary.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.zts.ZTSDrawableManager;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.R;

import java.util.List;

public class GameMessagesNewDialogAdapter extends ArrayAdapter<Const.PredefMessage> {
    public static GameForm mf;

	Context context;
	List<Const.PredefMessage> dataList;
    ZTSDrawableManager dm;

    TextView messageText;

    public GameMessagesNewDialogAdapter(Context context, int resource, int textViewResourceId,
        List<Const.PredefMessage> objects, TextView messageText) {
		super(context, resource, textViewResourceId, objects);

		this.context = context;
		dataList = objects;
        this.messageText = messageText;
	}

    /**
     * -1 means nothing has been chosen yet. It resets whenever the fragment builds a new adapter.
     */
    int selectedItemPosition = -1;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View item = convertView;

		final ViewHolder holder;
		// Inflates a row and attaches a holder only when there is no recycled view; reused views
		// get their holder back from the tag.
		if (item == null) {
			item = inflater.inflate(R.layout.game_messages_dialog_new_item, null, false);
			holder = new ViewHolder(item);
			item.setTag(holder);
		} else {
			holder = (ViewHolder) item.getTag();
		}
        Const.PredefMessage predefMessage = dataList.get(position);
        holder.btMsg.setText(predefMessage.shortTextID);

        final Const.PredefMessage finalPredefMessage = predefMessage;
        holder.btMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedItemPosition = position;
                // The button shows shortTextID, but the edit field receives the longer textID. The
                // pressed highlight only updates when rows are rebound.
                messageText.setText(finalPredefMessage.textID);
            }
        });
        holder.btMsg.setPressed(position == selectedItemPosition);

		return item;
	}

	class ViewHolder {
		View convertView;
		ImageView img1;
        Button btMsg;

		public ViewHolder(View convertView) {
			this.convertView = convertView;

            btMsg = (Button) convertView.findViewById(R.id.btMsg);
		}

	}

}
