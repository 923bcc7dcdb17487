/*
 * Backs a list of surfaces in which row 0 holds a synthetic add-new button and the rest are sorted
 * by the supplied comparator. The superclass's backing list and the items field are the same list
 * object, so clear, add and removeAll on either change both. sort inserts the button, and add
 * removes and re-inserts it around a re-sort. Each row's title and image open a surface or ask for
 * a new one, and its checkbox toggles selection through onClick, which reports the change to the
 * ProjectListener. Deleting selected surfaces waits for a confirmation dialog before the list and
 * the delete listener are updated.
 */
package com.norsazo.cooper.project.overview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.infrastructure.AlertDialogs;
import com.norsazo.cooper.project.OnItemDeleteListener;
import com.norsazo.cooper.project.ProjectListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Handles the population of surface rows.
 */
public class ProjectOverviewSurfacesAdapter extends ArrayAdapter<Surface> implements View.OnClickListener {


    /**
     * Same list object the ArrayAdapter superclass holds, including the button at index 0. It is
     * also the caller's list, which sort changes in place.
     */
    private final List<Surface> items;
    private ProjectListener<Surface> parentListener = null;
    private OnItemDeleteListener<Surface> onDeleteListener;
    /**
     * Kept so that setSurfaces and add can re-sort. It is set only after the superclass
     * constructor runs, so the constructor passes the comparator to sort directly.
     */
    private Comparator<? super Surface> comparator;


    public ProjectOverviewSurfacesAdapter(Context context, List<Surface> items, ProjectListener<Surface> listener,
                                            Comparator<? super Surface> comparator) {
        // sort must run inside the super call, so the caller's list is ordered and gets the button
        // at index 0 before the adapter wraps it.
        super(context, 0, sort(context, items, comparator));
        setComparator(comparator);
        this.parentListener = listener;
        this.items = items;
        // Reports the starting selection state to the listener, with null as the item.
        listener.onCheckedChanged(null, hasSelected());
    }

	public void setSurfaces(List<Surface> surfaces) {
		// clear empties the shared list, so items is refilled by the addAll. The surfaces list is
		// sorted in place and gets its own button at index 0: under an alphabetical comparator,
		// [B, A] becomes [button, A, B].
		this.clear();
		this.items.addAll(sort(getContext(), surfaces, comparator));
		this.notifyDataSetChanged();
	}

    public boolean hasSelected() {
        // Linear scan on each call, and getView calls it again each time it binds the button row.
        return getSelectCount(getItems()) > 0;
    }

    public boolean hasMultipleSelected() {
        return getSelectCount(getItems()) > 1;
    }

    private int getSelectCount(List<Surface> myItems) {
        int count = 0;
        for (Surface item : myItems) {
            if (item.isSelected()) {
                count++;
            }
        }
        return count;
    }


