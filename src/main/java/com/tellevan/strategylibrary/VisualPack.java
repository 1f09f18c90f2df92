/*
 * Builds the app's styled dialogs and small widgets on top of ArtDialog, a Dialog that inflates
 * either a default or a caller-given layout and exposes its title, message, buttons and inject
 * area as public fields. The static helpers create an ArtDialog, fill those fields, add extra
 * views to llInject (gem icons, menu buttons, a chip editor) and call show, which refuses to
 * display once the owning activity is gone. The chip editor keeps a "+ Add" chip as the last child
 * of a ChipGroup. Adding, closing and drag-dropping chips all put that chip back at the end, and
 * reading the group skips it. showGeneralBackgroundLoadingDialog runs a task on a new thread and
 * returns to the UI thread to dismiss the dialog and run the success or failure callback.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;

/** Helper to build some generic visual elements **/
public class VisualPack {

    /**
     * Callback from the item selection dialog, given the string the user tapped.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(String item);
    }

    /**
     * Dialog with the Theme_Transparent_Light style whose content view is inflated once in the
     * constructor. The view fields are looked up by id and stay null when the chosen layout lacks
     * that id.
     */
    public static class ArtDialog extends Dialog {
        Integer injectLayout;
        Activity activity;

        public TextView txtMsg, txtTitle;
        public Button btOK, btNeutral, btCancel;
        public LinearLayout llInject;
        public View visibleLayout;

        /**
         * Gives a plain AlertDialog the menu_bg2 window background, loaded through the application
         * context. If the drawable cannot be loaded, the window keeps its default. Call it after
         * show, as the item selection dialog does.
         */
        public static void makeAlertDialogToBeArt(AlertDialog alertDialog) {
            Drawable d = ContextCompat.getDrawable(ZTSApplication.getContext(), R.drawable.menu_bg2);
            if (d != null)
                alertDialog.getWindow().setBackgroundDrawable(d);
        }

        /**
         * When the activity is null, this calls Tools.killApplicationAndRestart and returns null
         * instead of a dialog, so the result may be null.
         */
        public static ArtDialog makeArtDialog(Activity activity, Integer injectLayout) {
            if (activity == null) {
                Tools.killApplicationAndRestart();
                return null;
            }
            return new ArtDialog(activity, injectLayout);
        }

        public static ArtDialog makeArtDialog(Activity activity) {
            if (activity == null) {
                Tools.killApplicationAndRestart();
                return null;
            }
            return new ArtDialog(activity);
        }

        /**
         * A null injectLayout selects R.layout.dialog_dialog. The layout is inflated with no
         * parent, so setContentView supplies its layout parameters.
         */
        public ArtDialog(Activity activity, Integer injectLayout)  {
            super(activity, R.style.Theme_Transparent_Light);
            this.activity = activity;

            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogLayout = inflater.inflate(injectLayout != null ? injectLayout : R.layout.dialog_dialog, null);

            txtMsg = dialogLayout.findViewById(R.id.textMessage);
            txtTitle = dialogLayout.findViewById(R.id.textTitle);
            btOK = dialogLayout.findViewById(R.id.btOk);
            btNeutral = dialogLayout.findViewById(R.id.btNeutral);
            btCancel = dialogLayout.findViewById(R.id.btCancel);
            llInject = dialogLayout.findViewById(R.id.llInject);
            if (btCancel != null)  // may be null in custom layouts
                btCancel.setOnClickListener((click) -> cancel());
            visibleLayout = dialogLayout;
            setContentView(dialogLayout);
        }

        public ArtDialog(Activity activity) { this(activity, null); }

        /**
         * Wraps a context with R.style.DialogTheme so that an AlertDialog.Builder given this
         * context takes the dialog theme.
         */
        public static ContextWrapper getContextForAlertDialogToBeArt(Context context) {
            return new ContextThemeWrapper(context, R.style.DialogTheme);
        }

