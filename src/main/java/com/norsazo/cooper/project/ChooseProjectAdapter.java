/*
 * Backs a sticky-header list of projects whose first row is always a synthetic "add new project"
 * item, with a checkbox on each row for multi-selection. The constructor sorts the caller's list
 * in place and inserts that item at index 0. It hands the same list to ArrayAdapter and keeps it
 * as items, so this class and the superclass read and change one list. Taps on a row's image or
 * content open the project, or ask for a new one, only while nothing is selected; checkbox taps
 * toggle selection and report it to the ProjectListener. Deletion collects the selected projects,
 * confirms in a dialog, then removes them and tells the optional delete listener.
 */
package com.norsazo.cooper.project;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.infrastructure.AlertDialogs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ChooseProjectAdapter extends ArrayAdapter<Project>
        implements StickyListHeadersAdapter, OnClickListener {
    /**
     * Marker type for the "add new project" row; the adapter tells it apart from real projects
     * with instanceof.
     */
    public static class SpecialButtonProjectItem extends Project {
    }

    private LayoutInflater inflater;
    private ProjectListener<Project> projectListener = null;
    /**
     * Position of the row last tapped through its image or content, read back from the tapped
     * view's tag.
     */
    private volatile Integer lastPosition;
    private OnItemDeleteListener<Project> deleteListener;
    /**
     * The very list given to the superclass, so edits here change what getCount and getItem
     * return.
     */
    private final List<Project> items;
    /**
     * Reused on every re-sort, in setProjects and add.
     */
    private Comparator<? super Project> comparator;

    public ChooseProjectAdapter(Context context, List<Project> aItems, ProjectListener<Project> projectListener,
                                Comparator<? super Project> comparator) {
        //pass in a sorted list
        super(context, 0, sort(context, aItems, comparator));

        this.inflater = LayoutInflater.from(context);
        setComparator(comparator);
        this.projectListener = projectListener;
        // keep a reference to the same list the super class holds,
        // so it can be modified and re-sorted from here.
        items = aItems;
        // Sends the listener the starting "any selected" state, taken from the flags the given
        // projects already carry; projectListener must not be null.
        projectListener.onCheckedChanged(null, hasSelected());
    }

    public void setProjects(List<Project> projList) {
        // clear empties the shared list, add item included; the sort call below puts an add item
        // back at the front of the new data.
        this.clear();
        // items is the same list the super class holds.
        items.addAll(sort(getContext(), projList, comparator));
        notifyDataSetChanged();
    }

    public boolean hasSelected() {
        return getSelectedCount() > 0;
    }

    public boolean hasMultipleSelected() {
        return getSelectedCount() > 1;
    }

    private int getSelectedCount() {
        int count = 0;
        for (final Project item : getItems()) {
            if (item.isSelected()) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Example: projects C, A, B with an alphabetical comparator become [add, A, B, C]; the list
     * passed in is changed and returned, not copied.
     */
    private static List<Project> sort(Context context, List<Project> aItems, Comparator<? super Project> comparator) {
        Collections.sort(aItems, comparator);
        SpecialButtonProjectItem special = new SpecialButtonProjectItem();
        special.setTitle(context.getString(R.string.add_new_project_button));
        aItems.add(0, special);
        return aItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With an empty adapter the recycled view is returned unchanged, and it may be null.
        if (getCount() == 0) {
            return convertView;
        }
        final Project project = getItem(position);
        ViewHolder holder;

        // The listener reads the row position from the tapped view's tag instead of using the
        // captured project. It is attached only when a row view is first inflated, and that view
        // is later rebound to other positions. If the tag is not an Integer, the previous
        // lastPosition is used.
        OnClickListener onContentClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof Integer) {
                    lastPosition = (Integer) v.getTag();
                }
                if (getItem(lastPosition) instanceof SpecialButtonProjectItem) {
                    // Row taps do nothing while any checkbox is selected, so selection mode blocks
                    // both opening a project and adding one.
                    if (!hasSelected()) {
                        projectListener.addNewItem();
                    }
                } else if (!hasSelected()) {
                    projectListener.onItemClick(getItem(lastPosition), getImage(lastPosition, getCount()));
                }

            }
        };

        if (convertView == null) {
            holder = new ViewHolder(getContext(), parent);
            holder.setContentClickListener(onContentClickListener);
            holder.setSelectedClickListener(this);
            convertView = holder.getViewGroup();
        } else {
            // The holder stored itself as the row's tag in its constructor.
            holder = (ViewHolder) convertView.getTag();
        }
        holder.setTitle(project.getTitle());
        holder.setTag(position);
        // Enabled state and background are reset on every bind because a recycled view may have
        // been greyed and disabled for the add item.
        holder.setEnabled(true);
        Resources resources = getContext().getResources();

        holder.master.setBackgroundResource(R.drawable.square_border_list_item);

        if (project instanceof SpecialButtonProjectItem) {
            holder.setDateTextVisibility(false);
            holder.setCheckboxVisibility(View.INVISIBLE);
            // While a selection is active, the add row shows grey with a disabled icon and
            // disabled content, matching the click guard in the listener.
            if (hasSelected()) {
                holder.setMasterBackgroundColor(resources.getColor(R.color.darkGray));
                holder.setEnabled(false);
                holder.setImageBackgroundResource(R.drawable.ic_plus_large_disabled);
            } else {
                holder.setImageBackgroundResource(R.drawable.ic_plus_large_enabled);
            }

        } else {
            holder.setDateTextVisibility(true);
            // A new formatter per row: day, abbreviated month name in the default locale, and
            // four-digit year, joined by hyphens.
            final String date = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(project.getLastModifiedDate());
            holder.setDateText(getContext().getString(R.string.project_list_last_modified, date));
            setChecked(holder.selected, project.isSelected());
            holder.setCheckboxVisibility(View.VISIBLE);
            holder.requestLayout();
            holder.setImageBackgroundResource(getImage(position, getCount()));
        }
        return convertView;
    }

    @Override
    public void add(Project object) {
        // super.add appends at the end. Removing index 0 drops the add item so the re-sort places
        // the new project among the others, and sort puts a fresh add item first. Example: [add,
        // A, C] plus B becomes [add, A, C, B], then [A, C, B], then [add, A, B, C].
        super.add(object);
        items.remove(0);
        sort(getContext(), items, comparator);
        notifyDataSetChanged();
    }


    /**
     * Linear search by id; returns -1 when no item has that id.
     */
    public int getImage(long projectId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == projectId) {
                return getImage(i, getCount());
            }
        }
        return -1;
    }

    public int getImage(int position, int totalAmount) {
        // Eight backgrounds cycle, counted back from the end of the list. Example: 10 items,
        // position 3 gives (10 - 3) % 8 = 7, so bg_7; the last position always gives 1. Java's %
        // keeps the sign, so a position beyond totalAmount can give a negative remainder and reach
        // the exception.
        switch ((totalAmount - position) % 8) {
            case 0:
                return R.drawable.project_item_bg_0_bg;
            case 1:
                return R.drawable.project_item_bg_1_bg;
            case 2:
                return R.drawable.project_item_bg_2_bg;
            case 3:
                return R.drawable.project_item_bg_3_bg;
            case 4:
                return R.drawable.project_item_bg_4_bg;
            case 5:
                return R.drawable.project_item_bg_5_bg;
            case 6:
                return R.drawable.project_item_bg_6_bg;
            case 7:
                return R.drawable.project_item_bg_7_bg;
            default:
                throw new RuntimeException("Image position is out of bounds.");
        }
    }

    class ViewHolder {
        private TextView title;
        private TextView date;
        private ImageView selected;
        private LinearLayout content;
        private ImageView image;
        private LinearLayout master;

        public ViewHolder(Context context, ViewGroup parent) {
            master = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fragment_project_list_item, parent, false);
            title = (TextView) master.findViewById(android.R.id.text1);
            date = (TextView) master.findViewById(android.R.id.text2);
            selected = (ImageView) master.findViewById(R.id.checkbox);
            content = (LinearLayout) master.findViewById(R.id.content_holder);
            image = (ImageView) master.findViewById(R.id.fragment_logo);
            // Stored on the root view so getView can fetch this holder from a recycled
            // convertView.
            master.setTag(this);
        }

        public void setDateTextVisibility(boolean isVisible) {
            date.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        public ViewGroup getViewGroup() {
            return master;
        }

        public void setImageBackgroundResource(int resId) {
            image.setBackgroundResource(resId);
        }

        public void setCheckboxVisibility(int visibility) {
            selected.setVisibility(visibility);
        }

        public void setDateText(String text) {
            date.setText(text);
        }

        public void setMasterBackgroundDrawable(Drawable background) {
            master.setBackgroundDrawable(background);
        }

        public void setMasterBackgroundColor(int color) {
            master.setBackgroundColor(color);
        }

        public void setTitle(String text) {
            title.setText(text);
        }

        /**
         * Image and content share one listener; the checkbox gets its own through
         * setSelectedClickListener.
         */
        public void setContentClickListener(OnClickListener listener) {
            image.setOnClickListener(listener);
            content.setOnClickListener(listener);
        }

        public void setSelectedClickListener(OnClickListener listener) {
            selected.setOnClickListener(listener);
        }

        /**
         * Each clickable sub-view carries the row position, which the content listener and the
         * adapter's onClick both read back.
         */
        public void setTag(Object object) {
            selected.setTag(object);
            content.setTag(object);
            image.setTag(object);
        }

        public void setEnabled(boolean isEnabled) {
            content.setEnabled(isEnabled);
        }

        public void requestLayout() {
            master.requestLayout();
        }
    }

    public void setChecked(ImageView checkBox, boolean checked) {
        if (checkBox != null) {
            int checkOffId;
            int checkOnId;

            int[] attributes = {R.attr.checkOffDrawable, R.attr.checkOnDrawable};
            // Theme attributes pick the checkbox drawables, with the dark defaults used when the
            // theme does not set them; the TypedArray is recycled once both ids are read.
            TypedArray ta = getContext().getTheme().obtainStyledAttributes(attributes);
            checkOffId = ta.getResourceId(0, R.drawable.btn_check_off_dark);
            checkOnId = ta.getResourceId(1, R.drawable.btn_check_on_dark);
            ta.recycle();

            checkBox.setImageResource(checked ? checkOnId : checkOffId);
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.list_section_header, parent, false);
            holder.text = (TextView) convertView.findViewById(android.R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // Headers are built but kept invisible, so they still take up their space.
        convertView.setVisibility(View.INVISIBLE);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        return 0; // all items share the same header
    }

    class HeaderViewHolder {
        TextView text;
    }

    private void setComparator(Comparator<? super Project> aComparator) {
        comparator = aComparator;
    }

    @Override
    public void onClick(View v) {
        int pos = ((Integer) v.getTag()).intValue();
        Project obj = getItem(pos);
        boolean selectedState = !obj.isSelected();
        // Captured before the toggle. Example: with nothing selected, ticking one item gives true
        // != false, so the listener hears true. With one already selected, ticking a second gives
        // true == true and no call. Unticking the only one gives false != true, and the listener
        // hears false.
        boolean hasSelected = hasSelected();
        obj.setSelected(selectedState);
        if (selectedState != hasSelected) {
            projectListener.onCheckedChanged(null, hasSelected());
        }
        // While any selection remains, the listener gets the clicked row's background, even when
        // that row was just unticked; once none remains, it gets null.
        projectListener.changeItemSelection(hasSelected() ? getImage(pos, getCount()) : null);
        notifyDataSetChanged();
    }

    public void deleteSelected() {
        ArrayList<Project> toRemove = new ArrayList<>();
        // Only gathers the selected projects; nothing is removed until the dialog's positive
        // button runs deleteProjects.
        for (int i = 0; i < items.size(); i++) {
            Project proj = items.get(i);
            if (proj.isSelected()) {
                toRemove.add(proj);
            }
        }
        confirmDeletion(toRemove);
    }

    private void deleteProjects(ArrayList<Project> toRemove) {
        // Removes from the shared list, so getCount drops at once; the optional delete listener is
        // told only after the list has changed.
        items.removeAll(toRemove);
        notifyDataSetChanged();

        if (deleteListener != null) {
            deleteListener.deleteItem(toRemove);
        }
        projectListener.changeItemSelection(null);
    }

    private void confirmDeletion(final ArrayList<Project> toRemove) {
        final Context context = getContext();
        final Resources resources = context.getResources();
        final AlertDialog.Builder builder = AlertDialogs.newCustomTitleBuilder(context,
                context.getString(R.string.project_calc_confirm_delete_title), android.R.drawable.ic_dialog_alert);

        // The plural resource is chosen by the number of projects about to be removed.
        builder.setMessage(context.getString(R.string.project_calc_confirm_delete_message,
                resources.getQuantityString(R.plurals.project, toRemove.size())))
                .setPositiveButton(R.string.project_calc_confirm_delete_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (context instanceof BaseActivity) {
                        }
                        deleteProjects(toRemove);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.project_calc_confirm_delete_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (context instanceof BaseActivity) {
                        }
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Returns the live shared list, not a copy, so callers that change it change the adapter's
     * rows.
     */
    public List<Project> getItems() {
        return items;
    }

    public void uncheckAllItems() {
        // Clears every flag, add item included, then reports no selection image and redraws.
        for (Project p : items) {
            p.setSelected(false);
        }
        projectListener.changeItemSelection(null);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void setOnDeleteListener(OnItemDeleteListener<Project> deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void updateItem(Project item) {
        long itemId = item.getId();
        // Replaces only the first item with a matching id; with no match the list stays unchanged,
        // but the adapter still redraws.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == itemId) {
                items.set(i, item);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public Project getSelectedProject() {
        for (Project item : getItems()) {
            // Returns the first selected real project in list order, or null; the add item is
            // never returned.
            if (item.isSelected() && !(item instanceof SpecialButtonProjectItem)) {
                return item;
            }
        }
        return null;
    }
}
