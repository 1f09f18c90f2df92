/*
 * Edits the trigger list of the map being edited: triggers, each holding an array of conditions or
 * effects, appear in two single-choice lists, and the selected condition or effect fills an input
 * panel whose widgets write straight back into it. The data lives in
 * game.modifiedMapIdent.triggers, taken from MapEditActivity.mf when the view is created. Adds and
 * deletes rebuild the arrays through ArrayList copies, then refresh top-down through
 * refreshTriggers, refreshConditionList and refreshPanel. Picking a map coordinate stores the
 * request in static fields, switches the shared form into an XY mode and finishes the activity.
 * When the view is created again, the same condition is found by identity and the picked row and
 * column are written into it.
 */
package com.tellevan.strategylibrary;

import static com.tellevan.strategylibrary.Game.C_CONDITION_OR_EFFECT_INPUTS;
import static com.tellevan.strategylibrary.Game.C_CONDITION_OR_EFFECT_TYPES;
import static com.tellevan.strategylibrary.Game.allInputNames;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Game.ConditionOrEffect;
import com.tellevan.strategylibrary.Game.Trigger;
import com.tellevan.strategylibrary.GameForm.EWaypointModeHandlerModes;

import java.util.ArrayList;

public class MapEditTriggersFragment extends Fragment {

	public static final String ARG_ITEM_ID = "item_id";
	public static final String PREF_KEY_ACC_NAME = "acc_name";
	public static final String PREF_KEY_ACC_ID = "acc_id";
	/**
	 * Game whose modifiedMapIdent.triggers is edited; assigned in onCreateView before the first
	 * refresh.
	 */
	Game game;

	ListView lvTriggers, lvCondEffects;
	Spinner spType, spObjType;
	EditText edMessage, edPlayer1, edPlayer2, edNr1, edNr2, edTrigger;
	Button btSave, btObjXY, btObj2XY, btAreaXY, btAreaXY1;
	/**
	 * Unit type ids parallel to the spObjType entries, so a spinner position indexes straight into
	 * it; position 0 holds 0 for "-NO TYPE-".
	 */
	ArrayList<Integer> objTypesResult;
	
