/*
 * Turns a Spinner into a multi-state toggle. initButton stores an array of StateItem, wraps it in
 * an adapter, selects the start state and then sends every item selection to the listener passed
 * to setOnClickListener. The collapsed view shows the selected state by swapping the widget's own
 * background to that state's drawable, or back to the background saved at init, and can also show
 * its text. Dropdown rows show the drawable as an icon beside the text. toState, toNextState and
 * the key lookups all index the same states array, so initButton must run before any of them.
 */
package com.library.zts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellevan.ztscore.R;

public class ZTSMultiToggleButton extends Spinner {
	/**
	 * One selectable state: textId is a string resource that is used when it is above -1,
	 * otherwise text is shown; background is an optional drawable, and key names the state for the
	 * lookup methods.
	 */
	public static class StateItem {
		int textId;
		String text;
		Drawable background;
		String key;

		public StateItem(String txt, Drawable bg, String key) {
			// Passing -1 marks the text as literal, so the adapter reads text instead of a
			// resource.
			this(-1, bg, key);
			this.text = txt;
		}

		public StateItem(int txt, Drawable bg, String key) {
			super();
			this.textId = txt;
			this.background = bg;
			this.key = key;
		}
		public int getTextId() {
			return textId;
		}
		public String getText() {
			return text;
		}

		public void setTextId(int txt) {
			textId = txt;
		}
		public void setText(String txt) {
			this.text = txt;
		}
		public Drawable getBackground() {
			return background;
		}
		public void setBackground(Drawable background) {
			this.background = background;
		}
		public String getKey() {
			return key;
		}
		public boolean hasBackgroundToShow() {
			return this.background != null;
		}
	}
	Drawable originalBackground;
	private StateItem[] states;
	private boolean showToastOnClick = false;
	private boolean showTextOverBackgroundImage = false;

	public ZTSMultiToggleButton(Context ctx) {
		super(ctx);
	}

	public ZTSMultiToggleButton(Context ctx, AttributeSet attrs) {
		super(ctx,attrs);
	}

	public ZTSMultiToggleButton(Context ctx, AttributeSet attrs, int flr) {
		super(ctx,attrs,flr);
	}

	public void setShowToastOnClick(boolean showToast ) {
		this.showToastOnClick = showToast;
	}

	public void setShowTextOverBackgroundImage(boolean value ) {
		this.showTextOverBackgroundImage = value;
	}

	@Override
	public void setTag(int i, Object t) {
		super.setTag(i, t);
	}
	android.view.View.OnClickListener secondaryListener=null;
	/**
	 * Stores the listener rather than calling super, because AdapterView rejects click listeners
	 * by throwing; the selection listener set in initButton calls it with this view on each
	 * selection.
	 */
	@Override
	public void setOnClickListener(android.view.View.OnClickListener l) {
		this.secondaryListener = l;
	}


	/**
	 * Makes the state's drawable this widget's own background and returns it; when the state has
	 * no drawable it returns null and leaves the background untouched.
	 */
	private Drawable setDrawable(int position) {
		Drawable res = null;
		StateItem curItem = states[position];
		if (curItem.hasBackgroundToShow()) {
			Drawable bg = curItem.background;
			bg.setBounds(3,3,3,3);
			setBackground(null);
			setBackground(bg);
			res = bg;
		}
		return res;

	}

