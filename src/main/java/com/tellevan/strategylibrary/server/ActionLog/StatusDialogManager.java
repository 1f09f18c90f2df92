/*
 * Builds and refreshes a player status dialog with one row per shown player, giving the player's
 * name, whether they are online, and whether they are waiting or taking their turn, plus Friends,
 * Skip and Kick buttons. playerInfoDialogUpdate is the entry point: it creates the dialog once,
 * then walks the game's players and finds each row by the globalID stored as the row's tag. It
 * adds or refreshes the rows of players who qualify and removes the rest. The dialog and the row
 * list are shared by all methods. Pressing Skip or Kick sets a flag that hides those buttons on
 * existing rows and blocks further skip or kick through this class.
 */
package com.tellevan.strategylibrary.server.ActionLog;

import android.graphics.Color;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.GameManager;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.friends.FriendsManager;
import com.tellevan.strategylibrary.core.Lang;

import java.util.ArrayList;

public class StatusDialogManager
{
    /**
     * Stays null until playerInfoDialogCreate runs; the show and hide helpers do nothing while it
     * is null.
     */
    VisualPack.ArtDialog playersDialog= null;
    /**
     * Rows in creation order, each tagged with its player's globalID; null until the first row is
     * made.
     */
    ArrayList<ViewGroup> playersDialogRows = null;
    /**
     * Only ever set to true in this class, by setMustNotSkipOrKickAnymore.
     */
    private boolean mustNotSkipOrKickAnymore = false; // to disable if at least one row ui turn is passed to next player

