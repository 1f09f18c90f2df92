/*
 * Edits the map's trigger list inside a dialog fragment: a list of triggers, the conditions or
 * effects of the checked trigger, and a detail panel whose inputs write straight into the selected
 * condition or effect. The checked positions of the two ListViews are the only record of
 * selection, so nearly every getter and mutation resolves the current objects through
 * getSelectedTrigger and getSelectedCondOrEffect. Refreshes cascade from refreshTriggers to
 * refreshConditionList to refreshPanel, and each one rebuilds its list from the model held in
 * game.modifiedMapIdent.triggers. To pick a map cell, the fragment stores a pending query in
 * static fields and finishes its activity. When the view is built again, onCreateView finds the
 * same condition by identity and writes the chosen coordinates into it.
 */
package com.tellevan.strategylibrary.map.triggers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.BuildableListFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.GameSetupFragment;
import com.tellevan.strategylibrary.MapEditActivity;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.UiDialogs;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.WaypointModeHandler;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ZTS.ZTSMultiToggleButton;
import com.tellevan.strategylibrary.files.LoadItems;
import com.tellevan.strategylibrary.map.triggers.TriggerManager.ConditionOrEffect;
import com.tellevan.strategylibrary.map.triggers.TriggerManager.ConditionOrEffect.ECondEffSpec;
import com.tellevan.strategylibrary.map.triggers.TriggerManager.ESpecParams;
import com.tellevan.strategylibrary.map.triggers.TriggerManager.Trigger;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Trigger editor UI for map scripting.
 * <p>
 * The fragment is split into two main application layers:
 * 1) Trigger/condition list management and mutation helpers (get/add/move/delete/select, panel refresh).
 * 2) Dialog/UI orchestration (inject controls, show specs/types selectors, dynamic field visibility, collapse behavior).
 */
public class MapEditTriggersFragment extends DialogFragment {
    /**
     * Duration in milliseconds of the height animation in animatePanelHeight.
     */
    private static final long ANIMATION_DURATION_MS = 220L;
    /**
     * Expanded and collapsed heights in dp for animatePanelHeight; they are multiplied by the
     * display density, so at density 2 they become 320 and 4 pixels.
     */
    private static final float EXPANDED_HEIGHT_DP = 160f;
    private static final float COLLAPSED_HEIGHT_DP = 2f;
    //keys for prefs, form
    public static final String ARG_ITEM_ID = "item_id";
    public static final String PREF_KEY_ACC_NAME = "acc_name";
    public static final String PREF_KEY_ACC_ID = "acc_id";

    /**
     * State keys of this button are race ids as strings, plus "-101" for no race; the button and
     * its container llbtRaceFilter are shown only in multi-race games.
     */
    ZTSMultiToggleButton btRaceFilter;
    View llbtRaceFilter;
    View rootView;
    /**
     * showDataPanel shows these two containers one at a time: the trigger and condition lists, or
     * the detail editor for one condition or effect.
     */
    View llLists,llData;
    CheckBox cbInvert;
    ListView lvTriggers;
    Button btCloseData;
    ListView lvCondEffects;
    Spinner spType;
    Button btObjXY, btObj2XY, btAreaXY, btAreaXY1, btSpecs;
    EditText edMessage, edPlayer1, edPlayer2, edNr1, edNr2, edTrigger;
    /**
     * game and mf are both taken from MapEditActivity.getMf() in onCreateView, and
     * game.modifiedMapIdent.triggers is the list that every mutation here edits in place.
     */
    Game game;
    GameForm mf;
    Button btSave;
    Button spObjType;
    Button spObjTypeMore;
    ArrayList<Integer> objTypesResult;

    /**
     * Stays false while onCreateView wires and fills the widgets, so list and spinner listeners
     * that fire during setup do not act on the model; it is set true as the last step before the
     * view is returned.
     */
    boolean componentsAreInitialized = false;
    /**
     * The key listener edMessage had before it was first made read-only; setEditTextReadOnly keeps
     * it so editing can be restored later.
     */
    KeyListener originalEdMessageKeyListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar. Because the dialog is not cancelable, back presses and outside touches do
        // not dismiss it; leaving goes through btClose, which finishes the activity.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

    // ==========================
    // Trigger list / navigation / mutation API
    // ==========================
    //refresh trigger list
    public void refreshTriggers() {
        //ensure local scope triggers
        if (game.modifiedMapIdent.triggers == null) game.modifiedMapIdent.triggers = new ArrayList<Trigger>();
        // Each row reads "id:name", with a "MISSING:" prefix when the trigger lacks a mandatory
        // condition or effect value, for example "MISSING:3:Intro".
        List<String> items = new ArrayList<String>();
        if (game.modifiedMapIdent.triggers != null) {
            for(Trigger tr: game.modifiedMapIdent.triggers) {
                items.add((tr.isAllCondOrEffMandatoryGiven(game.mWorldMap)?"":"MISSING:")+tr.getId()+":"+tr.getName());

            }
        }

        // Setting a new adapter clears the ListView's checked state, so callers that need to keep
        // a selection check the row again afterwards, as moveTriggerUp, moveTriggerDn and
        // editTriggerDatasheet do.
        ArrayAdapter<String> list = new ArrayAdapter<String>(MapEditTriggersFragment.this.getActivity(),
                android.R.layout.simple_list_item_single_choice,
                android.R.id.text1,
                items);
        lvTriggers.setAdapter(list);
        // Cascades to the condition list and the detail panel, so they match the new and usually
        // cleared trigger selection.
        refreshConditionList();

    }
    //refresh conditions list of a trigger
    public void refreshConditionList() {
        Trigger selTrig = getSelectedTrigger();
        ArrayList<String> items = new ArrayList<String>();
        if (selTrig != null) {
            for(ConditionOrEffect ce: selTrig.getConditionsOrEffects()) {
                // Row format mirrors the trigger list: "id:summary", with a "MISSING:" prefix when
                // the element lacks a mandatory value for the current world map.
                items.add((ce.isAllMandatoryGiven(game.mWorldMap)?"":"MISSING:")+String.valueOf(ce.getId())+":"+ce.getSummary(game));
            }
            ArrayAdapter<String> list = new ArrayAdapter<String>(MapEditTriggersFragment.this.getActivity(),
                    android.R.layout.simple_list_item_single_choice,
                    android.R.id.text1,
                    items);

            lvCondEffects.setAdapter(list);
            refreshPanel();
        } else {
            // With no trigger checked, the list is emptied, which lets the coeEmptyView set in
            // onCreateView appear, and the panel hides all inputs.
            lvCondEffects.setAdapter(null);
            refreshPanel();
        }
    }
    //return selected listelement or null
    public Trigger getSelectedTrigger() {
        // The adapter rows were built in the same order as the trigger list, so the checked
        // position is also the list index; -1 means nothing is checked.
        int pos = lvTriggers.getCheckedItemPosition();
        if (pos > -1&&game.modifiedMapIdent.triggers != null) {
            int i = 0;
            for(Trigger tr: game.modifiedMapIdent.triggers) {
                if (i == pos) return tr;
                i++;
            }
        }
        return null;
    }

