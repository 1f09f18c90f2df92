/*
 * Displays a list of ZTSListDataSkeleton rows and narrows it to rows whose text contains a typed
 * pattern. Matching is either a plain substring search or ZTSPacket.indexOfT9 when T9 mode is on.
 * The constructor keeps an untouched copy of the rows in mOrigItems; AppFilter reads that copy and
 * replaces mItems, which getCount and getItem serve. The hosting activity forwards key events to
 * onKeyDownHandler and onKeyUpHandler, where the Search key picks the mode and Back hides the pad
 * or clears the filter. setFilterText and stopFiltering run the filter synchronously, and every
 * refresh also reaches the optional listener.
 */
package com.library.zts;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevan.ztscore.R;

import java.util.ArrayList;

public class ZTSListAdapter extends ArrayAdapter<ZTSListDataSkeleton> {

	/**
	 * Milliseconds the Search key must be held before the press counts as long and starts T9
	 * filtering.
	 */
	private static int LONG_KEYPRESS_TRESHOLD = 500;

	public interface OnNotifyDataSetChangedListener {
		public void onNotifyDataSetChanged(ZTSListAdapter adapter);
	}
	
    private OnNotifyDataSetChangedListener mOnNotifyDataSetChangedListener;
    /**
     * Length of the last pattern filtered, set by performFiltering and used by
     * getViewShowFilterMach as the highlight length; 0 turns highlighting off.
     */
    public int currentFilterLength = 0;
	
    private Filter filter = null;
    
	/**
	 * Rows currently shown; each filter pass replaces this with a new list, so references taken
	 * earlier stop tracking the display.
	 */
	public ArrayList<ZTSListDataSkeleton> mItems = new ArrayList<ZTSListDataSkeleton>();
	/**
	 * Unfiltered source that every filter pass reads; setItem and removeId do not touch it.
	 */
	public ArrayList<ZTSListDataSkeleton> mOrigItems;
	private boolean isT9 = true;
	
	private View mT9Pad;
	private ListView listView;

	public String filterText = null;

	private boolean t9Filtering;
	/**
	 * Down time of the Search press already treated as long, so the repeated key-down events of
	 * one press start filtering only once.
	 */
	private long recognizedAsLongKeypressStart;

	public void setT9Filtering(boolean value) {
		this.t9Filtering = value;
	}

	// STANDARD STUFF

	// adapter stuff

	@Override
	public Filter getFilter()
	{
		// Created lazily and reused, so stopFiltering and setFilterText can cast it back to
		// AppFilter.
		if (filter == null) {
			filter = new AppFilter();
		}
		return filter;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}
	
	@Override
	public ZTSListDataSkeleton getItem(int position) {
		return mItems.get(position);
	}
		
	public void setItem(ZTSListDataSkeleton item) {
		// Replaces only the first displayed row with the same keyValue; if none matches, nothing
		// changes and no refresh is sent.
		for (int i = 0; i < mItems.size(); i++) {
			if (item.keyValue.equals(mItems.get(i).keyValue)) {
				mItems.set(i, item);
				notifyDataSetChanged();
				break;
			}
		}
	}

	public void removeId(String id) {
		for (int i = 0; i < mItems.size(); i++) {
			if (id.equals(mItems.get(i).keyValue)) {
				mItems.remove(i);
				notifyDataSetChanged();
				break;
			}
		}
	}
	
	@Override
	public int getPosition(ZTSListDataSkeleton item) {
		return mItems.indexOf(item);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public ZTSListAdapter(Activity activity, int textViewResourceId,ArrayList<ZTSListDataSkeleton> items) {
        super(activity, textViewResourceId, items);
        // The base adapter and mItems share the caller's list until the first filter pass swaps
        // mItems for a new one.
        mItems = items;
        mOrigItems = new ArrayList<ZTSListDataSkeleton>(mItems);
        
        onCreateHandler(activity);
	}

    public void setOnNotifyDataSetChangedListener(OnNotifyDataSetChangedListener onNotifyDataSetChangedListener) {
        mOnNotifyDataSetChangedListener = onNotifyDataSetChangedListener;
    }

	@Override
    public void notifyDataSetChanged() {

        // The listener runs after the base refresh, for both changed and invalidated data, and
        // receives this adapter.
        super.notifyDataSetChanged();

        if (mOnNotifyDataSetChangedListener != null) {
            mOnNotifyDataSetChangedListener.onNotifyDataSetChanged(this);
        }
    }
	@Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();

        if (mOnNotifyDataSetChangedListener != null) {
            mOnNotifyDataSetChangedListener.onNotifyDataSetChanged(this);
        }
    }

	// own stuff
	
