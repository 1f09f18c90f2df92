/*
 * Dialog that lists cosmetic packs and lets the user activate or buy them. onCreateDialog builds a
 * centered, dimmed window, and onCreateView inflates the list, hooks up the close button and the
 * click and long-click listeners. onViewCreated then calls refreshList, which refills listItems
 * from CosmUnitHandler.getPacks and sets a new adapter over that list. Tapping an owned pack that
 * is not fully selected asks to select all of its items. Tapping an unowned pack offers a purchase
 * when the account has enough gems, or a notice when it does not. Every confirmed change ends in
 * refreshList, so the rows show the new ownership and selection, and the handlers read the tapped
 * row's data from listItems by position.
 */
package com.tellevan.strategylibrary.cosmetics;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;

public class CosmeticsPacksFragment extends DialogFragment 
{		
	/**
	 * There is only one mode, so each listMode check in this file takes its PACKS branch.
	 */
	public static enum EListModes
	{
		PACKS
	}
	
	public EListModes listMode = EListModes.PACKS;
	public int unitTypeForSkins;
	
	/**
	 * Carries just the pack ID; the adapter and the click handlers look up the name, price, rarity
	 * and items from CosmUnitHandler on demand.
	 */
	public static class BuildableListDataContainer
	{
		public String packID;
		
		public BuildableListDataContainer(String packID)	    	
	    {
	    	this.packID = packID;
	    }
	}
	
	private AbsListView lv;
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * INVALID_POSITION means no row is activated; the value is written to saved state only when it
     * is valid.
     */
    private int mActivatedPosition = AdapterView.INVALID_POSITION;

    private AbsListView getThisListView()
    {
    	return lv;
    }
    	   
    /**
     * One list instance that is refilled in place. The adapter gets this same object, so a click
     * position indexes the same order the rows were drawn in.
     */
    ArrayList<BuildableListDataContainer> listItems = new ArrayList<BuildableListDataContainer>();
    
    /**
     * The list is cleared first so packs are not added twice on repeated refreshes. A new adapter
     * is then attached, which makes every row redraw with the current price and selection state.
     */
    public void refreshList()
    {
    	listItems.clear();
    	new AccountDataHandler(getActivity());
    	
    	// Pack list
    	if(listMode == EListModes.PACKS)
    		for(String packID1 : CosmUnitHandler.getPacks())
    			listItems.add(new BuildableListDataContainer(packID1));
    	
    	int listResource = 0;
    	if(listMode == EListModes.PACKS)
    		listResource = R.layout.cosmetics_pack_list_item;
    	else
    		listResource = R.layout.cosmetics_pack_list_item;
    	
    	// getView is overridden in the adapter, so the text view ID only satisfies the
    	// ArrayAdapter constructor.
    	CosmeticsPackArrayAdapter adapter = new CosmeticsPackArrayAdapter(listResource, android.R.id.text1, listMode, listItems);
    	getThisListView().setAdapter(adapter);    	
    
    	positionToLatestPosition();
    }
    
    /**
     * The Handler is bound to the calling thread's Looper, so the calling thread needs one, such
     * as the UI thread. Any exception from setSelection is caught and ignored.
     */
    public void timerDelayRunForScroll(long uiWaitMS, final int position)
    {
	    new Handler().postDelayed(new Runnable() 
	    {
	    	  @Override
	    	  public void run() 
	    	  {
	    		  try
	    		  {
	    			  getThisListView().setSelection(position);
	    		  } catch(Exception ex) {}
	    	  }
	    }, uiWaitMS);
    }
    
    @Override  
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate( R.layout.cosmetics_list_fragment, container);
        
