package com.tellevan.strategylibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.map.MapIdent;

/**
 * An activity representing a list of PredefMaps. In single-pane mode the
 * activity presents a list of items, which when touched, lead to a
 * {@link GameSetupActivity} representing item details. In two-pane mode the
 * activity presents the list of items and item details side-by-side.
 * <p>
 * The list of items is a {@link PredefMapsFragment} and the item details
 * (if present) is a {@link GameSetupFragment}.
 * <p>
 * This activity also implements the required
 * {@link PredefMapsFragment.Callbacks} interface to listen for item selections.
 */
public class PredefMapsActivity extends FragmentActivityLocalized
        implements PredefMapsFragment.Callbacks {

    /**
     * Whether or not the activity is in two-pane mode, i.e. the detail
     * container is present in the layout.
     */
    private boolean mTwoPane;
    /**
     * Setup handed in through the "map_setup_to_use" extra. When it is set and random maps are
     * listed, a chosen map must suit its player list.
     */
    private GameForm.MapCreateParam pMapSetupToUse=null;
    PredefMapsFragment.EListType listType;
    int listID;
    /**
     * When true, onPause leaves the music playing. onResume resets it, so it only affects the next
     * pause.
     */
    boolean continueMusic=false;

    @Override
    protected void onPause() {
        super.onPause();

        if(!continueMusic) {
            MusicManager.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        continueMusic = false;
        MusicManager.start(this,0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ToolsForAndroid.onCreateMenuActivity(this);

        Bundle extras = getIntent().getExtras();

        // Without extras this stays null, and no map is checked against a setup.
        pMapSetupToUse=null;
        if(extras !=null)
        {
            PredefMapsFragment.EListType list_type = (PredefMapsFragment.EListType) extras.getSerializable("list_type");
            int list_x = extras.getInt("list_id");
            pMapSetupToUse = (GameForm.MapCreateParam)extras.getSerializable("map_setup_to_use");

            // The list fragment reads these static fields. Without extras they keep the values
            // from an earlier launch.
            PredefMapsFragment.listType = list_type;
            PredefMapsFragment.listID = list_x;

            PredefMapsFragment.mapFilter = extras.getString("map_filter_to_use");
        }

        // Copied after the extras are applied, so both detail paths pass on the list context the
        // fragment is showing.
        listType = PredefMapsFragment.listType;
        listID = PredefMapsFragment.listID;


        setContentView(R.layout.activity_predef_maps_list);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(android.R.color.black));

        if (findViewById(R.id.predef_maps_detail_container) != null) {
            // The detail container view is present only in some layouts.
            // If this view is present, then the activity should be in
            // two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((PredefMapsFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.predef_maps_list))
                    .setActivateOnItemClick(true);
        }
    }

    /**
     * Callback method from {@link PredefMapsFragment.Callbacks} indicating that
     * the given map was selected.
     */
    @Override
    public void onItemSelected(MapIdent parameterPassMapIdent, WorldMap.Tile[][] tileTerrain) {

        boolean setupIsOK=true;

        // Only random-map listings with a setup are checked. Every other selection opens directly.
        if(PredefMapsFragment.isRandomMapListing() && pMapSetupToUse !=null){


            // The player count must fit the map's rule: 2P needs exactly 2 players, 4P exactly 4,
            // and MAX_4P allows at most 4.
            if(  parameterPassMapIdent.hasSpec(MapIdent.EMapSpecs.MAP_RULE_2P ) && pMapSetupToUse.players.length !=2  )//2p
                setupIsOK=false;
            if(  parameterPassMapIdent.hasSpec(MapIdent.EMapSpecs.MAP_RULE_4P ) && pMapSetupToUse.players.length !=4  )//4p
                setupIsOK=false;
            if(  parameterPassMapIdent.hasSpec(MapIdent.EMapSpecs.MAP_RULE_MAX_4P ) && pMapSetupToUse.players.length > 4  )//max 4 players
                setupIsOK=false;

            // A map that names starter players is always rejected here, whatever the player count.
            if(parameterPassMapIdent.starterPlayer!=null && parameterPassMapIdent.starterPlayer.length>0)
                setupIsOK=false;

        }

        if(!setupIsOK){
            final VisualPack.ArtDialog warningDialog = VisualPack.ArtDialog.makeArtDialog(this);
            warningDialog.txtTitle.setText(R.string.ZTS_Warning);
            warningDialog.txtMsg.setText(R.string.predef_maps_can_not_use_map_for_recreate);
            warningDialog.btCancel.setVisibility(View.GONE);
            warningDialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    warningDialog.cancel();
                }
            });
            warningDialog.show();

            if (mTwoPane) {
                // clear the detail pane
                Fragment detailFragment = getSupportFragmentManager()
                        .findFragmentById(R.id.predef_maps_detail_container);
                // Nothing to remove if no detail was shown yet.
                if (detailFragment != null) {
                    getSupportFragmentManager().beginTransaction()
                            .remove(detailFragment)
                            .commit();
                }

            }

        } else {
            // Static hand-off, set before the detail fragment or activity is created so it can
            // read them when it starts.
            GameSetupFragment.tileTerrain=tileTerrain;
            GameSetupFragment.parameterPassMapIdent=parameterPassMapIdent;
            GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(
                    false, PredefMapsFragment.isMarketMapListing(),null,0);
            // Assigned after construction; the constructor itself receives null here.
            GameSetupFragment.paramPass.mapSetupToUse=pMapSetupToUse;

            if (mTwoPane) {
                // In two-pane mode, show the detail view in this activity by
                // adding or replacing the detail fragment using a
                // fragment transaction.
                Bundle arguments = new Bundle();
                // Same keys and values as the single-pane intent below, so both detail paths
                // receive identical data.
                arguments.putString("map_name", parameterPassMapIdent.fileName);
                arguments.putInt("map_s_col", parameterPassMapIdent.sizeColumns);
                arguments.putInt("map_s_row", parameterPassMapIdent.sizeRows);
                arguments.putSerializable("list_type", listType);
                arguments.putInt("list_id", listID);
                GameSetupFragment fragment = new GameSetupFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.predef_maps_detail_container, fragment)
                        .commit();

            } else {
                // In single-pane mode, simply start the detail activity
                // for the selected map.
                Intent intent = new Intent(this, GameSetupActivity.class);
                intent.putExtra("map_name", parameterPassMapIdent.fileName);
                intent.putExtra("map_s_col", parameterPassMapIdent.sizeColumns);
                intent.putExtra("map_s_row", parameterPassMapIdent.sizeRows);
                intent.putExtra("list_type", listType);
                intent.putExtra("list_id", listID);
                // If a GameSetupActivity is already in the task, activities above it are cleared
                // instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);


            }

        }
    }
}