        @Override
        public void show() {
            // Showing a dialog for a dead or destroyed activity is skipped and only logged, so
            // callers get no error when the dialog never appears.
            if (!Tools.isActivityAlive(activity) || activity.isDestroyed()) {
                Log.e("DIALOG", "Not showing ArtDialog as activity not exists");
                return;
            }

            // An empty message is hidden, so helpers that set "" get a title-only dialog.
            if (txtMsg != null && ZTSPacket.isStrEmpty(txtMsg.getText().toString()))
                txtMsg.setVisibility(View.GONE);

            if (!Tools.isActivityAlive(activity) || activity.isDestroyed()) {
                Log.e("DIALOG", "Not showing ArtDialog as activity not exists(2)");
                return;
            }

            if (txtMsg != null && txtMsg.getVisibility() == View.VISIBLE) {
                // Posted so the line count is read after the TextView has laid out its text.
                // Example: a one-line message is centered, and a three-line message aligns to the
                // start.
                txtMsg.post(() -> {
                    // Check if the message fits in two lines
                    if (txtMsg.getLineCount() <= 2) {
                        // Short text, center it
                        txtMsg.setGravity(Gravity.CENTER);
                    } else {
                        // Longer text, align it to the start
                        txtMsg.setGravity(Gravity.START);
                    }
                });
            }
            super.show();
        }

        @Override
        public void cancel() {
            // Restores the activity's system UI through Tools.hideSystemUI while the activity is
            // alive, then cancels. Any exception is swallowed, so cancel never throws to a click
            // handler.
            try {
                if (Tools.isActivityAlive(activity))
                    Tools.hideSystemUI(activity, true);
                super.cancel();
            } catch (Exception exception) {
            }
        }
    }

    /** Launch a non-cancelable dialog in which a background task is executed and presents a loading message, with optional
     * tasks to execute in UI context once done **/
    public static ArtDialog showGeneralBackgroundLoadingDialog(Activity richActivity,
                                                        String dialogTitle, String loadingMessage,
                                                        Runnable task, Runnable doInUIOnSuccess, Runnable doInUIOnFail) {
        // The dialog cannot be cancelled, its OK button is disabled and its Cancel button is
        // hidden, so only the background thread's completion closes it.
        ArtDialog dialog = ArtDialog.makeArtDialog(richActivity);
        if (!Tools.isStrEmpty(dialogTitle))
            dialog.txtTitle.setText(dialogTitle);
        else
            dialog.txtTitle.setText(Tools.tx("ZTS_Confirmation"));

        if (!Tools.isStrEmpty(loadingMessage))
            dialog.txtMsg.setText(loadingMessage);
        else
            dialog.txtMsg.setText("…");

        dialog.btOK.setEnabled(false);
        dialog.btCancel.setVisibility(View.GONE);
        dialog.setCancelable(false);
        dialog.show();

        Thread taskThread = new Thread(() -> {
            Exception exception = null;

            // A task that throws an Exception is treated as failed. Nothing is passed to
            // doInUIOnFail, so the failure callback cannot see the exception.
            try { task.run(); } catch (Exception e) { exception = e; }

            // If the activity is finishing or destroyed when the task ends, nothing runs on the UI
            // thread: the dialog is not dismissed here and neither callback is called.
            if (!richActivity.isFinishing() && !richActivity.isDestroyed()) {
                Exception finalException = exception;
                richActivity.runOnUiThread(() -> {
                    // The dialog is dismissed before the callback runs, so a callback can open a
                    // new dialog without stacking on this one.
                    if (dialog.isShowing()) dialog.dismiss();
                    if (finalException == null) {
                        // All good
                        if (doInUIOnSuccess != null)
                            doInUIOnSuccess.run();
                    } else {
                        if (doInUIOnFail != null)
                            doInUIOnFail.run();
                    }
                });
            }
        });
        taskThread.start();
        return dialog;
    }

