/*
 * Shows a list of objectives as text rows inside an objectives panel and can wrap that panel in a
 * dialog. displayObjectivesDialog inflates the panel layout and fills it through
 * displayObjectives, or through displayAsObjective with a placeholder when there are no triggers.
 * Both of those make the panel visible and add each row through addObjectiveText, which puts a
 * check-mark or bullet prefix on the line. Rows are appended to the panel and never cleared, so
 * each call should start from a freshly inflated view.
 */
package com.tellevan.strategylibrary.gui.documents;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;

import java.util.ArrayList;

public class ObjectivesManager {
	
	
	
	/**
	 * A trigger that is not on counts as completed, so it is drawn with a check mark; triggers
	 * that are on get a bullet. The order of rows follows the order of the list.
	 */
	public static void displayObjectives(Activity activityContext, View v, ArrayList<TriggerManager.Trigger> ret){
		LinearLayout llObjective = (LinearLayout) v.findViewById(R.id.llObjective);
		LinearLayout llObjectiveItems = (LinearLayout) v.findViewById(R.id.llObjectiveItems);
		
		// For an empty list the panel's visibility is left unchanged and nothing is added.
		if (ret.size()>0){
			llObjective.setVisibility(View.VISIBLE);
			for (TriggerManager.Trigger tr : ret){
				addObjectiveText(llObjectiveItems, tr.description, !tr.isOn(), activityContext);
			}
		}
	}
	
	public static void displayAsObjective(Activity activityContext, View v, String content){
		LinearLayout llObjective = (LinearLayout) v.findViewById(R.id.llObjective);
		LinearLayout llObjectiveItems = (LinearLayout) v.findViewById(R.id.llObjectiveItems);
		llObjective.setVisibility(View.VISIBLE);
		addObjectiveText(llObjectiveItems, content, false, activityContext);
	}
	/**
	 * Builds one TextView per call and appends it as the last child, so rows appear in call order.
	 * Only completed rows get a colour change; other rows keep the default text colour.
	 */
	public static void addObjectiveText(LinearLayout llObjectiveItems, String objectiveText, boolean completed, Activity activityContext){
		TextView txt = new TextView(activityContext);
		if (completed){
			txt.setTextColor(-15362241);
			objectiveText = "\u2714 "+objectiveText;
		}else
			objectiveText = "\u25cf "+objectiveText;
		txt.setText(objectiveText);
		llObjectiveItems.addView(txt);
	}
	
	/**
	 * Every call inflates a new view, so rows from earlier dialogs never pile up. The layout must
	 * contain llObjective and llObjectiveItems, or the lookups in the helpers return null.
	 */
	public static void displayObjectivesDialog(Activity activityContext, ArrayList<TriggerManager.Trigger> ret){
		View v = activityContext.getLayoutInflater().inflate(R.layout.include_objectives, null, false);
		if (ret.size() == 0){
			displayAsObjective(activityContext, v, Lang.getString(R.string.dialog_objectives_no_objectives));
		}else
			displayObjectives(activityContext, v, ret);
		VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activityContext);
		dialog.llInject.addView(v);
		dialog.txtTitle.setText(R.string.dialog_objectives);
		// Clears the message text so the only body content is the injected objectives view.
		dialog.txtMsg.setText(null);
		dialog.btCancel.setVisibility(View.GONE);
		dialog.btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK just closes the dialog; with Cancel hidden it is the only button.
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	
}