    private void showDataPanel(boolean show) {
        // Does nothing if either container is absent from the inflated layout.
        if (llData == null || llLists == null) return;
        if (show) {
            llLists.setVisibility(View.GONE);
            llData.setVisibility(View.VISIBLE);
        } else {
            llLists.setVisibility(View.VISIBLE);
            llData.setVisibility(View.GONE);
        }
    }

    /**
     * Animate the height of the provided view between an expanded and a very small collapsed height.
     * Uses ValueAnimator to update layout params so the change is smooth.
     */
    @SuppressWarnings("unused")
    private void animatePanelHeight(final View panel, boolean expand) {
        if (panel == null) return;
        // Clear ongoing animations on this target to avoid residual layout params
        panel.clearAnimation();

        // startPx is computed, but the animation actually starts from the panel's current layout
        // height, so a panel interrupted halfway continues from where it is.
        float startDp = expand ? COLLAPSED_HEIGHT_DP : EXPANDED_HEIGHT_DP;
        float endDp = expand ? EXPANDED_HEIGHT_DP : COLLAPSED_HEIGHT_DP;
        float density = getResources().getDisplayMetrics().density;
        @SuppressWarnings("unused")
        final int startPx = Math.round(startDp * density);
        final int endPx = Math.round(endDp * density);

        int initialHeight = panel.getLayoutParams().height;
        // If the view already has the desired size, do nothing
        if (initialHeight == endPx) return;

        // Example at density 2, expanding: the height animates from the current value, say 4, to
        // 320 pixels over 220 ms with ease-in and ease-out.
        ValueAnimator animator = ValueAnimator.ofInt(initialHeight, endPx);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the interpolated height into the view's own layout params and
                // requests a new layout pass.
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams lp = panel.getLayoutParams();
                lp.height = val;
                panel.setLayoutParams(lp);
                panel.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Ensure final layout params are applied
                ViewGroup.LayoutParams lp = panel.getLayoutParams();
                // Reapplies the exact end height once the animation finishes, so the last frame's
                // interpolated value cannot leave the panel slightly off.
                lp.height = endPx;
                panel.setLayoutParams(lp);
                panel.requestLayout();
            }
        });
        animator.start();
    }

    //add trigger to trigger list
    public void addTrigger(Trigger tr) {
        // Appends only when the list exists; refreshTriggers creates it when it is null.
        if (game.modifiedMapIdent.triggers != null) game.modifiedMapIdent.triggers.add(tr);
    }

    //add condition or effect to selected trigger
    public void addCondEff() {
        if (game.modifiedMapIdent.triggers != null) {
            Trigger tr = getSelectedTrigger();
            // The new element takes the id that the trigger hands out next, so ids within one
            // trigger stay distinct.
            if (tr != null) getSelectedTrigger().getConditionsOrEffects().add(new ConditionOrEffect(getSelectedTrigger().getNextCondEffID()));
        }
    }

    //del trigger
    public void delTrigger(Trigger tr) {
        // List.remove(Object) removes the first element equal to tr.
        if (game.modifiedMapIdent.triggers != null&&tr!=null) game.modifiedMapIdent.triggers.remove(tr);
    }

    //MOVE TRIGGER
    public boolean moveTriggerUp() {
        if (game.modifiedMapIdent.triggers != null) {
            int pos = lvTriggers.getCheckedItemPosition();
            // pos > 0 rules out both the top row and no selection (-1).
            if (pos > 0) {
                // Example: with row 2 checked, rows 1 and 2 swap; refreshTriggers clears the
                // check, and navigateToTriggerPosition(1) checks the moved trigger again.
                Collections.swap(game.modifiedMapIdent.triggers, pos, pos - 1);
                refreshTriggers();
                navigateToTriggerPosition(pos - 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Move the currently selected condition/effect by `delta`.
     * delta = -1 => move up, delta = 1 => move down, other deltas swap with the element that far away.
     * Ensures bounds checking is performed.
     */
    public void moveConditionBy(int delta) {
        if (game.modifiedMapIdent.triggers == null) return;
        Trigger sel = getSelectedTrigger();
        if (sel == null) return;
        List<ConditionOrEffect> list = sel.getConditionsOrEffects();
        // Bounds example with 3 elements: pos 2 and delta 1 fails 3 > 3 and returns; pos 0 and
        // delta -1 gives -1 < 0 and returns; pos 1 and delta 1 swaps rows 1 and 2.
        if (list.size() > 0) {
            int pos = lvCondEffects.getCheckedItemPosition();
            // bounds check
            if (delta > 0) {
                if (list.size() > pos + delta) {
                }
                else return;
            }
            // A missing selection is caught here even when the delta > 0 check passed, for example
            // size 3, pos -1, delta 1.
            if (pos == -1 || (delta < 0 && pos + delta < 0)) // just do nothing
                return;
            int target = pos + delta;
            // The swap is followed by a list rebuild, which clears the checked row, so the moved
            // element is checked again at its new index.
            Collections.swap(list, target, pos);
            refreshConditionList();
            navigateToCondEffPosition(target);
        }
    }

    //NAVIGATE TO POSITION
    public void navigateToTriggerPosition(int pos) {
        if (game.modifiedMapIdent.triggers != null) {
            // Out-of-range positions are ignored; otherwise the row is checked and the condition
            // list rebuilt for that trigger.
            if (pos >= 0 && game.modifiedMapIdent.triggers.size() > pos) {
                lvTriggers.setItemChecked(pos, true);
                refreshConditionList();
            }
        }
    }

    //NAVIGATE TO POSITION
    public void navigateToCondEffPosition(int pos) {
        if (game.modifiedMapIdent.triggers != null) {
            // Callers pass the index of an element they have just moved or appended; checking it
            // here sets the panel to that element.
            lvCondEffects.setItemChecked(pos, true);
            refreshPanel();
        }
    }

    //MOVE TRIGGER
    public boolean moveTriggerDn() {
        if (game.modifiedMapIdent.triggers != null) {
            int pos = lvTriggers.getCheckedItemPosition();
            // Example with 4 triggers: pos 3 fails 4 > 4 and nothing moves; pos 2 swaps with row
            // 3.
            if (pos > -1 && game.modifiedMapIdent.triggers.size() > pos + 1) {
                Collections.swap(game.modifiedMapIdent.triggers, pos, pos + 1);
                refreshTriggers();
                navigateToTriggerPosition(pos + 1);
                return true;
            }
        }
        return false;
    }

    //del condition or effect from a trigger from trigger list
    public void delCondEff(ConditionOrEffect ce) {
        Trigger selTrig = getSelectedTrigger();
        if (game.modifiedMapIdent.triggers != null) {
            // Removes by equality from the checked trigger only; the caller refreshes the list.
            if (selTrig != null && ce != null) selTrig.getConditionsOrEffects().remove(ce);
        }
    }
    public ConditionOrEffect getSelectedCondOrEffect() {
        Trigger sel = getSelectedTrigger();
        // An element is returned only when both a trigger and one of its rows are checked; the
        // walk maps the row position to the list index.
        int pos = lvCondEffects.getCheckedItemPosition();
        if (sel != null && pos > -1) {
            int i = 0;
            for(ConditionOrEffect ce: sel.getConditionsOrEffects()) {
                if (i == pos) return ce;
                i++;
            }
        }
        return null;
    }

    // ==========================
    // Panel/dialog UI orchestration and dynamic field mapping
    // ==========================
    public void refreshPanelInputVisibilities(ConditionOrEffect ce){
        // The invert checkbox applies only to conditions, so it is hidden for effects and when
        // nothing is selected.
        cbInvert.setVisibility((ce!=null&&ce.isCond?View.VISIBLE:View.GONE));
        String pack = getActivity().getPackageName();
        for(String fragName:TriggerManager.allInputNames){
            // Each input name is turned into a view id at runtime; a name N resolves to view N and
            // to an optional label container "llN", whose id is 0 when the layout lacks it.
            View fView = rootView.findViewById(getResources().getIdentifier(fragName, "id", pack));
            int rz = getResources().getIdentifier("ll" + fragName, "id", pack);
            View labelView = (rz > 0) ? rootView.findViewById(rz) : null;
            // With no selection every input is hidden.
            if(ce==null){
                fView.setVisibility(View.GONE);
            }else {
                List<String> fieldsList = TriggerManager.getCOEInputs(ce.getTypeID());
                // A type whose input list is null shows every input, while a type with a list
                // shows only the inputs it names.
                if(fieldsList!=null){
                    boolean match = false;
                    for(String field: fieldsList){
                        if(ZTSPacket.cmpString(fragName, field)) {
                            match = true;
                            break;
                        }
                    }
                    if(match) fView.setVisibility(View.VISIBLE);
                    else fView.setVisibility(View.GONE);
                }else{
                    fView.setVisibility(View.VISIBLE);
                }
            }
            // The label container always copies the visibility of its input.
            if (labelView != null) labelView.setVisibility(fView.getVisibility());
        }
        //race select button
        if(Races.isMultiRaceGame()){
            // In multi-race games the race filter appears exactly when the first player field
            // does.
            btRaceFilter.setVisibility(edPlayer1.getVisibility());
            if(llbtRaceFilter!=null)llbtRaceFilter.setVisibility(btRaceFilter.getVisibility());
        }
    }
    //refresh the panel with actual values
    public void refreshPanel() {
        // Visibilities are set first, then each widget is filled from ce; a null ce changes
        // visibility only and leaves the old values in the hidden widgets.
        ConditionOrEffect ce = getSelectedCondOrEffect();
        refreshPanelInputVisibilities(ce);
        if (ce != null) {
            int ic = TriggerManager.getCOEIndexInList(ce.getTypeID());
            // A type id missing from the spinner list gives -1 and leaves the spinner as it was.
            if (ic > -1) spType.setSelection(ic);
            showSelectedObjType();
            if (Races.isMultiRaceGame()) {
                // Selects the filter state whose key is the stored race id, such as "-101" for no
                // race.
                btRaceFilter.toStateByKey("" + ce.raceID);
            }
            if (ce.getUnit1Col() != null) {
                // The button shows row before column, for example "Obj 4/7" for row 4, column 7.
                btObjXY.setText("Obj " + ce.getUnit1Row() + "/" + ce.getUnit1Col());
            } else {
                btObjXY.setText("Obj X/Y");
            }
            // Reconfigures edMessage for this type each time, switching between free typing and a
            // picker dialog.
            refreshAreaButtons(ce);
            // setText fires the TextWatchers registered in addPanelControls, so every field filled
            // here is parsed and written back into ce. Empty text stores no value (null or 0).
            edMessage.setText(ce.getMessage());
            initMessageLookup(ce.getTypeID());
            // A null player shows as an empty field, and the player watcher stores null for empty
            // text, so the value survives the round trip.
            if (ce.getPlayer1Nr() != null) edPlayer1.setText(String.valueOf(ce.getPlayer1Nr()));
            else edPlayer1.setText("");
            if (ce.getPlayer2Nr() != null) edPlayer2.setText(String.valueOf(ce.getPlayer2Nr()));
            else edPlayer2.setText("");

            // A trigger id of 0 or less shows as empty, and the watcher stores 0 for empty text.
            if (ce.getTriggerID() > 0) edTrigger.setText(String.valueOf(ce.getTriggerID()));
            else edTrigger.setText("");

            // Zero is shown as an empty field, which its watcher reads back as 0.
            if (ce.getInt1() != 0) edNr1.setText(String.valueOf(ce.getInt1()));
            else edNr1.setText("");
            if (ce.getInt2() != 0) edNr2.setText(String.valueOf(ce.getInt2()));
            else edNr2.setText("");

            // Once componentsAreInitialized is true, the cbInvert listener writes this same value
            // back into ce.
            cbInvert.setChecked(ce.isInverted);
        }
    }
    private void refreshAreaButtons(ConditionOrEffect ce) {
        // All four area values at 0 count as no area set, and both buttons show their placeholder
        // text.
        if (ce.getAreaCol1()!=0||ce.getAreaCol2()!=0||
                ce.getAreaRow1()!=0||ce.getAreaRow2()!=0) {
            btAreaXY.setText("Area "+ce.getAreaRow1()+"/"+ce.getAreaCol1());
            // Only row2 is compared with the bottom-right marker; the long press on btAreaXY1 sets
            // both row2 and col2 to it. Example: row1 2, col1 5, row2 10, col2 12 shows "Area 2/5"
            // and "to 10/12".
            if(ce.getAreaRow2()==TriggerManager.C_VALUE_AREA_BOTTOM_RIGHT_OF_MAP){
                btAreaXY1.setText("to bot-right");
            }else{
                btAreaXY1.setText("to "+ce.getAreaRow2()+"/"+ce.getAreaCol2());
            }
        } else {
            btAreaXY.setText("Area X/Y");
            btAreaXY1.setText("to X/Y");
        }
    }
    //locate this to a trigger object in lists
    public boolean locateCondEffect(ConditionOrEffect ce) {
        // Searches by reference (==), not equals, so it finds the exact object whose coordinates
        // were being picked even if another element holds the same values.
        if (game.modifiedMapIdent.triggers != null) {
            int trigPos = 0;
            for(Trigger tr: game.modifiedMapIdent.triggers) {
                int coPos = 0;
                for(ConditionOrEffect ce2: tr.getConditionsOrEffects()) {
                    if (ce == ce2) {
                        // Order matters: refreshConditionList replaces the adapter and clears the
                        // condition check, so the condition row can only be checked after it,
                        // followed by the panel refresh.
                        lvTriggers.setItemChecked(trigPos, true);
                        refreshConditionList();
                        lvCondEffects.setItemChecked(coPos, true);
                        refreshPanel();
                        return true;
                    }
                    coPos++;
                }
                trigPos++;
            }
        }
        return false;
    }

    //state of a pending x/y query on the map
    public static EQueryXYLocateInput queryXYLocateInput = EQueryXYLocateInput.NONE;
    /**
     * Chosen cell of the pending pick; -1 means no result, and onCreateView applies a result only
     * when the column is above -1.
     */
    public static int queryXYResultCol = -1;
    public static int queryXYResultRow = -1;
    /**
     * The element that started the pick; onCreateView looks it up again by identity.
     */
    public static ConditionOrEffect queryXYLocateCondition;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Widgets are looked up once here and kept in fields; the refresh methods below need them
        // all to be bound.
        rootView = inflater.inflate(R.layout.map_edit_triggers_fragment, container, false);
        Button btClose = (Button) rootView.findViewById(R.id.btClose);
        if (btClose != null) btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing finishes the hosting activity rather than only dismissing the dialog.
                getActivity().finish();
            }
        });


        //lists and their buttons
        lvTriggers = (ListView) rootView.findViewById(R.id.lvTriggers);
        lvCondEffects = (ListView) rootView.findViewById(R.id.lvCondEffects);
        ImageButton btTriggerAdd = (ImageButton) rootView.findViewById(R.id.btTriggerAdd);
        ImageButton btTriggerCpy = (ImageButton) rootView.findViewById(R.id.btTriggerCpy);
        ImageButton btTriggerDelete = (ImageButton) rootView.findViewById(R.id.btTriggerDelete);
        ImageButton btCondEffCpy = (ImageButton) rootView.findViewById(R.id.btCondEffCpy);
        ImageButton btCondEffectDel = (ImageButton) rootView.findViewById(R.id.btCondEffectDel);
        ImageButton btConditionAdd = (ImageButton) rootView.findViewById(R.id.btConditionAdd);
        Button btSend = (Button) rootView.findViewById(R.id.btSend);
        btCloseData = (Button) rootView.findViewById(R.id.btCloseData);
        llData = rootView.findViewById(R.id.llData);
        llLists = rootView.findViewById(R.id.llListsStage);

        //obj1 xy
        btObjXY = (Button) rootView.findViewById(R.id.btObjXY);
        btObj2XY = (Button) rootView.findViewById(R.id.btObj2XY);
        btAreaXY = (Button) rootView.findViewById(R.id.btAreaXY);
        btAreaXY1 = (Button) rootView.findViewById(R.id.btAreaXY1);
        edMessage = (EditText) rootView.findViewById(R.id.edMessage);
        spType = (Spinner) rootView.findViewById(R.id.spType);
        spObjType = (Button) rootView.findViewById(R.id.spObjType);
        spObjTypeMore = (Button) rootView.findViewById(R.id.spObjTypeMore);

        edPlayer1 = (EditText) rootView.findViewById(R.id.edPlayer1);
        edPlayer2 = (EditText) rootView.findViewById(R.id.edPlayer2);
        edNr1 = (EditText) rootView.findViewById(R.id.edNr1);
        edNr2 = (EditText) rootView.findViewById(R.id.edNr2);
        edTrigger = (EditText) rootView.findViewById(R.id.edTrigger);
        cbInvert = (CheckBox) rootView.findViewById(R.id.cbInvert);
        btRaceFilter = (ZTSMultiToggleButton) rootView.findViewById(R.id.btRaceFilter);
        llbtRaceFilter = rootView.findViewById(R.id.llbtRaceFilter);
        btSpecs = (Button) rootView.findViewById(R.id.btSpecs);


        //predefine some stuff
        game = MapEditActivity.getMf().game;
        mf = MapEditActivity.getMf();

        refreshTriggers();

        // Single-choice mode makes a click set the checked position that getSelectedTrigger reads.
        lvTriggers.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvTriggers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> adapterView, View view, int position,
                    long l) {
                // By the time a click arrives the row is already checked, so a refresh is enough
                // to show its conditions.
                if (componentsAreInitialized) {
                    refreshConditionList();
                }
            }
        });
        if (llData != null && btCloseData != null) {
            // The detail panel starts hidden, and its close button returns to the lists.
            Log.e("TRIGGERS", "Visibility messing2: to gone");
            btCloseData.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.e("TRIGGERS", "Visibility messing: gone by button");
                    showDataPanel(false);
                }
            });
            showDataPanel(false);
        }
        lvTriggers.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (componentsAreInitialized) {
                    // The pressed row is checked explicitly so getSelectedTrigger returns it
                    // before its datasheet opens for editing (addToList false).
                    lvTriggers.setItemChecked(position, true);
                    refreshConditionList();
                }
                Trigger tr = getSelectedTrigger();
                if (componentsAreInitialized && tr != null) {
                    editTriggerDatasheet(tr, false);
                }
                return true;
            }
        });
        lvCondEffects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> adapterView, View view, int position,
                    long l) {
                if (componentsAreInitialized) {
                    // The clicked row is already checked, so the panel is filled from it before
                    // switching from the lists to the detail view.
                    refreshPanel();
                    showDataPanel(true);
                }
            }
        });
        btSpecs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ConditionOrEffect ce = getSelectedCondOrEffect();
                if (ce == null) return;
                final Activity act = getActivity();
                final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(act);
                // Options are the global specs plus those allowed for this element's type; the
                // type list may be null.
                ArrayList<ECondEffSpec> specs = ConditionOrEffect.getGlobalSpecs();
                List<ECondEffSpec> tmpSpecs = TriggerManager.getCOEPossibleSpecs(ce.getTypeID());
                if(tmpSpecs !=null)specs.addAll(tmpSpecs);
                for (ECondEffSpec de : specs) {
                    CheckBox rb = new CheckBox(act);
                    rb.setText(""+ Tools.makeSpecNiceReadable(de.name()));
                    // Each checkbox starts from the element's current state and carries its spec
                    // as the tag for the listener.
                    rb.setChecked(ce.hasSpec(de));
                    rb.setTag(de);
                    rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if (b) {
                                // Toggles apply to the model at once, to whatever element is
                                // selected at that moment, so there is nothing to undo.
                                getSelectedCondOrEffect().addSpec((ECondEffSpec) compoundButton.getTag());
                            } else {
                                getSelectedCondOrEffect().removeSpec((ECondEffSpec) compoundButton.getTag());
                            }
                        }
                    });
                    a.llInject.addView(rb);
                }
                a.txtTitle.setText(R.string.ZTS_Information);
                a.txtMsg.setText(Tools.tx("mapedit_trigger_dialog_specs_desc"));
                // Cancel is hidden because changes are already applied; OK only closes.
                a.btCancel.setVisibility(View.GONE);
                a.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        a.cancel();
                    }
                });
                a.show();
            }
        });
        spObjTypeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ConditionOrEffect ce = getSelectedCondOrEffect();
                if (ce == null) return;
                final Activity act = getActivity();
                final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(act);
                // Fills the dialog with one button per unit type already on the element.
                refreshUnitsInDialog(act, a);
                a.txtTitle.setText(Tools.tx("mapedit_trigger_dialog_types_more_desc"));
                a.txtMsg.setVisibility(View.GONE);
                a.btCancel.setText(Tools.tx("mapedit_trigger_dialog_types_close"));
                a.btOK.setText(Tools.tx("mapedit_trigger_dialog_types_add"));
                a.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new UiDialogs(null).showDialogBuildForMapEditorUnitTypeSelect(getActivity(), new BuildableListFragment.OnBuildableClickListener() {
                            @Override
                            public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer unit, boolean isBld, boolean checked) {
                                // Only picks with isBld false are added; the dialog list is then
                                // rebuilt to show the new entry.
                                if (!isBld) {
                                    //add a new unit type to list
                                    getSelectedCondOrEffect().addRemoveUnitType(unit.clazz, true);
                                    refreshUnitsInDialog(act,a);
                                }
                                return true;
                            }//onClick
                        });
                    }
                });
                a.show();
            }
        });
        lvCondEffects.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Empty views show when a list has no rows, including after refreshConditionList sets a
        // null adapter.
        TextView emptyView = (TextView)rootView.findViewById(R.id.coeEmptyView);
        if (emptyView != null) lvCondEffects.setEmptyView(emptyView);
        TextView emptyView2 = (TextView)rootView.findViewById(R.id.triggerEmptyView);
        if (emptyView2 != null) lvTriggers.setEmptyView(emptyView2);
        // Rebuilt again now that the choice mode and empty view are set.
        refreshConditionList();
        //complete layout elements
        addPanelControls();

        //make buttons work for trigger & condition
        //add/copy/delete operations
        addTriggerCondButtons(btTriggerAdd, btTriggerCpy, btTriggerDelete,
                btCondEffectDel, btCondEffCpy, btConditionAdd);

        // Up and down buttons for both lists go through the move methods above, which keep the
        // moved element checked.
        addTriggerUpDownButtons();
        addCondUpDownButtons();

        //x/y buttons
        addPanelButtons();

        rootView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.black));

        Log.v("MAPEDIT", "XY make: " + queryXYLocateInput+" col:"+queryXYResultCol);

        // Finishes a map pick started by callXYChooser: the element is found again, the chosen
        // cell is written into the field named by queryXYLocateInput, and the detail panel opens
        // on it. Afterwards the result cell is reset to -1 so it is not applied twice, while
        // queryXYLocateInput keeps its value.
        if(queryXYLocateInput!=EQueryXYLocateInput.NONE&&queryXYResultCol>-1){
            if(locateCondEffect(queryXYLocateCondition)){
                ConditionOrEffect ce = getSelectedCondOrEffect();
                if(ce!=null){
                    // Each case writes column and row into the pair that matches the button that
                    // started the pick.
                    switch (queryXYLocateInput) {
                        case OBJ_XY:
                            ce.setUnit1Col(queryXYResultCol);
                            ce.setUnit1Row(queryXYResultRow);
                            break;
                        case OBJ_XY2:
                            ce.setUnit2Col(queryXYResultCol);
                            ce.setUnit2Row(queryXYResultRow);
                            break;
                        case AREA_XY:
                            ce.setAreaCol1(queryXYResultCol);
                            ce.setAreaRow1(queryXYResultRow);
                            break;

                        case AREA_XY1:
                            ce.setAreaCol2(queryXYResultCol);
                            ce.setAreaRow2(queryXYResultRow);
                            break;
                        case NONE:
                            break;
                    }
                    refreshPanel();
                    showDataPanel(true);
                }
            } else{
                // Shown when the stored element is no longer in any trigger, so the chosen cell is
                // dropped.
                Toast.makeText(getActivity(),"ERROR locating back!!",Toast.LENGTH_SHORT).show();
            }
            //drop pos val
            queryXYResultCol =queryXYResultRow=-1;
        }

        // From here on, listener callbacks may change the model.
        componentsAreInitialized = true;

        return rootView;
    }

    private void refreshUnitsInDialog(final Activity act, final VisualPack.ArtDialog a) {
        // Reads the selection at call time, so each rebuild reflects the element after its latest
        // add or remove.
        final ConditionOrEffect ce = getSelectedCondOrEffect();
        //clear ui
        for(Button ch: Tools.getAllViewsOfType(a.llInject, Button.class)){
            // Only Button children are removed, so other views injected into the dialog stay; the
            // unit buttons are then rebuilt from unitTypeIDs.
            a.llInject.removeView(ch);
        }
        // A null list leaves the dialog without unit buttons.
        if(ce.unitTypeIDs ==null)return;
        for(final Integer tID: ce.unitTypeIDs){
            Button bt = new Button(act);
            Unit u = UnitSamples.getSample(tID);
            // Each button shows the unit's interface bitmap in red as its left icon and the unit
            // name as its text.
            Bitmap b = BitmapHandler.getUiUnitBitmap(u, Defines.EColors.RED, act.getAssets(), true);
            bt.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(act.getResources(), b), null, null, null);
            bt.setCompoundDrawablePadding(4);
            bt.setText(u.name());
            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //remove from list
                    getSelectedCondOrEffect().addRemoveUnitType(tID,false);
                    // A click removes that type from the element and rebuilds the list, so the
                    // button disappears.
                    refreshUnitsInDialog(act, a);
                }
            });
            a.llInject.addView(bt);
        }
    }

    private void addTriggerUpDownButtons() {
        // Wires the trigger reorder buttons; the boolean results of the move methods are not used
        // here.
        ImageButton btTriggerUp = (ImageButton) rootView.findViewById(R.id.btTriggerUp);
        ImageButton btTriggerDn = (ImageButton) rootView.findViewById(R.id.btTriggerDn);
        btTriggerUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveTriggerUp();
            }
        });
        btTriggerDn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveTriggerDn();
            }
        });
    }
    private void addCondUpDownButtons() {
        // Up moves by -1 and down by +1; moveConditionBy ignores moves past either end.
        ImageButton btCondUp = (ImageButton) rootView.findViewById(R.id.btConditionUp);
        ImageButton btCondDn = (ImageButton) rootView.findViewById(R.id.btConditionDn);
        btCondUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveConditionBy(-1);
            }
        });
        btCondDn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveConditionBy(1);
            }
        });
    }

    /**
     * Edits a trigger's name, loop mode, objective flag, description and description order in one
     * dialog. Nothing is written to tr until OK passes validation. With addToList true the trigger
     * is appended and checked only on OK, so closing the dialog any other way keeps it out of the
     * list.
     */
    public void editTriggerDatasheet(final Trigger tr, final boolean addToList) {
        if (tr == null) return;
        final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(getActivity());
        a.txtTitle.setText(R.string.mapedit_trigger_dialog_title);
        a.txtMsg.setText(R.string.mapedit_trigger_dialog_msg);
        final EditText edName = injectEdit(a);
        edName.setText(tr.name);
        edName.setHint(R.string.mapedit_trigger_dialog_name);
        final ZTSMultiToggleButton btIsLooping = injectZTSMultiToggleButton(a);
        // Two states keyed "LOOP" and "ONCE", starting at the trigger's current mode; OK maps the
        // key back with a string compare.
        btIsLooping.initButton(new ZTSMultiToggleButton.StateItem[]{
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.mapedit_trigger_dialog_loop_loop),null,"LOOP"),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.mapedit_trigger_dialog_loop_once),null,"ONCE")}, !tr.isLooping()?"ONCE":"LOOP");
        final ZTSMultiToggleButton btIsObjective = injectZTSMultiToggleButton(a);
        btIsObjective.initButton(new ZTSMultiToggleButton.StateItem[]{
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.mapedit_trigger_dialog_is_obj_obj),null,"OBJ"),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.mapedit_trigger_dialog_is_obj_not_obj),null,"NOTOBJ")}, !tr.isObjective?"NOTOBJ":"OBJ");
        final EditText edDescription = injectEdit(a);
        edDescription.setText(tr.description);
        edDescription.setHint(R.string.mapedit_trigger_dialog_desc);
        final EditText edDescriptionOrder = injectEdit(a);
        // The phone keypad mostly offers digits, but characters such as "+" can still be typed,
        // which is why the parse on OK is guarded.
        edDescriptionOrder.setInputType(InputType.TYPE_CLASS_PHONE);
        // An order of 0 or less shows as empty, and empty text is saved back as 0.
        if(tr.descriptionOrder >0)edDescriptionOrder.setText(String.valueOf(tr.descriptionOrder));
        edDescriptionOrder.setHint(R.string.mapedit_trigger_dialog_desc_order);
        a.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // errResId stays 0 when the order field is empty or a valid integer; any other
                // text sets the format error and skips saving.
                int errResId = 0;
                try {
                    String tmp = edDescriptionOrder.getText().toString();
                    if(ZTSPacket.isStrEmpty(tmp)) tr.descriptionOrder = 0;
                    else tr.descriptionOrder = Integer.valueOf(tmp);
                }catch (NumberFormatException e){
                    errResId = R.string.mapedit_game_resize_err_format;
                }
                if(errResId==0) {

                    // Fields are written only after validation, so a bad order leaves the whole
                    // trigger unchanged.
                    tr.name = edName.getText().toString();
                    tr.description = edDescription.getText().toString();
                    tr.isObjective = ZTSPacket.cmpString(btIsObjective.getCurrentStateKey(),"OBJ");
                    tr.setLooping(ZTSPacket.cmpString(btIsLooping.getCurrentStateKey(),"LOOP"));
                    int oldPos = -1;
                    if (addToList) {
                        addTrigger(tr);
                        oldPos = -1;
                    } else {
                        // The checked row is saved before refreshTriggers clears it, so the same
                        // trigger can be checked again.
                        oldPos = lvTriggers.getCheckedItemPosition();
                    }
                    refreshTriggers();
                    if (addToList) {
                        // A new trigger was appended at the end, so the last index selects it.
                        navigateToTriggerPosition(game.modifiedMapIdent.triggers.size() - 1);
                    } else {
                        if (oldPos > -1) {
                            navigateToTriggerPosition(oldPos);
                        }
                    }
                    a.cancel();
                }else{
                    // On a format error a warning opens on top and the datasheet stays open for
                    // correction.
                    final VisualPack.ArtDialog alertWarn = VisualPack.ArtDialog.makeArtDialog(MapEditTriggersFragment.this.getActivity());
                    alertWarn.txtTitle.setText(R.string.ZTS_Warning);
                    alertWarn.txtMsg.setText(errResId);
                    alertWarn.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertWarn.cancel();
                        }
                    });
                    alertWarn.show();
                }
            }
        });
        a.show();
    }
    private EditText injectEdit(VisualPack.ArtDialog a) {
        // Each call appends a new field below the earlier ones, so the order of calls sets the
        // dialog layout.
        EditText rb = new EditText(getActivity());
        a.llInject.addView(rb);
        return rb;
    }
    private ZTSMultiToggleButton injectZTSMultiToggleButton(VisualPack.ArtDialog a) {
        ZTSMultiToggleButton rb = new ZTSMultiToggleButton(getActivity());
        a.llInject.addView(rb);
        return rb;
    }


    // ==========================
    // Detail panel controls wiring
    // ==========================
    public void addPanelControls() {
        //add control to panel
        List<String> items = new ArrayList<String>();
        // Spinner rows follow GetCOEList order, so a spinner position indexes that same list.
        for(Integer i: TriggerManager.GetCOEList()) {
            items.add(TriggerManager.getCOETypeName(i));
        }
        ArrayAdapter<String> list = new ArrayAdapter<String>(MapEditTriggersFragment.this.getActivity(),
                android.R.layout.simple_list_item_1,
                android.R.id.text1,
                items);
        spType.setAdapter(list);

        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> adapterView, View view, int position,
                    long l) {
                ConditionOrEffect ce = getSelectedCondOrEffect();
                if (componentsAreInitialized && ce != null) {
                    // The position maps back through GetCOEList to the type id; locateCondEffect
                    // then reselects the element, which refreshes the panel for the new type's
                    // inputs.
                    ce.setTypeID(TriggerManager.GetCOEList().get(position));
                    ce.setIsCondition();
                    locateCondEffect(ce);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        cbInvert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ConditionOrEffect ce = getSelectedCondOrEffect();
                if (componentsAreInitialized && ce != null) {
                    // Writes the flag only after setup, onto the selected element.
                    ce.isInverted = b;
                }
            }
        });
        spObjType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picking a non-building unit sets it as the element's single unit type and
                // updates the button text.
                new UiDialogs(null).showDialogBuildForMapEditorUnitTypeSelect(getActivity(), new BuildableListFragment.OnBuildableClickListener() {
                    @Override
                    public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer unit, boolean isBld, boolean checked) {
                        if(!isBld) {
                            ConditionOrEffect ce = getSelectedCondOrEffect();
                            if (componentsAreInitialized && ce != null) {
                                ce.setUnitTypeID(unit.clazz);
                                showSelectedObjType();
                            }
                        }
                        return true;
                    }
                });
            }
        });
        // Hidden outside multi-race games; the container follows the button's visibility.
        btRaceFilter.setVisibility(Races.isMultiRaceGame()?View.VISIBLE:View.GONE);
        if(llbtRaceFilter!=null)llbtRaceFilter.setVisibility(btRaceFilter.getVisibility());
        if(Races.isMultiRaceGame()) {
            ArrayList<ZTSMultiToggleButton.StateItem> states = new ArrayList<ZTSMultiToggleButton.StateItem>();
            // The first state, keyed "-101", is the no-race option; one state per race follows,
            // keyed by its race id.
            ZTSMultiToggleButton.StateItem si = GameSetupFragment.addMultiToggleOption(getActivity().getAssets(), states, Defines.IMG_RACE_SELECT,-101);
            si.setText(Lang.getString(R.string.race_no_race));
            for(int i=0;i<Races.races.size();i++){
                int rKey = Races.races.keyAt(i);
                Races.RaceHolder rh = Races.races.get(rKey);
                String imgName = rh.assetIconName;
                int raceID = rh.raceID;
                si = GameSetupFragment.addMultiToggleOption(getActivity().getAssets(), states, imgName,raceID);
                si.setText(Races.get(raceID).name);
            }
            // Starts on the no-race state; refreshPanel later switches to the selected element's
            // race.
            btRaceFilter.initButton(states.toArray(new ZTSMultiToggleButton.StateItem[states.size()]), "-101");
        }
        btRaceFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConditionOrEffect ce = getSelectedCondOrEffect();
                if (componentsAreInitialized && ce != null) {
                    // The state key is parsed back to an int, so "-101" stores -101.
                    ce.raceID = Integer.valueOf(btRaceFilter.getCurrentStateKey());
                }
            }
        });
        edMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Every change stores the text on the selected element first; the error markers
                // are for display only and do not block the value.
                ConditionOrEffect ce = getSelectedCondOrEffect();
                String msg = s.toString();
                if(ce!=null)ce.setMessage(msg);
                //check validity of message
                if(ce!=null&&ce.getTypeID()==TriggerManager.TRIGGER_EFF_COMMAND){
                    if(msg==null|| !ce.isKnownCommand(msg)) {
                        edMessage.setError(Lang.getString(R.string.mapeditor_checkfail_command));
                    }
                    else if(!ce.isValidValue(msg)){
                        edMessage.setError(Lang.getString(R.string.mapeditor_checkfail_command_parameter));
                    }
                    else {
                        edMessage.setError(null);
                    }
                }else{
                    edMessage.setError(null);
                }
            }
        });
        edPlayer1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Valid text for player 1 is an existing player index. "-1" and "-2" are stored
                // like any integer but get their own labels instead of the generic error. Example
                // with 4 players: "3" is valid, "4" is stored but flagged, "-2" is stored and
                // labelled all players.
                ConditionOrEffect ce = getSelectedCondOrEffect();
                if (ce != null) {
                    boolean isNr = isPlayerExists(s);
                    try {
                        ce.setPlayer1Nr(Integer.valueOf(s.toString()));
                    } catch (Exception ex) {
                        isNr = false;
                        // Text that does not parse keeps the previous value unless it is empty,
                        // which clears the player to null.
                        if (ZTSPacket.isStrEmpty(s.toString())) ce.setPlayer1Nr(null);
                    }
                    if(!isNr&&Tools.cmpString(s.toString(), "-1")){
                        edPlayer1.setError(Lang.getString("mapeditor_edplayer_label_neutral_player"));
                    } else if(!isNr&&Tools.cmpString(s.toString(), "-2")){
                        edPlayer1.setError(Lang.getString("mapeditor_edplayer_label_all_players"));
                    }
                    else
                        edPlayer1.setError(isNr?null:Lang.getString("mapeditor_check_player"));
                }
            }
        });
        edPlayer2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                ConditionOrEffect ce = getSelectedCondOrEffect();
                if (ce != null) {
                    // Same parsing as player 1, but every value outside 0..players.length-1,
                    // including -1 and -2, gets the generic error.
                    boolean isNr = isPlayerExists(s);
                    try {
                        ce.setPlayer2Nr(Integer.valueOf(s.toString()));
                    } catch (Exception ex) {
                        isNr = false;
                        if (ZTSPacket.isStrEmpty(s.toString())) ce.setPlayer2Nr(null);
                    }
                    edPlayer2.setError(isNr?null:Lang.getString(R.string.mapeditor_check_player));
                }
            }
        });
        edNr1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // A number is stored as typed; empty text stores 0, and other unparsable text
                // leaves the previous value in place.
                ConditionOrEffect ce = getSelectedCondOrEffect();
                if (ce != null) {
                    try {
                        ce.setInt1(Integer.valueOf(s.toString()));
                    } catch (Exception ex) {
                        if (ZTSPacket.isStrEmpty(s.toString())) ce.setInt1(0);
                    }
                }
            }
        });
        edNr2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as edNr1, for the second integer.
                ConditionOrEffect ce = getSelectedCondOrEffect();
                if (ce != null) {
                    try {
                        ce.setInt2(Integer.valueOf(s.toString()));
                    } catch (Exception ex) {
                        if (ZTSPacket.isStrEmpty(s.toString())) ce.setInt2(0);
                    }
                }
            }
        });
        edTrigger.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Same rule for the trigger id field: empty text stores 0, and unparsable text
                // leaves the old id.
                ConditionOrEffect ce = getSelectedCondOrEffect();
                if (ce != null) {
                    try {
                        ce.setTriggerID(Integer.valueOf(s.toString()));
                    } catch (Exception ex) {
                        if (ZTSPacket.isStrEmpty(s.toString())) ce.setTriggerID(0);
                    }
                }
            }
        });
    }
    public void addPanelButtons() {
        //objXY
        btObjXY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each coordinate button records which field the pick targets before handing over
                // to the map.
                queryXYLocateInput = EQueryXYLocateInput.OBJ_XY;
                callXYChooser();
            }
        });
        btObj2XY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                queryXYLocateInput = EQueryXYLocateInput.OBJ_XY2;
                callXYChooser();
            }
        });
        btAreaXY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                queryXYLocateInput = EQueryXYLocateInput.AREA_XY;
                // The area is picked in two steps: the top-left corner from this button and the
                // bottom-right corner from btAreaXY1.
                Toast.makeText(getActivity(),R.string.map_editor_area_topleft,Toast.LENGTH_SHORT).show();
                callXYChooser();
            }
        });
        btAreaXY1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                queryXYLocateInput = EQueryXYLocateInput.AREA_XY1;
                Toast.makeText(getActivity(),R.string.map_editor_area_bottomright,Toast.LENGTH_SHORT).show();
                callXYChooser();
            }
        });
        // A long press skips the map pick and sets the end corner to the bottom-right-of-map
        // marker for both row and column.
        btAreaXY1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ConditionOrEffect ce = getSelectedCondOrEffect();
                ce.setAreaCol2(TriggerManager.C_VALUE_AREA_BOTTOM_RIGHT_OF_MAP);
                ce.setAreaRow2(TriggerManager.C_VALUE_AREA_BOTTOM_RIGHT_OF_MAP);
                // Only the area buttons need new text, so a full panel refresh is skipped.
                refreshAreaButtons(ce);
                return true;
            }
        });
    }

    public void addTriggerCondButtons(ImageButton btTriggerAdd, ImageButton btTriggerCpy,
                                      ImageButton btTriggerDelete, ImageButton btCondEffectDel,
                                      ImageButton btCondEffCpy, ImageButton btConditionAdd) {
        //add trigger
        btTriggerAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // makeTrigger builds the trigger, but the datasheet appends it only when OK is
                // pressed.
                editTriggerDatasheet(TriggerManager.makeTrigger(game, game.modifiedMapIdent.triggers), true);
            }
        });
        //duplicate trigger
        btTriggerCpy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The copy is made by TriggerManager; the refresh clears both selections.
                TriggerManager.duplicateTrigger(game, getSelectedTrigger(), true);
                refreshTriggers();
            }
        });
        //del trigger
        btTriggerDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(MapEditTriggersFragment.this.getActivity());
                a.txtTitle.setText(R.string.ZTS_Confirmation);
                a.txtMsg.setText(R.string.mapedit_trigger_dialog_confirm_delete);
                a.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The selection is read again when OK is pressed, not when the dialog
                        // opens.
                        delTrigger(getSelectedTrigger());
                        refreshTriggers();
                        a.cancel();
                    }
                });
                a.show();
            }
        });

        //add conditionOrEffect
        btConditionAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // addCondEff does nothing without a checked trigger; otherwise the new element is
                // last, so size - 1 checks it and opens its values in the panel.
                addCondEff();
                refreshConditionList();
                if (game.modifiedMapIdent.triggers != null) {
                    Trigger tr = getSelectedTrigger();
                    if (tr != null) {
                        navigateToCondEffPosition(getSelectedTrigger().getConditionsOrEffects().size() - 1);
                    }
                }
            }
        });
        //copy condOrEffect
        btCondEffCpy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConditionOrEffect ce = getSelectedCondOrEffect();
                if (ce == null) return;
                // The clone gets the trigger's next free id, and the id is applied again after
                // copying values, so the clone ends up with that id whatever the copy wrote.
                int nextID = getSelectedTrigger().getNextCondEffID();
                ConditionOrEffect rce = new ConditionOrEffect(nextID);
                TriggerManager.copyCondOrEffectValues(ce, rce);
                rce.setId(nextID);
                getSelectedTrigger().getConditionsOrEffects().add(rce);
                // The clone is appended at the end, and the rebuild clears the condition
                // selection.
                refreshConditionList();
            }
        });
        //del cond or eff
        btCondEffectDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(MapEditTriggersFragment.this.getActivity());
                a.txtTitle.setText(R.string.ZTS_Confirmation);
                a.txtMsg.setText(R.string.mapedit_trigger_dialog_confirm_delete);
                a.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        delCondEff(getSelectedCondOrEffect());
                        refreshConditionList();
                        a.cancel();
                    }
                });
                a.show();
            }
        });
    }

    void showSelectedObjType() {
        ConditionOrEffect ce = getSelectedCondOrEffect();
        if (ce != null) {
            int utID = ce.getUnitTypeID();
            // Unit type ids -1 and 0 both mean no unit.
            if (utID != -1 && utID != 0) {
                Unit u = UnitSamples.getSample(utID);
                spObjType.setText(u.name());
            } else {
                spObjType.setText("-NO UNIT-");
            }
        }
    }

    //check if the player number given is in game
    private boolean isPlayerExists(Editable s) {
        // Valid player numbers are array indexes into game.players; with 3 players only 0, 1 and 2
        // pass, while text that is not a number and negative values fail.
        int p = -1;
        try {
            p = Integer.valueOf(s.toString());
        } catch (Exception ex) {
            return false;
        }
        //arrayindex check
        if (game.players.length - 1 >= p && p > -1) {
            return true;
        }
        return false;
    }

    // ==========================
    // Utility + dialog helper section
    // ==========================

    Gson gson;

    /**
     * Created on first use; synchronized so concurrent first calls share one instance.
     */
    private synchronized Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    private void callXYChooser() {
        // Seeds the result with the element's current coordinates, so the pick starts from its
        // existing value.
        ConditionOrEffect ce = getSelectedCondOrEffect();
        if (ce != null) {
            try {
                switch (queryXYLocateInput) {
                    case OBJ_XY:
                        queryXYResultCol =ce.getUnit1Col();
                        queryXYResultRow =ce.getUnit1Row();
                        break;
                    case OBJ_XY2:
                        queryXYResultCol =ce.getUnit2Col();
                        queryXYResultRow =ce.getUnit2Row();
                        break;
                    case AREA_XY:
                        queryXYResultCol =ce.getAreaCol1();
                        queryXYResultRow =ce.getAreaRow1();
                        break;
                    case AREA_XY1:
                        queryXYResultCol =ce.getAreaCol2();
                        queryXYResultRow =ce.getAreaRow2();
                        break;
                    case NONE:
                        break;
                }
            } catch (Exception ex) {
                // A getter that returns null fails when unboxed into the int field, and the pick
                // then starts from 0/0.
                queryXYResultCol = 0;
                queryXYResultRow = 0;
            }
        }
        // Kept by reference so onCreateView can find the same element again with locateCondEffect.
        queryXYLocateCondition = getSelectedCondOrEffect();

        // Switches the map editor into cell-picking mode, then finishes this activity so the map
        // is visible.
        mf.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_XY, null);
        getActivity().finish();
    }
    private void setEditTextReadOnly(boolean readOnly) {
        // Store the original listener from the XML when needed
        if(originalEdMessageKeyListener == null) {
            // Captured on the first call, before any read-only call can null it, so editing can
            // always be restored.
            originalEdMessageKeyListener = edMessage.getKeyListener();
        }

        if (readOnly) {
            // 1. Disable the keyboard
            edMessage.setKeyListener(null);
            // 2. Set input type to NONE
            edMessage.setInputType(InputType.TYPE_NULL);
        } else {
            // Restore the original listener and make it editable
            edMessage.setKeyListener(originalEdMessageKeyListener);
            // Restoring editing also drops any picker click listener set by initMessageLookup and
            // resets the hint.
            edMessage.setInputType(InputType.TYPE_CLASS_TEXT);
            edMessage.setOnClickListener(null);
            edMessage.setHint("Message");
        }
        // The field stays clickable in both modes so the picker listener can fire on a read-only
        // field.
        edMessage.setClickable(true);
    }

    public void addButtonLoop() {
    }

    /**
     * Initializes the UI for a message field. If the message is a parameter of a specific type,
     * it makes the field read-only and sets up a pop-up dialog for selection.
     *
     * @param spType The condition/effect type id.
     */
    public void initMessageLookup(int spType) {
        // itemOptions is final because the click listeners capture it; every call builds a new
        // list for its type.
        final ArrayList<String> itemOptions = new ArrayList<>();
        final EditText ed = edMessage;

        // Types with no definition, or with a message spec of decor id, effect types, skin pack
        // ids or text, keep a freely typed message.
        TriggerManager.CoeTypeDef d = TriggerManager.getCOEData(spType);
        if(d!=null
                &&d.messageSpec!= ESpecParams.DECOR_ID
                &&d.messageSpec!= ESpecParams.EFFECT_TYPES
                &&d.messageSpec!= ESpecParams.SKIN_PACK_IDS
                &&d.messageSpec!= ESpecParams.TEXT
        ) {
            // A type's fixed options take priority over the lists built from its message spec.
            if (d.fixedMessageParams != null) {
                itemOptions.addAll(d.fixedMessageParams);
            } else if (d.messageSpec == ESpecParams.UNIT_STANCES) {
                for (Unit.EUnitStance stance : Unit.EUnitStance.values()) itemOptions.add(stance.name());
            }
            else if (d.messageSpec == ESpecParams.ITEM_OR_GROUPS) {
                // The three bracketed operator tokens come first, then all item groups, then all
                // item type names.
                itemOptions.add("[AND]");
                itemOptions.add("[ANDNOT]");
                itemOptions.add("[EXCLUDE]");
                itemOptions.addAll(LoadItems.getAllGroups());
                itemOptions.addAll(LoadItems.getAllItemTypeNames());
            }
            else if (d.messageSpec == ESpecParams.SPECS) {
                for (Unit.ESpecUnitAction stance : Unit.ESpecUnitAction.values())
                    itemOptions.add(stance.toString());
            }
            // A picker is used only when there are options; an empty list leaves the field
            // editable.
            if(itemOptions.size() > 0) {
                // Make field read-only and set up the dialog
                setEditTextReadOnly(true);
                edMessage.setHint(d.label);
                if (d.isMultiChoice) {
                    edMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Multi-choice types open a chip dialog that writes the chosen options
                            // into the field separated by commas.
                            VisualPack.makeArtDialogChipView(MapEditTriggersFragment.this.getActivity(), itemOptions, ed, ",");
                        }
                    });
                }
                else {
                    edMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Single choice replaces the field text, and that change reaches the
                            // model through the edMessage watcher.
                            VisualPack.showGeneralStringItemSelectionDialog(MapEditTriggersFragment.this.getActivity(), itemOptions, new VisualPack.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(String item) {
                                    //obj of - is empty
                                    if (Tools.cmpString(item.trim(), "-")) {
                                        // The "-" entry stands for an empty message, so choosing
                                        // it clears the field.
                                        item = "";
                                    }
                                    ed.setText(item);
                                }
                            });
                        }
                    });
                }
            } else {
                // A restricted type that produced no options is still typed freely.
                setEditTextReadOnly(false);
            }
        } else {
            // If not a special type, ensure the field is editable
            setEditTextReadOnly(false);
        }
    }

    /**
     * Which coordinate pair of the element a pending map pick fills; NONE means no pick is in
     * progress.
     */
    enum EQueryXYLocateInput {NONE, OBJ_XY, OBJ_XY2, AREA_XY, AREA_XY1}
}
