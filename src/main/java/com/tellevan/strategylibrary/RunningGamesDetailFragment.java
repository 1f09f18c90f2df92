/*
 * Detail pane for one saved game. It reads the game ID from its arguments and offers a launch
 * button that starts the saved game.
 */
package com.tellevan.strategylibrary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class RunningGamesDetailFragment extends Fragment {
    String gameID = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must not be null here. If the ld_game key is absent, gameID stays null.
        if (getArguments().containsKey("ld_game")) {
            gameID = getArguments().getString("ld_game");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_running_games_detail, container, false);
        view.setBackgroundColor(getResources().getColor(android.R.color.black));
        Button btLaunch = (Button) view.findViewById(R.id.btLaunch);
        btLaunch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Load game from save and push it in
                if(GameSetupFragment.launchLocalSavedGame(getActivity(), gameID, false)) {
                    // The host activity is finished only when the launch reports success.
                    getActivity().finish();
                }
            }
        });
        return view;
    }
}