    /**
     * Sorts the given list in place and then inserts a new button item at index 0, so the button
     * never takes part in the comparison. Returns the same list.
     */
    private static List<Surface> sort(Context context, List<Surface> surfaces, Comparator<? super Surface> comparator) {
        Collections.sort(surfaces, comparator);
        SpecialButtonSurfaceItem item = new SpecialButtonSurfaceItem();
        item.setName(context.getString(R.string.add_new_surface));
        surfaces.add(0, item);
        return surfaces;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With no rows, the recycled view is returned untouched, and it may be null.
        if (getCount() == 0) {
            return convertView;
        }
        final Surface item = getItem(position);
        // Using a holder helps with performance as findViewById is expensive
        ViewHolder holder;

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Title and image carry the row position as their tag, set through the holder.
                Integer tag = (v.getTag() instanceof  Integer)?((Integer)v.getTag()):null;
                Surface item = getItem(tag);
                if(!(item instanceof SpecialButtonSurfaceItem)){
                    parentListener.onItemClick(item, -1);
                }else if (!hasSelected()){
                    parentListener.addNewItem();
                }

            }

        };

        if (convertView == null) {
            holder = new ViewHolder(getContext(),parent);
            View itemView = holder.getViewGroup();
            // Tags the title, image and checkbox with the position so that both click listeners
            // can look the item up.
            holder.setTag(position);
            holder.setContentClick(clickListener);
            holder.setSelectedClickListener(this);
            itemView.setTag(holder);
            convertView=itemView;
        } else {
            // Recreating any views inside the ListView can be very CPU intensive so we piggy back
            // the view holder pattern to save on repetitive View.findViewById calls.
            holder = (ViewHolder) convertView.getTag();
            // A recycled row must point at its new position
            holder.setTag(position);
        }

        holder.setTitle(item.getName());
        // Reset because a recycled view may have been the disabled button row.
        holder.setEnabled(true);

        Resources resources = getContext().getResources();

        // Restores the border drawable on every bind, replacing any solid colour a recycled button
        // row set. The button branch then overwrites it again.
        holder.master.setBackgroundResource(R.drawable.square_border_list_item_very_translucent);
        if (item instanceof SpecialButtonSurfaceItem) {
            holder.setImageVisibility(View.VISIBLE);
            holder.setCheckboxVisibility(View.INVISIBLE);
            // While a selection exists, the button is greyed and disabled. onClick calls
            // notifyDataSetChanged, so this is checked again after each toggle.
            if (hasSelected()) {
                holder.setMasterBackgroundColor(resources.getColor(R.color.darkGray));
                holder.setEnabled(false);
                holder.setImageBackgroundResource(R.drawable.ic_plus_large_disabled);
            } else {
                holder.setImageBackgroundResource(R.drawable.ic_plus_large_enabled);
                holder.setMasterBackgroundColor(resources.getColor(R.color.projects_faded_gray_accent));
            }
        } else {
            setChecked(holder.selected,item.isSelected());
            holder.setCheckboxVisibility(View.VISIBLE);
            holder.setImageVisibility(View.GONE);
        }

        holder.requestLayout();
        return convertView;
    }

    @Override
    public void add(Surface surface) {
        // super.add appends to the shared list. The button is then taken off index 0, and sort
        // puts it back first after re-sorting: [button, A, C] plus B gives [button, A, B, C].
        super.add(surface);
        items.remove(0);
        sort(getContext(), items, comparator);
        notifyDataSetChanged();
    }

    public void setChecked(ImageView selected, boolean checked) {
        if(selected!=null) {
            // Theme attributes for the check drawables, falling back to the dark defaults when the
            // theme does not set them. The TypedArray is recycled once the ids are read.
            final int[] attrs = new int[]{R.attr.checkOffDrawable, R.attr.checkOnDrawable};
            final TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs);
            final int btnCheckOffDark = ta.getResourceId(0, R.drawable.btn_check_off_dark);
            final int btnCheckOnDark = ta.getResourceId(1, R.drawable.btn_check_on_dark);
            ta.recycle();
            selected.setImageResource(checked ? btnCheckOnDark : btnCheckOffDark);
        }
    }


    class HeaderViewHolder {
        TextView text;
    }

    private void setComparator(Comparator<? super Surface> comparator) {
        this.comparator = comparator;
    }

    @Override
    public void onClick(View view) {

        // The checkbox tag is the row position set in getView.
        final Surface item = getItem((Integer) view.getTag());
        boolean newValue = !item.isSelected();
        boolean currentHasSelected = hasSelected();
        item.setSelected(newValue);

        // Notifies only when the new value differs from the earlier state, and reports the
        // recomputed state. With one item selected, selecting a second gives true == true and is
        // skipped. Deselecting the only one gives false != true and reports false. Deselecting one
        // of two also reports, with true.
        if (newValue!=currentHasSelected){
            parentListener.onCheckedChanged(null, hasSelected());
        }
        parentListener.changeItemSelection(null);
        // Redraws the rows so that the add button picks up its enabled or disabled state.
        notifyDataSetChanged();
    }

    /**
     * Users wish to delete the selected surfaces. Firstly prompt them to ensure they are certain as this is a destructive operation.
     */
    public void deleteSelected() {

        ArrayList<Surface> toDelete = new ArrayList<Surface>();


        // Walks the shared list, so toDelete follows the sorted row order.
        for (int i = 0; i < items.size(); i++) {
            Surface item = items.get(i);
            if (item.isSelected()) {
                toDelete.add(item);
            }
        }

        // Nothing is removed until the dialog's positive button is pressed.
        confirmDeletion(toDelete);
    }

    private void deleteSurfaces(ArrayList<Surface> toDelete) {
        // Removes from the shared list first, so the adapter redraws before the delete listener
        // receives the removed surfaces.
        items.removeAll(toDelete);
        this.notifyDataSetChanged();
        if (onDeleteListener!=null){
            onDeleteListener.deleteItem(toDelete);
        }
        parentListener.changeItemSelection(null);

    }

    private void confirmDeletion(final ArrayList<Surface> toRemove) {

        final Context context = getContext();
    	Resources res = context.getResources();
    	
        AlertDialog.Builder builder = AlertDialogs.newCustomTitleBuilder(
                context,
                context.getString(R.string.surface_calc_confirm_delete_title),
                android.R.drawable.ic_dialog_alert);

        // The quantity string picks singular or plural wording from the number of surfaces to
        // remove.
        builder.setMessage(context.getString(
                R.string.surface_calc_confirm_delete_message, 
                res.getQuantityString( R.plurals.surface,toRemove.size() ) ))
                .setPositiveButton(R.string.surface_calc_confirm_delete_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (context instanceof BaseActivity) {
                                }
                                // Runs only on confirmation. The negative button just cancels the
                                // dialog.
                                deleteSurfaces(toRemove);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.surface_calc_confirm_delete_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (context instanceof BaseActivity) {
                        }
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
	
	}

    public List<Surface> getItems() {
        // Returns the live shared list, button row included. Changes made through it show up only
        // after notifyDataSetChanged.
        return items;
    }

    public void uncheckAllItems() {
        // Clears selection on every row. The change is reported through changeItemSelection only.
        for (Surface item : items) {
            item.setSelected(false);
        }
        parentListener.changeItemSelection(null);
        this.notifyDataSetChanged();
    }

    public void setOnDeleteListener(OnItemDeleteListener<Surface> listener) {
        this.onDeleteListener = listener;
    }

    public void updateItem(Surface surface) {
        long id = surface.getId();
        // Replaces every row whose id matches, not just the first. Without a match the list stays
        // the same but is still redrawn.
        for (int i = 0; i < items.size(); i++) {
            if(items.get(i).getId() == id) {
                items.set(i, surface);
            }
        }

        this.notifyDataSetChanged();
    }

    public Surface getSelectedSurface() {
        for (Surface item : items) {
            // Returns the first selected surface in sorted order, skipping the button row, or null
            // when none is selected.
            if(item.isSelected() && !(item instanceof SpecialButtonSurfaceItem)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Marker subclass: rows of this type are drawn and handled as the add-new button.
     */
    public static class SpecialButtonSurfaceItem extends Surface {
    }


    /**
     * A holder which makes it easier to have different styles for different surface types
     */
    class ViewHolder {

        private ViewGroup master;
        private ImageView image;
        private ImageView selected;
        private TextView title;

        public ViewHolder(Context context, ViewGroup parent ){
            // Inflated against parent for its layout params but not attached to it. The root is
            // cast to LinearLayout, so the layout's root must be one.
            master = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fragment_surface_list_item, parent, false);
            title = (TextView) master.findViewById(android.R.id.text1);
            selected = (ImageView) master.findViewById(R.id.checkbox);
            image = (ImageView) master.findViewById(R.id.fragment_logo);
            master.setTag(this);
        }

        public void requestLayout(){
            master.requestLayout();
        }

        public void setImageBackgroundResource(int drawable){
            image.setBackgroundResource(drawable);
        }

        public void setMasterBackgroundColor(int color){
            master.setBackgroundColor(color);
        }

        public void setEnabled(boolean enabled){
            title.setEnabled(enabled);
        }
        public void setCheckboxVisibility(int visibility){
            selected.setVisibility(visibility);
        }
        public void setImageVisibility(int visibility){
            image.setVisibility(visibility);
        }
        public void setTitle(String item){
            title.setText(item);
        }
        /**
         * The same position tag goes on all three children because any of them can be the clicked
         * view.
         */
        public void setTag(Object tag){
            selected.setTag(tag);
            title.setTag(tag);
            image.setTag(tag);
        }
        public void setMasterBackgroundDrawable(Drawable drawable){
            master.setBackgroundDrawable(drawable);
        }

        public ViewGroup getViewGroup() {
            return master;
        }

        public void setContentClick(View.OnClickListener clickListener) {
            title.setOnClickListener(clickListener);
            image.setOnClickListener(clickListener);
        }

        public void setSelectedClickListener(View.OnClickListener listener){
            selected.setOnClickListener(listener);
        }



    }
    


}