    /**
     * A one-button message dialog: Cancel is hidden, and OK closes the dialog through
     * ArtDialog.cancel.
     */
    public static ArtDialog showArtDialogSimpleMessage(Activity richActivity, String dialogTitle, String dialogMessage) {
        final ArtDialog artDialog = ArtDialog.makeArtDialog(richActivity);
        artDialog.txtTitle.setText(dialogTitle);
        artDialog.txtMsg.setText(dialogMessage);
        artDialog.btCancel.setVisibility(View.GONE);
        artDialog.btOK.setOnClickListener(v -> artDialog.cancel());
        artDialog.show();
        return artDialog;
    }

    public static void hideStars(View dialogLayout) {
        final LinearLayout llStars = dialogLayout.findViewById(R.id.llStars);
        llStars.setVisibility(View.INVISIBLE);
    }

    /**
     * When stars is null, the three ImageViews s1 to s3 are looked up in dialogLayout. Example:
     * starCount 2 draws two full stars and one disabled star, and starCount 0 disables all of
     * them.
     */
    public static void setStarStates(ImageView[] stars, View dialogLayout, int starCount) {
        //TODO support various number of stars (2/ 3), currently supports only 3

        if (stars == null) {
            stars = new ImageView[]{dialogLayout.findViewById(R.id.s1),
                    dialogLayout.findViewById(R.id.s2),
                    dialogLayout.findViewById(R.id.s3)};
        }

        for (int i = 0; i < stars.length; i++) {
            final ImageView star = stars[i];
            if (i < starCount)
                star.setImageResource(R.drawable.star);
            else
                star.setImageResource(R.drawable.star_disabled);
        }
    }