        readStaticParams();
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) 
        	setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
 
        
        lv = (AbsListView)fragmentView.findViewById(android.R.id.list);       
      
       
        addCloseButton(fragmentView);
        
        
        // List
        AdapterView.OnItemClickListener onItemClickListener = getOnItemClickListener();
        
        
        lv.setOnItemClickListener(onItemClickListener);    
        lv.setOnItemLongClickListener(getOnItemLongClickListener());
        
        return fragmentView;
    }   
    
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {    	
    	super.onViewCreated(view, savedInstanceState);
    	
    	// lv has been assigned in onCreateView by this point, so refreshList can set the adapter
    	// on it.
    	refreshList();   
    }
    
    public AdapterView.OnItemClickListener getOnItemClickListener()
    {
    	return new AdapterView.OnItemClickListener() 
        {
  			@Override
  			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  			{
  				// Both this list and the adapter's list are the same object, so the tapped
  				// position maps directly to the pack shown in that row.
  				final BuildableListDataContainer data = listItems.get(position);
	    		
	    		int priceLeft = CosmUnitHandler.getPackPriceLeft(data.packID);
	    		boolean isOwned = priceLeft==0;
	    		final boolean packIsAllSelected = CosmUnitHandler.getPackIsAllSelected(data.packID);
	    		
	    		// There are three outcomes. Owned and not fully selected asks to select all; owned
	    		// and fully selected does nothing; unowned goes to the purchase branch.
	    		if(isOwned && !packIsAllSelected)
	    		{
	    			final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
		    		artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
		    		artDialog.txtMsg.setText(R.string.dialog_cosmetics_activate_pack);
		    		artDialog.btCancel.setVisibility(View.VISIBLE);
		    		artDialog.btOK.setOnClickListener(new View.OnClickListener() 
		    		{					
		    			@Override
		    			public void onClick(View v) 
		    			{
		    				// refreshList runs after the selection changes so that the row's
		    				// checkmark switches to the checked drawable.
		    				CosmUnitHandler.selectAllPackItems(data.packID);
		    				refreshList();
		    				
		    				artDialog.cancel();
		    			}
		    		});		    		
		    		artDialog.show();
	    		}
	    		else if(!isOwned)
	    		{
	    			final AccountDataHandler adh = new AccountDataHandler(getActivity());
	    			// The purchase is allowed when the gems are at least the remaining price. For
	    			// example, 150 gems against 150 left allows it, while 120 against 150 shows
	    			// the cannot-buy dialog.
	    			boolean allowBuy = adh.getAccountData().gemCount>=priceLeft;
	    			
	    			if(allowBuy)
					{
	    				final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
	    	    		artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
	    	    		artDialog.txtMsg.setText(Tools.stringFormat(Lang.getString(R.string.dialog_cosmetics_pack_buy), String.valueOf(priceLeft)));
	    	    		artDialog.btCancel.setVisibility(View.VISIBLE);
	    	    		artDialog.btOK.setOnClickListener(new View.OnClickListener() 
	    	    		{					
	    	    			@Override
	    	    			public void onClick(View v) 
	    	    			{	 
	    	    				// Buy
	    	    				ArrayList<Ui.UiUnit.UnitDefinition> list = CosmUnitHandler.getPackItems(data.packID);
	    	    				// Items that are already owned are skipped so that none is
	    	    				// recorded a second time; the same adh read before the dialog is
	    	    				// used.
	    	    				for(Ui.UiUnit.UnitDefinition item : list)
	    	    				{
	    	    					boolean owned = adh.getAccountData().hasCosmetic(CosmCommon.ECosmeticType.UNIT_SKIN, item.cosmeticID);
	    	    					if(!owned)
	    	    						adh.cosmeticBought(CosmCommon.ECosmeticType.UNIT_SKIN, item.cosmeticID, false);
	    	    				}	
	    	    				
	    	    				// Saved once after the loop, so all bought items are stored
	    	    				// together before the list redraws.
	    	    				adh.saveAccountData();
	    	    				
	    	    				refreshList();	    				
	    	    				artDialog.cancel();
	    	    			}
	    	    		});
	    	    		
	    	    		artDialog.show();
					}
					else
					{
						// With Cancel hidden, OK is the only button and it just closes the notice.
						final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
		    	    		artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
		    	    		artDialog.txtMsg.setText(R.string.dialog_cosmetics_cannot_buy);
		    	    		artDialog.btCancel.setVisibility(View.GONE);
		    	    		artDialog.btOK.setOnClickListener(new View.OnClickListener() 
		    	    		{					
		    	    			@Override
		    	    			public void onClick(View v) 
		    	    			{	 
		    	    				artDialog.cancel();
		    	    			}
		    	    		});
		    	    		
		    	    		artDialog.show();
						}
	    		}
  			}
        };
    }
    
    /**
     * Shows the pack ID in a dialog. Returning true consumes the long press, so the normal click
     * handler does not also run.
     */
    public AdapterView.OnItemLongClickListener getOnItemLongClickListener()
    {
    	return new AdapterView.OnItemLongClickListener() 
        {
  			@Override
  			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
  			{
  				final BuildableListDataContainer data = listItems.get(position);
  				
  				final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
	    		artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
	    		artDialog.txtMsg.setText(" Pack id: "+data.packID);	    		
	    		artDialog.btOK.setOnClickListener(new View.OnClickListener() 
	    		{					
	    			@Override
	    			public void onClick(View v) 
	    			{
	    				artDialog.cancel();
	    			}
	    		});		    		
	    		artDialog.show();
  				return true;
  			}
    	};
    }
    
    /**
     * The close button is optional in the layout; it is wired only when it is found.
     */
    private void addCloseButton(View fragmentView)
    {    
        View close = fragmentView.findViewById(R.id.btClose);
		if(close != null)
			close.setOnClickListener(new View.OnClickListener() 
		    {
		        @Override
		        public void onClick(View v) 
		        {
		        	getDialog().dismiss();
		        }
		    });  		
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	// Uses a transparent theme with a black background at alpha 130 of 255, about 51 percent
    	// dim. The window wraps its content, is centered, and closes on an outside touch.
    	Dialog dialog = new Dialog(getActivity(), R.style.Theme_Transparent_Light);
	    
	    //setting content view
    	View view = getActivity().getLayoutInflater().inflate(R.layout.cosmetics_pack_list_fragment, null);    	

	    //setting up background dim
    	Drawable dimColor = new ColorDrawable(Color.BLACK);
    	dimColor.setAlpha(130);
	    dialog.getWindow().setBackgroundDrawable(dimColor);
	
	    dialog.getWindow().setContentView(view);   
	    WindowManager.LayoutParams layout = dialog.getWindow().getAttributes();        
	    layout.width = WindowManager.LayoutParams.WRAP_CONTENT;
	    layout.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    layout.gravity = Gravity.CENTER;
	    
	    dialog.setCanceledOnTouchOutside(true);

	    return dialog;
    }

    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);        
    }

    @Override
    public void onDetach() 
    {
        super.onDetach();        
    }

    /**
     * The key is written only for a valid position, which is why the restore in onCreateView
     * checks containsKey first.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != AdapterView.INVALID_POSITION) 
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);        
    }
    
    /**
     * true allows a single checked row, and false turns checking off.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick)
    {
    	getThisListView().setChoiceMode(
                activateOnItemClick ? AbsListView.CHOICE_MODE_SINGLE
                        : AbsListView.CHOICE_MODE_NONE);
    }
    
    /**
     * An invalid position unchecks the row stored before it, otherwise the given row is checked;
     * either way the new value is then remembered.
     */
    private void setActivatedPosition(int position) 
    {
        if (position == AdapterView.INVALID_POSITION) 
        	getThisListView().setItemChecked(mActivatedPosition, false);
        else     
            getThisListView().setItemChecked(position, true);        

        mActivatedPosition = position;
    }

    public void positionToLatestPosition()
    {
    	
    }
    
    public void readStaticParams()
    {
    	
    }
}
