/*
 * Drives a ViewPager that shows one page per path segment, from the storage root down to the
 * current directory, each page backed by its own DirectoryAdapter. buildPath splits the current
 * path into pathSegments, whose count is the page count, and instantiateItem maps each page
 * position to the matching ancestor. Opening a directory or an image rebuilds the segments, and
 * because getItemPosition returns POSITION_NONE, every page is then recreated. Item clicks from
 * the page adapters come back here to open directories, nest into images or open files.
 */
package com.quadatia.filemanager;

import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadatia.filemanager.files.FileEntry;
import com.quadatia.filemanager.noads.R;
import com.quadatia.filemanager.util.FileIcons;
import com.quadatia.filemanager.util.FileUtils;
import com.quadatia.filemanager.util.StorageRoots;
import com.rey.material.widget.SnackBar;

import java.util.ArrayList;
import java.util.HashMap;

public class DirectoryPagerAdapter extends PagerAdapter {
    /**
     * Most recent adapter created for each page position; destroyItem does not remove entries, so
     * they are only replaced when a page is created again.
     */
    HashMap<Integer, DirectoryAdapter> pagesByPosition = new HashMap<Integer, DirectoryAdapter>();
    ArrayList<String> pathSegments = new ArrayList<String>();
    FileEntry currentDirectory;
    PagerListener listener;
    private int nestedColorIndex = -1;
    private final SnackBar snackBar;

    interface PagerListener {
        void onPagesUpdated();
        void onPageSelected(int position);
        void onSelectionChanged();
        void onRefreshRequested();
    }

    public DirectoryPagerAdapter(FileEntry theDirectory, PagerListener listener,
                                    SnackBar snackBar) {
        buildPath(theDirectory, -1);
        this.snackBar = snackBar;
        this.listener = listener;
    }

    /**
     * If the path starts with the storage root, the root becomes the first segment and only the
     * rest is split. In nested mode the last segment (the file's name) becomes "PICTURES", so the
     * page count does not change.
     */
    private void buildPath(FileEntry theDirectory, int theNestedColorIndex) {
        pathSegments.clear();
        currentDirectory = theDirectory;
        nestedColorIndex = theNestedColorIndex;
        String rootPath = StorageRoots.getRootPath();
        String currentPath = currentDirectory.getPath();
        if (currentPath.startsWith(rootPath)) {
            currentPath = currentPath.substring(rootPath.length());
            pathSegments.add(rootPath);
        }
        if (!currentPath.isEmpty()) {
            String[] pathParts = FileUtils.splitPath(currentPath);
            for (String p : pathParts) {
                pathSegments.add(p);
            }
            if (theNestedColorIndex != -1) {
                pathSegments.remove(pathSegments.size() - 1);
                pathSegments.add("PICTURES");
            }
        }
    }

    public DirectoryAdapter getPage(int position) {
        return pagesByPosition.get(position);
    }

    public String getRootName() {
        return pathSegments.get(0);
    }


    public void openDirectory(FileEntry theDirectory) {
        openDirectoryAt(theDirectory, -1);
    }

    /**
     * onPagesUpdated fires before the segments are rebuilt, and onPageSelected then selects the
     * last page, which is the one just opened.
     */
    public void openDirectoryAt(FileEntry theDirectory, int theNestedColorIndex) {
        listener.onPagesUpdated();
        buildPath(theDirectory, theNestedColorIndex);
        notifyDataSetChanged();
        listener.onPageSelected(getCount() - 1);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pathSegments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for every page makes notifyDataSetChanged destroy and rebuild
        // all pages.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pathSegments.get(position);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View v = LayoutInflater.from(container.getContext()).inflate(R.layout
                .directory_view, container, false);

        RecyclerView recyclerView = (RecyclerView)v.findViewById(R.id.directoryItems);

        // Page p shows the ancestor getCount() - 1 - p levels up, so the last page is the current
        // directory itself. For example, with 4 segments, page 1 shows the ancestor 2 levels up.
        FileEntry directory = currentDirectory.getAncestor(getCount() - 1 - position);

        int pageNestedColorIndex = -1;
        // A nested last page passes the opened image itself, and DirectoryAdapter then lists that
        // image's parent.
        if (position == getCount() - 1 && nestedColorIndex != -1) {
            pageNestedColorIndex = nestedColorIndex;
            directory = currentDirectory;
        }

        DirectoryAdapter adapter =
            new DirectoryAdapter(directory, pageNestedColorIndex, recyclerView,
                    new DirectoryAdapter.ClickListener() {
                @Override
                public void onSelectionChanged() {
                    listener.onSelectionChanged();
                }

                @Override
                public void onItemClicked(FileEntry theItem, boolean openExternally) {
                    if (theItem.isDirectory()) {
                        openDirectory(theItem);
                        return;
                    }
                    // An image (colorIndex 1) tapped on a normal page opens the nested view;
                    // tapped inside a nested view, openExternally is true, so it goes to
                    // FileUtils.openFile, which requests a refresh once it is done.
                    if (FileIcons.iconFor(theItem.getExtension()).colorIndex == 1 && !openExternally) {
                        openDirectoryAt(theItem, 1);
                    } else {
                        FileUtils.openFile(theItem, container.getContext(), snackBar,
                                new FileUtils.DoneCallback() {
                            @Override
                            public void onDone() {
                                listener.onRefreshRequested();
                            }
                        });
                    }
                }
            });
        pagesByPosition.put(position, adapter);
        container.addView(v);
        return v;
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // Each page object is the inflated view itself, as returned by instantiateItem.
        return v == o;
    }
}
