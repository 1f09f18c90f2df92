/*
 * Turns a Spinner into a multi-state toggle: each StateItem carries a text or string resource, an
 * optional drawable and a key, and the selected position is the current state. initButton must run
 * before the state methods, since it fills states and installs the adapter they read.
 * setOnClickListener only stores a listener, and the item-selected callback installed by
 * initButton calls it when the selection changes, unless toStateByKeyNoOnClickFire marked that
 * position to be skipped. Three flags choose where the state drawable is drawn and whether text
 * appears over it.
 */
package com.tellevan.strategylibrary.core.ZTS;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.R;

import java.util.ArrayList;

public class ZTSMultiToggleButton extends Spinner {
    private boolean showToastOnClick = false;
    /**
     * When true, the label stays visible even for states that have a drawable.
     */
    private boolean showTextOverBackgroundImage = false;
    /**
     * When true, the state drawable goes into the row's icon view; when false it replaces the
     * spinner's own background.
     */
    private boolean showImageOnImage = false;
    public StateArrayAdapter dataAdapter;
    public StateItem[] states;
    public Drawable dropdownBackground;
    public int dropdownBgColor;
    /**
     * Background captured by initButton and restored in the closed view for states that have no
     * drawable.
     */
    Drawable originalBackground;


    public ZTSMultiToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ZTSMultiToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZTSMultiToggleButton(Context context) {
        super(context);
    }

    // Set showImageOnImage dynamically
    public void setShowImageOnImage(boolean show) {
        this.showImageOnImage = show;
    }

    public void setShowToastOnClick(boolean show) {
        this.showToastOnClick = show;
    }

    public void setShowTextOverBackgroundImage(boolean showTextOverBackgroundImage) {
        this.showTextOverBackgroundImage = showTextOverBackgroundImage;
    }

    @Override
    public void setTag(int key, final Object tag) {
        super.setTag(key, tag);
    }

    View.OnClickListener secondaryListener;
    // Position whose next onItemSelected callback must not fire the secondary listener
    private int skipClickPosition = -1;
    /**
     * Overridden so the listener is not attached as a view click listener; it is called from the
     * item-selected callback set up in initButton.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Store the secondary listener
        this.secondaryListener = listener;

    }
    public View.OnClickListener getOnClickListenerTheCustomSecondary() {
        return secondaryListener;
    }

    /**
     * Sets the state's drawable as the whole spinner background and returns it, or returns null
     * and changes nothing when the state has none; pos must index states.
     */
    private Drawable setDrawable(int pos) {
        Drawable returnValue = null;
        StateItem st = states[pos];
        if (st.hasBackgroundToShow()) {
            returnValue = st.background;
            returnValue.setBounds(3, 3, 3, 3);
            this.setBackground(null);
            this.setBackground(returnValue);
        }
        return returnValue;
    }

    private class StateArrayAdapter extends ArrayAdapter<StateItem> {

        int prevPosition = -1;
        LayoutInflater inflater;

        public StateArrayAdapter(Context context, int textViewResourceId, StateItem[] st) {
            super(context, textViewResourceId, st);
            inflater= LayoutInflater.from(ZTSApplication.getContext());
        }

        /**
         * Builds the closed view, inflating a new row each call and ignoring convertView. When
         * showImageOnImage is false it also swaps the spinner's own background, so drawing the
         * selected item restyles the spinner itself.
         */
        @Override
        public android.view.View getView(int pos, View convertView, android.view.ViewGroup parent) {
            View row = inflater.inflate(R.layout.muti_button2, parent, false);
            TextView label=(TextView)row.findViewById(R.id.txt);
            ImageView icon= row.findViewById(R.id.icon);

            // An out-of-range position is logged with the full list of key, text and textId and
            // drawn as state 0 instead of throwing.
            if (pos < 0 || pos >= states.length) {
                String states2 = "";
                for (StateItem e : states) {
                    states2+=e.key+";"+e.text+";"+e.textId +"|";
                }
                Log.e("ZTSMultiToggleButton", "invalid poistion:"+pos+" size:"+states.length+" sttes:"+states2);
                pos = 0; // Default to the first item to avoid the exception
            }
            if (showImageOnImage) {
                StateItem st = states[pos];
                if (st.hasBackgroundToShow() ) {
                    Drawable dr = st.background;
                    dr.setBounds(3, 3, 3, 3);
                    icon.setImageDrawable(dr);
                }
            } else {
                if (states[pos].hasBackgroundToShow()) {
                    setDrawable(pos);
                } else {
                    setBackgroundDrawable(originalBackground);
                }
                icon.setVisibility(View.GONE);
            }
            // Text shows when the state has no drawable, or on top of it when
            // showTextOverBackgroundImage is set; a textId above -1 wins over the plain text.
            if (!states[pos].hasBackgroundToShow() || showTextOverBackgroundImage) {
                if (states[pos].textId>-1) {
                    label.setText(states[pos].textId);
                } else {
                    label.setText(states[pos].text);
                }
                label.setVisibility(View.VISIBLE);
            } else {
                label.setVisibility(View.GONE);
            }

            return row;
        }

