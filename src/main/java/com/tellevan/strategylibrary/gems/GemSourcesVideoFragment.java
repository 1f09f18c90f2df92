/*
 * Builds a screen of donate buttons in a menu font, and keeps a record of when each video provider
 * last started a video, which is used to space videos apart. The record maps a provider name to a
 * millisecond timestamp and is stored in preferences as zipped JSON. Each check or update reloads
 * it through getVideoTimerHash, and videoSuccessfulStartTimer writes it back through
 * saveVideoTimerHash. A provider may show a video again once its wait has passed since the stored
 * timestamp: 1 second for admins, 2 hours for other users.
 */
package com.tellevan.strategylibrary.gems;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.files.FileManager;

import java.util.HashMap;

/**
 * Video providers
 */
public class GemSourcesVideoFragment extends Fragment
{

    public GemSourcesVideoFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View viewGroup = inflater.inflate(R.layout.gemsources_video,
                container, false);

        final Button btDonate = (Button) viewGroup.findViewById(R.id.btDonate);
        btDonate.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ZTSPacket.showWebUrl(getActivity(), Defines.URL_DONATELINK);
            }
        });
        final Button btDonateEmail = (Button) viewGroup.findViewById(R.id.btDonateEmail);
        btDonateEmail.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only globalId decides the branch: a null ID means no player is logged in, and
                // the user gets an information dialog instead.
                String globalId = AccountFragment.getLoggedPlayerGlobalID(getActivity());
                String playerName = AccountFragment.getLoggedPlayerName(getActivity());
                if (globalId == null)
                    msgNotLogged();
            }
        });
        final Button btDonateGift = (Button) viewGroup.findViewById(R.id.btDonateGift);
        btDonateGift.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        if (true)
        {
            // One typeface loaded from the assets is applied to all three buttons, so they match
            // the menu font.
            Typeface typeface = FileManager.typefaceCreate(getActivity().getAssets(), Defines.FONT_MENU);
            Button buttons[] = new Button[]{btDonate, btDonateEmail, btDonateGift};
            for (Button aButton : buttons)
                aButton.setTypeface(typeface);
        }

        return viewGroup;
    }

    /**
     * Shows an information dialog with only an OK button, which closes it; the text tells the user
     * that no account is logged in.
     */
    public void msgNotLogged()
    {
        final ArtDialog dialog = ArtDialog.makeArtDialog(getActivity());
        dialog.txtTitle.setText(R.string.ZTS_Information);
        dialog.txtMsg.setText(R.string.account_logged_none);
        dialog.btCancel.setVisibility(View.GONE);
        dialog.btOK.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.cancel();
            }
        });
        dialog.show();


    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // video : do a simple timer recorder per provider
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    static HashMap<String, Long> videoTimerHash;
    /**
     * Wrapper that gives Gson a concrete class to read and write, so the map is stored as a field
     * named videoTimerHash inside the JSON object.
     */
    static class VideoTimerHash
    {
        HashMap<String, Long> videoTimerHash = new HashMap();
    }
    /**
     * Returns a new wrapper on each call: an empty map when preferences hold no stored JSON,
     * otherwise the map parsed from the unzipped JSON. Changes a caller makes last only if they
     * are passed to saveVideoTimerHash.
     */
    static VideoTimerHash getVideoTimerHash()
    {
        VideoTimerHash videoTimerHash = new VideoTimerHash();
        if (GemSourcesVideoFragment.videoTimerHash == null)
        {
            String json = Prefs.get(SettingsFragment.PREF_KEY_GEMSOURCE_VIDEO_TS, null);
            if (json != null)
                videoTimerHash = new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(json), VideoTimerHash.class);
        }
        return videoTimerHash;
    }
    static void saveVideoTimerHash(VideoTimerHash orig)
    {
        String json = new Gson().toJson(orig);
        json = ZTSPacket.Serializing.getStringZipped(json);
        // If zipping returns null, nothing is written and the record already in preferences stays
        // as it was.
        if (json == null)
            return;
        Prefs.setString(ZTSApplication.getContext() , SettingsFragment.PREF_KEY_GEMSOURCE_VIDEO_TS, json);
    }

    // admins wait only 1 second, users wait 2 hours between videos of a provider
    public static boolean getIfVideoProviderCanProvideVideo(String videoProviderName)
    {
        final int SECONDS_TO_WAIT_AFTER_ADMIN = 1;
        final int SECONDS_TO_WAIT_AFTER_USER = 60 * 60 * 2;
        int secondsToWait = AccountFragment.isUserAdmin() ? SECONDS_TO_WAIT_AFTER_ADMIN : SECONDS_TO_WAIT_AFTER_USER;
        VideoTimerHash videoTimerHash = getVideoTimerHash();
        // True when the provider has no entry, a zero entry, or a timestamp plus the wait that
        // lies in the past. Example: a user waits 7200 s, which is 7,200,000 ms and fits in the
        // int product; with a stored start T, the provider is free once the clock passes T +
        // 7,200,000.
        return (!videoTimerHash.videoTimerHash.containsKey(videoProviderName)
                || videoTimerHash.videoTimerHash.get(videoProviderName) == 0
                || videoTimerHash.videoTimerHash.get(videoProviderName) + secondsToWait * 1000 < System.currentTimeMillis()
        );
    }


    public static void videoSuccessfulStartTimer(String videoProviderName)
    {
        VideoTimerHash videoTimerHash = getVideoTimerHash();
        // Stamps the provider with the current time and overwrites any earlier entry, so the wait
        // restarts from this successful start.
        videoTimerHash.videoTimerHash.put(videoProviderName, System.currentTimeMillis());
        saveVideoTimerHash(videoTimerHash);
    }

}
