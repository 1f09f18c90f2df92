package com.tellevan.strategylibrary;

import android.content.Intent;
import android.os.Bundle;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

/**
 * An activity representing a list of Games. On handsets, selecting an item
 * starts a {@link GameSetupActivity}; in two-pane mode the item details are
 * shown in a {@link GameSetupFragment}.
 * <p/>
 * The list of items is a {@link NetworkGamesFragment}.
 * <p/>
 * This activity also implements the required
 * {@link NetworkGamesFragment.Callbacks} interface
 * to listen for item selections.
 */
public class NetworkGamesActivity extends FragmentActivityLocalized implements NetworkGamesFragment.Callbacks {

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;
    /**
     * Local copy of the list type that onCreate takes from the static field on
     * NetworkGamesFragment.
     */
    PredefMapsFragment.EListType listType;
    boolean continueMusic = false;

    @Override
    protected void onPause() {
        super.onPause();
        // Music keeps playing only when continueMusic was set before this pause.
        if (!continueMusic) MusicManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared on every resume, so it covers only the next pause.
        continueMusic = false;
        MusicManager.start(this, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToolsForAndroid.onCreateMenuActivity(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The list type goes into a static field that the list fragment reads. Without extras,
            // the value from an earlier launch is kept.
            NetworkGamesFragment.listType = (PredefMapsFragment.EListType) extras.getSerializable("list_type");

        }
        listType = NetworkGamesFragment.listType;
        setContentView(R.layout.activity_network_games_list);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(android.R.color.black));

        if (findViewById(R.id.network_games_detail_container) != null) {
            // The detail container view will be present only in the
            // large-screen layouts. If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((NetworkGamesFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.network_games_list))
                    .setActivateOnItemClick(true);
        }

    }


    /**
     * Callback method from {@link NetworkGamesFragment.Callbacks}
     * indicating that the given item was selected.
     */
    @Override
    public void onItemSelected(NetworkGamesFragment.ArrayItem fItem, WorldMap.Tile[][] tileTerrain) {
        // GameSetupFragment takes its inputs from static fields. They must be set before the
        // fragment is created or the activity started. An item that is neither a template nor a
        // game does nothing.
        if (fItem.isTemplate) {

            MapIdent mIdent = Maps.getMap(fItem.templatePack.mapName);
            GameSetupFragment.tileTerrain = tileTerrain;
            GameSetupFragment.parameterPassMapIdent = mIdent;
            // A fresh ParamPass each time, so settings from an earlier selection don't carry over.
            GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(false, false, null, 0);
            GameSetupFragment.paramPass.fromTemplate = fItem.templatePack;

            if (mTwoPane) {
                // In two-pane mode, show the detail view in this activity by
                // adding or replacing the detail fragment using a
                // fragment transaction.
                Bundle arguments = new Bundle();
                // The same keys are used in the bundle and the intent extras. Templates always
                // open with the MAPS list type.
                arguments.putString("map_name", mIdent.fileName);
                arguments.putInt("map_s_col", mIdent.sizeColumns);
                arguments.putInt("map_s_row", mIdent.sizeRows);
                arguments.putSerializable("list_type", PredefMapsFragment.EListType.MAPS);
                GameSetupFragment fragment = new GameSetupFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.network_games_detail_container, fragment)
                        .commit();

            } else {
                // In single-pane mode, simply start the detail activity
                // for the selected item.
                Intent detailIntent = new Intent(this, GameSetupActivity.class);
                detailIntent.putExtra("map_name", mIdent.fileName);
                detailIntent.putExtra("map_s_col", mIdent.sizeColumns);
                detailIntent.putExtra("map_s_row", mIdent.sizeRows);
                detailIntent.putExtra("list_type", PredefMapsFragment.EListType.MAPS);
                // CLEAR_TOP reuses an existing GameSetupActivity below this one instead of
                // stacking another.
                detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(detailIntent);
            }

        } else if (fItem.game != null) {
            // Clears a map left by an earlier template selection, so the detail view shows the
            // game and not that map.
            GameSetupFragment.parameterPassMapIdent = null;
            GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(false, false, null, 0);
            GameSetupFragment.tileTerrain = tileTerrain;
            GameSetupFragment.gameToShow = fItem.game;
            GameSetupFragment.gameToShowVersion = fItem.downloadedGameVersion;
            GameSetupFragment.gameToShowWaitMinutesInfo = fItem.waitForNextTurnInMinutes;
            PredefMapsFragment.EListType newListType = listType;
            if (listType == PredefMapsFragment.EListType.ADMIN_NETWORK_LONG_WAITING || listType == PredefMapsFragment.EListType.ADMIN_NETWORK_RUNNING) {//we do change admin types for normal ones
                //so we can treat it as normal non-administrated games
                newListType = PredefMapsFragment.EListType.NETWORK_OWN;
            }
            if (mTwoPane) {
                // In two-pane mode, show the detail view in this activity by
                // adding or replacing the detail fragment using a
                // fragment transaction.
                Bundle arguments = new Bundle();
                // Name and size come from the game's own world map rather than the map registry.
                arguments.putString("map_name", fItem.game.mWorldMap.mapName);
                arguments.putInt("map_s_col", fItem.game.mWorldMap.mapSizeColumns);
                arguments.putInt("map_s_row", fItem.game.mWorldMap.mapSizeRows);
                arguments.putSerializable("list_type", newListType);
                GameSetupFragment fragment = new GameSetupFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.network_games_detail_container, fragment)
                        .commit();

            } else {
                // In single-pane mode, simply start the detail activity
                // for the selected item.
                Intent detailIntent = new Intent(this, GameSetupActivity.class);
                detailIntent.putExtra("map_name", fItem.game.mWorldMap.mapName);
                detailIntent.putExtra("map_s_col", fItem.game.mWorldMap.mapSizeColumns);
                detailIntent.putExtra("map_s_row", fItem.game.mWorldMap.mapSizeRows);
                detailIntent.putExtra("list_type", newListType);
                detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(detailIntent);
            }
        }
    }
}