	/**
	 * Shared map form, used only to switch the waypoint mode before leaving for a coordinate pick.
	 */
	GameForm mf;
	View rootView;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public MapEditTriggersFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * A null trigger array is replaced by an empty one first, so addTrigger (which needs a
	 * non-null array) and the later loops can always work on it.
	 */
	public void refreshTriggers() {
		if (game.modifiedMapIdent.triggers == null) game.modifiedMapIdent.triggers = new Trigger[0];
		ArrayList<String> al = new ArrayList<String>();
		if (game.modifiedMapIdent.triggers != null) {
			for (Trigger trigger : game.modifiedMapIdent.triggers) {
				String ins = "";
				// A trigger with id 3 that lacks a mandatory input is listed as "MISSING:3",
				// otherwise as "3".
				if (!trigger.isAllCondOrEffMandatoryGiven(game.mWorldMap)) ins = "MISSING:";
				al.add(ins + trigger.id);
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, al);
		lvTriggers.setAdapter(adapter);

		// The condition list depends on the checked trigger row, so it is rebuilt every time the
		// trigger list is.
		refreshConditionList();
	}

	public void refreshConditionList() {
		Trigger tr = getSelectedTrigger();
		ArrayList<String> al = new ArrayList<String>();

		if (tr != null) {
			for (ConditionOrEffect conditionOrEffect : tr.conditionsOrEffects) {
				String ins = "";
				if (!conditionOrEffect.isAllMandatoryGiven(game.mWorldMap)) ins = "MISSING:";
				// Row label is prefix, id and type name, e.g. "MISSING:2:" followed by the name
				// C_CONDITION_OR_EFFECT_TYPES gives for that typeID.
				al.add(ins + conditionOrEffect.id + ":" + C_CONDITION_OR_EFFECT_TYPES.get(conditionOrEffect.typeID));
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, al);
			lvCondEffects.setAdapter(adapter);
			refreshPanel();
		}
		else {
			// With no trigger checked the list is emptied, and refreshPanel then hides every input
			// because no condition can be selected.
			lvCondEffects.setAdapter(null);
			refreshPanel();
		}
	}

	/**
	 * Maps the checked list row to the trigger at the same array index; gives null when nothing is
	 * checked (-1) or the row lies past the array end.
	 */
	public Trigger getSelectedTrigger() {
		int cur = lvTriggers.getCheckedItemPosition();
		if (cur > -1 && game.modifiedMapIdent.triggers != null) {
			int i = 0;
			for (Trigger tr : game.modifiedMapIdent.triggers) {
				if (i == cur) return tr;
				i++;
			}
		}

		return null;
	}

	/**
	 * Copies the array into a new list so elements can be added or removed, then written back with
	 * toArray.
	 */
	public ArrayList<Trigger> toArrayList(Trigger[] arr) {
		ArrayList<Trigger> al = new ArrayList<Trigger>();
		for (int i = 0; i < arr.length; i++)
			al.add(arr[i]);
		return al;
	}

	/**
	 * Writes the list back into a new array of the same size and order.
	 */
	public Trigger[] toArray(ArrayList<Trigger> al) {
		Trigger[] arr = new Trigger[al.size()];
		int i = 0;
		for (Trigger tr : al) {
			arr[i] = tr;
			i++;
		}
		return arr;
	}

	
	public ArrayList<ConditionOrEffect> toArrayList(ConditionOrEffect[] arr) {
		ArrayList<ConditionOrEffect> al = new ArrayList<ConditionOrEffect>();
		for (int i = 0; i < arr.length; i++)
			al.add(arr[i]);
		return al;
	}

	/**
	 * Named differently from toArray because an overload taking ArrayList<ConditionOrEffect> would
	 * have the same erasure as toArray(ArrayList<Trigger>) and fail to compile.
	 */
	public ConditionOrEffect[] toArray_2(ArrayList<ConditionOrEffect> al) {
		ConditionOrEffect[] arr = new ConditionOrEffect[al.size()];
		int i = 0;
		for (ConditionOrEffect tr : al) {
			arr[i] = tr;
			i++;
		}
		return arr;
	}

	/**
	 * Does nothing when the array is null, which refreshTriggers prevents. Example: ids 1 and 4
	 * give a new trigger 5, and an empty array gives 1. The new trigger is on, not looping, has no
	 * conditions, and is not selected.
	 */
	public void addTrigger() {
		if (game.modifiedMapIdent.triggers != null) {
			ArrayList<Trigger> al = toArrayList(game.modifiedMapIdent.triggers);
			// The id is largest id + 1, so it never repeats the id of a remaining trigger.
			int maxId = 0;
			for (Trigger t : al)
				if (t.id > maxId) maxId = t.id;
			Trigger tr = new Trigger(maxId + 1, new ConditionOrEffect[0]);
			tr.isOn = true;
			tr.isLooping = false;
			al.add(tr);
			game.modifiedMapIdent.triggers = toArray(al);
		}
	}
	
	/**
	 * Each getSelectedTrigger call re-reads the checked row, so all three refer to the same
	 * trigger only while the selection stays unchanged. The new entry is appended with default
	 * values.
	 */
	public void addCondEff() {
		if (game.modifiedMapIdent.triggers != null && getSelectedTrigger() != null) {
			ArrayList<ConditionOrEffect> al = toArrayList(getSelectedTrigger().conditionsOrEffects);
			al.add(new ConditionOrEffect());
			getSelectedTrigger().conditionsOrEffects = toArray_2(al);
		}
	}

	/**
	 * ArrayList.remove(Object) drops the first element that equals tr; a null tr, as comes from an
	 * empty selection, is a no-op.
	 */
	public void delTrigger(Trigger tr) {
		if (game.modifiedMapIdent.triggers != null && tr != null) {
			ArrayList<Trigger> al = toArrayList(game.modifiedMapIdent.triggers);
			al.remove(tr);
			game.modifiedMapIdent.triggers = toArray(al);
		}
	}

	/**
	 * Removes the given entry from the currently selected trigger, not from whichever trigger
	 * happens to hold it.
	 */
	public void delCondEff(ConditionOrEffect tr) {
		if (game.modifiedMapIdent.triggers != null && getSelectedTrigger() != null && tr != null) {
			ArrayList<ConditionOrEffect> al = toArrayList(getSelectedTrigger().conditionsOrEffects);
			al.remove(tr);
			getSelectedTrigger().conditionsOrEffects = toArray_2(al);
		}
	}

	
	/**
	 * Same row-to-index walk as getSelectedTrigger, over the selected trigger's conditions.
	 */
	public ConditionOrEffect getSelectedCondOrEffect() {
		Trigger tr = getSelectedTrigger();
		int cur = lvCondEffects.getCheckedItemPosition();

		if (tr != null && cur > -1) {
			int i = 0;
			for (ConditionOrEffect cond : tr.conditionsOrEffects) {
				if (i == cur) return cond;
				i++;
			}
		}
		return null;
	}

	/**
	 * Each name in allInputNames is turned into a view id by resource name at run time. A null
	 * condition hides every input. A type with no entry in C_CONDITION_OR_EFFECT_INPUTS shows
	 * every input, and otherwise only the listed names are shown. INVISIBLE keeps each view's
	 * space, so the panel layout does not shift.
	 */
	public void refreshPanelInputVisibilities(ConditionOrEffect cond) {
		String pck = getActivity().getPackageName();
		for (String inp : allInputNames) {
			int id = getResources().getIdentifier(inp, "id", pck);
			View v = rootView.findViewById(id);

			if (cond == null)
				v.setVisibility(View.INVISIBLE);
			else {
				// check if input is requested
				String[] arr = C_CONDITION_OR_EFFECT_INPUTS.get(cond.typeID);

				if (arr != null) {
					boolean bFound = false;
					for (String s : arr)
						if (ZTSPacket.cmpString(inp, s)) {
							bFound = true;
							break;
						}
					if (bFound)
						v.setVisibility(View.VISIBLE);
					else
						v.setVisibility(View.INVISIBLE);
				}
				else
					v.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Copies the selected condition into the widgets. Each setText fires the TextWatchers from
	 * onCreateView, which write the parsed value back into the same condition. Example: a null
	 * player1Nr sets "", Integer.valueOf("") throws, and the field stays null.
	 */
	public void refreshPanel() {
		ConditionOrEffect cond = getSelectedCondOrEffect();
		refreshPanelInputVisibilities(cond);

		if (cond != null) {
			// indexOfKey gives the position in key order, which is the order the type spinner was
			// filled in.
			int pos = C_CONDITION_OR_EFFECT_TYPES.indexOfKey(cond.typeID);
			if (pos > -1) spType.setSelection(pos);

			// Finds the spinner position by looking up the unit type id in the parallel
			// objTypesResult list.
			spObjType.setSelection(objTypesResult.indexOf(Integer.valueOf(cond.unitTypeID)));

			if (cond.unit1Col != null)
				btObjXY.setText("Obj " + cond.unit1Row + "/" + cond.unit1Col);
			else
				btObjXY.setText("Obj X/Y");

			// An all-zero area counts as unset, so an area really spanning 0/0 to 0/0 shows the
			// placeholder texts.
			if (cond.areaCol1 == 0 && cond.areaCol2 == 0
					&& cond.areaRow1 == 0 && cond.areaRow2 == 0) {
				btAreaXY.setText("Area X/Y");
				btAreaXY1.setText("to X/Y");
			}
			else {
				btAreaXY.setText("Area " + cond.areaRow1 + "/" + cond.areaCol1);
				btAreaXY1.setText("to " + cond.areaRow2 + "/" + cond.areaCol2);
			}

			edMessage.setText(cond.message);

			if (cond.player1Nr != null)
				edPlayer1.setText(String.valueOf(cond.player1Nr));
			else
				edPlayer1.setText("");

			if (cond.player2Nr != null)
				edPlayer2.setText(String.valueOf(cond.player2Nr));
			else
				edPlayer2.setText("");

			// Zero or negative trigger ids, and zero numbers below, show as empty, so a typed 0
			// reads back blank on the next refresh.
			if (cond.triggerID > 0)
				edTrigger.setText(String.valueOf(cond.triggerID));
			else
				edTrigger.setText("");
			
			if (cond.int1 != 0)
				edNr1.setText(String.valueOf(cond.int1));
			else
				edNr1.setText("");

			if (cond.int2 != 0)
				edNr2.setText(String.valueOf(cond.int2));
			else
				edNr2.setText("");
		}
	}
	
	//static so we can preserve this across reloads
	public static int queryXYResultRow = -1;
	/**
	 * A column of -1 means no pending pick; onCreateView applies a result only when the column is
	 * above -1, then resets both to -1.
	 */
	public static int queryXYResultCol = -1;
	/**
	 * The condition a pick belongs to, held by reference so the same object can be found again
	 * after the view is recreated.
	 */
	public static ConditionOrEffect queryXYLocateCondition = null;
	public static EQueryXYLocateInput queryXYLocateInput = EQueryXYLocateInput.NONE;

	/**
	 * Searches every trigger for this exact object (==), checks its trigger row, rebuilds the
	 * condition list for that trigger, and only then checks the condition row, because the list
	 * must belong to the right trigger first. Returns false for null or for an object no longer in
	 * any trigger.
	 */
	public boolean locateCondEffect(ConditionOrEffect cond) {
		int x = 0;
		if (game.modifiedMapIdent.triggers != null) {
			for (Trigger trigger : game.modifiedMapIdent.triggers) {
				int y = 0;
				for (ConditionOrEffect conditionOrEffect : trigger.conditionsOrEffects) {
					if (cond == conditionOrEffect) {
						lvTriggers.setItemChecked(x, true);
						refreshConditionList();
						lvCondEffects.setItemChecked(y, true);
						refreshPanel();
						return true;
					}
					y++;
				}
				x++;
			}
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.map_edit_triggers_fragment, container, false);

		lvTriggers = (ListView) rootView.findViewById(R.id.lvTriggers);
		lvCondEffects = (ListView) rootView.findViewById(R.id.lvCondEffects);

		ImageButton btTriggerAdd = (ImageButton) rootView.findViewById(R.id.btTriggerAdd);
		ImageButton btTriggerDelete = (ImageButton) rootView.findViewById(R.id.btTriggerDelete);
		ImageButton btCondEffectDel = (ImageButton) rootView.findViewById(R.id.btCondEffectDel);
		ImageButton btConditionAdd = (ImageButton) rootView.findViewById(R.id.btConditionAdd);
		Button btSend = (Button) rootView.findViewById(R.id.btSend);
		
		btObjXY = (Button) rootView.findViewById(R.id.btObjXY);
		btObj2XY = (Button) rootView.findViewById(R.id.btObj2XY);
		btAreaXY = (Button) rootView.findViewById(R.id.btAreaXY);
		btAreaXY1 = (Button) rootView.findViewById(R.id.btAreaXY1);

		edMessage = (EditText) rootView.findViewById(R.id.edMessage);
		spType = (Spinner) rootView.findViewById(R.id.spType);
		spObjType = (Spinner) rootView.findViewById(R.id.spObjType);
		edPlayer1 = (EditText) rootView.findViewById(R.id.edPlayer1);
		edPlayer2 = (EditText) rootView.findViewById(R.id.edPlayer2);
		edNr1 = (EditText) rootView.findViewById(R.id.edNr1);
		edNr2 = (EditText) rootView.findViewById(R.id.edNr2);
		edTrigger = (EditText) rootView.findViewById(R.id.edTrigger);

		// Must run before refreshTriggers, which reads game.
		game = MapEditActivity.mf.game;
		mf = MapEditActivity.mf;

		refreshTriggers();
		// Single choice is what lets getCheckedItemPosition report one selected row for the
		// getters above.
		lvTriggers.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvTriggers.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				refreshConditionList();
			}
		});

		lvCondEffects.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				refreshPanel();
			}
		});
		lvCondEffects.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Runs again now that the list is set up; with no trigger checked yet, the list starts
		// empty.
		refreshConditionList();

		// Cond.Effect Types combobox
		ArrayList<String> al = new ArrayList<String>();
		// Spinner position i holds the name for keyAt(i), and the listener below turns the
		// position back into a key the same way.
		for (int i = 0; i < C_CONDITION_OR_EFFECT_TYPES.size(); i++) {
			int key = C_CONDITION_OR_EFFECT_TYPES.keyAt(i);
			al.add(C_CONDITION_OR_EFFECT_TYPES.get(key));
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, al);
		spType.setAdapter(adapter);
		spType.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ConditionOrEffect cond = getSelectedCondOrEffect();
				if (cond != null) {
					// setIsCondition is called after typeID changes; locateCondEffect then
					// rebuilds both lists, so the new type name appears, and restores both checks.
					cond.typeID = C_CONDITION_OR_EFFECT_TYPES.keyAt(position);
					cond.setIsCondition();
					locateCondEffect(cond); //to refresh name in itemlist
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		ArrayList<String> alObjTypes = new ArrayList<String>();
		objTypesResult = new ArrayList<Integer>();
		// Technologies are skipped in both lists together, keeping names and ids aligned by
		// position.
		alObjTypes.add("-NO TYPE-");
		objTypesResult.add(0);
		for (int c : Game.units.getAllUnitTypes()) {
			Unit u = Unit.sampleAllUnitTypes.get(c);
			if (!u.isTechnology) {
				alObjTypes.add(u.name());
				objTypesResult.add(u.type);
			}
		}

		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, alObjTypes);
		spObjType.setAdapter(adapter1);
		spObjType.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				ConditionOrEffect cond = getSelectedCondOrEffect();
				if (cond != null) cond.unitTypeID = objTypesResult.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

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
				ConditionOrEffect cond = getSelectedCondOrEffect();
				if (cond != null) cond.message = s.toString();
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
				ConditionOrEffect cond = getSelectedCondOrEffect();
				if (cond != null) {
					try {
						// Integer.valueOf throws on text that is not a whole number, such as "",
						// "-" or values out of int range. The exception is swallowed, so the field
						// keeps its last parsed value. Example: deleting "12" one character at a
						// time leaves player1Nr at 1.
						cond.player1Nr = Integer.valueOf(s.toString());
					}
					catch (Exception ex) {

					}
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
				ConditionOrEffect cond = getSelectedCondOrEffect();
				if (cond != null) {
					try {
						cond.player2Nr = Integer.valueOf(s.toString());
					}
					catch (Exception ex) {

					}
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
				ConditionOrEffect cond = getSelectedCondOrEffect();
				if (cond != null) {
					try {
						cond.int1 = Integer.valueOf(s.toString());
					}
					catch (Exception ex) {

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
				ConditionOrEffect cond = getSelectedCondOrEffect();
				if (cond != null) {
					try {
						cond.int2 = Integer.valueOf(s.toString());
					}
					catch (Exception ex) {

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
				ConditionOrEffect cond = getSelectedCondOrEffect();
				if (cond != null) {
					try {
						// Same rule as the other number fields: clearing the text leaves the
						// previous triggerID unchanged.
						cond.triggerID = Integer.valueOf(s.toString());
					}
					catch (Exception ex) {

					}
				}
			}
		});



		btTriggerAdd.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addTrigger();
				// Rebuilds the list so the new trigger row appears; the previous checked row is
				// kept as far as the list keeps it.
				refreshTriggers();
			}
		});

		btTriggerDelete.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing checked, the delete receives null and removes nothing.
				delTrigger(getSelectedTrigger());
				refreshTriggers();
			}
		});

		btConditionAdd.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addCondEff();
				refreshConditionList();
			}
		});
		
		btCondEffectDel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delCondEff(getSelectedCondOrEffect());
				refreshConditionList();
			}
		});
		
		btObjXY.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mode has to be set first, because callXYChooser reads it to decide which
				// coordinates to seed.
				queryXYLocateInput = EQueryXYLocateInput.OBJ_XY;
				callXYChooser();
			}
		});
		
		btObj2XY.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryXYLocateInput = EQueryXYLocateInput.OBJ_XY2;
				callXYChooser();
			}
		});
		
		btAreaXY.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryXYLocateInput = EQueryXYLocateInput.AREA_XY;
				// The first area point is the top-left corner, and the second button picks the
				// bottom-right one.
				Toast.makeText(getActivity(), R.string.map_editor_area_topleft, Toast.LENGTH_SHORT).show();
				callXYChooser();
			}
		});
		
		btAreaXY1.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryXYLocateInput = EQueryXYLocateInput.AREA_XY1;
				Toast.makeText(getActivity(), R.string.map_editor_area_bottomright, Toast.LENGTH_SHORT).show();
				callXYChooser();
			}
		});
		
		// Hands the whole game, with its edited triggers, to Game.sendGameEmailMapEditDraft.
		btSend.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Game.sendGameEmailMapEditDraft(getActivity(), game);
			}
		});

		rootView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.black));

		Log.v("MAPEDIT", "XY get: " + queryXYLocateInput + " col:" + queryXYResultCol);
		// A pending pick from before the recreation is applied only if a result column was set.
		if (queryXYLocateInput != EQueryXYLocateInput.NONE && queryXYResultCol > -1) {
			// Locating both confirms that the condition still exists and selects it, so
			// getSelectedCondOrEffect returns that same object.
			if (locateCondEffect(queryXYLocateCondition)) {
				ConditionOrEffect cond = getSelectedCondOrEffect();
				if (cond != null) {
					switch (queryXYLocateInput) {
						case OBJ_XY:
							cond.unit1Col = queryXYResultCol;
							cond.unit1Row = queryXYResultRow; 
							break;
						case OBJ_XY2:
							cond.unit2Col = queryXYResultCol;
							cond.unit2Row = queryXYResultRow; 
							break;
						case AREA_XY:
							cond.areaCol1 = queryXYResultCol;
							cond.areaRow1 = queryXYResultRow; 
							break;
						case AREA_XY1:
							cond.areaCol2 = queryXYResultCol;
							cond.areaRow2 = queryXYResultRow; 
							break;
						default:
							break;
					}
					refreshPanel();
				}
			} else
				Toast.makeText(getActivity(), "ERROR locating back!!", Toast.LENGTH_SHORT).show();
			// Resetting the column stops the same result from being applied again on a later
			// recreation, even though queryXYLocateInput stays set.
			queryXYResultCol = -1;
			queryXYResultRow = -1;
		}

		return rootView;
	}

	private Gson gson;

	/** return a Gson, initialised and ready to use. */
	private synchronized Gson getGson() {
		if (gson == null) {
			gson = new Gson();
		}

		return gson;
	}

	/**
	 * Which coordinate pair of the condition a pending map pick fills; NONE means no pick is
	 * pending.
	 */
	enum EQueryXYLocateInput {
		NONE, OBJ_XY, OBJ_XY2, AREA_XY, AREA_XY1
	}

	/**
	 * Seeds the static result fields with the condition's current coordinates for the chosen
	 * input. unit1Col can be null (refreshPanel checks it), and unboxing a null throws, which the
	 * catch turns into 0/0. Example: a fresh condition with no object picked starts at 0/0. With
	 * no condition selected, the fields are left unchanged.
	 */
	private void callXYChooser() {
		ConditionOrEffect cond = getSelectedCondOrEffect();
		if (cond != null) {
			try {
				switch (queryXYLocateInput) {
					case OBJ_XY:
						queryXYResultCol = cond.unit1Col;
						queryXYResultRow = cond.unit1Row;
						break;
					case OBJ_XY2:
						queryXYResultCol = cond.unit2Col;
						queryXYResultRow = cond.unit2Row;
						break;
					case AREA_XY:
						queryXYResultCol = cond.areaCol1;
						queryXYResultRow = cond.areaRow1;
						break;
					case AREA_XY1:
						queryXYResultCol = cond.areaCol2;
						queryXYResultRow = cond.areaRow2;
						break;
					default:
						break;
				}
			}
			catch (Exception ex) {
				queryXYResultCol = 0;
				queryXYResultRow = 0;
			}
		}
		// Stored even when null; locateCondEffect(null) then finds nothing and onCreateView shows
		// the error toast.
		queryXYLocateCondition = getSelectedCondOrEffect();
		// Switches the shared form into map-editor XY mode, then closes the hosting activity.
		mf.waypointModeHandler.setWaypointMode(EWaypointModeHandlerModes.MAP_EDITOR_XY, null);
		getActivity().finish();
	}

}