    /**
     * Builds the dialog only on the first call; later calls return at once. The neutral button
     * hides the dialog and clears the manager's enableAutoDialogPopup, and OK finishes the game
     * activity. Because the dialog is not cancelable, it can only be closed through these buttons.
     */
    void playerInfoDialogCreate(final ActionListManager actionListManager)
    {
        if(playersDialog== null)
        {
            playersDialog = VisualPack.ArtDialog.makeArtDialog(actionListManager.gameForm);

            playersDialog.txtTitle.setText(R.string.player_emulation_dlg_title);
            playersDialog.txtMsg.setText(null);
            playersDialog.btNeutral.setText(R.string.player_emulation_dlg_map);
            playersDialog.btNeutral.setVisibility(View.VISIBLE);
            playersDialog.btCancel.setVisibility(View.GONE);
            playersDialog.setCancelable(false);
            playersDialog.btNeutral.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    playersDialog.hide();
                    actionListManager.enableAutoDialogPopup = false;
                }
            });
            playersDialog.btOK.setText(R.string.player_emulation_dlg_quit);
            playersDialog.btOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    actionListManager.gameForm.finish();
                    playersDialog.hide();
                }
            });

            // Only the show step is posted to the UI thread; the dialog itself is built on the
            // calling thread.
            actionListManager.gameForm.runOnUiThread(new Runnable() {
                @Override
                public void run() {playersDialog.show();
                }});
        }
    }

    /**
     * Linear search using ZTSPacket.cmpString; returns null when no status matches, which
     * getInfoOnline shows as offline.
     */
    PlayerStatus getPlayerStatus(String globalID, ArrayList<PlayerStatus> playerStatuses)
    {
        for(PlayerStatus playerStatus: playerStatuses)
        {
            if(ZTSPacket.cmpString(globalID, playerStatus.globalID))
                return playerStatus;
        }
        return null;
    }

    /**
     * Uses a reference comparison with the turn handler's current player; any other player is
     * reported as waiting.
     */
    String getInfoDoing(Player player, final ActionListManager actionListManager)
    {
        String sDoing = Lang.getString(R.string.player_emulation_dlg_waiting);
        if(actionListManager.gameForm.game.turnHandler.currentPlayer == player)
        {
            sDoing = Lang.getString(R.string.player_emulation_dlg_taking_turn);
        }
        return sDoing;
    }

    void getInfoOnline(TextView txOnline, PlayerStatus playerStatus)
    {
        String sOnline = Lang.getString(R.string.player_emulation_dlg_online);
        int color = Color.rgb(60, 120, 60);
        // A missing status also counts as offline. A lastSeenSecs equal to C_TURN_TO_OFFLINE_AFTER
        // still shows online in green; only a strictly larger value turns the label red.
        if((playerStatus == null) || (playerStatus.lastSeenSecs >  ActionListManager.C_TURN_TO_OFFLINE_AFTER))
        {
            sOnline = Lang.getString(R.string.player_emulation_dlg_offline);
            color = Color.rgb(120, 60, 60);
        }
        txOnline.setText(sOnline);
        txOnline.setTextColor(color);
    }

    /**
     * Returns null when no rows exist yet or no row tag matches; the tags are set in
     * createNewRowIfNeeded.
     */
    public ViewGroup findPlayerRow(String globalID, final ActionListManager actionListManager)
    {
        ViewGroup outRow = null;
        if(playersDialogRows != null)
        {
            for (ViewGroup row: playersDialogRows)
            {
                if(ZTSPacket.cmpString((String) row.getTag(), globalID))
                {
                    outRow = row;
                    break;
                }
            }
        }

        return outRow;
    }

    /**
     * Hides only the Skip and Kick buttons and leaves the rest of the row's button strip as it is.
     */
    public void hideButtonsRowSkipKick(ViewGroup viewGroup)
    {
        Button btSkip = (Button) viewGroup.findViewById(R.id.btSkip);
        Button btKick = (Button) viewGroup.findViewById(R.id.btKick);

        btSkip.setVisibility(View.GONE);
        btKick.setVisibility(View.GONE);
    }

    /**
     * Acts only when the strip is VISIBLE, so a strip that is already GONE or INVISIBLE is left
     * untouched. The collapse is animated through a delayed transition on the row.
     */
    public void hideButtonsRow(ViewGroup viewGroup)
    {
        LinearLayout llRowButtons = (LinearLayout) viewGroup.findViewById(R.id.llRowButtons);
        if(llRowButtons.getVisibility() == View.VISIBLE)
        {
            if(isEnableTransitions())
                TransitionManager.beginDelayedTransition(viewGroup);
            else if(isEnableTransitions())
                TransitionManager.beginDelayedTransition(viewGroup, new Slide(Gravity.RIGHT)); // Slide can use Gravity.START and END to ignore RTL
            llRowButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the strip is GONE; an INVISIBLE strip stays as it is.
     */
    public void showButtonsRow(ViewGroup viewGroup)
    {
        LinearLayout llRowButtons = (LinearLayout) viewGroup.findViewById(R.id.llRowButtons);
        if(llRowButtons.getVisibility() == View.GONE)
        {
            if(isEnableTransitions())
                TransitionManager.beginDelayedTransition(viewGroup);
            llRowButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true, so both show and hide always animate.
     */
    private boolean isEnableTransitions()
    {
        return true;
    }

    void hideAllButtonsRows(ActionListManager actionListManager)
    {
        if(playersDialogRows != null)
        {
            for (ViewGroup row: playersDialogRows)
            {
                hideButtonsRow(row);
            }
        }
    }

    /**
     * Runs on every update for every shown row, so each call replaces the row's listeners. The
     * Friends button reads the player name stored in its tag when clicked, so it uses the name
     * from the latest update.
     */
    public void setRowCallbacks(Player player, final ViewGroup row, TextView txName, final ActionListManager actionListManager)
    {
        final ActionListManager actionListManagerF = actionListManager;

        final Button btFriends = (Button) row.findViewById(R.id.btFriends);
        btFriends.setTag(player.name);
        btFriends.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FriendsManager.askAction(actionListManagerF.gameForm, (String) btFriends.getTag(), true);
            }
        });

        // hide the other rows' options and show this row's options
        txName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hiding every row first and then showing this one leaves only the tapped row's
                // strip open.
                hideAllButtonsRows(actionListManagerF);
                showButtonsRow(row);
            }
        });

        Button btSkip = (Button) row.findViewById(R.id.btSkip);
        btSkip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The skip runs only when no earlier skip or kick was pressed and GameManager
                // still allows it for the logged player. The flag is set even when the skip does
                // not run, so any press removes Skip and Kick from all rows.
                if(!mustNotSkipOrKickAnymore && GameManager.isEnableSkip(actionListManagerF.gameForm, actionListManagerF.gameForm.game.getLoggedPlayer()))
                {
                    actionListManagerF.gameForm.gameFormHud.nextTurnButtonPressHandler(null, false);
                }
                setMustNotSkipOrKickAnymore(actionListManager);
            }
        });

        Button btKick = (Button) row.findViewById(R.id.btKick);
        btKick.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Uses the same guard as Skip, but kicks the turn handler's current player rather
                // than the row's player.
                if(!mustNotSkipOrKickAnymore && GameManager.isEnableKick(actionListManagerF.gameForm, actionListManagerF.gameForm.game.getLoggedPlayer()))
                {
                    actionListManagerF.gameForm.game.turnHandler.kickCurrentPlayer();
                }
                setMustNotSkipOrKickAnymore(actionListManager);
            }
        });

        ImageView btClose = (ImageView) row.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideButtonsRow(row);
            }
        });
    }

    /**
     * An existing row is returned unchanged. A new row is inflated, tagged with the globalID so
     * findPlayerRow can find it later, and added to both the dialog and the list. The dialog must
     * already exist, which playerInfoDialogUpdate ensures by calling playerInfoDialogCreate first.
     */
    public ViewGroup createNewRowIfNeeded(Player player, ViewGroup row, final ActionListManager actionListManager)
    {
        // building new row if required
        if(row == null)
        {
            final ActionListManager actionListManagerF = actionListManager;

            row = (ViewGroup) actionListManagerF.gameForm.getLayoutInflater().inflate(R.layout.actions_player_list_item, null);
            row.setTag(player.globalID);
            playersDialog.llInject.addView(row);
            if(playersDialogRows == null)
                playersDialogRows = new ArrayList<>();
            playersDialogRows.add(row);
            // Skip and Kick visibility is checked only here, when the row is created; later
            // updates do not re-run this check for existing rows.
            showSkipButtonsIfNeeded(player, row, actionListManager);
        }
        return row;
    }

    /**
     * Each button is shown if GameManager allows that action for the logged player, and the strip
     * opens if at least one of them became visible.
     */
    public void showSkipButtonsIfNeeded(Player player, ViewGroup viewGroup, final ActionListManager actionListManager)
    {
        // automatically show the skip/kick buttons on the row of the player who is taking the turn
        if(actionListManager.gameForm.game.turnHandler.currentPlayer == player)
        {
            boolean mustShow = false;
            Button btSkip = (Button) viewGroup.findViewById(R.id.btSkip);
            Button btKick = (Button) viewGroup.findViewById(R.id.btKick);

            if(GameManager.isEnableSkip(actionListManager.gameForm, actionListManager.gameForm.game.getLoggedPlayer()))
            {
                btSkip.setVisibility(View.VISIBLE);
                mustShow = true;
            }

            if(GameManager.isEnableKick(actionListManager.gameForm, actionListManager.gameForm.game.getLoggedPlayer()))
            {
                btKick.setVisibility(View.VISIBLE);
                mustShow = true;
            }

            if(mustShow)
                showButtonsRow(viewGroup);
        }
    }

    /**
     * A row is kept for a human player who is still playing, and for the current player unless
     * that player is neutral. For example, a non-human, non-neutral player gets a row while it is
     * their turn, and the row is removed on the first update after the turn moves on.
     */
    public void playerInfoDialogUpdate(ArrayList<PlayerStatus> playerStatuses, final ActionListManager actionListManager)
    {
        playerInfoDialogCreate(actionListManager);
        for(Player player: actionListManager.gameForm.game.players)
        {
            ViewGroup row = findPlayerRow(player.globalID, actionListManager);
            if( // add or update row if required
                    (player.isHumanControlled() && player.isPlaying())
                    ||
                    ((actionListManager.gameForm.game.turnHandler.currentPlayer == player) && !player.isNeutral())) // also show the current player's turn, unless neutral
            {
                PlayerStatus playerStatus = getPlayerStatus(player.globalID, playerStatuses);
                row = createNewRowIfNeeded(player, row, actionListManager);

                // These labels are refreshed on every update, not only when the row is created.
                TextView txOnline = (TextView) row.findViewById(R.id.txOnline);
                TextView txName = (TextView) row.findViewById(R.id.txName);
                TextView txTask = (TextView) row.findViewById(R.id.txTask);
                txName.setText(player.name);
                getInfoOnline(txOnline, playerStatus);
                txTask.setText(getInfoDoing(player, actionListManager));
                setRowCallbacks(player, row, txName, actionListManager);
                // Logs at error level for every row added or refreshed.
                Log.e("ActionListManager", "Adding row childcount:" + player.name);
            }
            else if(row != null)
            {
                // The row is removed from both the layout and the list so that findPlayerRow stops
                // returning it.
                playersDialog.llInject.removeView(row);
                playersDialogRows.remove(row);
                Log.e("ActionListManager", "Removing row childcount:" + (String) row.getTag());
            }
        }
    }

    /**
     * Returns false when the dialog has not been created yet; the caller then has to go through
     * playerInfoDialogUpdate to build it.
     */
    public boolean playerDialogTryToShow(final ActionListManager actionListManager)
    {
        boolean inited = false;
        if(playersDialog != null)
        {
            actionListManager.gameForm.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    playersDialog.show();
                }});
            inited = true;
        }
        return inited;
    }

    /**
     * Does nothing if the dialog was never created; otherwise the hide is posted to the UI thread.
     */
    void  playerDialogHide(final ActionListManager actionListManager)
    {
        if(playersDialog != null)
        {
            actionListManager.gameForm.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    playersDialog.hide();
                }});
        }
    }

    /**
     * Only the first call hides Skip and Kick on the rows that exist at that moment; later calls
     * just set the flag again.
     */
    public void setMustNotSkipOrKickAnymore(ActionListManager actionListManager)
    {
        if(!mustNotSkipOrKickAnymore)
        {
            if (playersDialogRows != null)
            {
                for (ViewGroup row : playersDialogRows)
                    hideButtonsRowSkipKick(row);
            }
        }

        mustNotSkipOrKickAnymore = true;
    }
}
