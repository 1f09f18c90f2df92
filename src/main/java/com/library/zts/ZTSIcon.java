/*
 * Android activities, dialogs and helpers for choosing an icon image. The choice can come from a
 * grid of given drawable ids, from a list of installed packages that leads to a grid of one
 * package's asset images, or from an external file picker. Each chooser reports the choice as an
 * activity result. ZTSIconPackHandleActivity passes any successful result of an activity it
 * started straight up to its own caller. Worker threads and handlers do the scanning and loading,
 * and the shared iconGrid and iconCell helpers give every grid the same cell size.
 */
package com.library.zts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * android library: picking an icon image, from the built-in icons, from the images of the
 * installed icon pack apps, or from a file; with the small dialogs it uses.
 */
public class ZTSIcon {

	/** result code of the activities started here */
	public static final int REQUEST_ICON = 1;

	/**
	 * Message (Ok) or Question (Ok, Cancel) dialog that reports the clicked button to its
	 * listeners.
	 */
	public static class ZTSDialog {
		public interface OnOkClickListener extends Serializable {
			void onClick(CharSequence text, DialogInterface dialog, int which);
		}

		final Context context;
		final ZTSDialogType type;
		final String title;
		final String message;
		/**
		 * Not final, so code holding the dialog can replace the listeners after construction; null
		 * is accepted.
		 */
		OnOkClickListener onOkListener;
		OnOkClickListener onCancelListener;

		public ZTSDialog(Context context, ZTSDialogType type, String title, String message, OnOkClickListener onOkListener, OnOkClickListener onCancelListener) {
			this.context = context;
			this.type = type;
			this.title = title;
			this.message = message;
			this.onOkListener = onOkListener;
			this.onCancelListener = onCancelListener;
		}

		public AlertDialog show() {
			// Ok is always present, and Cancel is added only for a Question, so a Message dialog
			// has a single button. Each button listener is built around this dialog object rather
			// than around the listener itself.
			AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
					.setPositiveButton(android.R.string.ok, new ZTSDialogOkListener(this));
			if (type == ZTSDialogType.Question)
				b.setNegativeButton(android.R.string.cancel, new ZTSDialogCancelListener(this));
			return b.show();
		}
	}

	/**
	 * Single choice dialog: the choice is reported by {@link #onOkClick} when Ok is pressed.
	 */
	public static abstract class ZTSDialogRadio {
		final Context context;
		final String title;
		final CharSequence[] items;
		/**
		 * The item checked at the start is passed to setSingleChoiceItems, where -1 means nothing
		 * is checked.
		 */
		int selectedItem;

		public ZTSDialogRadio(Context context, String title, CharSequence[] items, int selectedItem) {
			this.context = context;
			this.title = title;
			this.items = items;
			this.selectedItem = selectedItem;
		}

		public AlertDialog show() {
			// Item clicks, Ok and Cancel each get their own listener object built around this
			// dialog. Clicking an item doesn't dismiss a single-choice dialog; it closes on Ok or
			// Cancel.
			return new AlertDialog.Builder(context).setTitle(title)
					.setSingleChoiceItems(items, selectedItem, new ZTSDialogRadioItemClickListener(this))
					.setPositiveButton(android.R.string.ok, new ZTSDialogRadioOkListener(this))
					.setNegativeButton(android.R.string.cancel, new ZTSDialogRadioNoOpListener(this))
					.show();
		}

		/** @param selectedItem the chosen item, or the starting one when none was clicked */
		public abstract void onOkClick(DialogInterface dialog, int selectedItem);
	}

	/** list adapter of the icon packs, one line a pack */
	public static class ZTSIconArrayAdapterSmall<T> extends ArrayAdapter<T> {
		public ZTSIconArrayAdapterSmall(Context context, int resource, List<T> items) {
			super(context, resource, items);
		}
	}

	/**
	 * Picks an icon image file for owner; the file comes back to owner's onActivityResult with
	 * request code {@link ZTSIcon#REQUEST_ICON}.
	 */
	public static class ZTSIconOptions {
		final Activity owner;