	public boolean onKeyDownHandler( int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_SEARCH) {
			ZTSPacket.log("KEY SEARCH2!", "pressed");
			// Repeated key-down events carry the original down time, so the elapsed time grows
			// while the key is held; e.g. down at 1000 ms and an event at 1600 ms gives 600 > 500,
			// which starts T9 filtering.
			if(SystemClock.uptimeMillis()-event.getDownTime() > LONG_KEYPRESS_TRESHOLD)
			{
				if(recognizedAsLongKeypressStart != event.getDownTime())
				{
					recognizedAsLongKeypressStart = event.getDownTime();
					initFiltering(true);
				}
			}
			// Search is always consumed, whether the press is long or short.
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK){
			ZTSPacket.log("KEY BACK!", "pressed");
			// Back is consumed only while the pad is showing; otherwise the activity handles it.
			if (this.mT9Pad != null && this.mT9Pad.getVisibility() != View.GONE) {
				this.stopFiltering(false);
				return true;
			}
		}
    	return false;	
	}

	public boolean onKeyUpHandler(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_SEARCH) {
			ZTSPacket.log("KEY SEARCH!", "pressed");
			// A release before 500 ms starts plain substring filtering; a release after a long
			// press leaves the T9 mode that the key-down set.
			if(SystemClock.uptimeMillis()-event.getDownTime() < LONG_KEYPRESS_TRESHOLD)
				initFiltering(false);
			return true;
		}
    	return false;
	}

	public void initFiltering(boolean isT9Init) {
		isT9 = isT9Init;
		initFiltering();
	}
	
	public void initFiltering() {
    	ZTSPacket.log("Initfiltered", "x");
    	// With isT9 true, mT9Pad must have been found in onCreateHandler, because it is shown
    	// without a null check.
    	if(isT9) {
    		setT9Filtering(true);
    		this.mT9Pad.setVisibility(View.VISIBLE);
    		ZTSPacket.log("Initfiltered2", "2");
    	} else {
    		setT9Filtering(false);
    	}
	}
	
	public void onCreateHandler(Activity parentView) {
		// Both views must exist in the activity layout before the adapter is built; the list view
		// is needed for the key listener and for setFilterText.
		this.mT9Pad = parentView.findViewById(R.id.t9_pad);
		this.listView = (ListView) parentView.findViewById(android.R.id.list);
		// Every pad button shares this listener, so a click on any of them throws
		// IllegalArgumentException.
		View.OnClickListener t9BtnListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				throw new IllegalArgumentException("T9 IS TURNED OFF RECENTLY!");
			}
		};
		// Each button's tag holds the key label it stands for; the back and call buttons get an
		// empty tag.
		initT9Button(parentView, R.id.t9_1, t9BtnListener, "1");
		initT9Button(parentView, R.id.t9_2, t9BtnListener, "2");
		initT9Button(parentView, R.id.t9_3, t9BtnListener, "3");
		initT9Button(parentView, R.id.t9_4, t9BtnListener, "4");
		initT9Button(parentView, R.id.t9_5, t9BtnListener, "5");
		initT9Button(parentView, R.id.t9_6, t9BtnListener, "6");
		initT9Button(parentView, R.id.t9_7, t9BtnListener, "7");
		initT9Button(parentView, R.id.t9_8, t9BtnListener, "8");
		initT9Button(parentView, R.id.t9_9, t9BtnListener, "9");
		initT9Button(parentView, R.id.t9_star, t9BtnListener, "*");
		initT9Button(parentView, R.id.t9_0, t9BtnListener, "0");
		initT9Button(parentView, R.id.t9_hash, t9BtnListener, "#");
		initT9Button(parentView, R.id.t9_back, t9BtnListener, "");
		initT9Button(parentView, R.id.t9_call, t9BtnListener, "");
		
		listView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                 // The first Back hides a visible pad, a second Back clears any remaining filter
                 // text, and a third is left to the system.
                 if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
                 {
         			if (ZTSListAdapter.this.mT9Pad != null && ZTSListAdapter.this.mT9Pad.getVisibility() != View.GONE ) {
         				ZTSListAdapter.this.stopFiltering(false);
         			}else if(ZTSListAdapter.this.filterText != null){
         				ZTSListAdapter.this.stopFiltering(true);
         			} else {
                         //the listview did not consume the key
                         return false;
         			}
         			//the listview consumed the key
         			return true;
                 }
                 return false;
            }
       });	
	}
	
	public boolean isFilterText() {
		return this.filterText != null;
	}

	public void stopFiltering(boolean fullStop) {
		if (mT9Pad != null && mT9Pad.getVisibility() != View.GONE) {
			mT9Pad.setVisibility(View.GONE);
		}
		// filterText is cleared before filtering, so the pass runs with an empty pattern; that
		// restores every original row and sets currentFilterLength to 0.
		if(fullStop && this.filterText != null) {
			ZTSPacket.log("AAO - stopFiltering", "filterText = null");
			this.filterText = null;
			AppFilter appFilter = (AppFilter) this.getFilter();
			appFilter.publishResults(null, appFilter.performFiltering(filterText));
	 	}
	}

	public void setFilterText(String txt) {
		this.filterText = txt;
		// Mirrors the text into the list view's own text filter, or clears that filter on null.
		if(this.filterText != null)
			this.listView.setFilterText(this.filterText);
		else {
			this.listView.clearTextFilter();
		}

		AppFilter appFilter = (AppFilter) this.getFilter();
		// Runs on the calling thread rather than through Filter.filter, so the list has updated by
		// the time this method returns.
		appFilter.publishResults(null, appFilter.performFiltering(this.filterText));
	}
	
	private void initT9Button(Activity parentView, int id, View.OnClickListener lsnr, String tag) {
		if (parentView != null) {
			// Missing buttons are skipped, so a layout may leave some of them out.
			final View v = parentView.findViewById(id);
			if (v != null) {
				v.setOnClickListener(lsnr);
				v.setTag(tag);
			}
		}
	}

	public void getViewShowFilterMach(ZTSListDataSkeleton rowData, TextView textView){
		// Highlighting needs both a match and a non-empty pattern; after an empty pattern
		// currentFilterLength is 0, so stale filterPos values are ignored.
		boolean filtering = rowData.filterPos != -1 && this.currentFilterLength>0;
		if( filtering) {
			// Rows matched by another type keep whatever text the view already holds.
			if(rowData.matchType == 11){
				try {
					// Highlight the word that caused the displaying of that row
					
					textView.setText(rowData.textToSearch, TextView.BufferType.SPANNABLE);
					Spannable text = (Spannable) textView.getText();
					
					// Colours the matched run; e.g. pattern "ab" on "Cab" gives filterPos 1 and
					// spans characters 1 to 3. Exceptions, such as a span outside the text, are
					// swallowed and the text stays unhighlighted.
					text.setSpan( new ForegroundColorSpan(0xFF00AA00), rowData.filterPos, rowData.filterPos + this.currentFilterLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
				} catch(Exception e) {
				}
			}
		} else {
			textView.setText(rowData.textToSearch);
		}
	}
	

	private class AppFilter extends Filter {
		
		@Override
	    public FilterResults performFiltering(CharSequence prefix) {

			// Locks the filter object so two passes, or a pass and a publish, do not interleave
			// their writes to the shared rows.
			synchronized( this )
	        {
	            if (prefix == null ) {
	            	// A null pattern is treated as empty, which lists every row.
	            	prefix = "";
	            }

	            FilterResults results = new FilterResults();

	            if (prefix != null && prefix.length() != 0)
	            {

		        	// The pattern is lowercased and passed through ZTSPacket.deAccent, the same as
		        	// each row text in tryToMatch, so both are compared in one form.
		        	final String prefixString = ZTSPacket.deAccent(prefix.toString().toLowerCase());

	                ArrayList<ZTSListDataSkeleton> values = mOrigItems;

	                ArrayList<ZTSListDataSkeleton> newValues = new ArrayList<ZTSListDataSkeleton>();

	                for (ZTSListDataSkeleton value : values)
	                {
	                    // Restart the search
	                    value.filterPos = -1;
	                    // Each row's match state is reset first, so a row that matched an earlier
	                    // pattern but not this one ends with filterPos -1.
	                    value.matchType = ZTSListDataSkeleton.FILTER_NONE;

	                    tryToMatch(value, value.textToSearch, prefixString,	ZTSListDataSkeleton.FILTER_NAME);

	                    if(value.filterPos != -1) {
	                    	newValues.add(value);
	                    }
	                }

	                results.values = newValues;
	                results.count = newValues.size();
	            }
	            else
	            {
	                // add all items
	            	ArrayList<ZTSListDataSkeleton> list = new ArrayList<ZTSListDataSkeleton>(mOrigItems);
	                results.values = list;
	                results.count = list.size();
	            }
	            // Set on both branches; e.g. "ab" gives 2 and an empty pattern gives 0.
	            currentFilterLength = prefix.length();


	            return results;
	        }

	    }

	    @Override
	    public void publishResults(CharSequence constraint, FilterResults results)
	    {
	        synchronized( this )
	        {
	           	// Replaces the shown list rather than the base adapter's list, which works because
	           	// getCount and getItem read mItems.
	           	mItems = (ArrayList<ZTSListDataSkeleton>)results.values;

	            // An empty result sends an invalidation instead of a change; both reach the
	            // listener.
	            if (results.count > 0)
	            {
	                notifyDataSetChanged();
	            }
	            else
	            {
	                notifyDataSetInvalidated();
	            }
	        }
	    }
	    
	    private void tryToMatch(ZTSListDataSkeleton ci, String source, String pattern, int matchType) {
        	// A null text leaves filterPos at -1, so the row never matches.
        	if(source != null) {
        		String text = ZTSPacket.deAccent(source.toLowerCase());

    			if (ZTSListAdapter.this.t9Filtering)
    			{
    				// T9 mode compares the pattern bytes against the text with
    				// ZTSPacket.indexOfT9; otherwise a plain substring search gives the index of
    				// the first match.
    				ci.filterPos = ZTSPacket.indexOfT9( pattern.getBytes(), text );
    			}
    			else
    			{
    				ci.filterPos = text.indexOf( pattern );
    			}
    			if(ci.filterPos != -1) {
    				ci.matchType = matchType;
    			}
				return;
        	}
			return;
	    }	
	}
	
}
