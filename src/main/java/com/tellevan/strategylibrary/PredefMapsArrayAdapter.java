/*
 * Renders one list row per lazily resolved map identity, reusing row views through a ViewHolder
 * stored as the view's tag. getView resolves the MapIdent, asks the ZTSDrawableManager to fetch
 * the row image on a thread, and fills the text fields. The drawable manager's two listeners, set
 * in the constructor, decide what image a map gets (a lock icon or the map's intro image) and put
 * the result into the row's ImageView. Campaign and tutorial maps show stars and score or
 * running-game text from account data and local saves, while other maps show a favourite star that
 * toggles on tap. Tapping a row's image builds a full map bitmap through a loading dialog and
 * shows it in an image viewer on the fragment's child fragment manager.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.library.zts.ZTSDrawableManager;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.AccountDataLocalOnly;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.MapViewImageFactory;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.ui.AnyImageViewer;

import java.util.List;

public class PredefMapsArrayAdapter extends ArrayAdapter<MapIdentLazy> {
    Context context;
    List<MapIdentLazy> dataList;
    AccountDataHandler adh;
    ZTSDrawableManager dm;
    Fragment fragment;
    /**
     * The given list is kept both by the superclass and as dataList, so getView reads rows from
     * the same list the adapter was built with.
     */
    public PredefMapsArrayAdapter(Context context, Fragment frag, int resource, int textViewResourceId, List<MapIdentLazy> objects) {
        super(context, resource, textViewResourceId, objects);
        this.context= context;
        this.dataList = objects;
        this.fragment = frag;

        adh = new AccountDataHandler(context);
        LocalSaveManager ls = LocalSaveManager.getLs(context);
        ls.getGameList();

        dm=new ZTSDrawableManager();
        dm.setOnPerformActionListener(new ZTSDrawableManager.OnPerformActionListener() {
            @Override
            public Drawable onPerformAction(Context mContext, String actionName, Object src) {
                // src is the MapIdent passed as the last argument of
                // fetchDrawableOnThreadForAnyView in getView, which is what makes this cast hold.
                MapIdent ident = (MapIdent)src;

                boolean isLocked=false;
                // The lock check runs only outside market and custom listings, so maps in those
                // listings always get their intro image.
                if(!PredefMapsFragment.isMarketMapOrCustomListing())
                    isLocked= adh.getAccountData().getIsLockedMap(ident.mapKey,mContext);
                if(isLocked)
                    return mContext.getResources().getDrawable(android.R.drawable.ic_lock_lock);
                else
                    return Maps.getMapIntroImage(mContext,ident);
            }
        });
        dm.setOnShowImageListener(new ZTSDrawableManager.OnShowImageListener() {
            @Override
            public Drawable onShowImage(Context mContext, Drawable dr, View view,Object src) {
                ((ImageView)view).setImageDrawable(dr);
                return null;
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater vi = LayoutInflater.from(context);

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = vi.inflate(R.layout.predef_maps_item, null, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The row position stored here is also passed to fetchDrawableOnThreadForAnyView for the
        // same view.
        viewHolder.img1.setTag(position);

        String textForCell3="";
        int mapScore =0;

        // getMapIdent can yield null; that case falls to the error texts at the end of the
        // binding.
        MapIdent mapIdent =dataList.get(position).getMapIdent();

        if(mapIdent != null) {

            // When the call returns false the image is cleared, so a recycled row does not keep
            // the picture of the map it showed before.
            if(!dm.fetchDrawableOnThreadForAnyView(mapIdent.mapKey, viewHolder.img1, position,mapIdent))
                viewHolder.img1.setImageDrawable(null);

            // Campaign and tutorial rows show progress (stars and score text) and hide the
            // favourite toggle; every other map type gets the reverse.
            if(mapIdent.mapType== Maps.EMapTypes.CAMPAIGN ||
                    mapIdent.mapType== Maps.EMapTypes.TUTO
                    ) {
                viewHolder.imgFavourite.setVisibility(View.GONE);
                for(int y = 0; y< viewHolder.stars.length; y++)
                    viewHolder.stars[y].setVisibility(View.VISIBLE);
                viewHolder.txt3.setVisibility(View.VISIBLE);

                boolean hasRunningGame=false;

                LocalSaveManager ls = LocalSaveManager.getLs(context);

                // A non-null global game id for this map key counts as a running game.
                String gameID = ls.getGlobalIDForMapName(mapIdent.mapKey,false);

                if(gameID!=null)
                    hasRunningGame=true;

                AccountDataHandler.AccountMapData amd =adh.getAccountData().getMapDataSafe(mapIdent.mapKey);

                // A stored score above zero wins over a running game: stars come from amd.stars
                // and the text is the predef_score string around the score formatted with "%,d"
                // (12345 becomes "12,345" in an English locale) followed by the turn count in
                // brackets, e.g. "(20)".
                if(amd!=null && amd.score>0){
                    mapScore=amd.stars;
                    textForCell3=ZTSPacket.repStr(context, R.string.predef_score, ZTSPacket.strFormat("%,d", amd.score))+"("+amd.turns+")";
                } else
                if(hasRunningGame){
                    textForCell3=Lang.getString(R.string.predef_curr_running);
                }

                // With no positive score mapScore is still 0 here, so the stars are set for a
                // score of 0.
                VisualPack.setStarStates(viewHolder.stars,null,mapScore);
            } else {
                viewHolder.imgFavourite.setVisibility(View.VISIBLE);
                updateFavourite(viewHolder,mapIdent);
                // The listener is set again on each bind and captures this bind's mapIdent and
                // viewHolder, so a recycled row toggles the map it currently shows.
                viewHolder.imgFavourite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Flips the stored favourite flag for this map key, then redraws the icon
                        // from the new value.
                        AccountDataLocalOnly.setMapFavourite(mapIdent.mapKey,!AccountDataLocalOnly.isMapFavourite(mapIdent.mapKey));

                        updateFavourite(viewHolder,mapIdent);

                    }
                });


                for(int y = 0; y< viewHolder.stars.length; y++)
                    viewHolder.stars[y].setVisibility(View.GONE);
                viewHolder.txt3.setVisibility(View.GONE);
            }

            viewHolder.txt1.setText(mapIdent.niceName);
            viewHolder.txt2.setText(mapIdent.sizeColumns + "/" + mapIdent.sizeRows);

            // For non-campaign rows textForCell3 is still empty and txt3 is hidden.
            viewHolder.txt3.setText(textForCell3);

        } else {
            viewHolder.txt1.setText("Error loading map");
            viewHolder.txt2.setText("Please contact dev.");
            viewHolder.txt3.setText("-");
        }

        // Set on every bind, so the tap always builds the image of the map bound most recently to
        // this row.
        viewHolder.img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisualPack.showGeneralBackgroundLoadingDialog(fragment.getActivity(), "",
                        Tools.tx("dialog_msg_generating_image"), new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bmp = MapViewImageFactory.genMapImage(mapIdent,true);
                                // Nothing is shown when no bitmap was produced or no fragment is
                                // held.
                                if(bmp!=null && fragment!=null){
                                    FragmentManager fm = fragment.getChildFragmentManager();
                                    AnyImageViewer imageViewer = AnyImageViewer.newInstance(bmp);
                                    imageViewer.show(fm, "image_viewer");
                                }
                            }
                        }, null, new Runnable() {
                            @Override
                            public void run() {
                                // The last runnable only reports a short toast; no retry is made.
                                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();

                            }
                        });

            }
        });

        return convertView;
    }

    /**
     * Picks the enabled or disabled star icon from the stored favourite flag for the map key.
     */
    private void updateFavourite(ViewHolder viewHolder, MapIdent ident) {
        if (AccountDataLocalOnly.isMapFavourite(ident.mapKey))
            viewHolder.imgFavourite.setImageResource(R.drawable.favourite_star);
        else
            viewHolder.imgFavourite.setImageResource(R.drawable.favourite_star_disabled);
    }

    /**
     * Caches the row's child views once per inflated row; stars always holds exactly three views,
     * s1 to s3, which setStarStates fills in that order.
     */
    class ViewHolder
    {
        View convertView;
        ImageView[] stars;

        TextView txt1;
        TextView txt2;
        TextView txt3;
        ImageView img1;
        ImageView imgFavourite;

        public ViewHolder(View convertView){
            this.convertView = convertView;
            txt1 = (TextView) convertView.findViewById(R.id.text1);
            txt2 = (TextView) convertView.findViewById(R.id.text2);
            txt3 = (TextView) convertView.findViewById(R.id.text3);
            img1 = (ImageView) convertView.findViewById(R.id.image1);
            imgFavourite = (ImageView) convertView.findViewById(R.id.imageFavourite);

            stars = new ImageView[3];
            stars[0] = (ImageView)convertView.findViewById(R.id.s1);
            stars[1] = (ImageView)convertView.findViewById(R.id.s2);
            stars[2] = (ImageView)convertView.findViewById(R.id.s3);
        }
    }
}