		public ZTSIconOptions(Activity owner) {
			this.owner = owner;
		}

		/** picks an image with AndExplorer, or offers it on the Market when missing */
		public void pickFile() {
			// ACTION_PICK with this custom directory MIME type only resolves to an app that
			// declares it.
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(android.net.Uri.parse("file:///sdcard"), "vnd.android.cursor.dir/lysesoft.andexplorer.file");
			try {
				// The picked file comes back to owner's onActivityResult under REQUEST_ICON. With
				// no matching app, this throws ActivityNotFoundException, and a Question dialog
				// offers the download instead.
				owner.startActivityForResult(intent, REQUEST_ICON);
			} catch (ActivityNotFoundException e) {
				new ZTSDialog(owner, ZTSDialogType.Question, "AndExplorer", "AndExplorer is needed to pick an image file. Download it?",
						new ZTSIconOptionsMarketListener(this), null).show();
			}
		}

		/** PNG bytes of the bitmap */
		public static byte[] convertToByteArray(Bitmap bitmap) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 100 has no effect and transparency is kept.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return out.toByteArray();
		}
	}

	/**
	 * Lists the installed apps that hold asset images; a click opens the images of that app
	 * and the chosen one is handed back as this activity's result.
	 */
	@SuppressWarnings("deprecation")
	public static class ZTSIconPackHandleActivity extends ListActivity {
		/** an icon pack: its APK file and its app's label */
		public static class AppBinding implements Comparable<AppBinding> {
			public final String apkName;
			public final CharSequence label;

			public AppBinding(String apkName, CharSequence label) {
				this.apkName = apkName;
				this.label = label;
			}

			@Override
			public int compareTo(AppBinding o) {
				// Sorts by label without regard to case; a null label sorts as the text "null".
				return String.valueOf(label).compareToIgnoreCase(String.valueOf(o.label));
			}

			@Override
			public String toString() {
				return String.valueOf(label);
			}
		}

		ProgressDialog pd;
		Handler handler;
		final List<AppBinding> iconPacks = new ArrayList<AppBinding>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Its size becomes the progress bar's maximum, and the same list goes to the scan
			// thread.
			List installed = getPackageManager().getInstalledPackages(0);
			// The handler and the click listener are set before the thread starts, so both exist
			// before any scan result arrives.
			handler = new ZTSIconPackHandleActivityHandler(this);
			getListView().setOnItemClickListener(new ZTSIconPackHandleActivityItemClickListener(this));
			pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(getString(com.tellevan.ztscore.R.string.ZTS_Preparing));
			pd.setMax(installed.size());
			pd.show();
			new ZTSIconPackHandleActivityScanThread(this, installed).start();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Only a successful result is passed up and closes the list; a cancelled child leaves
			// the list open for another choice.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			}
		}

		@Override
		protected void onDestroy() {
			// Dismissing here keeps the progress dialog from outliving the activity's window when
			// the activity closes in the middle of a scan.
			if (pd != null) pd.dismiss();
			super.onDestroy();
		}
	}

	/**
	 * Shows the asset images of one APK (extra "apkName") in a grid; the clicked one is the
	 * result, as PNG bytes in the extra "image".
	 */
	@SuppressWarnings("deprecation")
	public static class ZTSIconPackSelect extends Activity {
		String apkName;
		Handler handler;
		ProgressDialog pd;
		GridView mGrid;
		/**
		 * Starts empty, so the adapter reports zero cells until the loader fills the array.
		 */
		Drawable[] mIcons = new Drawable[0];

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Name of the APK to read; null when the starting intent has no such extra.
			apkName = getIntent().getStringExtra("apkName");
			mGrid = iconGrid(this);
			mGrid.setOnItemClickListener(new ZTSIconPackSelectItemClickListener(this));
			setContentView(mGrid);
			handler = new ZTSIconPackSelectHandler(this);
			pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(getString(com.tellevan.ztscore.R.string.ZTS_Preparing));
			pd.show();
			// The grid is shown with its click listener before loading starts, and the progress
			// dialog covers it while the thread runs.
			new ZTSIconPackSelectLoadThread(this).start();
		}

		@Override
		protected void onDestroy() {
			if (pd != null) pd.dismiss();
			super.onDestroy();
		}

		/** images under assets/: png, jpg, jpeg, gif */
		public static boolean isAssetImage(String name) {
			// Matches on the lower-cased entry name, so "assets/icons/A.PNG" and "Assets/x.jpg"
			// count, while "res/drawable/a.png" does not.
			String n = name.toLowerCase(Locale.ROOT);
			return n.startsWith("assets/") && (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".gif"));
		}

		/**
		 * Keeps the matching entries in the zip's own order.
		 */
		ArrayList<ZipEntry> filterImages(ZipFile zip) {
			ArrayList<ZipEntry> images = new ArrayList<ZipEntry>();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry e = entries.nextElement();
				if (isAssetImage(e.getName())) images.add(e);
			}
			return images;
		}

		/** @return null when the image can't be read */
		Bitmap loadBitmap(ZipFile zip, ZipEntry image) {
			// Any failure to open, read or close the entry gives null, and so does data that
			// BitmapFactory can't decode. The stream is closed in the finally block whether
			// decoding works or not.
			try {
				InputStream in = zip.getInputStream(image);
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				return null;
			}
		}

		class IconsAdapter extends BaseAdapter {
			@Override
			public int getCount() { return mIcons.length; }
			@Override
			public Object getItem(int position) { return mIcons[position]; }
			@Override
			public long getItemId(int position) { return position; }
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled ImageView when the grid supplies one, so only the drawable
				// changes for each position.
				ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : iconCell(ZTSIconPackSelect.this);
				iv.setImageDrawable(mIcons[position]);
				return iv;
			}
		}
	}

	/**
	 * Shows the given drawables (extra {@link #EXTRA_ICONS}, an int array) in a grid; the
	 * clicked one is the result, its id in the extra "img_res".
	 */
	public static class ZTSIconSelect extends Activity {
		public static final String EXTRA_ICONS = "icons";

		/** an icon: a bitmap, a drawable id (-1: none), or both */
		public static class IconItem {
			public final Drawable icon;
			public final int resID;

			public IconItem(Drawable icon, int resID) {
				this.icon = icon;
				this.resID = resID;
			}
		}

		IconItem[] mIcons;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// A missing extra gives an empty grid rather than a failure.
			int[] ids = getIntent().getIntArrayExtra(EXTRA_ICONS);
			if (ids == null) ids = new int[0];
			mIcons = new IconItem[ids.length];
			// Every item is built with a resource id and no drawable, so getView takes the
			// setImageResource path.
			for (int i = 0; i < ids.length; i++) mIcons[i] = new IconItem(null, ids[i]);
			GridView grid = iconGrid(this);
			grid.setAdapter(new BaseAdapter() {
				@Override
				public int getCount() { return mIcons.length; }
				@Override
				public Object getItem(int position) { return mIcons[position]; }
				@Override
				public long getItemId(int position) { return position; }
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : iconCell(ZTSIconSelect.this);
					// A drawable, when present, takes precedence over the resource id.
					if (mIcons[position].icon != null) iv.setImageDrawable(mIcons[position].icon);
					else iv.setImageResource(mIcons[position].resID);
					return iv;
				}
			});
			grid.setOnItemClickListener(new ZTSIconSelectItemClickListener(this));
			setContentView(grid);
		}
	}

	static GridView iconGrid(Context context) {
		GridView grid = new GridView(context);
		// 56 dp converted to pixels and truncated: at density 2.0 that is 112 px, and at 1.5 it is
		// 84.
		int size = (int) (56 * context.getResources().getDisplayMetrics().density);
		grid.setColumnWidth(size);
		// AUTO_FIT with stretching fits as many columns of that width as the grid allows, then
		// widens them to fill the rest.
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		return grid;
	}

	static ImageView iconCell(Context context) {
		ImageView iv = new ImageView(context);
		// Uses the same size as iconGrid's column width, so each cell fills one column.
		int size = (int) (56 * context.getResources().getDisplayMetrics().density);
		iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return iv;
	}
}