        /**
         * Each dropdown row shows the drawable as an icon when present and the string resource,
         * else the plain text, hiding the label when both are absent; every row gets the fixed
         * colour 0xffe9d8c8, which is also stored in dropdownBgColor.
         */
        public android.view.View getDropDownView(int position, android.view.View convertView, android.view.ViewGroup parent) {
            View row = inflater.inflate(R.layout.muti_button_dropdown_row2, parent, false);
            TextView label=(TextView)row.findViewById(R.id.txt);
            ImageView icon= row.findViewById(R.id.icon);
            if (states[position].hasBackgroundToShow()) {
                icon.setImageDrawable(states[position].background);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
            if (states[position].textId>-1) {
                label.setText(states[position].textId);
                label.setVisibility(View.VISIBLE);
            } else if (!ZTSPacket.isStrEmpty(states[position].text)) {
                label.setText(states[position].text);
                label.setVisibility(View.VISIBLE);
            } else {
                label.setVisibility(View.GONE);
            }
            dropdownBgColor = 0xffe9d8c8;
            row.setBackgroundColor(dropdownBgColor);
            return row;
        }



    }

    private void showToastIfNeeded() {
    }
    public void initButton(ArrayList<StateItem> st, int currentState) {
        initButton(st.toArray(new StateItem[0]), currentState);
    }

    /**
     * Replaces the states and adapter and selects currentState. The selected-item listener is
     * cleared first so the old one is not attached while the new adapter and selection are set,
     * and a new one is installed last.
     */
    public void initButton(StateItem[] st, int currentState) {
        setOnItemSelectedListener(null);
        // Read on every call, so if an earlier initButton already put a state drawable in as
        // background, that drawable is what gets restored later.
        originalBackground = getBackground();
        this.states = st;
        dataAdapter = new StateArrayAdapter(ZTSApplication.getContext(), R.layout.muti_button, st);
        dataAdapter.setDropDownViewResource(R.layout.muti_button_dropdown_row);
        setAdapter(dataAdapter);

        toState(currentState);
        dataAdapter.notifyDataSetChanged();

        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The skip mark is cleared by the first callback whatever its position, so it can
                // suppress at most one selection.
                boolean skip = position == skipClickPosition;
                skipClickPosition = -1;
                if (!skip && secondaryListener != null) {
                    secondaryListener.onClick(ZTSMultiToggleButton.this);
                }
                showToastIfNeeded();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Nothing to do
            }
        });
    }

    /**
     * One toggle state; textId -1 means the plain text field is shown instead of a string
     * resource.
     */
    public static class StateItem {
        public StateItem(String text, Drawable backround, String key) {
            // -1 marks that the plain text is used instead of a text resource
            this(-1, backround, key);
            this.text = text;
        }

        int textId;
        String text;
        String key;
        Drawable background;

        public StateItem(int textId, Drawable backround, String key) {
            this.textId = textId;
            this.background = backround;
            this.key=key;
        }

        public int getTextId() {
            return textId;
        }

        public String getText() {
            return text;
        }

        public void setTextId(int textId) {
            this.textId = textId;
        }

        public void setText(String text) {
            this.text = text;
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
            return background != null;
        }
    }
    public void initButton(ArrayList<StateItem> st, String currentState) {
        initButton(st.toArray(new StateItem[0]), currentState);
    }

    /**
     * Selects the first state whose key matches currentState; with no match the index stays 0, so
     * the first state is chosen.
     */
    public void initButton(StateItem[] st, String currentState) {
        int index = 0, i =0;
        for (StateItem e : st) {
            if (ZTSPacket.cmpString(e.key, currentState)) {
                index=i;
                break;
            }
            i++;
        }
        initButton(st, index);
    }

    public void toState(int pos) {
        setSelection(pos);
    }

    /**
     * The secondary listener is detached while the selection is set, then put back. The
     * selection callback that arrives later for this change does not fire it either.
     */
    public void toStateByKeyNoOnClickFire(String key) {
        View.OnClickListener customListener = this.secondaryListener;
        this.secondaryListener = null;
        int index = getStateIndexByKey(key);
        // Selecting the position that is already selected produces no selection callback, so the
        // mark is only set on a real change; otherwise it would wait for the next callback and
        // swallow it if it lands on that index.
        if (index != getSelectedItemPosition()) {
            skipClickPosition = index;
        }
        toState(index);
        this.secondaryListener = customListener;
    }
    public void toStateByKey(String key) {
        toState(getStateIndexByKey(key));
    }
    /**
     * Linear search by key with ZTSPacket.cmpString; an unknown key gives 0 rather than -1, so
     * callers land on the first state.
     */
    public int getStateIndexByKey(String key) {
        int i = 0;
        for (StateItem itm : states) {
            if (ZTSPacket.cmpString(itm.key, key))
                return i;
            i++;
        }
        return 0;
    }
    /**
     * Advances one state and wraps around, returning true only on the wrap. With 3 states,
     * position 2 goes to 0 and returns true, position 1 goes to 2 and returns false.
     */
    public boolean toNextState() {
        boolean res = false;
        int pos = getSelectedItemPosition();
        if (pos<states.length-1 )
            toState(pos + 1);
        else {
            res = true;
            toState(0);
        }
        return res;
    }
    /**
     * Returns an empty string when nothing is selected, for example with an empty adapter.
     */
    public String getCurrentStateKey() {
        StateItem sta= (StateItem)getSelectedItem();
        if (sta != null)
            return sta.key;
        else
            return "";
    }
    public int getCurrentStateIndex() {
        return getSelectedItemPosition();
    }
    /**
     * Reads states, so initButton must have run; with 3 states it returns 2.
     */
    public int getMaxIndex() {
        return states.length - 1;
    }
    public StateItem getCurrentStateItem() {
        return (StateItem)getSelectedItem();
    }
}