	public void initButton(StateItem[] buttonsStates,int startState) {
		// Must be read before any state drawable is applied, or a state's drawable would be saved
		// as the fallback background.
		originalBackground = this.getBackground();
		this.states = buttonsStates;

		dataAdapter = new StateArrayAdapter(ZTSApplication.getContext(),R.layout.muti_button, buttonsStates );
		dataAdapter.setDropDownViewResource(R.layout.muti_button_dropdown_row);
		setAdapter(dataAdapter);

		this.toState(startState);
		dataAdapter.notifyDataSetChanged();
		this.setOnItemSelectedListener( new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapter, View v,int position, long id) {
				if (secondaryListener != null) { 
					secondaryListener.onClick(ZTSMultiToggleButton.this);
				}
				showToastIfNeeded();	
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
			});
	}

	private class StateArrayAdapter extends ArrayAdapter<StateItem> {
		int prevPosition = -1;

		LayoutInflater inflater = LayoutInflater.from(ZTSApplication.getContext());

		public StateArrayAdapter(Context ctx, int resourceId, StateItem[] objects) {
			super(ctx, resourceId, objects);
		}

	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    	View row = inflater.inflate(R.layout.muti_button, parent, false);
	    	TextView txt = (TextView)row.findViewById(R.id.txt);
	    	ImageView icon = (ImageView)row.findViewById(R.id.icon);
	    	
	    	if (states[position].hasBackgroundToShow())
	    		setDrawable(position);
	    	else
	    		ZTSMultiToggleButton.this.setBackgroundDrawable(originalBackground);
	    	icon.setVisibility(View.GONE);

	    	// set value into textview
	    	if (states[position].hasBackgroundToShow() && (!showTextOverBackgroundImage) )
    			txt.setVisibility(View.GONE);
	    	else {
	    		if (states[position].textId > -1)
	    			txt.setText(states[position].textId);
	    		else
	    			txt.setText(states[position].text);
	    		txt.setVisibility(View.VISIBLE);
	    	}
	    	return row;
	    }

	    @Override
		public View getDropDownView(int position, View convertView,ViewGroup parent) {
	    	View row = inflater.inflate(R.layout.muti_button_dropdown_row, parent, false);
	    	TextView txt = (TextView)row.findViewById(R.id.txt);
	    	ImageView icon = (ImageView)row.findViewById(R.id.icon);
	    	
	    	if (states[position].hasBackgroundToShow()) {
		    	icon.setImageDrawable(states[position].getBackground());
		    	icon.setVisibility(View.VISIBLE);
		    }
	    	else {
	    		icon.setVisibility(View.GONE);
	    	}
	    	
	    	if (states[position].textId > -1) {
	    		txt.setText(states[position].textId);
				txt.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		if (!ZTSPacket.isStrEmpty(states[position].text)) {
					txt.setText(states[position].text);
					txt.setVisibility(View.VISIBLE);
				}
	    		else 
	    			txt.setVisibility(View.GONE);
	    	}
	    	// Reassigned on every row, so a value stored in this public field beforehand never
	    	// reaches the rows.
	    	dropdownBgColor = -1451832;
	        row.setBackgroundColor(dropdownBgColor);
	    	return row;
	    }
	}
	public int dropdownBgColor;
	StateArrayAdapter dataAdapter;
	public Drawable dropdownBackground;

	/**
	 * Starts at the first state whose key matches per ZTSPacket.cmpString, or at 0 when none
	 * matches.
	 */
	public void initButton(StateItem[] buttonsStates,String key) {
		int startIndex = 0;
		for	(int i=0;i<buttonsStates.length;i++)
			if (ZTSPacket.cmpString(buttonsStates[i].key, key)) { startIndex = i; break; }
		initButton(buttonsStates,startIndex);
	}

	public void toState(int index) {
	    this.setSelection(index);;
		}
	public void toStateByKey(String key) {
		toState(getStateIndexByKey(key));
	}

	/**
	 * Returns the first matching index, or 0 when nothing matches, so an unknown key selects the
	 * first state; states stays null until initButton, so calling earlier throws
	 * NullPointerException.
	 */
	public int getStateIndexByKey(String key) {
		int i=0;
		for (StateItem is : states) {
			if (ZTSPacket.cmpString(is.key, key))
				return i;
			i++;
		}
		return 0;
	}

	private void showToastIfNeeded() {
	}

	/**
	 * 
	 * @return true if moved to 0
	 */
	public boolean toNextState() {
		int cur = this.getSelectedItemPosition();
		boolean rc;
		if (cur < states.length-1) {
			this.toState(cur+1);
			rc = false;
		}
		else {
			this.toState(0);
			rc = true;
		}
		return rc;
	}

	public String getCurrentStateKey() {
		return ((StateItem)this.getSelectedItem()).key;
	}
	public int getCurrentStateIndex() {
		return this.getSelectedItemPosition();
	}

	public int getMaxIndex() {
		return this.states.length-1;
	}

	public StateItem getCurrentStateItem() {
		return (StateItem)this.getSelectedItem();
	}

}
