/*
 * Turns each invite slot into a list row. It picks an icon and a prize label from the prize type,
 * then sets the name, the action button and the tint from the slot's status. Rows are recycled
 * through a ViewHolder kept in the view's tag, so the enabled state and background are reset
 * before each bind. The action button starts a collect request or the invite email through
 * InvitesManager, using the activity held here. For shop-item prizes it first checks how many such
 * items are still available.
 */
package com.tellevan.strategylibrary.account.invites;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.Gifts;
import com.tellevan.strategylibrary.core.Lang;

import java.util.List;

public class InviteListArrayAdapter extends ArrayAdapter<InviteListFragment.ArrayItem> {
    /**
     * Holds the list passed in, not a copy, so rows read whatever the caller's list holds when
     * they are drawn.
     */
    List<InviteListFragment.ArrayItem> dataList;
    /**
     * Used as the parent for dialogs and network calls started from row buttons.
     */
    Activity activity;

    /**
     * The base adapter gets the application context, while the activity is kept separately for UI
     * work that needs one.
     */
    public InviteListArrayAdapter(int layoutResourceId, int textViewResourceId, List<InviteListFragment.ArrayItem> objects, Activity activity) {
        super(ZTSApplication.getContext(), layoutResourceId, textViewResourceId, objects);
        this.dataList = objects;
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(ZTSApplication.getContext());

        // A new row is inflated and its child lookups are cached in a ViewHolder only when there
        // is no recycled view to reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.invites_list_item, null, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        holder.imgItem.setTag(position);
        final InviteListFragment.ArrayItem item = dataList.get(position);

        // The icon comes from Gifts by prize type and count; it is set before the branch below
        // decides whether it is shown.
        int ico = Gifts.getProperDrawable(item.invite.prizeType, item.invite.prizeCount);
        holder.imgItem.setImageResource(ico);

        if (item.invite.prizeType == Gifts.EPrizeType.GEM) {
            holder.imgItem.setVisibility(View.VISIBLE);
            holder.txMain.setText(item.invite.prizeCount + " " + Lang.getString(R.string.inviterow_gems));
        } else if (item.invite.prizeType == Gifts.EPrizeType.RND_SHOP_UNLOCK) {
            holder.imgItem.setVisibility(View.VISIBLE);
            holder.txMain.setText(item.invite.prizeCount + " " + Lang.getString(R.string.inviterow_upgr));
        } else if (item.invite.prizeType == Gifts.EPrizeType.RND_CONSUMABLE) {
            holder.imgItem.setVisibility(View.VISIBLE);
            holder.txMain.setText(item.invite.prizeCount + " " + Lang.getString(R.string.inviterow_cons_upgr));
        } else if (Gifts.isItemCosmeticWallpaper(item.invite.prizeType)) {
            holder.imgItem.setVisibility(View.VISIBLE);
            holder.txMain.setText(item.invite.prizeCount + " " + Lang.getString(R.string.inviterow_cosm_wallpaper));
        } else if (Gifts.isItemCosmeticSkin(item.invite.prizeType)) {
            holder.imgItem.setVisibility(View.VISIBLE);
            holder.txMain.setText(item.invite.prizeCount + " " + Lang.getString(R.string.inviterow_cosm_skin));
        } else if (Gifts.isItemCosmetic(item.invite.prizeType)) {
            holder.imgItem.setVisibility(View.VISIBLE);
            holder.txMain.setText(item.invite.prizeCount + " " + Lang.getString(R.string.inviterow_cosm));
        } else {
            holder.imgItem.setVisibility(View.GONE);
        }

        // A recycled row may carry a collected row's disabled state and green tint, so both are
        // reset before the status branches.
        holder.btAction.setEnabled(true);
        holder.txSeq.setEnabled(true);
        holder.txName.setEnabled(true);
        holder.convertView.setBackgroundColor(Color.TRANSPARENT);

        if (item.invite.status != Invite.EInviteStatus.EMPTY) {
            holder.txName.setVisibility(View.VISIBLE);
            holder.txName.setText(item.invite.invitedPlayerName);
            // INVISIBLE keeps the button's space in the layout; only the TO_COLLECT and COLLECTED
            // branches below show it.
            holder.btAction.setVisibility(View.INVISIBLE);
            if (item.invite.status == Invite.EInviteStatus.TO_COLLECT) {
                holder.btAction.setVisibility(View.VISIBLE);
                holder.btAction.setText(R.string.inviterow_collect);

                // A new listener is set on every bind, replacing any listener left from the row's
                // earlier position.
                holder.btAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // For shop-item prizes, Gifts is asked for as many random shop items as
                        // the prize count. If fewer come back, for example 1 when prizeCount is 3,
                        // a warning dialog appears and the collect request is sent only when OK is
                        // tapped.
                        if (item.invite.isShopItem()) {
                            AccountDataHandler acc = new AccountDataHandler();
                            int foundCount = Gifts.getRandomShopItem(acc, item.invite.prizeType, item.invite.prizeCount).size();
                            if (foundCount < item.invite.prizeCount) { // if not that many items remain
                                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
                                dialog.txtTitle.setText(R.string.ZTS_Information);
                                dialog.txtMsg.setText(R.string.invite_do_not_collect);
                                dialog.setCancelable(false);
                                dialog.btOK.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        InvitesManager.netInviteCollect(activity, true, item.invite);
                                        dialog.cancel();
                                    }
                                });
                                dialog.show();
                            } else {
                                InvitesManager.netInviteCollect(activity, true, item.invite);
                            }
                        } else {
                            // Other prize types are collected at once, and the true flag makes the
                            // manager show its result message.
                            InvitesManager.netInviteCollect(activity, true, item.invite);
                        }
                    }
                });
            }
            // A collected row shows a disabled done button, disabled text and a green tint at
            // alpha 63 of 255, about a quarter opacity.
            if (item.invite.status == Invite.EInviteStatus.COLLECTED) {
                holder.btAction.setVisibility(View.VISIBLE);
                holder.btAction.setText(R.string.inviterow_done);

                holder.btAction.setEnabled(false);
                holder.txSeq.setEnabled(false);
                holder.txName.setEnabled(false);
                holder.convertView.setBackgroundColor(Color.argb(63, 0, 102, 0));
            }
        } else { // empty slot
            holder.txName.setVisibility(View.GONE);
            // Only the slot the fragment flagged, the first empty one, offers the invite button;
            // other empty slots keep it hidden.
            if (item.showInviteButton) {
                holder.btAction.setVisibility(View.VISIBLE);
                holder.btAction.setText(R.string.inviterow_invite);
                holder.btAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InvitesManager.sendInviteEmail(activity);
                    }
                });

            } else {
                holder.btAction.setVisibility(View.INVISIBLE);
            }
        }


        // The order sequence is shown with a hash prefix, so 3 becomes #3.
        holder.txSeq.setText("#" + String.valueOf(item.invite.orderSeq));

        return convertView;
    }

    /**
     * Caches the child views of one row so findViewById runs once per inflated row rather than on
     * every bind.
     */
    class ViewHolder {
        TextView txSeq, txMain, txName;
        ImageView imgItem;
        Button btAction;
        LinearLayout llBet;
        View convertView;

        public ViewHolder(View itemView) {
            this.convertView = itemView;
            txSeq = (TextView) itemView.findViewById(R.id.txSeq);
            txMain = (TextView) itemView.findViewById(R.id.txMain);
            txName = (TextView) itemView.findViewById(R.id.txName);
            imgItem = (ImageView) itemView.findViewById(R.id.imgItem);
            btAction = (Button) itemView.findViewById(R.id.btAction);
        }
    }
}
