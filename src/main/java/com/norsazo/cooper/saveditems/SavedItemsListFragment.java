/*
 * Shows the user's saved items as one scrolling list and lets them open, delete or order testers
 * for them. The inner adapter flattens the repository contents into a list of row objects. The
 * list starts with an order-testers header row, followed by a titled section for each non-empty
 * category: visualizations, colours, schemes, selections and products. Ticking a row's checkbox
 * starts or ends a contextual action mode, whose menu deletes the checked items or orders testers
 * for the checked colours. Every data-set change rebuilds the rows from the repository, so check
 * state lives only in the current row objects and is reset by each rebuild.
 */
package com.norsazo.cooper.saveditems;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.colour.ColourDataRepository;
import com.norsazo.colour.ColourScheme;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseListFragment;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.infrastructure.ProductImageTransform;
import com.norsazo.cooper.infrastructure.Uris;
import com.norsazo.cooper.infrastructure.saveditems.Saveables;
import com.norsazo.cooper.infrastructure.saveditems.SavedItemsRepository;
import com.norsazo.cooper.ordertesters.OrderTestersActivity;
import com.norsazo.cooper.ordertesters.OrderTestersActivity.TesterOrderingAbility;
import com.norsazo.cooper.ordertesters.ShoppingBasket;
import com.norsazo.cooper.views.ColourSchemeView;
import com.norsazo.cooper.views.PaintColourView;
import com.norsazo.cooper.visualizer.VisualizationDetailActivity;
import com.norsazo.product.Product;
import com.norsazo.product.ProductRepository;
import com.norsazo.saveditems.Saveable;
import com.google.common.collect.Lists;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Acts as the action-mode callback for the contextual bar. It is also the click listener passed to
 * the header row's order-testers button.
 */
public class SavedItemsListFragment extends BaseListFragment implements ActionMode.Callback, View.OnClickListener {

  /**
   * Chooses whether getModelObjects returns every row's model object or only the checked rows'
   * objects.
   */
  public enum SelectionMode {
    ALL,
    SELECTED_ONLY
  }

  @Inject Bus bus;

  @Inject ShoppingBasket basket;

  @Inject ColourDataRepository colourRepository;

  @Inject ProductRepository productRepository;

  @Inject SavedItemsRepository savedItemsRepository;

  /**
   * Receives the tapped non-visualization item before the hosting activity finishes.
   */
  @Inject SelectedSaveableFragment selectedSaveableFragment;

  @Inject DataLocalization dataLocalization;

  private SavedItemsListAdapter listAdapter;
  /**
   * Non-null while the contextual bar is shown; onDestroyActionMode clears it, so a null value
   * means no mode is active.
   */
  private ActionMode mActionMode;

  @Override public String getTitle() {
    return getString(R.string.title_activity_saved_items);
  }

  /**
   * The adapter is built here rather than in onCreateView because it needs the activity as context
   * and the injected repositories.
   */
  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    View footerView = View.inflate(getActivity(), R.layout.list_saved_items_footer, null);
    // The footer is added as not selectable, so taps on it never reach onListItemClick. Adapter
    // positions are unaffected because no header views are added.
    getListView().addFooterView(footerView, null, false);

