/*
 * Fills each chat row with the sender name, a relative time, the message text and an avatar
 * banner, and wires up clicks on them. Tapping the name or the banner opens the sender's profile.
 * Tapping the text opens a menu with a translate entry and, when moderation is enabled, a moderate
 * entry. Avatar bitmaps are looked up in a per-adapter LRU cache keyed by file path. On a miss, an
 * ImageDownloaderTask loads the file off the UI thread, stores it in the same cache and sets it on
 * the view only if the row still shows the same position.
 */
package com.tellevan.strategylibrary.messaging;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameSetupFragment;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.gui.AnyCosmeticHandler;
import com.tellevan.strategylibrary.player.PlayerProfileFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.andengine.util.adt.cache.concurrent.SynchronizedLRUCache;

class ChatListArrayAdapter extends ArrayAdapter<Chat.ChatListItem> {

	List<Chat.ChatListItem> dataList;
	Activity activity;
	GameSetupFragment.PlayersData players;
	boolean showModeration;
	ListView lvChat;
	/**
	 * Read on the UI thread in getView and written from ImageDownloaderTask background threads,
	 * hence the synchronized cache; it holds at most CACHE_IMAGE_MAX_SIZE bitmaps.
	 */
	SynchronizedLRUCache<String, Bitmap> cacheAvatarImages;
	public static final int CACHE_IMAGE_MAX_SIZE = 20;

