/*
 * Binds each row of the friends list. getView inflates a row or reuses a recycled one, keeps its
 * child views in a ViewHolder stored as the row's tag, and fills in the name, a friend-count line
 * and an optional rating icon from the FriendsListFragment.ArrayItem at that position. The list
 * given to the constructor is also held by the base ArrayAdapter, so this adapter and
 * FriendsListFragment, which refills that list, share one object.
 */
package com.tellevan.strategylibrary.account.friends;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.files.FileManager;

import java.util.List;

public class FriendsListArrayAdapter extends ArrayAdapter<FriendsListFragment.ArrayItem> {

    /**
     * The same list object the base adapter holds; getView indexes it directly by position.
     */
    List<FriendsListFragment.ArrayItem>	dataList;

    public FriendsListArrayAdapter(int resource, int textViewResourceId, List<FriendsListFragment.ArrayItem> items) {
        super(ZTSApplication.getContext(), resource, textViewResourceId, items);
        this.dataList =items;
        }


    class ViewHolder {

        public ViewHolder(View convertView) {
            this.convertView = convertView;
            this.txt1 = (TextView) convertView.findViewById(R.id.text1);
            this.txt2 = (TextView) convertView.findViewById(R.id.text2);
            img1 = (ImageView) convertView.findViewById(R.id.image1);
            imgBadge = (ImageView) convertView.findViewById(R.id.imgBadge);

            txtBet = (TextView) convertView.findViewById(R.id.txtBet);
            llBet = (LinearLayout) convertView.findViewById(R.id.llBet);
            }

        TextView txt1;
        TextView txt2;
        LinearLayout	llBet;
        ImageView img1, imgBadge;
        TextView txtBet;
        View convertView;
        }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {

        LayoutInflater mInflater = LayoutInflater.from(ZTSApplication.getContext());

        ViewHolder vh;
        // A null convertView means there is no recycled row, so one is inflated and its ViewHolder
        // is attached as the tag; a recycled row then skips the findViewById lookups.
        if (convertView==null) {
            convertView = mInflater.inflate(R.layout.network_games_item, null, false);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
            }
        else vh = (ViewHolder) convertView.getTag();

        vh.img1.setTag(Integer.valueOf(pos));

        final FriendsListFragment.ArrayItem	ai = dataList.get(pos);

        // A null reliability hides the icon. Otherwise the value indexes
        // Defines.playerFilterTypes. If no entry matches, the drawable is set to null, which
        // clears any icon left on a recycled row.
        if (ai.friend.reliablilty==null) vh.img1.setVisibility(View.GONE);
        else {
            vh.img1.setVisibility(View.VISIBLE);
            Defines.PlayerFilterType	pft = Defines.playerFilterTypes.get(ai.friend.reliablilty.intValue());
            Drawable		img = null;
            if (pft!=null) {
                img = FileManager.getDrawable(ZTSApplication.getContext().getAssets(), Defines.basePath+pft.assetImageName);
                }
            vh.img1.setImageDrawable(img);
            }

        vh.txt1.setText(ai.friend.name);
        // This is string concatenation, so a null friendsCount prints as the text null after the
        // label.
        vh.txt2.setText(Lang.getString(R.string.friendslist_friend_count)+ai.friend.friendsCount);


        return convertView;
        }


}
