/*
 * Shows one campaign sub-menu, in either missions or storylines mode. onCreate reads the mode from
 * the EXTRA_MODE argument, and onCreateView uses it to pick the layout. Map list buttons are wired
 * by CamapaignHandler, while the close and storyline buttons get handlers only when the layout
 * contains them. The storyline button opens CampaignSub in storylines mode.
 */
package com.tellevan.strategylibrary;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.menu.CamapaignHandler;

public class CampaignSubFragment extends Fragment {

	enum EMode {
		MISSIONS, STORYLINES
	}
	
	public static final int EXTRA_MODE_MISSIONS = 100;
	public static final int EXTRA_MODE_STORYLINES = 101;
	public static final String 
		ARG_ITEM_ID = "item_id",
		EXTRA_MODE = "modes";
			
	EMode mode = EMode.MISSIONS;
	
	public CampaignSubFragment() {	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null. Without the key the mode stays MISSIONS, and any value
        // other than EXTRA_MODE_MISSIONS selects STORYLINES, so both 101 and 5 give storylines.
        if (getArguments().containsKey(EXTRA_MODE)) {
			int setting = getArguments().getInt(EXTRA_MODE, EXTRA_MODE_MISSIONS);
			if (setting == EXTRA_MODE_MISSIONS) {
				mode = EMode.MISSIONS;
			} else {
				mode = EMode.STORYLINES;
			}
		}
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		int layout = R.layout.campaign_sub_menu;
		if (mode == EMode.STORYLINES) {
			layout = R.layout.campaign_sub_menu_storylines;
		}
		View rootView = inflater.inflate(layout, container, false);
        
        final FragmentActivity activity = getActivity();
		CamapaignHandler.initMapListButtons(rootView, activity);
        
        Typeface typeface = FileManager.typefaceCreate(activity.getAssets(), Defines.FONT_MENU);
        
        Button btn;
        
        btn = (Button)rootView.findViewById(R.id.btClose);
        // Each button is wired only if the inflated layout contains it, since the two layouts need
        // not hold the same buttons.
        if (btn != null) {
	        btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
        }
        
        btn = (Button)rootView.findViewById(R.id.btCampaignStoryContainer);
        if (btn != null) {
	        btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens CampaignSub with EXTRA_MODE set to the storylines value, which
					// onCreate maps to STORYLINES when that activity's fragment receives it as an
					// argument.
					Intent intent = new Intent(activity, CampaignSub.class);
					intent.putExtra(CampaignSubFragment.EXTRA_MODE, CampaignSubFragment.EXTRA_MODE_STORYLINES);
	                startActivity(intent);
				}
			});
	        btn.setTypeface(typeface);
        }
        
        // The black background is set in code, so it applies whichever of the two layouts was
        // inflated.
        rootView.setBackgroundColor(activity.getResources().getColor(android.R.color.black));
        
		return rootView;
	}
}