    /**
     * Shows focColor + notFocColor gem icons; icons beyond that total are set to GONE. With the
     * default lookup this uses the five views g1 to g5.
     */
    public static void setGemStates(ImageView[] images, View dialogLayout, int focColor, int notFocColor, boolean applyNegativeLogic) {

        int sumColors = focColor + notFocColor;

        if (images == null) {
            images = new ImageView[]{dialogLayout.findViewById(R.id.g1),
                    dialogLayout.findViewById(R.id.g2),
                    dialogLayout.findViewById(R.id.g3),
                    dialogLayout.findViewById(R.id.g4),
                    dialogLayout.findViewById(R.id.g5)};
        }

        TextView txtGemCount = dialogLayout.findViewById(R.id.txtGemCount);

        // A total above five does not fit the icons. The first icon keeps its current visibility,
        // the others are hidden and the number is shown in txtGemCount instead; for example, 4 + 3
        // shows one gem and "7".
        if (sumColors > 5) {
            for (int i = 1; i < images.length; i++)  // keep only the first image visible
                images[i].setVisibility(View.GONE);
            txtGemCount.setText(String.valueOf(sumColors));
            txtGemCount.setVisibility(View.VISIBLE);
        }
        else {
            for (int i = 0; i < images.length; i++) {
                final ImageView image = images[i];
                if (i < sumColors) {
                    image.setVisibility(View.VISIBLE);
                    // By default the first notFocColor icons are dimmed to half alpha; with
                    // negative logic, icons from index focColor onward are dimmed instead.
                    // Example: focColor 2 and notFocColor 1 dim icon 0 normally and icon 2 with
                    // negative logic.
                    boolean drawTransparent = i < notFocColor;
                    if (applyNegativeLogic)
                        drawTransparent = i >= focColor;
                    if (drawTransparent)
                        image.setAlpha(0.5f);
                    else
                        image.setAlpha(1f);
                } else {
                    image.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fills a gems line from dialog_insert_gems_line using focColor and additionalFocReward, then
     * places it in the dialog's inject area under the message. reversePolarity selects
     * setGemStates' negative logic.
     */
    public static ArtDialog showGeneralGemsCollectDialog(Activity richActivity, String dialogTitle, String dialogMessage, int focColor, int additionalFocReward, boolean reversePolarity) {
        View gemsLine;
        LayoutInflater li = LayoutInflater.from(richActivity);
        gemsLine = li.inflate(R.layout.dialog_insert_gems_line, null);
        VisualPack.setGemStates(null, gemsLine, focColor, additionalFocReward, reversePolarity);
        final ArtDialog artDialog = ArtDialog.makeArtDialog(richActivity);
        artDialog.txtTitle.setText(dialogTitle);
        artDialog.txtMsg.setText(dialogMessage);
        artDialog.llInject.addView(gemsLine);
        artDialog.btCancel.setVisibility(View.GONE);
        artDialog.btOK.setOnClickListener(v -> artDialog.cancel());
        artDialog.show();
        return artDialog;
    }

    /**
     * Appends a label and then an EditText to parentLayout, in that order, and returns the
     * EditText so the caller can read its value later. An inputType of 0 keeps the EditText's
     * default input type.
     */
    public static EditText addLabelEditTextToDialog(Context context, LinearLayout parentLayout, String labelText, String editTextDefaultValue, int inputType) {
        TextView label = new TextView(context);
        label.setText(labelText);
        label.setTextSize(16);
        label.setPadding(0, 10, 0, 0);
        parentLayout.addView(label);

        EditText editText = new EditText(context);
        editText.setText(editTextDefaultValue);
        if (inputType != 0) {
            editText.setInputType(inputType);
        }
        parentLayout.addView(editText);
        return editText;
    }

    // Method to move the scroll position of a TextView to the bottom
    public static void textViewScrollBottom(TextView textView) {

        // getLayout is null until the TextView has been laid out; in that case the method does
        // nothing.
        final Layout layout = textView.getLayout();
        if (layout != null) {
            int lineEnd = layout.getLineBottom(textView.getLineCount() - 1);

            // Distance from the current scroll top to the bottom of the last line. The view
            // scrolls only by the part hidden below its height. Example: last line bottom 500,
            // scrollY 100 and height 300 give a 100 pixel scroll down.
            final int scrollY = lineEnd - textView.getScrollY();
            final int toAdd = scrollY - textView.getHeight();
            if (toAdd > 0)
                textView.scrollBy(0, toAdd);
        }
    }

    /**
     * Uses the dialog_dialog_choose_from_filterable_list layout, whose EditText filters the
     * ListView as the user types. A tap reports the item and closes the dialog. Cancel closes the
     * dialog without calling the listener.
     */
    public static void showGeneralStringItemSelectionDialog(final Context context, ArrayList<String> items, final OnItemSelectedListener listener) {

        ContextThemeWrapper cmw = new ContextThemeWrapper(context, R.style.DialogTheme);

        // Create the dialog using the custom layout
        final AlertDialog.Builder builder = new AlertDialog.Builder(cmw);
        builder.setTitle("Select Item");

        LayoutInflater inflater = LayoutInflater.from(cmw);

        // Inflate the custom layout
        final View dialogView = inflater.inflate(R.layout.dialog_dialog_choose_from_filterable_list, null);

        // Set the custom layout in the dialog
        builder.setView(dialogView);

        // Access the ListView in the custom layout
        ListView listView = dialogView.findViewById(R.id.the_list);

        // Set up an ArrayAdapter to display a copy of the list items
        ArrayAdapter<String> adapter = new ArrayAdapter<>(cmw,
                android.R.layout.simple_list_item_1, new ArrayList<>(items));

        // Set the adapter on the ListView
        listView.setAdapter(adapter);

        // Set up the EditText for filtering the list
        EditText filterEditText = dialogView.findViewById(R.id.filter_edittext);

        filterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do here
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // As the text changes, we filter the adapter's list based on the input
                adapter.getFilter().filter(s);

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing to do here
            }
        });

        // Add a cancel button to the dialog
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss(); // Close the dialog
            }
        });

        // Create the AlertDialog
        final AlertDialog ad = builder.create();

        // Set the ListView item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Handle item clicks
                String selectedItem = adapter.getItem(position);
                if (listener != null) {
                    listener.onItemSelected(selectedItem);
                }
                ad.dismiss();  // Close the dialog
            }
        });

        ad.show();

        // Runs after show, so the window background is replaced on the dialog that is already
        // displayed.
        ArtDialog.makeAlertDialogToBeArt(ad);
    }

    /**
     * One entry for showGeneralMenu: the button label, an optional click action, and whether
     * tapping the button closes the menu.
     */
    public static class GeneralMenuItem {
        String btText;
        View.OnClickListener btOnClickListener;
        boolean closeAfterSelect;

        public GeneralMenuItem(String btText, View.OnClickListener btOnClickListener, boolean closeAfterSelect) {
            this.btText = btText;
            this.btOnClickListener = btOnClickListener;
            this.closeAfterSelect = closeAfterSelect;
        }

        /**
         * Items made with this constructor close the menu after their action runs.
         */
        public GeneralMenuItem(String btText, View.OnClickListener btOnClickListener) {
            this.btText = btText;
            this.btOnClickListener = btOnClickListener;
            this.closeAfterSelect = true;
        }
    }

    /**
     * Adds one Button to the inject area for each item, in list order, and hides OK.
     */
    public static void showGeneralMenu(Activity richActivity, String menuTitle, String menuMessage, ArrayList<GeneralMenuItem> buttons) {

        final ArtDialog artDialog = ArtDialog.makeArtDialog(richActivity);
        artDialog.txtTitle.setText(menuTitle);
        // The newline adds space below the message. When menuMessage is null the text would read
        // "null", but the view is hidden right after.
        artDialog.txtMsg.setText(menuMessage + "\n");
        if (menuMessage == null)
            artDialog.txtMsg.setVisibility(View.GONE);

        for (GeneralMenuItem bt : buttons) {
            Button button = new Button(richActivity);
            button.setText(bt.btText);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item's action runs before the menu closes, so it can still use the
                    // dialog's views.
                    if (bt.btOnClickListener != null)
                        bt.btOnClickListener.onClick(view);
                    if (bt.closeAfterSelect)
                        artDialog.cancel();
                }
            });
            artDialog.llInject.addView(button);
        }
        artDialog.llInject.setVisibility(View.VISIBLE);
        artDialog.btOK.setVisibility(View.GONE);
        artDialog.show();
    }

    /**
     * Uses an AppCompat dialog theme with a transparent window background, so only the given
     * layout is visible. The dialog is returned without being shown.
     */
    public static Dialog getFullScreenTransparentDialog(Activity richActivity, View layout) {
        Dialog rankDialog = new Dialog(richActivity, androidx.appcompat.R.style.Theme_AppCompat_Dialog);
        rankDialog.setContentView(layout);
        if (rankDialog.getWindow() != null) {
            rankDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return rankDialog;
    }

    /**
     * Receives the chip texts in display order and the same texts joined with the separator.
     */
    public interface OnChipViewClosedListener {
        void onChipViewClosed(ArrayList<String> list, String joinedString);
    }

    /**
     * Uses the separator both as the split regex and as the join string.
     */
    public static ArtDialog makeArtDialogChipView(Activity activity, ArrayList<String> allData, EditText sourceEditText, String separator) {
        return makeArtDialogChipView(activity, allData, sourceEditText, separator, separator);
    }

    /**
     * Reads the EditText's current text as the initial chips, and OK writes the edited chips back
     * into the EditText.
     */
    public static ArtDialog makeArtDialogChipView(Activity activity, ArrayList<String> allData, EditText sourceEditText, String separator, String splitRegex) {
        // Get the current text from the EditText
        String currentText = sourceEditText.getText().toString();

        // Split the text by the separator and initialize selectedItems
        String[] splitItems = currentText.split(splitRegex); // Split by separator
        // Pieces are trimmed, and pieces that are empty after trimming are dropped. Example: "a,
        // b,,c" split on "," gives chips a, b and c.
        ArrayList<String> selectedItems = new ArrayList<>();

        for (String item : splitItems) {
            if (!Tools.isStrEmpty(item.trim()))
                selectedItems.add(item.trim()); // Trim whitespace from each item
        }

        return makeArtDialogChipView(activity, allData, separator, selectedItems,
                (s, joinedString) -> sourceEditText.setText(joinedString));
    }

    public static ArtDialog makeArtDialogChipView(Activity activity,
                                                  ArrayList<String> allData, String separator,
                                                  ArrayList<String> selectedItems,
                                                  OnChipViewClosedListener notifyChangeListener) {
        // Built with the constructor directly rather than makeArtDialog, so a null activity is not
        // intercepted here.
        ArtDialog artDialog = new ArtDialog(activity);

        // Clearing the message makes show hide it, leaving only the chip editor.
        artDialog.txtMsg.setText("");
        artDialog.txtTitle.setText("");

        ChipGroup chipGroup = artDialogAddChipView(activity, artDialog, selectedItems, allData);

        // Results are read from the ChipGroup when OK is pressed, so they reflect adds, removals
        // and reordering. Other ways of closing the dialog do not notify the listener.
        artDialog.btOK.setOnClickListener(v -> {
            if (notifyChangeListener != null)
                notifyChangeListener.onChipViewClosed(getChipViewList(chipGroup), getChipViewString(chipGroup, separator));
            artDialog.cancel();
        });

        artDialog.show();
        return artDialog;
    }

    /**
     * Adds a filtered chip editor to the dialog's inject area and returns its ChipGroup for
     * reading later. The "+ Add" chip is created before the initial values, which are then
     * inserted ahead of it.
     */
    public static ChipGroup artDialogAddChipView(Context context, ArtDialog artDialog,
                                                 ArrayList<String> initialValues,
                                                 ArrayList<String> allData) {

        ContextThemeWrapper cmw = new ContextThemeWrapper(context, R.style.DialogTheme);
        // Inflated against llInject without attaching, so llInject's layout parameters apply
        // before the explicit addView.
        View chipViewLayout = LayoutInflater.from(cmw).inflate(R.layout.dialog_filtered_chipview, artDialog.llInject, false);

        artDialog.llInject.addView(chipViewLayout);

        // Set up ChipGroup
        ChipGroup chipGroup = chipViewLayout.findViewById(R.id.chip_group);

        chipViewSetupDrag(chipGroup, context, cmw, allData);

        for (String initialValue : initialValues)
            chipViewAddChip(chipGroup, initialValue, cmw);

        return chipGroup;
    }

    /**
     * Tag that marks the "+ Add" chip. chipViewAddChip matches the literal "add_chip", so the two
     * values must stay equal.
     */
    static String TAG_ADD_CHIP = "add_chip";

    /**
     * Adds the "+ Add" chip and installs the drag listener that reorders chips within this group.
     * Tapping "+ Add" opens the item selection dialog over allData and inserts the chosen item as
     * a new chip.
     */
    public static void chipViewSetupDrag(ChipGroup chipGroup, Context context, Context cmw, ArrayList<String> allData) {
        // Initially add the "+ add" chip
        Chip addChip = new Chip(cmw);
        addChip.setText("+ Add");
        addChip.setTag(TAG_ADD_CHIP); // Set tag to identify this chip
        addChip.setCloseIconVisible(false);
        addChip.setChipBackgroundColorResource(android.R.color.holo_green_light);
        addChip.setOnClickListener(v -> showGeneralStringItemSelectionDialog(cmw, allData, item -> chipViewAddChip(chipGroup, item, cmw)));
        chipGroup.addView(addChip);

        // Set up drag listener for the ChipGroup
        chipGroup.setOnDragListener(new View.OnDragListener() {
            // The highlighted chip, its index and its original background color are kept per
            // group. The color is put back whenever the highlight moves or the drag ends.
            private View lastHighlightedView = null;
            private int lastHighlightedViewIndex = -1;
            private ColorStateList lastHighlightedViewColor = null;

            @Override
            public boolean onDrag(View v, DragEvent event) {
                ChipGroup targetGroup = (ChipGroup) v;
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        return true;
                    case DragEvent.ACTION_DRAG_ENTERED:
                    case DragEvent.ACTION_DRAG_LOCATION:
                        // Get global coordinates of the drag gesture within the ChipGroup
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        Log.d("DragDebug", "Drag position: x=" + x + ", y=" + y);

                        // Traverse all chips in the ChipGroup to check for the view at the drag location
                        View targetView = null;
                        int targetIndex = -1;
                        for (int i = 0; i < targetGroup.getChildCount(); i++) {
                            View currentView = targetGroup.getChildAt(i);
                            // Skip the dragged view (local state), non-Chip views and the +Add chip
                            if (currentView == event.getLocalState() || !(currentView instanceof Chip)
                                    || TAG_ADD_CHIP.equals(currentView.getTag())) {
                                continue;
                            }

                            // Get the view's bounds relative to the ChipGroup
                            Rect viewBounds = new Rect();
                            currentView.getHitRect(viewBounds);

                            // Log bounds of the first chip for debugging
                            if (i == 0) {
                                Log.d("DragDebug", "First chip bounds: left=" + viewBounds.left +
                                        ", right=" + viewBounds.right + ", top=" + viewBounds.top +
                                        ", bottom=" + viewBounds.bottom);
                            }

                            // Check if the drag location is within the view's bounds
                            if (viewBounds.contains(x, y)) {
                                targetView = currentView;
                                targetIndex = i;
                                break;
                            }
                        }

                        // Remove highlight from the previously highlighted view, if any
                        if (lastHighlightedView != null) {
                            ((Chip) lastHighlightedView).setChipBackgroundColor(lastHighlightedViewColor);
                            lastHighlightedView = null;
                            lastHighlightedViewColor = null;
                            lastHighlightedViewIndex = -1;
                        }

                        // Highlight the new target view, if valid
                        if (targetView != null) {
                            Chip chip = (Chip) targetView;
                            lastHighlightedViewColor = chip.getChipBackgroundColor();
                            chip.setChipBackgroundColorResource(android.R.color.holo_orange_light);
                            lastHighlightedView = targetView;
                            lastHighlightedViewIndex = targetIndex;
                            Log.d("DragDebug", "Highlighting chip at index " + targetIndex);
                        }
                        return true;
                    case DragEvent.ACTION_DRAG_EXITED:
                        // Remove highlight when drag exits
                        if (lastHighlightedView != null) {
                            ((Chip) lastHighlightedView).setChipBackgroundColor(lastHighlightedViewColor);
                            lastHighlightedView = null;
                            lastHighlightedViewColor = null;
                            lastHighlightedViewIndex = -1;
                        }
                        return true;
                    case DragEvent.ACTION_DROP:
                        // The local state is the chip passed to startDragAndDrop by the long-press
                        // handler in chipViewAddChip.
                        View draggedView = (View) event.getLocalState();
                        // Ensure the dragged view is a Chip and not +Add
                        if (!(draggedView instanceof Chip) || TAG_ADD_CHIP.equals(draggedView.getTag())) {
                            return false;
                        }
                        Chip draggedChip = (Chip) draggedView;

                        View currentTarget = lastHighlightedView;
                        // The index was recorded before the dragged chip is removed. Example: with
                        // children A, B, C and +Add, dropping A on C records 2; after removing A
                        // the list is B, C, +Add, so A ends up after C.
                        int desiredIndex = lastHighlightedViewIndex;

                        // Remove highlight
                        if (currentTarget != null) {
                            ((Chip) currentTarget).setChipBackgroundColor(lastHighlightedViewColor);
                            lastHighlightedView = null;
                            lastHighlightedViewColor = null;
                            lastHighlightedViewIndex = -1;
                        }

                        // Remove the dragged chip from its current position
                        targetGroup.removeView(draggedChip);

                        // Insert the chip at the desired position
                        if (currentTarget != null && desiredIndex >= 0 && desiredIndex < targetGroup.getChildCount()) {
                            targetGroup.addView(draggedChip, desiredIndex);
                            Log.d("DragDebug", "Dropped chip at index " + desiredIndex);
                        } else {
                            targetGroup.addView(draggedChip); // Append to end if no valid target
                            Log.d("DragDebug", "Dropped chip before +Add");
                        }

                        // Ensure +Add chip is last
                        targetGroup.removeView(addChip);
                        targetGroup.addView(addChip);

                        return true;
                    case DragEvent.ACTION_DRAG_ENDED:
                        // Clean up highlight
                        if (lastHighlightedView != null) {
                            ((Chip) lastHighlightedView).setChipBackgroundColor(lastHighlightedViewColor);
                            lastHighlightedView = null;
                            lastHighlightedViewColor = null;
                            lastHighlightedViewIndex = -1;
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Creates a closable, long-press-draggable chip and inserts it just before "+ Add", or at the
     * end when no child has that tag.
     */
    public static void chipViewAddChip(ChipGroup chipGroup, String initialValue, Context cmw) {

        // Create new chip
        Chip chip = new Chip(cmw);
        chip.setText(initialValue);
        chip.setCloseIconVisible(true);
        chip.setOnCloseIconClickListener(v -> {
            // After a removal, "+ Add" is moved back to the end so it remains the last child.
            chipGroup.removeView(chip);
            // Ensure "+ add" chip stays at the end
            View addChipView = null;
            for (int i = 0; i < chipGroup.getChildCount(); i++) {
                if ("add_chip".equals(chipGroup.getChildAt(i).getTag())) {
                    addChipView = chipGroup.getChildAt(i);
                    break;
                }
            }
            if (addChipView != null) {
                chipGroup.removeView(addChipView);
                chipGroup.addView(addChipView); // Add back at the end
            }
            chipGroup.requestLayout();
        });

        // Add long-press to initiate drag
        chip.setOnLongClickListener(v -> {
            // Stops the parent from taking the touch stream, so the long-press can turn into a
            // drag.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            ClipData data = ClipData.newPlainText("", ""); // No text needed
            View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);
            // startDragAndDrop exists from API 24 (N); older versions use startDrag with the same
            // arguments.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                v.startDragAndDrop(data, shadow, v, 0);
            else
                v.startDrag(data, shadow, v, 0);
            return true;
        });

        // Insert chip before "+ add" chip (find its index first)
        int insertIndex = chipGroup.getChildCount(); // Default to end
        for (int i = 0; i < chipGroup.getChildCount(); i++) {
            if ("add_chip".equals(chipGroup.getChildAt(i).getTag())) {
                insertIndex = i;
                break;
            }
        }
        chipGroup.addView(chip, insertIndex);
        chipGroup.requestLayout();
    }

    /**
     * Lets a separate Button open the item selection dialog and add the chosen item to chipGroup,
     * like the "+ Add" chip does.
     */
    public static void chipViewAddChipButton(ChipGroup chipGroup, Button addButton, ArrayList<String> items, ContextThemeWrapper cmw) {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGeneralStringItemSelectionDialog(cmw, items, (item) -> chipViewAddChip(chipGroup, item, cmw));
            }
        });
    }

    public static String getChipViewString(ChipGroup chipGroup, String separator) {
        // An empty group gives the empty string.
        return String.join(separator, getChipViewList(chipGroup));
    }

    /**
     * Returns the texts of the Chip children in their current visual order, excluding the "+ Add"
     * chip and any non-Chip child.
     */
    public static ArrayList<String> getChipViewList(ChipGroup chipGroup) {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < chipGroup.getChildCount(); i++) {
            View child = chipGroup.getChildAt(i);
            if (!(child instanceof Chip) || TAG_ADD_CHIP.equals(child.getTag())) {  // Skip non-chip views (e.g., + add button)
                continue;
            }
            result.add(((Chip) child).getText().toString());
        }
        return result;
    }

}