    listAdapter =
        new SavedItemsListAdapter(getActivity(), colourRepository, productRepository, savedItemsRepository, this);
    setListAdapter(listAdapter);
  }

  @Override public void onResume() {
    super.onResume();
    bus.register(this);
    // Repopulates from the repository so that changes made on other screens appear; the rebuild
    // also discards every check.
    this.getListAdapter().notifyDataSetChanged();
    // After the rebuild nothing is checked, so any open contextual bar is closed rather than left
    // showing with no selection.
    if (this.mActionMode != null) {
      this.mActionMode.finish();
    }
  }

  @Override public void onPause() {
    super.onPause();
    // Unregistering here keeps bus registration paired with onResume, so events are only received
    // while the fragment is in the foreground.
    bus.unregister(this);
  }

  /**
   * Only the header row's button is wired to this listener, and only when the ordering ability is
   * GENERIC_WEBSITE.
   */
  @Override public void onClick(View view) {
    OrderTestersActivity.startOrderingTesters(getActivity());
  }

  @Override public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    // The position maps directly to an adapter row because the only extra view is a footer after
    // the last row. Title and header rows are disabled, so a click here always has a saved model
    // object.
    Saveable savedItem = listAdapter.getSavedItem(position);
    if (savedItem instanceof SavedItemsRepository.Visualization) {
      startActivity(VisualizationDetailActivity.createIntent(
          getActivity(), (SavedItemsRepository.Visualization) savedItem));
    } else {
      // Non-visualization items are handed back through the shared fragment, and the activity
      // closes so that its caller can use the choice.
      selectedSaveableFragment.setSaveable(savedItem);
      getActivity().finish();
    }
  }

  /**
   * ListFragment returns the adapter given to setListAdapter, so this cast matches the adapter
   * created in onActivityCreated.
   */
  @Override public SavedItemsListAdapter getListAdapter() {
    return (SavedItemsListAdapter) super.getListAdapter();
  }

  /**
   * Starts the mode on the first checked item and finishes it when none remain. Invalidating the
   * mode afterwards makes onPrepareActionMode re-run, so the order-samples item tracks each change
   * in the selection.
   */
  private void displayActionModeMenu(boolean enable) {
    if (enable && mActionMode == null) {
      mActionMode = getActivity().startActionMode(this);
    } else if (!enable && mActionMode != null) {
      mActionMode.finish();
    }

    if (mActionMode != null) {
      mActionMode.invalidate();
    }
  }

  /**
   * Returning true lets the mode start; the menu contents are adjusted later in
   * onPrepareActionMode.
   */
  @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    MenuInflater inflater = mode.getMenuInflater();
    inflater.inflate(R.menu.saved_items_context_bar, menu);
    return true;
  }

  /**
   * Shows order-samples only when at least one checked item yields a colour and the ordering
   * ability allows it. It returns true only when visibility actually changed, as ActionMode
   * expects when the menu was updated.
   */
  @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    boolean canOrderTesters = false;
    List<Colour> savedColours = getSelectedColours();
    if (savedColours.size() > 0) {
      TesterOrderingAbility testerOrderingAbility;
      // A single colour is passed to get its colour-specific ability; with two or more colours the
      // general ability is asked for instead. For example, three checked colours use the no-colour
      // overload.
      if (savedColours.size() == 1) {
        testerOrderingAbility = OrderTestersActivity.getTesterOrderingAbility(getActivity(), savedColours.get(0));
      } else {
        testerOrderingAbility = OrderTestersActivity.getTesterOrderingAbility(getActivity());
      }

      // Abilities other than these two leave canOrderTesters false, which hides the item.
      switch (testerOrderingAbility) {
        case LOCAL_ORDER_PREPARATION:
        case COLOUR_SPECIFIC_WEBSITE:
          canOrderTesters = true;
          break;
      }
    }

    MenuItem orderSamplesItem = menu.findItem(R.id.menu_order_samples);
    // Comparing first avoids reporting a menu change when nothing changed.
    if (orderSamplesItem.isVisible() != canOrderTesters) {
      orderSamplesItem.setVisible(canOrderTesters);
      return true;
    }

    return false;
  }

  /**
   * Deleting triggers a rebuild, then finishing the mode unchecks everything and rebuilds again
   * through onDestroyActionMode.
   */
  @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    if (item.getItemId() == R.id.menu_delete) {
      this.listAdapter.deleteSelectedItems();
      mActionMode.finish();
      return true;
    } else if (item.getItemId() == R.id.menu_order_samples) {
      List<Colour> savedColours = getSelectedColours();

      TesterOrderingAbility testerOrderingAbility;
      // Repeats the ability lookup from onPrepareActionMode, so the action matches what made the
      // item visible.
      if (savedColours.size() == 1) {
        testerOrderingAbility = OrderTestersActivity.getTesterOrderingAbility(getActivity(), savedColours.get(0));
      } else {
        testerOrderingAbility = OrderTestersActivity.getTesterOrderingAbility(getActivity());
      }

      // Local preparation puts every selected colour into the shared basket before opening
      // ordering. The colour-specific website uses only the first colour, which is the only one
      // when the single-colour lookup was used. Other abilities do nothing but still count as
      // handled.
      switch (testerOrderingAbility) {
        case LOCAL_ORDER_PREPARATION:
          addSelectedColoursToBasket();
          OrderTestersActivity.startOrderingTesters(getActivity());
          break;
        case COLOUR_SPECIFIC_WEBSITE:
          OrderTestersActivity.startOrderingTesters(getActivity(), savedColours.get(0));
          break;
      }
      return true;
    }
    return false;
  }

  /**
   * Covers every way the bar can close, whether by delete, back or onResume, so no stale checks
   * survive the mode.
   */
  @Override public void onDestroyActionMode(ActionMode mode) {
    this.listAdapter.uncheckAllItems();
    this.mActionMode = null;
  }

  /**
   * Only checked rows feed the colour extraction. Title and header rows can never be checked
   * through the UI because they have no checkbox listener.
   */
  private List<Colour> getSelectedColours() {
    return Saveables.getAllSavedColours(this.getListAdapter().getModelObjects(SelectionMode.SELECTED_ONLY),
        colourRepository);
  }

  /**
   * Each colour is added separately; duplicates are handled by the basket, not here.
   */
  private void addSelectedColoursToBasket() {
    for (Colour colour : getSelectedColours()) {
      this.basket.addItem(colour);
    }
  }

  @Override public String getAnalyticsName() {
    return "SavedItems";
  }

  /**
   * Ordinals serve as ListView view types, so getViewTypeCount equals the number of constants.
   * Recycling then only hands a row a view inflated for its own type.
   */
  private enum ListItemType {
    TITLE,
    SAVED_COLOUR,
    SAVED_SCHEME,
    SAVED_SELECTION,
    SAVED_PRODUCT,
    HEADER_VIEW,
    SAVED_VISUALIZATION
  }

  /**
   * Holds the rows in display order; each row creates and binds its own view.
   */
  public class SavedItemsListAdapter extends BaseAdapter {

    private final Context ctx;
    private final ColourDataRepository colourRepository;
    private final ProductRepository productRepository;
    private final SavedItemsRepository savedItemsRepository;
    private final View.OnClickListener listener;

    /**
     * Replaced wholesale on each repopulation, never edited in place, so old row objects and their
     * checks are dropped.
     */
    private List<SavedItemListItem> savedItemListItems;

    public SavedItemsListAdapter(Context ctx,
                                 ColourDataRepository colourRepository,
                                 ProductRepository productRepository,
                                 SavedItemsRepository savedItemsRepository, View.OnClickListener listener) {
      this.ctx = ctx;
      this.colourRepository = colourRepository;
      this.productRepository = productRepository;
      this.savedItemsRepository = savedItemsRepository;
      this.listener = listener;
      populateSavedItems();
    }

    /**
     * Builds the new list fully before assigning it, so the field always holds a complete list.
     * The header row is always first, at position 0, even when nothing is saved.
     */
    private void populateSavedItems() {
      List<SavedItemListItem> items = Lists.newArrayList();

      items.add(new OrderTestersItem(listener));

      populateSavedVisualizations(items);
      populateSavedColours(items);
      populateSavedColourSchemes(items);
      populateSavedColourSelections(items);
      populateSavedProducts(items);

      this.savedItemListItems = items;
    }

    /**
     * Each category adds a title row only when it has items, so empty categories leave no orphan
     * heading. Items keep the repository's date-sorted order.
     */
    private void populateSavedVisualizations(List<SavedItemListItem> items) {
      List<SavedItemsRepository.Visualization> savedVisualizations =
          savedItemsRepository.getSavedItemsSortedByDate(SavedItemsRepository.Visualization.class);
      if (savedVisualizations.size() > 0) {
        items.add(new CategoryTitleItem(ctx.getResources().getString(R.string.title_saved_visualizations)));
        for (SavedItemsRepository.Visualization visualization : savedVisualizations) {
          items.add(new SavedVisualizationItem(visualization));
        }
      }
    }

    private void populateSavedColours(List<SavedItemListItem> items) {
      List<Colour> savedColours = savedItemsRepository.getSavedItemsSortedByDate(Colour.class);
      if (savedColours.size() > 0) {
        items.add(new CategoryTitleItem(ctx.getResources().getString(R.string.title_saved_colours)));
        for (Colour colour : savedColours) {
          items.add(new SavedColourItem(colour));
        }
      }
    }

    private void populateSavedColourSchemes(List<SavedItemListItem> items) {
      List<ColourScheme> savedSchemes = savedItemsRepository.getSavedItemsSortedByDate(ColourScheme.class);
      if (savedSchemes.size() > 0) {
        items.add(new CategoryTitleItem(ctx.getResources().getString(R.string.title_saved_colour_schemes)));
        for (ColourScheme scheme : savedSchemes) {
          items.add(new SavedColourSchemeItem(scheme));
        }
      }
    }

    private void populateSavedColourSelections(List<SavedItemListItem> items) {
      List<SavedItemsRepository.ColourSelection> savedItems =
          savedItemsRepository.getSavedItemsSortedByDate(SavedItemsRepository.ColourSelection.class);
      if (savedItems.size() > 0) {
        items.add(new CategoryTitleItem(ctx.getResources().getString(R.string.title_saved_colour_selections)));
        for (SavedItemsRepository.ColourSelection savedItem : savedItems) {
          items.add(new SavedColourSelectionItem(savedItem));
        }
      }
    }

    private void populateSavedProducts(List<SavedItemListItem> items) {
      List<SavedItemsRepository.ProductWithColour> savedItems =
          savedItemsRepository.getSavedItemsSortedByDate(SavedItemsRepository.ProductWithColour.class);
      if (savedItems.size() > 0) {
        items.add(new CategoryTitleItem(ctx.getResources().getString(R.string.title_saved_products)));
        for (SavedItemsRepository.ProductWithColour savedItem : savedItems) {
          items.add(new SavedProductItem(savedItem));
        }
      }
    }

    /**
     * Counts all ListItemType constants, seven, including types that have no rows at the moment.
     */
    @Override public int getViewTypeCount() {
      return ListItemType.values().length;
    }

    @Override public int getItemViewType(int position) {
      return getItem(position).getItemViewType().ordinal();
    }

    /**
     * False makes ListView consult isEnabled per row, which disables the title and header rows.
     */
    @Override public boolean areAllItemsEnabled() {
      return false;
    }

    @Override public int getCount() {
      return savedItemListItems.size();
    }

    @Override public SavedItemListItem getItem(int position) {
      return savedItemListItems.get(position);
    }

    @Override public boolean isEnabled(int position) {
      return getItem(position).isSelectable();
    }

    /**
     * Positions serve as IDs and change whenever rows are added or removed, hence the unstable-IDs
     * flag.
     */
    @Override public long getItemId(int position) {
      return position;
    }

    @Override public boolean hasStableIds() {
      return false;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      return getItem(position).getView(convertView, parent);
    }

    public Saveable getSavedItem(int position) {
      return getItem(position).getModelObject();
    }

    /**
     * Rebuilding before the base notification means the list is re-read from the repository on
     * every notify. Any caller that only wants a redraw also loses the current checks.
     */
    @Override public void notifyDataSetChanged() {
      populateSavedItems();
      super.notifyDataSetChanged();
    }

    /**
     * Scans every row without stopping early; the result is true if one or more rows are checked.
     */
    public boolean areAnyItemsSelected() {
      boolean anyItemSelected = false;
      for (SavedItemListItem item : savedItemListItems) {
        if (item.isChecked()) {
          anyItemSelected = true;
        }
      }
      return anyItemSelected;
    }

    /**
     * Called after each checkbox toggle so the contextual bar follows the selection.
     */
    private void notifyChecksChanged() {
      displayActionModeMenu(SavedItemsListAdapter.this.areAnyItemsSelected());
    }

    /**
     * Passing a null checkbox changes only the flag, without touching views; the rebuild that
     * follows replaces the rows anyway.
     */
    public void uncheckAllItems() {
      for (SavedItemListItem item : savedItemListItems) {
        item.setChecked(null, false);
      }
      notifyDataSetChanged();
    }

    /**
     * Each checked row's model object is removed from the repository. The list is then rebuilt, so
     * removed items disappear and no rows stay checked.
     */
    public void deleteSelectedItems() {
      for (SavedItemListItem item : savedItemListItems) {
        if (item.isChecked()) {
          item.trackDeleteItemForAnalytics();
          savedItemsRepository.removeItem(item.getModelObject());
        }
      }
      notifyDataSetChanged();
    }

    /**
     * With ALL, title and header rows are included, and their model object is null. SELECTED_ONLY
     * skips every unchecked row.
     */
    public List<Saveable> getModelObjects(SelectionMode selectionMode) {
      List<Saveable> savedObjects = Lists.newArrayList();
      for (SavedItemListItem item : savedItemListItems) {
        if (selectionMode != SelectionMode.ALL && !item.isChecked()) {
          continue;
        }
        savedObjects.add(item.getModelObject());
      }
      return savedObjects;
    }

    /**
     * Base for all row kinds: it owns the checked flag and the shared view flow. Subclasses supply
     * layout, binding, type and model.
     */
    private abstract class SavedItemListItem implements View.OnClickListener {
      private boolean checked = false;

      public abstract Saveable getModelObject();

      public abstract ListItemType getItemViewType();

      public abstract boolean isSelectable();

      /**
       * A recycled view is reused only for the same view type, so subclasses can cast their
       * layout's children safely. Binding always runs, because a reused view still shows the
       * previous row's data.
       */
      public final View getView(View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
          view = onCreateView(parent);
        }
        onBindView(view);
        return view;
      }

      protected View onCreateView(ViewGroup parent) {
        return LayoutInflater.from(ctx).inflate(getLayoutId(), parent, false);
      }

      protected abstract void onBindView(View view);

      protected abstract int getLayoutId();

      public boolean isChecked() {
        return this.checked;
      }

      /**
       * Resolves the theme's check drawables, falling back to the dark built-ins when the theme
       * defines none. The TypedArray is recycled right away because it is a pooled resource.
       */
      public void setChecked(ImageView checkbox, boolean checked){
        if (checkbox != null) {
          int[] attrs = new int[]{
              R.attr.checkOffDrawable,
              R.attr.checkOnDrawable};
          TypedArray typedArray = ctx.getTheme().obtainStyledAttributes(attrs);
          int checkOffDrawId = typedArray.getResourceId(0, R.drawable.btn_check_off_dark);
          int checkOnDrawId = typedArray.getResourceId(1, R.drawable.btn_check_on_dark);
          typedArray.recycle();
          checkbox.setImageResource(checked ? checkOnDrawId : checkOffDrawId);
        }
        this.checked = checked;
      }

      /**
       * The clicked view is the checkbox ImageView registered in setUpCheckBoxListener, so the
       * cast holds.
       */
      @Override public void onClick(View v) {
        ImageView imageView = (ImageView) v;
        setChecked(imageView, !checked);
        SavedItemsListAdapter.this.notifyChecksChanged();
      }

      /**
       * Re-registers this row as listener on every bind because a recycled view may still point at
       * the row it showed before. The checkbox image is then set to this row's state.
       */
      protected void setUpCheckBoxListener(View view) {
        final ImageView checkbox = (ImageView) view.findViewById(R.id.checkbox);
        checkbox.setOnClickListener(this);
        setChecked(checkbox, this.checked);
      }

      public abstract void trackDeleteItemForAnalytics();

    }

    /**
     * Section heading row: not selectable, with no checkbox and no model object.
     */
    private class CategoryTitleItem extends SavedItemListItem {
      private final String title;

      public CategoryTitleItem(String title) {
        this.title = title;
      }

      @Override public Saveable getModelObject() {
        return null;
      }

      @Override public ListItemType getItemViewType() {
        return ListItemType.TITLE;
      }

      @Override protected int getLayoutId() {
        return R.layout.list_section_header;
      }

      @Override protected void onBindView(View view) {
        TextView textView = (TextView) view.findViewById(android.R.id.title);
        textView.setText(title);
      }

      @Override public boolean isSelectable() {
        return false;
      }

      @Override public void trackDeleteItemForAnalytics() {

      }
    }

    private class SavedVisualizationItem extends SavedItemListItem {
      private final SavedItemsRepository.Visualization visualization;

      public SavedVisualizationItem(SavedItemsRepository.Visualization visualization) {
        this.visualization = visualization;
      }

      @Override public ListItemType getItemViewType() {
        return ListItemType.SAVED_VISUALIZATION;
      }

      @Override protected int getLayoutId() {
        return R.layout.list_saved_visualization_item;
      }

      @Override public SavedItemsRepository.Visualization getModelObject() {
        return visualization;
      }

      /**
       * The thumbnail loads from a local file, with a transparent placeholder shown until it
       * arrives.
       */
      @Override protected void onBindView(View view) {
        ImageView imageView = (ImageView) view.findViewById(R.id.visualization_image);

        File imageFile = visualization.getThumbnailImageFile();
        ColorDrawable placeholder = new ColorDrawable(Color.TRANSPARENT);
        Picasso.get().load(imageFile).placeholder(placeholder).into(imageView);

        LinearLayout.LayoutParams coloursParams =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        ColourSchemeView colourSchemeView = (ColourSchemeView) view.findViewById(R.id.colour_scheme_view);
        // Clearing first stops chips from a recycled view accumulating on top of the new ones.
        colourSchemeView.removeAllViews();

        List<Integer> usedColours = visualization.getUniqueColourIds();
        // Pads the list with -1 IDs to at least three entries, so the strip always has three or
        // more equal-width chips. For example, one used colour becomes [id, -1, -1]. The padding
        // is appended to the list returned by getUniqueColourIds.
        while (usedColours.size() < 3) {
          usedColours.add(-1);
        }
        for (Integer colourId : usedColours) {
          PaintColourView paintColourView = new PaintColourView(view.getContext(), null);
          paintColourView.setSize(PaintColourView.ChipSize.MEDIUM);
          paintColourView.setColour(dataLocalization, colourRepository.getColourWithId(colourId));
          colourSchemeView.addView(paintColourView, coloursParams);
        }

        setUpCheckBoxListener(view);
      }

      @Override public boolean isSelectable() {
        return true;
      }

      @Override public void trackDeleteItemForAnalytics() {

      }
    }

    private class SavedColourItem extends SavedItemListItem {
      private final Colour colour;

      public SavedColourItem(Colour colour) {
        this.colour = colour;
      }

      @Override public Colour getModelObject() {
        return colour;
      }

      @Override public ListItemType getItemViewType() {
        return ListItemType.SAVED_COLOUR;
      }

      @Override protected int getLayoutId() {
        return R.layout.list_saved_colour_item;
      }

      /**
       * Rebuilds the single large chip on each bind, after clearing any chip left in a recycled
       * view.
       */
      @Override protected void onBindView(View view) {
        LinearLayout coloursLayout = (LinearLayout) view.findViewById(R.id.chip);
        coloursLayout.removeAllViews();

        PaintColourView paintColourView = new PaintColourView(view.getContext(), null);
        paintColourView.setSize(PaintColourView.ChipSize.LARGE);
        paintColourView.setColour(dataLocalization, colour);
        coloursLayout.addView(paintColourView);

        setUpCheckBoxListener(view);
      }

      @Override public boolean isSelectable() {
        return true;
      }

      @Override public void trackDeleteItemForAnalytics() {

      }
    }

    private class SavedColourSchemeItem extends SavedItemListItem {
      private final ColourScheme scheme;

      public SavedColourSchemeItem(ColourScheme scheme) {
        this.scheme = scheme;
      }

      @Override public ListItemType getItemViewType() {
        return ListItemType.SAVED_SCHEME;
      }

      @Override protected int getLayoutId() {
        return R.layout.list_saved_colour_scheme_item;
      }

      @Override public ColourScheme getModelObject() {
        return scheme;
      }

      /**
       * One equal-weight chip is drawn per coordinating colour ID, in the order the scheme returns
       * them by row.
       */
      @Override protected void onBindView(View view) {
        ColourSchemeView schemeView = (ColourSchemeView) view.findViewById(R.id.scheme);
        schemeView.removeAllViews();

        LinearLayout.LayoutParams coloursParams =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        List<Integer> colourIds = this.scheme.getCoordinatingColourIdsByRow();
        for (Integer colourId : colourIds) {
          PaintColourView paintColourView = new PaintColourView(view.getContext(), null);
          paintColourView.setSize(PaintColourView.ChipSize.MEDIUM);
          paintColourView.setColour(dataLocalization, colourRepository.getColourWithId(colourId));
          schemeView.addView(paintColourView, coloursParams);
        }

        setUpCheckBoxListener(view);
      }

      @Override public boolean isSelectable() {
        return true;
      }

      @Override public void trackDeleteItemForAnalytics() {

      }
    }

    private class SavedColourSelectionItem extends SavedItemListItem {
      private final SavedItemsRepository.ColourSelection selection;

      public SavedColourSelectionItem(SavedItemsRepository.ColourSelection selection) {
        this.selection = selection;
      }

      @Override public ListItemType getItemViewType() {
        return ListItemType.SAVED_SELECTION;
      }

      /**
       * Shares the scheme layout, but its own view type keeps recycling within selection rows.
       */
      @Override protected int getLayoutId() {
        return R.layout.list_saved_colour_scheme_item;
      }

      @Override public SavedItemsRepository.ColourSelection getModelObject() {
        return selection;
      }

      @Override protected void onBindView(View view) {
        ColourSchemeView schemeView = (ColourSchemeView) view.findViewById(R.id.scheme);
        schemeView.removeAllViews();

        LinearLayout.LayoutParams coloursParams =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        // Chips follow the stored selection IDs in order, one per ID.
        for (Integer colourId : this.selection.colourSelection) {
          PaintColourView paintColourView = new PaintColourView(view.getContext(), null);
          paintColourView.setSize(PaintColourView.ChipSize.MEDIUM);
          paintColourView.setColour(dataLocalization, colourRepository.getColourWithId(colourId));
          schemeView.addView(paintColourView, coloursParams);
        }

        setUpCheckBoxListener(view);
      }

      @Override public boolean isSelectable() {
        return true;
      }

      @Override public void trackDeleteItemForAnalytics() {

      }
    }

    private class SavedProductItem extends SavedItemListItem {
      private final SavedItemsRepository.ProductWithColour productWithColour;
      private final Product product;

      /**
       * Looks the product up once per row, asking only for the name and packshot URL attributes
       * that onBindView uses.
       */
      public SavedProductItem(SavedItemsRepository.ProductWithColour productWithColour) {
        this.productWithColour = productWithColour;
        product = productRepository.getProductByCode(productWithColour.productCode,
            EnumSet.of(Product.Attribute.PRODUCT_NAME, Product.Attribute.LARGE_PACKSHOT_URL,
                Product.Attribute.MEDIUM_PACKSHOT_URL, Product.Attribute.SMALL_PACKSHOT_URL));
      }

      @Override public ListItemType getItemViewType() {
        return ListItemType.SAVED_PRODUCT;
      }

      @Override protected int getLayoutId() {
        return R.layout.list_saved_product_item;
      }

      @Override public SavedItemsRepository.ProductWithColour getModelObject() {
        return productWithColour;
      }

      @Override protected void onBindView(View view) {

        TextView productName = (TextView) view.findViewById(R.id.productName);
        productName.setText(product.getAttributeValue(Product.Attribute.PRODUCT_NAME));

        View notAvailableMessage = view.findViewById(R.id.notAvailableMessage);
        // The not-available message appears only for products that are not live.
        notAvailableMessage.setVisibility(product.isLive() ? View.GONE : View.VISIBLE);

        ImageView imageView = (ImageView) view.findViewById(R.id.productImage);
        String imageUrl = product.getPackShotUrl(Product.PackShotPreference.PREFER_MEDIUM);
        Uri imageUri = Uris.getUriFromUrl(imageUrl);
        // The transform gets the image view's layout width and height, the not-live flag and the
        // resources; the placeholder shows while loading.
        Picasso.get().load(imageUri)
            .placeholder(R.drawable.product_placeholder)
            .transform(new ProductImageTransform(imageView.getLayoutParams().width, imageView.getLayoutParams().height,
                !product.isLive(), getResources()))
            .into(imageView);

        PaintColourView coloursLayout = (PaintColourView) view.findViewById(R.id.productColour);
        coloursLayout.setColour(dataLocalization, productWithColour.colour);
        // The chip is always bound, but hidden when the saved colour is Colour.NONE.
        coloursLayout.setVisibility(productWithColour.colour != Colour.NONE ? View.VISIBLE : View.GONE);

        TextView estimateQuantityText = (TextView) view.findViewById(R.id.estimatedQuantity);
        if (productWithColour.volume != null) {
          // The factor comes from a string resource and must parse as a double, otherwise
          // parseDouble throws. For example, volume 2 with factor 0.5 gives 1.0 followed by the
          // unit string.
          double volumeFactor = Double.parseDouble(getString(R.string.paintCalculatorVolumeQuantityFactor));
          double actualVolume = productWithColour.volume * volumeFactor;
          String formattedVolume = String.format(Locale.getDefault(), "%.1f%s", actualVolume,
              getString(R.string.paintCalculatorVolumeQuantityUnits));

          estimateQuantityText.setText(getString(R.string.paint_calc_estimated_quantity, formattedVolume));
          estimateQuantityText.setVisibility(View.VISIBLE);
        } else {
          estimateQuantityText.setVisibility(View.GONE);
        }

        setUpCheckBoxListener(view);
      }

      @Override public boolean isSelectable() {
        return true;
      }

      @Override public void trackDeleteItemForAnalytics() {

      }
    }

    /**
     * Always the first row; it only shows a button and is neither selectable nor tied to a saved
     * item.
     */
    private class OrderTestersItem extends SavedItemListItem {
      private View.OnClickListener listener;

      public OrderTestersItem(View.OnClickListener listener) {
        this.listener = listener;
      }

      @Override protected int getLayoutId() {
        return R.layout.list_saved_items_header;
      }

      @Override public ListItemType getItemViewType() {
        return ListItemType.HEADER_VIEW;
      }

      @Override protected void onBindView(View view) {
        Button orderTestersButton = (Button) view.findViewById(R.id.button_order_testers);
        // The button appears only for the GENERIC_WEBSITE ability; otherwise it is hidden and no
        // listener is set.
        if (OrderTestersActivity.getTesterOrderingAbility(ctx) == TesterOrderingAbility.GENERIC_WEBSITE) {
          orderTestersButton.setOnClickListener(listener);
          orderTestersButton.setVisibility(View.VISIBLE);
        } else {
          orderTestersButton.setVisibility(View.GONE);
        }
      }

      @Override public Saveable getModelObject() {
        return null;
      }

      @Override public boolean isSelectable() {
        return false;
      }

      @Override public void trackDeleteItemForAnalytics() {

      }
    }
  }

}
