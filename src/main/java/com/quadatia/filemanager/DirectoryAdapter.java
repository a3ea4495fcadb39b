/*
 * Lists the entries of one directory in a RecyclerView, binding each to a row or grid cell whose
 * icon is a font glyph, which Universal Image Loader may replace with an image loaded in the
 * background. The constructor reads saved layout, scroll, selection and sort state for the path
 * from IconResolver, installs this adapter and a layout manager on the RecyclerView, then calls
 * reload to list, filter and sort the entries; saveState writes the same fields back. When
 * nestedColorIndex is not -1, the adapter lists the parent of the given entry, keeps only files
 * whose icon colorIndex matches, uses the image layout and scrolls to the given entry. Taps and
 * long presses go through one MultiSelector and are reported to the ClickListener.
 */
package com.quadatia.filemanager;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.quadatia.filemanager.files.FileEntry;
import com.quadatia.filemanager.fonts.FontCache;
import com.quadatia.filemanager.noads.R;
import com.quadatia.filemanager.ui.IconResolver;
import com.quadatia.filemanager.util.FileIcons;
import com.quadatia.filemanager.util.FileSorter;
import com.quadatia.filemanager.util.FileUtils;
import com.quadatia.filemanager.widgets.RippleRelativeLayout;
import com.quadatia.filemanager.widgets.TextDrawable;
import com.quadatia.filemanager.widgets.TextDrawableCache;
import com.quadatia.filemanager.widgets.ThumbnailDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DirectoryAdapter extends RecyclerView.Adapter {
    private final DisplayImageOptions previewOptions;
    private final DisplayImageOptions iconOptions;
    private final RecyclerView recyclerView;
    /**
     * -1 means a plain directory listing; any other value is the icon colorIndex used to filter
     * entries, and it also selects the image layout and the grandparent lookup in positionOf.
     */
    private final int nestedColorIndex;
    private FileEntry currentDirectory;
    /**
     * Entry the nested view was opened on; stays null for a plain listing.
     */
    private FileEntry openedFile;
    /**
     * Sorted listing set by reload; adapter positions index straight into this array.
     */
    private FileEntry[] items;
    private ClickListener listener;
    private MultiSelector selection = new MultiSelector();
    FileSorter sorter;

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press turns selection mode on and selects the pressed item, so one gesture
            // both starts a selection and adds to it.
            int position = positionOf(v);
            selection.setSelectable(true);
            selection.setSelected(position, 0L, true);
            listener.onSelectionChanged();
            return true;
        }
    };
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = positionOf(v);

            // While selection mode is on, a tap toggles the item instead of opening it, and
            // deselecting the last item turns selection mode off.
            if (selection.isSelectable()) {
                selection.tapSelection(position, 0L);
                if (selection.getSelectedPositions().isEmpty()){
                    selection.setSelectable(false);
                }
                listener.onSelectionChanged();
                return;
            }

            FileEntry entry = items[position];
            // The flag is true only for a nested adapter; the pager uses it to open the file with
            // FileUtils.openFile instead of nesting again.
            listener.onItemClicked(entry, nestedColorIndex != -1);
        }
    };

    /**
     * The code takes the item view to be the clicked view's parent in directory layouts and its
     * grandparent in the image layout, matching how the click listeners are attached to the ripple
     * layout.
     */
    private int positionOf(View v) {
        return nestedColorIndex == -1 ? recyclerView.getChildAdapterPosition((View) v.getParent()) :
                recyclerView.getChildAdapterPosition((View) v.getParent().getParent());
    }

    public DirectoryAdapter(FileEntry theDirectory, int nestedColorIndex, RecyclerView theRecyclerView,
                            ClickListener l) {
        currentDirectory = theDirectory;
        recyclerView = theRecyclerView;
        listener = l;
        this.nestedColorIndex = nestedColorIndex;
        openedFile = null;

        // A nested adapter replaces this lookup with the parent directory's state, because it
        // shows the parent's listing.
        IconResolver.DirectoryState state = IconResolver.getInstance().getState(theDirectory.getPath());
        if (nestedColorIndex != -1) {
            currentDirectory = theDirectory.getAncestor(1);
            state = IconResolver.getInstance().getState(currentDirectory.getPath());
            openedFile = theDirectory;
        }

        sorter = new FileSorter();

        // The saved layout manager state is applied to the freshly installed manager, which brings
        // back the earlier scroll position.
        theRecyclerView.setAdapter(this);
        if (state.gridLayout) {
            applyLayoutManager(createGridLayoutManager());
            if (state.gridState != null) {
                activeLayoutManager().onRestoreInstanceState(state.gridState);
            }
        } else {
            applyLayoutManager(createLinearLayoutManager());
            if (state.linearState != null) {
                activeLayoutManager().onRestoreInstanceState(state.linearState);
            }
        }

        // Each saved position is selected again, and selection mode is turned on only if at least
        // one position was saved.
        if (state.selectedPositions != null) {
            if (!state.selectedPositions.isEmpty()) {
                selection.setSelectable(true);
            }
            for (int i = 0; i < state.selectedPositions.size(); i++) {
                selection.setSelected(state.selectedPositions.get(i), 0L, true);
            }
        }

        sorter.setReversed(state.reversed);
        sorter.setSortMode(state.sortMode);

        // Icon loads use both the memory and the disk cache with a 400 ms fade; previews use only
        // the memory cache with a 600 ms fade.
        iconOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                        .cacheOnDisk(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(400)).build();
        previewOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                        .cacheOnDisk(false).considerExifParams(true).displayer(new FadeInBitmapDisplayer(600)).build();

        // The shared ImageLoader is configured only once: disk-cached images are limited to the
        // grid icon size in both dimensions, and four threads load them. Adapters created later
        // reuse that setup.
        int gridIconSize = (int)theRecyclerView.getContext().getResources()
                .getDimension(R.dimen.directory_item_grid_icon_size);
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(theRecyclerView.getContext())
                    .diskCacheExtraOptions(gridIconSize, gridIconSize, null)
                    .threadPoolSize(4)
                    .build();
            ImageLoader.getInstance().init(config);
        }

        reload();

        // Counts entries until the name matches the opened file and scrolls there; if no name
        // matches, position ends up equal to the item count.
        if (this.nestedColorIndex != -1) {
            int position = 0;
            for (FileEntry e : items) {
                if (e.getName().equals(openedFile.getName())) {
                    break;
                }
                position++;
            }
            activeLayoutManager().scrollToPosition(position);
        }
    }

    private ItemHolder createImageHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.image,
                parent, false);
        RippleRelativeLayout imageLayout =
                (RippleRelativeLayout)v.findViewById(R.id.rippleLayout);
        imageLayout.setOnClickListener(clickListener);
        imageLayout.setOnLongClickListener(longClickListener);
        return new ItemHolder(v, (TextView)v.findViewById(R.id.imageTitle),
                (ImageView)v.findViewById(R.id.imageView), imageLayout);
    }

    private void applyLayoutManager(RecyclerView.LayoutManager lm) {
        recyclerView.setLayoutManager(lm);
    }

    /**
     * Sets every position from 0 to getItemCount() - 1 without changing whether selection mode is
     * on.
     */
    private void setAllSelected(boolean select) {
        for (int i = 0; i < getItemCount(); i++) {
            selection.setSelected(i, 0L, select);
        }
    }

    /**
     * The layout is chosen from the current layout manager, so holders must be recreated after a
     * layout change; switchLayout does this by setting the adapter again.
     */
    private ItemHolder createDirectoryHolder(ViewGroup parent) {
        int layoutId = recyclerView.getLayoutManager() instanceof GridLayoutManager ?
                R.layout.directory_item_grid : R.layout.directory_item;
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        RippleRelativeLayout directoryItemLayout =
                (RippleRelativeLayout)v.findViewById(R.id.rippleLayout);
        directoryItemLayout.setOnClickListener(clickListener);
        directoryItemLayout.setOnLongClickListener(longClickListener);
        return new ItemHolder(v, (TextView)v.findViewById(R.id.directoryItemName),
                (ImageView) v.findViewById(R.id.directoryItemImage), directoryItemLayout);
    }

    public class ItemHolder extends SwappingHolder {
        private TextView titleView;
        private final ImageView iconView;
        private final RippleRelativeLayout rippleLayout;

        public ItemHolder(View theView, TextView theTitleView, ImageView theIconView,
                          RippleRelativeLayout theRippleLayout) {
            super(theView, selection);

            titleView = theTitleView;
            iconView = theIconView;
            rippleLayout = theRippleLayout;
            // The default-mode look is set to the selection-mode background and animator, so a
            // holder looks the same whether or not selection mode is on.
            setDefaultModeBackgroundDrawable(getSelectionModeBackgroundDrawable());
            setDefaultModeStateListAnimator(getSelectionModeStateListAnimator());
        }
    }

    /**
     * Shows the title and a placeholder icon at once, then cancels any earlier image load on the
     * reused ImageView and starts a new one if the entry can be previewed.
     */
    private void populateItem(ItemHolder itemHolder, int position) {
        FileEntry item = items[position];
        String name = item.getName();

        itemHolder.titleView.setText(name);

        Context ctx = itemHolder.iconView.getContext();
        // Holds a dimension resource id, not a pixel size; the id is what TextDrawableCache
        // receives.
        final int size = recyclerView.getLayoutManager() instanceof GridLayoutManager ?
                R.dimen.directory_item_grid_icon_size : R.dimen.directory_item_icon_size;

        FileIcons.IconInfo info;
        // Directories use the "directory" icon key, and files use the extension of their name.
        if (item.isDirectory()) {
            info = FileIcons.iconFor("directory");
        } else {
            info = FileIcons.iconFor(FileUtils.getExtension(name));
        }

        Typeface typeface = FontCache.getInstance().getTypeface(info.fontFile, ctx);
        int color = ctx.getResources().getColor(R.color.directory_item_icon_color);
        TextDrawable textDrawable = TextDrawableCache.getInstance().getTextDrawable(ctx, typeface,
                info.glyph, size, color);

        if (nestedColorIndex == -1) {
            itemHolder.iconView.setImageDrawable(textDrawable);
        } else {
            // read only the image bounds to size the placeholder
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
            // keeps no pixels in memory.
            options.inJustDecodeBounds = true;
            InputStream imageStream = item.openInputStream();
            BitmapFactory.decodeStream(imageStream, null, options);
            // The stream is closed right after the bounds are read; a failure to close is only
            // printed.
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            int height = options.outHeight;
            int width = options.outWidth;
            // The placeholder is sized from the decoded image bounds instead of the glyph.
            ThumbnailDrawable thumbnailDrawable = new ThumbnailDrawable(width, height);
            itemHolder.iconView.setImageDrawable(thumbnailDrawable);
        }

        // Cancelling the ripple and the pending display task keeps a recycled holder from showing
        // the previous item's ripple or an image that arrives late.
        itemHolder.rippleLayout.cancelRipple();
        ImageLoader.getInstance().cancelDisplayTask(itemHolder.iconView);
        // An entry whose icon has colorIndex 1 always gets a preview; one with colorIndex 0 gets a
        // preview only without a custom icon. For example, a colorIndex 0 file with a custom icon
        // keeps its glyph.
        boolean isPreviewable = info.colorIndex == 1;
        if (!isPreviewable && info.colorIndex == 0 &&
                item.getCustomIcon() == null) {
            isPreviewable = true;
        }
        if (isPreviewable) {
            // Nested views load through previewOptions, which skip the disk cache; plain listings
            // use iconOptions.
            DisplayImageOptions options = nestedColorIndex == -1 ? iconOptions : previewOptions;
            ImageLoader.getInstance().displayImage(item.getUri().toString(), itemHolder.iconView, options, null);
        }
    }

    private GridLayoutManager createGridLayoutManager() {
        // The grid has four columns.
        return new GridLayoutManager(recyclerView.getContext(), 4);
    }

    private LinearLayoutManager createLinearLayoutManager() {
        return new LinearLayoutManager(recyclerView.getContext());
    }

    private RecyclerView.LayoutManager activeLayoutManager() {
        return recyclerView.getLayoutManager();
    }

    /**
     * Deselects each selected position but leaves selection mode on; exitSelectionMode turns the
     * mode off separately.
     */
    private void clearSelection() {
        List<Integer> selected = selection.getSelectedPositions();
        for (int i = 0; i < selected.size(); i++) {
            selection.setSelected(selected.get(i), 0L, false);
        }
    }

    interface ClickListener {
        void onSelectionChanged();
        void onItemClicked(FileEntry theItem, boolean openExternally);
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemHolder)holder, position);
    }

    public void bindItem(ItemHolder itemHolder, int position) {
        populateItem(itemHolder, position);
    }

    /**
     * Only the active layout's saved state is overwritten; the other one keeps its older value so
     * a later switch can restore it. Both casts work because GridLayoutManager extends
     * LinearLayoutManager.
     */
    public void saveState(IconResolver.DirectoryState state) {
        state.gridLayout = activeLayoutManager() instanceof GridLayoutManager;
        if (state.gridLayout) {
            state.gridState = (LinearLayoutManager.SavedState) activeLayoutManager().onSaveInstanceState();
        } else {
            state.linearState = (LinearLayoutManager.SavedState)activeLayoutManager().onSaveInstanceState();
        }
        state.selectedPositions = selection.getSelectedPositions();
        state.reversed = sorter.isReversed();
        state.sortMode = sorter.getSortMode();
    }

    /**
     * Clears the old selection, then selects and scrolls to the first entry with the given name,
     * without turning selection mode on.
     */
    public void selectByName(String name) {
        clearSelection();
        int i = 0;
        for (; i < items.length; i++) {
            if (items[i].getName().equals(name)) {
                break;
            }
        }
        selection.setSelected(i,0L,true);
        recyclerView.scrollToPosition(i);
    }

    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        return nestedColorIndex == -1 ? createDirectoryHolder(parent) : createImageHolder(parent);
    }

    public void setSortMode(int theSortMode) {
        sorter.setSortMode(theSortMode);
    }

    public FileSorter getSorter() {
        return sorter;
    }

    /**
     * Setting the adapter again after swapping managers makes the RecyclerView drop its holders,
     * so createDirectoryHolder inflates the layout that fits the new manager.
     */
    public void switchLayout() {
        if (activeLayoutManager() instanceof GridLayoutManager) {
            applyLayoutManager(createLinearLayoutManager());
        } else {
            applyLayoutManager(createGridLayoutManager());
        }
        recyclerView.setAdapter(this);
    }

    public boolean isNested() {
        return nestedColorIndex != -1;
    }

    public void enterSelectionMode() {
        selection.setSelectable(true);
        listener.onSelectionChanged();
    }

    public void exitSelectionMode() {
        selection.setSelectable(false);
        clearSelection();
        listener.onSelectionChanged();
    }

    /**
     * Selects everything only when nothing is selected; any selection, even a partial one, is
     * cleared instead. For example, 2 of 5 selected becomes 0 of 5.
     */
    public void toggleSelectAll() {
        if (selection.getSelectedPositions().isEmpty()) {
            setAllSelected(true);
        } else {
            setAllSelected(false);
        }
        listener.onSelectionChanged();
    }

    /**
     * Maps the selected positions to entries in the order the selector returns them. If any
     * position is at or past the end of items, the result is an empty array and the selection is
     * cleared.
     */
    public FileEntry[] getSelectedItems() {
        List<Integer> positions = selection.getSelectedPositions();
        FileEntry[] arr = new FileEntry[positions.size()];
        int i = 0;
        for (int pos : positions) {
            if (pos >= items.length) {
                arr = new FileEntry[0];
                clearSelection();
                break;
            }
            arr[i++] = items[pos];
        }
        return arr;
    }

    public FileEntry getCurrentDirectory() {
        return currentDirectory;
    }

    public MultiSelector getSelection() {
        return selection;
    }

    public void reload() {
        FileEntry[] theSrc = currentDirectory.listFiles();
        // The selection is kept when the entry count is unchanged and cleared when it differs,
        // because positions could then point at other entries.
        if (theSrc != null && items != null && theSrc.length != items.length) {
            clearSelection();
        }
        if (nestedColorIndex != -1) {
            ArrayList<FileEntry> filtered = new ArrayList<FileEntry>();
            for (FileEntry e : theSrc) {
                FileIcons.IconInfo info = FileIcons.iconFor(e.getExtension());
                // Only entries whose icon colorIndex equals nestedColorIndex are kept, so a nested
                // list holds one file kind. Sorting runs after filtering.
                if (info.colorIndex == nestedColorIndex) {
                    filtered.add(e);
                }
            }
            items = filtered.toArray(new FileEntry[filtered.size()]);
        } else {
            items = theSrc;
        }
        // Sorting uses the current sorter mode and direction, and notifyDataSetChanged rebinds
        // every visible holder.
        sorter.sort(items);
        notifyDataSetChanged();
    }
}
