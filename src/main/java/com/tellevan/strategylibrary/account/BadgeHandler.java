/*
 * Fetches the logged player's badge statistics from the server over HTTP and shows them in
 * dialogs. getBadgeInfoInBackground builds the query from the app prefix, the logged player's
 * global id and an optional details flag, then on an OK result parses the unpacked payload into
 * ResponsePackPlayerStats with Gson and hands it to an OnBadgeInfoArrivedListener. Every other
 * outcome goes to the listener's failure method. showBadgeInfoDialog opens an intro dialog whose
 * neutral button runs that request with details and then opens a second dialog showing either the
 * result or an error message.
 */
package com.tellevan.strategylibrary.account;

import android.app.Activity;
import android.view.View;

import com.google.gson.Gson;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;

/**********************************************************************************************************************
 * Queries the player's badge info from the online server and shows it in dialogs.
 */

public class BadgeHandler
{
  /*******************************************************************************************************************
   * Call the given function after the badge info has been arrives from the server (or failed to arrive).
   */

  public static void getBadgeInfoInBackground(final OnBadgeInfoArrivedListener listener, boolean withDetails)
  {
    // The details parameter is added only on request; otherwise the URL ends at the user
    // parameter.
    String detailsParam = "";
    if (withDetails)
    {
      detailsParam = "&details=Y";
    }
    // The request object is built together with its completion listener and started by the execute
    // call chained at its end.
    new ZTSHttp.httpGet(Defines.URL_GET_PLAYER_FILTER_RANK + "?project=" + Defines.APP_PREFIX +  "&user=" + AccountDataHandler.getLoggedPlayerGlobalID() + detailsParam, new ZTSHttp.OnHttpFinishedListener()
    {
      @Override
      public void OnHttpFinished(ZTSHttp.ResponsePack responsePack)
      {
        // On a technical error the raw response pack goes to the listener so the caller can
        // inspect it.
        if (responsePack.hasTechnicalError())
        {
          listener.onBadgeInfoFail(responsePack);
        }
        else
        {
          // Any result other than OK reports failure with null, so onBadgeInfoFail must accept a
          // null argument.
          if (ZTSPacket.cmpString(responsePack.result, "OK"))
          {
            // The packet library helper turns resultData into the JSON string that Gson parses
            // next.
            String strResult = ZTSPacket.fileGetStringFromB64zip(responsePack.resultData);
            // Gson fills fields by name by default, so the field names of ResponsePackPlayerStats
            // must match the keys in the server's JSON.
            ResponsePackPlayerStats responsePackInternal  = new Gson().fromJson(strResult, ResponsePackPlayerStats.class);

            listener.onBadgeInfoArrived(responsePackInternal);
          }
          else
          {
            listener.onBadgeInfoFail(null);
          }
        }
      }
    }).execute("");
  }

  /*******************************************************************************************************************
   * Shows badge info dialog.
   */

  public static void showBadgeInfoDialog(final Activity activity)
  {
    //! Get details button clicked ---------------------------------------------------------------

    View.OnClickListener listenerDetails = new View.OnClickListener()
    {
      // Each click sends a new request that asks for details, set by the true argument passed
      // after the listener.
      public void onClick(View v)
      {
        BadgeHandler.getBadgeInfoInBackground(new BadgeHandler.OnBadgeInfoArrivedListener()
        {
          @Override
          public void onBadgeInfoArrived(ResponsePackPlayerStats responsePack)
          {
            // The activity may have closed while the request was pending, so no dialog is built
            // for a finishing activity.
            if (activity.isFinishing())
            {
              return;
            }
            // The header holds the formatted analyzed value, and each lost game adds one line of
            // name and skip count, so a list of two items gives two lines after the header.
            String strMsg = Tools.stringFormat(Lang.getString(R.string.badge_detailed_info2), responsePack.analyzedValue);
            for (BadgeHandler.BadgeLossGameListItem badgeLossGameListItem : responsePack.badgeLossGamesList)
            {
              strMsg += "- " + badgeLossGameListItem.gameName + " : " + badgeLossGameListItem.skips + "\n";
            }

            // The result dialog hides cancel, leaving OK as its button, and OK only closes it.
            final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
            artDialog.txtTitle.setText(R.string.ZTS_Information);
            artDialog.txtMsg.setText(strMsg);
            artDialog.btCancel.setVisibility(View.GONE);
            artDialog.btOK.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {
                artDialog.cancel();
              }
            });
            artDialog.show();
          }

          @Override
          public void onBadgeInfoFail(ZTSHttp.ResponsePack responsePack)
          {
            // The failure dialog uses the same layout with a fixed message, and it is shown only
            // while the activity is still running.
            if (!activity.isFinishing())
            {
              final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
              artDialog.txtTitle.setText(R.string.ZTS_Information);
              artDialog.txtMsg.setText(R.string.badge_can_not_query);
              artDialog.btCancel.setVisibility(View.GONE);
              artDialog.btOK.setOnClickListener(new View.OnClickListener()
              {
                @Override
                public void onClick(View v)
                {
                  artDialog.cancel();
                }
              });
              artDialog.show();
            }
          }
        }, true);
      }
    };

    //! -------------------------------------------------------------------------------------------
    //! - BUILD DIALOG -----------------------------------------------------------------------------
    //! -------------------------------------------------------------------------------------------

    final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity, R.layout.dialog_dialog_badges);
    // The intro dialog uses the badge layout; the neutral button is made visible and wired to the
    // details request, while cancel is hidden.
    artDialog.txtTitle.setText(R.string.ZTS_Information);
    artDialog.txtMsg.setText(R.string.dialog_badge_intro);
    artDialog.btCancel.setVisibility(View.GONE);
    artDialog.btNeutral.setVisibility(View.VISIBLE);
    artDialog.btNeutral.setText(R.string.badge_button_get_details);
    artDialog.btNeutral.setOnClickListener(listenerDetails);
    artDialog.btOK.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        artDialog.cancel();
      }
    });
    artDialog.show();
  }

  /*******************************************************************************************************************
   * Interface to get badge info and handle data when it arrives.
   */

  public interface OnBadgeInfoArrivedListener
  {
    public void onBadgeInfoArrived(BadgeHandler.ResponsePackPlayerStats responsePack);
    /**
     * responsePack is the raw HTTP pack on a technical error and null when the server answered
     * with a result other than OK.
     */
    public void onBadgeInfoFail(ZTSHttp.ResponsePack responsePack);
  }

  //-----------------------------------------------------------------------------------------------
  //-- RESPONSE PACK PLAYER GAME COUNTERS -------------------------------------------------
  //-----------------------------------------------------------------------------------------------

  class BadgeLossGameListItem
  {
    /**
     * Gson fills these from each element of the list; in this class only gameName and skips reach
     * the details dialog.
     */
    public String gameName;
    public String mapName;
    public String skips;
    public String createTs;
    public String lastTs;
  }

  /**
   * Gson fills this as the top-level object; analyzedValue fills the message header and
   * badgeLossGamesList supplies one line per game.
   */
  public class ResponsePackPlayerStats
  {
    public String analyzedValue;
    public String allgames;
    public String skips;
    public ArrayList<BadgeLossGameListItem> badgeLossGamesList;
  }
}