	public ChatListArrayAdapter(Context context, int resource,
			int textViewResourceId, List<Chat.ChatListItem> objects,
			ListView lvChat, GameSetupFragment.PlayersData p, boolean showModeration) {
		super(context, resource, textViewResourceId, objects);
		// The context must be an Activity, since the cast fails for any other Context; the
		// activity is later used to inflate rows and show dialogs and menus.
		this.activity = ((Activity) context);
		dataList = objects;
		this.lvChat = lvChat;
		players = p;
		this.showModeration = showModeration;
		if (cacheAvatarImages == null) {
			cacheAvatarImages = new SynchronizedLRUCache<String, Bitmap>(CACHE_IMAGE_MAX_SIZE);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused without a holder, so every view below is looked up and reset on
		// each call, not only when the row is inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.chat_list_item, null, false);
		}		
		final Chat.ChatListItem data = dataList.get(position);
		TextView textSender = (TextView)convertView.findViewById(R.id.text1);
		TextView textTime = (TextView)convertView.findViewById(R.id.text2);
		TextView textMsg = (TextView)convertView.findViewById(R.id.text3);
		ImageView img1 = (ImageView)convertView.findViewById(R.id.image1);
		ImageView imgBanner = (ImageView)convertView.findViewById(R.id.imgBanner);
		textSender.setText(data.senderName);
		View.OnClickListener clickSenderBanner = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayerProfileFragment.showMe(activity,data.senderName, null, null);
			}
		};
		
		textSender.setOnClickListener(clickSenderBanner);
		imgBanner.setOnClickListener(clickSenderBanner);
		// Current time in whole Unix seconds, passed along with the message's server timestamp to
		// build the displayed time text.
		long curUnixTs = System.currentTimeMillis()/1000;		
		textTime.setText(Defines.getTimeString(data.serverUnixTs, curUnixTs));
		textMsg.setText(data.msg);
		textMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				ArrayList<VisualPack.GeneralMenuItem> menuItems = new ArrayList<VisualPack.GeneralMenuItem>(); 				
				// The moderate entry is offered only when the adapter was built with
				// showModeration; the translate entry is always added.
				if (showModeration) {
					menuItems.add(new VisualPack.GeneralMenuItem(Tools.getTextFromStringID("dialog_chat_on_click_moderate"),new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Chat.showModerateDialog(activity, lvChat, players, data);								
						}
					}));
				}
				menuItems.add(new VisualPack.GeneralMenuItem(Tools.getTextFromStringID("dialog_chat_on_click_translate"),new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The message is URL-encoded so that spaces, ampersands and non-ASCII
						// characters survive as a single query parameter.
						ZTSPacket.showWebUrl(activity,"https://translate.google.hu/?hl=en&tab=rT&sl=auto&tl=en&text=" + Uri.encode(data.msg));
					}
				}));
				VisualPack.showGeneralMenu(activity, data.senderName, data.msg, menuItems);
			}
		});
		// Clearing the image and tagging the view with this position before loading both matter: a
		// recycled banner would otherwise keep the previous row's avatar, and the tag is what the
		// download task compares when it finishes.
		imgBanner.setImageDrawable(null);		
		imgBanner.setTag(position);
		
		// If the avatar ID resolves to no cosmetic, the banner stays empty; rows without an avatar
		// get the default banner.
		if (data.hasAvatar()) {
			AnyCosmeticHandler.AnyCosmetic nc = AnyCosmeticHandler.getAnyCosmeticById(CosmCommon.ECosmeticType.AVATAR, data.getAvatarID() ,true);
			if (nc!=null)  {				
				String absoluteFileNamePath = nc.getAbsoluteFileNamePath();
				Bitmap result = cacheAvatarImages.get(absoluteFileNamePath);
				if (result != null) {
					imgBanner.setImageBitmap(result);
				} else {								
					ImageDownloaderTask task = new ImageDownloaderTask(imgBanner, absoluteFileNamePath);
					task.execute(data);
				}
			}
		} else {
			imgBanner.setImageResource(R.drawable.banner_default);
		}
		
		// The secondary image is hidden for every chat row.
		img1.setVisibility(View.GONE);
		return convertView;

	}
	
	/**
	 * Loads one avatar bitmap in the background; one is created per cache miss and run once
	 * through execute with the row's item.
	 */
	class ImageDownloaderTask extends AsyncTask<Chat.ChatListItem, Void, Bitmap> {
		 
	    /**
	     * Held weakly so a pending load does not keep a discarded row view alive.
	     */
	    private final WeakReference<ImageView> imageViewReference;
	    private String absoluteFileNamePath;
	    private Integer position;
	 
	    public ImageDownloaderTask(ImageView imageView, String absoluteFileNamePath) {
	        imageViewReference = new WeakReference<ImageView>(imageView);
	        // Captures the position tag that getView set just before construction; onPostExecute
	        // compares it with the view's current tag to detect that the row was recycled.
	        position = (Integer)imageView.getTag();            
	        this.absoluteFileNamePath = absoluteFileNamePath;
	    }
	 
	    @Override
	    // Actual download method, run in the task thread
	    protected Bitmap doInBackground(Chat.ChatListItem... data) {
	        Bitmap b = null;
	        // Only items with an avatar are loaded; null is returned otherwise, or when no bitmap
	        // is produced, and nulls are never put in the cache.
	        if (data[0].hasAvatar()) {
				final Context c  = ZTSApplication.getContext();    	    	
				b = PreparedTextures.getBitmap(c, absoluteFileNamePath);
				if (b != null) cacheAvatarImages.put(absoluteFileNamePath, b);
	        }
	        return b;
	    }
	 
	    @Override
	    // Once the image is downloaded, associates it to the imageView
	    protected void onPostExecute(Bitmap bitmap) {
	        // A cancelled task never sets an image; with the bitmap nulled, the view is cleared
	        // instead if its tag still matches.
	        if (isCancelled()) {
	            bitmap = null;
	        }		 
	        if (imageViewReference != null) {
	            ImageView imageView = imageViewReference.get();	         
	            if (imageView != null) {  
	            	Integer curPosition = (Integer)imageView.getTag();	            	
	                // Example: the task was started for position 7, but the view has since been
	                // rebound to position 12, so the tags differ and the bitmap is not shown; it
	                // stays in the cache for when position 7 is drawn again.
	                if (curPosition != null && curPosition.equals(position)) {
	                	if (bitmap != null) {
	                		imageView.setImageBitmap(bitmap);
	                	} else {
	                		imageView.setImageDrawable(null);	                		
	                	}
	                }
	            }
	        }
	    }
	}
}
