package com.tellevan.strategylibrary.unit.inventory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.ui.BitmapHandler;
import com.tellevan.strategylibrary.unit.InventoryHandler;
import com.tellevan.strategylibrary.unit.InventoryHandler.ItemType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ItemSelectorDialog {

    public static void showItemSelectorDialog(Activity context, List<ItemType> allItems,
                                              ItemSelectionListener listener) {
        // This sorts the caller's list in place, so the caller sees the new order.
        Collections.sort(allItems, new ItemTypeComparator());

        // Inflate the dialog's root layout
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_item_selector, null);

        // Get references to the views within the dialog
        Spinner groupFilter = dialogView.findViewById(R.id.group_filter);
        GridView itemGrid = dialogView.findViewById(R.id.item_grid);
        Button btnOk = dialogView.findViewById(R.id.btn_ok);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        final EditText edAmount = dialogView.findViewById(R.id.edAmount);

        // Data for the GridView
        List<ItemType> displayedItems = new ArrayList<>(allItems);

        // Data for the Spinner
        Set<String> allGroups = new TreeSet<>((s1, s2) -> {
            // This keeps "All" at index 0, the spinner's default entry. Groups that differ only in
            // case collapse into one entry, the first one added.
            if (s1.equals("All")) return -1;
            if (s2.equals("All")) return 1;
            return s1.compareToIgnoreCase(s2);
        });
        allGroups.add("All");
        for (ItemType item : allItems) {
            // Items with null groups add nothing to the filter list.
            if (item.itemGroups != null) {
                allGroups.addAll(item.itemGroups);
            }
        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, new ArrayList<>(allGroups));
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupFilter.setAdapter(spinnerAdapter);

        // Setup the main GridView with the custom adapter
        GridView gridView = dialogView.findViewById(R.id.item_grid);
        final ItemGridAdapter gridAdapter = new ItemGridAdapter(context, displayedItems,
                new OnItemSelectionChanged() {
                    // Selection changes need no callback here, because OK reads the adapter's own
                    // set.
                    @Override
                    public void onItemSelected(ItemType type) {
                    }

                    @Override
                    public void onItemDeselected(ItemType type) {
                    }

                    @Override
                    public void onItemLongclicked(ItemType item) {
                        InventoryItemStats.showItemStatDialog(context, null, null, item);
                    }
                });
        gridView.setAdapter(gridAdapter);

        // A variable to hold the currently selected item
        final ItemType[] selectedItem = new ItemType[]{null};

        // Set up the GridView click listener to track the selected item
        itemGrid.setOnItemClickListener((parent, view, position, id) -> {
            selectedItem[0] = displayedItems.get(position);
        });

        // Set up the filtering logic for the spinner
        groupFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedGroup = (String) parent.getItemAtPosition(position);

                // Clear the selection when the filter changes
                gridAdapter.selectedPositions.clear();

                // displayedItems is the same list the adapter holds, so it must be refilled in
                // place; assigning a new list would leave the grid showing stale data.
                displayedItems.clear();
                for (ItemType item : allItems) {
                    // Under "All" itemGroups is never read, so items without groups are shown
                    // there.
                    if ("All".equals(selectedGroup) || item.itemGroups.contains(selectedGroup)) {
                        displayedItems.add(item);
                    }
                }
                gridAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Create the dialog but don't show it yet
        final Dialog dialog = VisualPack.getFullScreenTransparentDialog(context, dialogView);

        // Set up the button listeners
        btnOk.setOnClickListener(v -> {

            // Get selected items from the adapter's internal state
            List<ItemType> selectedItems = gridAdapter.getSelectedItems();

            if (selectedItems.size() > 0) {
                // Empty or unparsable text leaves the amount at 1. Negative, NaN or infinite
                // values parse and are passed on unchanged.
                float amount = 1;
                try {
                    amount = Float.parseFloat(edAmount.getText().toString());
                } catch (Exception ignored) {

                }

                // Each selected item gets its own callback, all with the same amount. The order
                // follows the HashSet of positions, not the grid order.
                for (ItemType item : selectedItems) {
                    listener.onItemSelected(new InventoryHandler.Item(item.typeName), amount);
                }
            } else {
                listener.onSelectionCancelled();
            }
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v -> {
            listener.onSelectionCancelled();
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Defines an interface for communicating the selected item back to the calling activity.
     */
    public interface ItemSelectionListener {
        /**
         * Called for each selected item when the user confirms the dialog.
         * @param selectedItem The item that was chosen by the user.
         * @param amount The amount entered, 1 if it could not be parsed.
         */
        void onItemSelected(InventoryHandler.Item selectedItem, float amount);

        /**
         * Called if the user cancels the dialog without a selection.
         */
        void onSelectionCancelled();
    }

    public static class ItemGridAdapter extends BaseAdapter {

        // Interface to communicate selection changes back to the calling activity
        private final OnItemSelectionChanged selectionListener;
        private final List<ItemType> items;
        private final LayoutInflater inflater;
        // This set will hold the positions of the selected items.
        private final Set<Integer> selectedPositions = new HashSet<>();

        // The constructor also accepts a selection listener
        public ItemGridAdapter(Context context, List<ItemType> items, OnItemSelectionChanged listener) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
            this.selectionListener = listener;
        }

        public Set<Integer> getSelectedPositions() {
            return selectedPositions;
        }

        /**
         * Selected positions are resolved against the current items list, so they are valid only
         * until that list changes.
         */
        public List<ItemType> getSelectedItems() {
            List<ItemType> selectedItems = new ArrayList<>();
            for (int position : selectedPositions) {
                selectedItems.add(items.get(position));
            }
            return selectedItems;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ItemType getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position in the displayed list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New cells are inflated only when there is no recycled view. The ViewHolder saves
            // repeating the view lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_grid_cell, parent, false);
                holder = new ViewHolder();
                holder.imageView = convertView.findViewById(R.id.item_image);
                holder.textView = convertView.findViewById(R.id.item_label);
                holder.container = convertView.findViewById(R.id.item_container);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ItemType item = getItem(position);
            String imgName = null;
            if (item.visualInInventory != null) {
                imgName = item.visualInInventory.imgName;
            }
            Bitmap bitmap = BitmapHandler.getColoredBitmapFromFile(imgName, null);
            holder.imageView.setImageBitmap(bitmap);
            holder.textView.setText(item.typeName);

            // Check if this position is in our selection set
            boolean isSelected = selectedPositions.contains(position);
            // The background is set on every bind because a recycled cell still shows the previous
            // cell's state.
            holder.container.setBackgroundResource(isSelected ? R.drawable.bg_selected : R.drawable.bg_normal);

            // Enable long click and set the listener
            convertView.setLongClickable(true);
            // Listeners are rebound on every bind because recycled cells would otherwise act on
            // the item and position they were first bound to.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (selectionListener != null) {
                        selectionListener.onItemLongclicked(item);
                    }
                    // Returning true consumes the long press, so it does not also toggle the
                    // selection.
                    return true;
                }
            });

            convertView.setOnClickListener(v -> {
                if (selectedPositions.contains(position)) {
                    // Set has no remove(int), so the position is boxed and removed by value.
                    selectedPositions.remove(position);
                    holder.container.setBackgroundResource(R.drawable.bg_normal);
                    // Notify the listener about the change, if it's not null
                    if (selectionListener != null) {
                        selectionListener.onItemDeselected(item);
                    }
                } else {
                    selectedPositions.add(position);
                    holder.container.setBackgroundResource(R.drawable.bg_selected);
                    // Notify the listener about the change, if it's not null
                    if (selectionListener != null) {
                        selectionListener.onItemSelected(item);
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            ImageView imageView;
            TextView textView;
            View container;
        }
    }

    public interface OnItemSelectionChanged {
        void onItemSelected(ItemType item);
        void onItemDeselected(ItemType item);
        void onItemLongclicked(ItemType item);
    }

    /**
     * Groups are compared one by one and case-sensitively. When one list is a prefix of the other,
     * the shorter one comes first. For example, ["Armor"] < ["Armor","Heavy"] < ["Weapon"]. Items
     * with equal groups compare as 0 and keep their input order, because Collections.sort is
     * stable.
     */
    public static class ItemTypeComparator implements java.util.Comparator<ItemType> {
        @Override
        public int compare(ItemType a, ItemType b) {
            List<String> aGroups = a.itemGroups;
            List<String> bGroups = b.itemGroups;

            int minSize = Math.min(aGroups.size(), bGroups.size());
            for (int i = 0; i < minSize; i++) {
                int cmp = aGroups.get(i).compareTo(bGroups.get(i));
                if (cmp != 0) {
                    return cmp;
                }
            }

            // If all common groups are equal, the one with fewer groups comes first.
            return Integer.compare(aGroups.size(), bGroups.size());
        }
    }
}
