/*
 * Turns taps on a file browser's action buttons into file operations and dialogs, and keeps that
 * action menu in step with the current selection. Two callbacks link it to the host screen:
 * SelectionState answers what is selected and which folder is open, and BrowserView carries out
 * navigation, sorting, USB and refresh requests. Copy and cut store entries in fields that a later
 * paste reads, so paste does nothing until one of them has run; a cut is finished as a copy
 * followed by deleting the sources. Long work such as size counting, zipping and copying runs in
 * task objects whose listeners update labels and progress dialogs, and those dialogs' cancel
 * buttons cancel the tasks. After most actions refreshPath stores the open folder's view state.
 */
package com.quadatia.filemanager;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadatia.filemanager.dialogs.BuyRateDialog;
import com.quadatia.filemanager.dialogs.InputTextDialog;
import com.quadatia.filemanager.dialogs.MessageDialog;
import com.quadatia.filemanager.dialogs.PercentProgressDialog;
import com.quadatia.filemanager.dialogs.TransferProgressDialog;
import com.quadatia.filemanager.dialogs.UndeterminedProgressDialog;
import com.quadatia.filemanager.dialogs.YesNoDialog;
import com.quadatia.filemanager.ui.IconResolver;
import com.quadatia.filemanager.ui.SnackBarHelper;
import com.quadatia.filemanager.files.FileEntry;
import com.quadatia.filemanager.noads.R;
import com.quadatia.filemanager.util.CopyTask;
import com.quadatia.filemanager.util.CountTask;
import com.quadatia.filemanager.util.FileUtils;
import com.quadatia.filemanager.util.ScanTotals;
import com.quadatia.filemanager.util.StorageRoots;
import com.quadatia.filemanager.util.TransferProgress;
import com.quadatia.filemanager.util.ZipCompressTask;
import com.quadatia.filemanager.widgets.ActionButton;
import com.quadatia.filemanager.widgets.Credits;
import com.rey.material.app.BottomSheetDialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.SnackBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the copy/cut clipboard and the running size count between calls, so one instance must
 * serve the whole screen for paste to see what copy or cut stored.
 */
public class SelectionActionHandler {
    /**
     * Receives every navigation, refresh and USB request; this class never changes the listing
     * itself.
     */
    private final BrowserView browser;
    /**
     * Queried fresh on each action rather than cached, so every method sees the selection as it is
     * at tap time.
     */
    private final SelectionState selection;

    /**
     * Flattened entries from the last copy or cut. Null means there is nothing to paste, and
     * pasteClipboard returns early in that case. It is set back to null only after a completed
     * move.
     */
    private FileEntry[] copyItems;
    /**
     * Folder that was open when copy or cut was pressed; it is handed to CopyTask together with
     * the paste destination.
     */
    private FileEntry copySource;
    /**
     * True after cut and false after copy. It chooses the result messages and whether sources are
     * deleted once copying ends. A completed move resets it to false.
     */
    private boolean moveMode;

    /**
     * Last byte total reported by the selection count. ZipCompressTask receives it, so a zip
     * started before counting ends gets the partial total.
     */
    private long selectionSize;
    /**
     * The selection count that is currently running; updateSelectionSize cancels it before it
     * starts a replacement or resets the labels to zero.
     */
    private CountTask sizeTask;

    /**
     * Top-level entries from the last copy or cut, kept unflattened so pasteClipboard can test
     * whether a cut is being pasted back into the same folder.
     */
    private FileEntry[] pendingItems;
    /**
     * Paste destination captured when paste is pressed, so the overwrite confirmation later pastes
     * into that folder.
     */
    private FileEntry pasteTarget;

    public SelectionActionHandler(BrowserView browser, SelectionState selection) {
        this.browser = browser;
        this.selection = selection;
    }

    /**
     * Read-only view of the browser's selection and location; this class only reads from it.
     */
    public interface SelectionState {
        int getSelectionCount();

        FileEntry[] getSelectedFiles();

        boolean isMultiSelectEnabled();

        FileEntry getCurrentDirectory();

        /**
         * showPromoCode splits this text on ';' and updateMenuVisibility calls isEmpty on it, so
         * it must not be null.
         */
        String getPromoMessage();
    }

    /**
     * Commands this class sends back to the hosting browser screen.
     */
    public interface BrowserView {
        void refresh();
        void clearSelection();
        void selectAll();

        /**
         * Called with 0 for name, 1 for type and 2 for date by the sort menu.
         */
        void setSortType(int type);
        void setSortAscending(boolean ascending);
        boolean isSortAscending();
        void toggleViewType();

        void toggleMultiselect();

        void goBack();
        void exitApp();

        void openDirectory(FileEntry directory);
        /**
         * refreshPath calls this with the IconResolver state stored for that path.
         */
        void saveDirectoryState(IconResolver.DirectoryState state, String path);

        boolean isUsbConnected();
        void connectUsb();
        void disconnectUsb();

        /**
         * renameFile calls this with the typed name whether or not the rename succeeded.
         */
        void onRenamed(String newName);
        void onPromoRedeemed();
    }

    /**
     * Fills the size panel: the left label gets the formatted byte total, and the right label gets
     * three lines with the selected count, the folder count and the file count. Totals come from a
     * CountTask running in the background, and its listener writes to both labels.
     */
    public void updateSelectionSize(View parent) {
        final com.rey.material.widget.TextView leftSize = ((com.rey.material.widget.TextView) parent.findViewById(R.id.action_left_selection_size));
        final com.rey.material.widget.TextView rightSize = ((com.rey.material.widget.TextView) parent.findViewById(R.id.action_right_selection_size));
        showView(parent, R.id.action_selection_size);

        final Context context = parent.getContext();

        int selectionCount = selection.getSelectionCount();
        // With nothing selected, zeros are shown, a running count is cancelled and none is started.
        if (selectionCount == 0) {
            if (sizeTask != null) {
                // Stops a count begun for an earlier selection before the labels are reset.
                sizeTask.cancel(true);
            }
            selectionSize = 0;
            leftSize.setText(FileUtils.formatSize(context, 0));
            // selectionCount is 0 in this branch, so all three lines read zero.
            rightSize.setText(
                context.getString(R.string.selected) +
                    selectionCount + "\n" +
                    context.getString(R.string.sub_folders) +
                    Long.toString(0) + "\n" +
                    context.getString(R.string.selection_size_files) +
                    Long.toString(0));
        }
        else {
            showView(parent, R.id.action_selection_size);

            FileEntry[] selectedFiles = selection.getSelectedFiles();
            // A null array leaves the labels as they were and starts no count.
            if (selectedFiles != null) {
                // Final copy so the anonymous listener can read the length for the first line.
                final FileEntry[] selected = selectedFiles;
                if (sizeTask != null) {
                    sizeTask.cancel(true);
                }

                CountTask.CountTaskListener listener = new CountTask.CountTaskListener() {
                    // Per-listener timestamp; because it starts at 0, the first progress report is
                    // always shown.
                    long lastUpdate = 0;

                    @Override
                    public void onCountProgress(ScanTotals totals) {

                        long now = System.currentTimeMillis();
                        // Redraws at most once every 200 ms. Reports at 1000, 1100 and 1250 ms
                        // show the first, skip the second (100 ms gap) and show the third (250 ms
                        // gap).
                        if (now - lastUpdate > 200) {
                            lastUpdate = now;
                            leftSize.setText(FileUtils.formatSize(context, totals.totalBytes));

                            // Kept current during the count as well, so zipping mid-count uses the
                            // bytes counted so far.
                            selectionSize = totals.totalBytes;
                            rightSize.setText(
                                context.getString(R.string.selected) +
                                    selected.length + "\n" +
                                    context.getString(R.string.sub_folders) +
                                    Long.toString(totals.folderCount) + "\n" +
                                    context.getString(R.string.selection_size_files) +
                                    Long.toString(totals.fileCount));
                        }
                    }

                    @Override
                    public void onCountFinished(ScanTotals totals, boolean cancelled) {
                        // The final report is not throttled and ignores the cancelled flag, so the
                        // last totals replace any skipped progress.
                        selectionSize = totals.totalBytes;
                        leftSize.setText(FileUtils.formatSize(context, totals.totalBytes));
                        rightSize.setText(
                            context.getString(R.string.selected) +
                                selected.length + "\n" +
                                context.getString(R.string.sub_folders) +
                                Long.toString(totals.folderCount) + "\n" +
                                context.getString(R.string.selection_size_files) +
                                Long.toString(totals.fileCount));
                    }
                };

                // Stored in the field so the next call can cancel it.
                sizeTask = new CountTask(listener);
                sizeTask.execute(selected);
            }

        }
    }

    /**
     * Opens the Credits activity using the caller's context.
     */
    private void showCredits(Context context) {
        Intent intent = new Intent(context, Credits.class);
        context.startActivity(intent);
    }

    /**
     * Builds the zip named by zipFile from the current selection in a background task. A percent
     * dialog follows progress, and its cancel button cancels the task. The finish handler closes
     * the dialog, clears the selection, refreshes the list and shows one of three messages.
     */
    private void createZipArchive(final Context context, final SnackBar snackBar, FileEntry zipFile) {
        // Get selected files
        FileEntry[] selectedFiles = selection.getSelectedFiles();

        // Add them along with the destination zipFile to our array for the task
        FileEntry[] selectedItems = new FileEntry[selectedFiles.length + 1];
        // The task expects the destination first and the sources after it: with sources a and b
        // the array is [zip, a, b], length 3.
        selectedItems[0] = zipFile;
        for(int x = 0; x < selectedFiles.length; x++) {
            selectedItems[x+1] = selectedFiles[x];
        }

        // The byte total from the last selection count is passed in along with the listener.
        ZipCompressTask task = new ZipCompressTask(selectionSize, new ZipCompressTask.ProgressListener() {
            @Override
            public void onProgress(float percent) {
                PercentProgressDialog.updatePercent(context, percent);
            }

            @Override
            public void onFinished(boolean success, boolean cancelled) {
                PercentProgressDialog.dismissDialog();

                // Runs on every outcome, so the new archive or a partly written one shows in the
                // listing.
                browser.clearSelection();
                browser.refresh();
                // Success is checked before cancellation; a run that is neither gets the error
                // message.
                if (success) {
                    SnackBarHelper.show(context.getString(R.string.zip_success), snackBar);
                }
                else if (cancelled) {
                    SnackBarHelper.show(context.getString(R.string.zip_creation_canceled), snackBar);
                }
                else {
                    SnackBarHelper.show(context.getString(R.string.zip_creation_error), snackBar);
                }
            }
        });

        task.execute(selectedItems);

        // The dialog opens after the task starts, and its cancel button calls cancel(true) on that
        // same task.
        PercentProgressDialog.showPercentProgress(context, context.getString(R.string.zip_files_progress_title), new PercentProgressDialog.CancelListener() {
            @Override
            public void onCancel() {
                task.cancel(true);
            }
        });
    }

    /**
     * Records a copy or cut without touching any file. With nothing selected, the open folder
     * itself becomes the item.
     */
    private void setClipboard(Context context, SnackBar snackBar, boolean isMove) {
        moveMode = isMove;

        FileEntry[] selectedFiles = selection.getSelectedFiles();
        if (selectedFiles == null || selectedFiles.length == 0) {
            selectedFiles = new FileEntry[] { selection.getCurrentDirectory() };
        }

        // Top-level entries are kept apart from the flattened copy for the same-folder test in
        // pasteClipboard.
        pendingItems = selectedFiles;

        // The count in the message below is the length of this flattened array, not the number of
        // selected entries.
        copyItems = FileUtils.flattenTree(selectedFiles);
        // Captured now, so moving to other folders before pasting does not change the source
        // passed to CopyTask.
        copySource = selection.getCurrentDirectory();

        String msg = context.getString(R.string.files_copied);
        if (isMove) {
            msg = context.getString(R.string.files_cut);
        }

        SnackBarHelper.show(copyItems.length + msg, snackBar);
    }

    /**
     * Acts only when exactly one entry is selected. It sends ACTION_VIEW with the entry's URI and
     * the given MIME type, so the system offers apps registered for that type.
     */
    private void openFileAs(Context context, String type) {
        if (selection.getSelectionCount() == 1) {
            FileEntry sel = selection.getSelectedFiles()[0];

            Uri path = sel.getUri();

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(path, type);
            context.startActivity(intent);
        }
    }

    /**
     * findViewById must find the id under parent, since the result is used without a null check.
     */
    private void showView(View parent, int id) {
        View v = parent.findViewById(id);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Extracts the single selected archive into targetDir and refreshes the listing when FileUtils
     * reports it is done. It does nothing unless exactly one entry is selected.
     */
    private void extractArchive(Context context, final SnackBar snackBar, FileEntry targetDir) {
        if (selection.getSelectionCount() == 1) {
            FileEntry archive = selection.getSelectedFiles()[0];

            FileUtils.extractArchive(archive, targetDir, context, snackBar, new FileUtils.DoneCallback() {
                @Override
                public void onDone() {
                    browser.refresh();
                }
            });

        }
    }

    /**
     * GONE also removes the view from layout, so the remaining buttons close the gap.
     */
    private void hideView(View parent, int id) {
        View v = parent.findViewById(id);
        v.setVisibility(View.GONE);
    }

    /**
     * Opens a bottom sheet with three sort choices: date passes type 2, name passes 0 and type
     * passes 1 to BrowserView.setSortType.
     */
    private void showSortMenu(Context context, SnackBar snackBar) {
        final BottomSheetDialog sortDialog = new BottomSheetDialog(context);
        // The sheet wraps its content height and can be closed without choosing, which leaves the
        // sort unchanged.
        sortDialog.contentView(R.layout.sort_type_layout).heightParam(ViewGroup.LayoutParams.WRAP_CONTENT).cancelable(true).show();

        sortDialog.findViewById(R.id.sort_by_date).setOnClickListener(new View.OnClickListener() {
            // This is the sort by date button inside the sort popup dialog
            @Override
            public void onClick(View v) {
                // Each sort choice dismisses the menu and then saves the folder's view state.
                browser.setSortType(2);
                sortDialog.dismiss();
                refreshPath();
            }
        });

        sortDialog.findViewById(R.id.sort_by_name).setOnClickListener(new View.OnClickListener() {
            // This is the sort by name button inside the sort popup dialog
            @Override
            public void onClick(View v) {
                browser.setSortType(0);
                sortDialog.dismiss();
                refreshPath();
            }
        });

        sortDialog.findViewById(R.id.sort_by_type).setOnClickListener(new View.OnClickListener() {
            // This is the sort by type button inside the sort popup dialog
            @Override
            public void onClick(View v) {
                browser.setSortType(1);
                sortDialog.dismiss();
                refreshPath();
            }
        });
    }

    /**
     * A move is done as copy then delete: the sources in copyItems are removed only after a copy
     * that was not cancelled. copySource (the folder current at copy or cut time) and the
     * destination both go to the task.
     */
    private void pasteFiles(final Context context, final SnackBar snackBar, FileEntry target) {
        // Both callbacks drive the transfer dialog; the finish callback also decides whether a
        // move deletes its sources.
        CopyTask task = new CopyTask(new CopyTask.CopyTaskListener() {
            @Override
            public void onCopyProgress(TransferProgress progress) {
                TransferProgressDialog.updateProgress(context, progress);
            }

            @Override
            public void onCopyFinished(TransferProgress progress, boolean cancelled) {
                // Set if any source fails to delete; deletion continues through the rest so as
                // many sources as possible are removed.
                boolean failed = false;
                // A cancelled transfer deletes nothing, even for a move, and only reports failure.
                if (cancelled) {
                    if (moveMode) {
                        SnackBarHelper.show(context.getString(R.string.move_failed), snackBar);
                    }
                    else {
                        SnackBarHelper.show(context.getString(R.string.copy_failed), snackBar);
                    }
                } else {
                    if (moveMode) {
                        // Cleared before deleting, so a later copy of other items does not inherit
                        // move behaviour.
                        moveMode = false;

                        // Deletes the flattened entries recorded at cut time, not what is selected
                        // now.
                        for (FileEntry f : copyItems) {
                            if (!FileUtils.deleteRecursive(f)) {
                                failed = true;
                            }
                        }

                        if (failed) {
                            // The copy finished but some sources remain, so the message reports
                            // success with a caveat.
                            SnackBarHelper.show(context.getString(R.string.successfully_copied_but), snackBar);
                        } else {
                            SnackBarHelper.show(context.getString(R.string.successfully_moved), snackBar);
                        }

                        // Clearing the clipboard makes a second paste return early. After a plain
                        // copy these stay set, so the same items can be pasted again elsewhere.
                        copyItems = null;
                        copySource = null;
                        pendingItems = null;
                    }
                    else {
                        SnackBarHelper.show(context.getString(R.string.successfully_copied), snackBar);
                    }
                }

                // Runs for every outcome, so the dialog always closes and the listing shows what
                // was written.
                TransferProgressDialog.dismissDialog();
                browser.refresh();
            }
        }, copySource, target);

        // Copies the flattened list; copySource and the target reach the task through the
        // constructor above.
        task.execute(copyItems);

        // The cancel button calls cancel(true) on the running task, which ends in onCopyFinished
        // with cancelled true.
        TransferProgressDialog.showProgress(context, context.getString(R.string.file_transfer), new TransferProgressDialog.CancelListener() {
            @Override
            public void onCancel() {
                task.cancel(true);
            }
        });
    }

    /**
     * Action set for multiselect mode with zero or one entry selected. Delete, share, rename,
     * copy, cut and the selection controls are always shown. Extract and open-as buttons depend on
     * whether the single entry is a file and a zip.
     */
    private void updateMenuVisibilityDetails(View parent) {

        showView(parent, R.id.action_delete);
        showView(parent, R.id.action_share);

        // && stops evaluation first, so with nothing selected the array is never indexed.
        boolean singleFile = selection.getSelectionCount() == 1 && !selection.getSelectedFiles()[0].isDirectory();
        // Matches when getExtension returns ".zip" in any letter case; a folder named that way is
        // still excluded by singleFile.
        boolean isZip = selection.getSelectionCount() == 1 && selection.getSelectedFiles()[0].getExtension().equalsIgnoreCase(".zip");

        if (singleFile) {
            if (isZip) {
                showView(parent, R.id.action_extract_here);
                showView(parent, R.id.action_extract_in);

                // The extract-in label is filled from the name without its extension through the
                // resource's format string.
                String noExt = FileUtils.stripExtension(selection.getSelectedFiles()[0].getName());

                ActionButton btn = (ActionButton) parent.findViewById(R.id.action_extract_in);
                btn.setText(String.format(parent.getContext().getString(R.string.extract_in_action), noExt));
            } else {
                hideView(parent, R.id.action_extract_here);
                hideView(parent, R.id.action_extract_in);
            }

            // Open-as choices appear for any single file, zip or not.
            showView(parent, R.id.action_open_as_text);
            showView(parent, R.id.action_open_as_image);
            showView(parent, R.id.action_open_as_video);
            showView(parent, R.id.action_open_as_audio);
            showView(parent, R.id.action_open_as_file);
        } else {
            // A single folder gets neither extract button.
            hideView(parent, R.id.action_extract_here);
            hideView(parent, R.id.action_extract_in);
            hideView(parent, R.id.action_open_as_text);
            hideView(parent, R.id.action_open_as_image);
            hideView(parent, R.id.action_open_as_video);
            hideView(parent, R.id.action_open_as_audio);
            hideView(parent, R.id.action_open_as_file);
        }

        showView(parent, R.id.action_rename);
        showView(parent, R.id.action_copy);
        showView(parent, R.id.action_cut);

        showView(parent, R.id.action_cancel_multiselect);
        showView(parent, R.id.action_select_all);
        showView(parent, R.id.action_multiselect_file_info);
    }

    /**
     * Shows name, type, path, permissions, hidden flag and modification time in a bottom sheet.
     * Size and contents come from a background count. The subject is the single selected entry, or
     * the open folder when zero or several are selected.
     */
    private void showFileInfo(Context context, SnackBar snackBar) {
        final BottomSheetDialog fileInfoDialog = new BottomSheetDialog(context);
        fileInfoDialog.contentView(R.layout.file_info_layout).heightParam(ViewGroup.LayoutParams.WRAP_CONTENT).cancelable(true).show();

        FileEntry fileInfo = selection.getCurrentDirectory();

        if (selection.getSelectionCount() == 1) {
            fileInfo = selection.getSelectedFiles()[0];
        }

        TextView sizeInfo = ((TextView) fileInfoDialog.findViewById(R.id.file_info_size));
        TextView contains = ((TextView) fileInfoDialog.findViewById(R.id.file_info_contains));


        // here we create a size task to help us determine the actual size of the file, or directory size...
        CountTask.CountTaskListener listener = new CountTask.CountTaskListener() {
            // Same 200 ms redraw throttle as the selection size count; the first report always
            // shows.
            long lastUpdate = 0;

            @Override
            public void onCountProgress(ScanTotals totals) {
                long now = System.currentTimeMillis();
                if (now - lastUpdate > 200) {
                    lastUpdate = now;

                    sizeInfo.setText(FileUtils.formatSize(context, totals.totalBytes));
                    contains.setText(Long.toString(totals.folderCount) + context.getString(R.string.directories_and) + Long.toString(totals.fileCount) + context.getString(R.string.files));
                }
            }

            @Override
            public void onCountFinished(ScanTotals totals, boolean cancelled) {
                // The unthrottled final values carry the leading space used by the other rows.
                sizeInfo.setText(" " + FileUtils.formatSize(context, totals.totalBytes));
                contains.setText(" " + Long.toString(totals.folderCount) + context.getString(R.string.directories_and) + Long.toString(totals.fileCount) + context.getString(R.string.files));
            }
        };


        final CountTask task = new CountTask(listener);
        // The count is started on a one-element array holding just the shown entry.
        task.execute(new FileEntry[] { fileInfo });

        fileInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the sheet cancels the count.
                task.cancel(true);
            }
        });

        ((TextView) fileInfoDialog.findViewById(R.id.file_info_title_text)).setText(" " + fileInfo.getName());
        ((TextView) fileInfoDialog.findViewById(R.id.file_info_type)).setText(" " + fileInfo.getExtension());
        ((TextView) fileInfoDialog.findViewById(R.id.file_info_path)).setText(" " + fileInfo.getPath());
        ((TextView) fileInfoDialog.findViewById(R.id.file_info_write)).setText(" " + String.valueOf(fileInfo.canWrite()));
        ((TextView) fileInfoDialog.findViewById(R.id.file_info_read)).setText(" " + String.valueOf(fileInfo.canRead()));
        ((TextView) fileInfoDialog.findViewById(R.id.file_info_hidden)).setText(" " + String.valueOf(fileInfo.isHidden()));

        TextView fileInfoModified = ((TextView) fileInfoDialog.findViewById(R.id.file_info_modified));
        long mills = fileInfo.lastModified();
        Date modifiedDate = new Date(mills);
        // Date.toString gives Java's default form in the device time zone.
        fileInfoModified.setText("" + modifiedDate);
    }

    /**
     * Action set when two or more entries are selected, or one with multiselect off: single-entry
     * actions (extract, open-as, rename, info) are hidden and bulk actions stay.
     */
    private void showMultiSelectActions(View parent) {
        showView(parent, R.id.action_delete);
        showView(parent, R.id.action_share);

        hideView(parent, R.id.action_extract_here);
        hideView(parent, R.id.action_extract_in);
        hideView(parent, R.id.action_open_as_text);
        hideView(parent, R.id.action_open_as_image);
        hideView(parent, R.id.action_open_as_video);
        hideView(parent, R.id.action_open_as_audio);
        hideView(parent, R.id.action_open_as_file);
        hideView(parent, R.id.action_rename);

        showView(parent, R.id.action_copy);
        showView(parent, R.id.action_cut);

        showView(parent, R.id.action_cancel_multiselect);
        showView(parent, R.id.action_select_all);

        hideView(parent, R.id.action_multiselect_file_info);
    }

    /**
     * Lists the selected names one per line in a yes/no dialog, and on yes deletes each entry
     * recursively. Refresh, clearing the selection and saving view state happen only when every
     * deletion succeeded; otherwise just the error message is shown.
     */
    private void confirmDelete(final Context context, final SnackBar snackBar) {
        String message = "";
        // First we will figure out what files are selected... and then build the list of their names
        final FileEntry[] selected = selection.getSelectedFiles();

        // The array is fetched before this check, but it is read only after the check passes.
        if (selection.getSelectionCount() == 0) return;


        for (FileEntry f : selected) {
            // Newline after each name, so two files a and b give "a\nb\n".
            message += f.getName() + "\n";
        }

        YesNoDialog.showYesNo(context, "Delete Files/Folders?", message, new YesNoDialog.YesNoListener() {

            @Override
            public void onYes(String ignored) {
                boolean failed = false;
                // Deletion continues after a failure, so the remaining entries are still
                // attempted.
                for (FileEntry f : selected) {
                    if (!FileUtils.deleteRecursive(f)) {
                        failed = true;
                    }
                }

                if (failed) {
                    SnackBarHelper.show(context.getString(R.string.delete_error), snackBar);
                } else {
                    SnackBarHelper.show(context.getString(R.string.delete_success), snackBar);

                    browser.refresh();
                    browser.clearSelection();
                    refreshPath();
                }
            }
        });

    }

    /**
     * Needs a promo message with at least two ';'-separated parts: the first is the code and the
     * second the display text, each with newlines removed and trimmed. "ABC;Free month" gives code
     * "ABC" and text "Free month"; extra parts are ignored and fewer than two shows nothing.
     */
    private void showPromoCode(Context context, SnackBar snackBar) {
        String[] parts = selection.getPromoMessage().split(";");

        if (parts.length >= 2) {
            final String code = parts[0].replace("\n", "").trim();
            String promoText = parts[1].replace("\n", "").trim();

            // The message resource is followed by the bold text and then the code, all parsed as
            // HTML.
            Spanned message = Html.fromHtml(context.getString(R.string.message_text)
                    + "<br><br><b>" + promoText + "</b><br><br>" + code + "</font>");

            MessageDialog.showMessage(context, context.getString(R.string.message_title), message,
                    new MessageDialog.MessageListener() {
                        @Override
                        public void onInstall() {
                            try {
                                // Opens the redeem page with the code appended and then tells the
                                // browser it was redeemed. Any exception is printed, and in that
                                // case onPromoRedeemed is skipped.
                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/redeem?code=" + code)));
                                browser.onPromoRedeemed();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onMessageClick() {
                            // Puts the code on the system clipboard under the resource's label and
                            // confirms with a snackbar.
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText(context.getString(R.string.clipboard_title), code);
                            clipboard.setPrimaryClip(clip);
                            SnackBarHelper.show(context.getString(R.string.promo_code_to_clipboard_message), snackBar);
                        }
                    }
            );
        }
    }

    /**
     * Asks for an archive name and creates that file in the open folder before zipping into it. A
     * single selection offers its own name plus ".zip"; a multiple selection offers an empty
     * field.
     */
    private void zipSelection(final Context context, final SnackBar snackBar) {

        if (selection.getSelectionCount() == 0) return;

        String fileName = "";
        if (selection.getSelectionCount() == 1) {
            fileName = selection.getSelectedFiles()[0].getName() + ".zip";
        }

        InputTextDialog.showInputText(context, context.getString(R.string.zip_file_dialog_title), context.getString(R.string.zip_file_dialog_body_text), fileName, new InputTextDialog.InputListener() {
            @Override
            public void onInputConfirmed(String text) {

                String name = text;

                // A name with no extension gets ".zip", so "backup" becomes "backup.zip", while
                // "backup.tar" is kept as typed.
                String extension = FileUtils.getExtension(name);

                if (extension.isEmpty()) {
                    name += ".zip";
                }

                // Create the destination zip file we will be building into
                FileEntry file = null;
                try {
                    // An IOException leaves file null, so creation failure and an exception both
                    // reach the error branch.
                    file = selection.getCurrentDirectory().createFile(name);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (file != null) {
                    createZipArchive(context, snackBar, file);
                } else {
                    String msg = context.getString(R.string.zip_creation_error);
                    browser.refresh();
                    SnackBarHelper.show(msg, snackBar);
                    refreshPath();
                }
            }
        });
    }

    /**
     * Shows the buy-or-rate dialog. Both store links try the market: scheme first and fall back to
     * the https store page when no activity handles it. Rating uses this app's own package name.
     */
    private void showBuyDialog(final Context context, final SnackBar snackBar) {
        BuyRateDialog.showBuyRateDialog(context, context.getString(R.string.thank_you), context.getString(R.string.buy_comercial_text), new BuyRateDialog.BuyRateListener() {
            @Override
            public void onBuy() {
                try {
                    context.startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "market://details?id=com.quadatia.filemanager.noads")));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "https://play.google.com/store/apps/details?id=com.quadatia.filemanager.noads")));
                }
            }

            @Override
            public void onRate() {
                String packageName = context.getPackageName();
                try {
                    context.startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }

            @Override
            public void onCancel() {
                SnackBarHelper.show(context.getString(R.string.thank_you), snackBar);
            }
        });
    }

    /**
     * Shows an indeterminate spinner and asks the browser to connect or disconnect depending on
     * the current state. The spinner stays up until something dismisses it, as onResume does.
     */
    private void toggleUsb(Context context, SnackBar snackBar) {
        if (!browser.isUsbConnected()) {
            UndeterminedProgressDialog.showUndeterminedProgress(context, context.getString(R.string.connecting_to_usb));
            browser.connectUsb();
        }
        else {
            UndeterminedProgressDialog.showUndeterminedProgress(context, context.getString(R.string.disconnect_usb));
            browser.disconnectUsb();
        }
    }

    /**
     * Any leftover USB progress dialog is closed here. While USB is connected, the browser jumps
     * to the USB drive's root.
     */
    public void onResume() {
        UndeterminedProgressDialog.dismissDialog();
        if (browser.isUsbConnected()) {
            browser.openDirectory(StorageRoots.usbRoot);
        }
    }

    /**
     * Pastes the stored copy or cut into the open folder. It returns silently if nothing was
     * copied or no folder is open, and asks before pasting when a name already exists there.
     */
    private void pasteClipboard(final Context context, final SnackBar snackBar) {
        if (copyItems == null) return;

        // Kept in a field so the dialog callback pastes into the folder that was open when paste
        // was pressed.
        pasteTarget = selection.getCurrentDirectory();

        if (pasteTarget == null) return;

        if (FileUtils.hasNameConflict(copyItems, pasteTarget)) {
            YesNoDialog.showYesNo(context, context.getString(R.string.exists_title), context.getString(R.string.exists_message), new YesNoDialog.YesNoListener() {

                @Override
                public void onYes(String ignored) {
                    // Confirming goes straight to pasteFiles; declining leaves the clipboard
                    // intact.
                    pasteFiles(context, snackBar, pasteTarget);
                }
            });

        }
        else {


            // A move to a target in the same directory we are already in... this should be viewed as a no-op
            // We simply fake the no-op and show success, then refresh, and all will look good
            if (moveMode && FileUtils.allChildrenOf(pendingItems, selection.getCurrentDirectory())) {
                SnackBarHelper.show(context.getString(R.string.successfully_moved), snackBar);
                browser.refresh();
            } else {
                pasteFiles(context, snackBar, pasteTarget);
            }
        }
    }

    /**
     * Asks for a folder name and creates it inside the open folder.
     */
    void createFolder(final Context context, final SnackBar snackBar) {
        // When the user presses the folder add, we need to determine the name for the new folder
        InputTextDialog.showInputText(context, context.getString(R.string.create_folder), context.getString(R.string.new_folder_name), "", new InputTextDialog.InputListener() {
            @Override
            public void onInputConfirmed(String text) {
                String msg = context.getString(R.string.create_dir_error);
                FileEntry current = selection.getCurrentDirectory();
                // createSubdirectory returns null on failure, which keeps the error message.
                boolean result = current.createSubdirectory(text) != null;
                if (result) {
                    msg = context.getString(R.string.directory_successfully_created);
                }

                browser.refresh();
                SnackBarHelper.show(msg, snackBar);
                // Now, need to update the view in the case that we are in the same directory that we created a new folder
                // as this will not be visible till we refresh the data in the browser.
                refreshPath();
            }
        });
    }

    private void shareFiles(Context context, SnackBar snackBar) {
        if (selection.getSelectionCount() == 0) return;

        ArrayList<Uri> uris = new ArrayList<>();

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("*/*");

        FileEntry[] selected = selection.getSelectedFiles();
        for (FileEntry entry : selected) {
            Uri uri = entry.getUri();
            uris.add(uri);
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share)));
    }

    /**
     * Dispatches on the tapped view id. Most branches end with refreshPath, which saves the view
     * state of the folder in view.
     */
    public void onActionClick(View v, final SnackBar snackBar) {
        switch (v.getId()) {
            case R.id.action_message:
                showPromoCode(v.getContext(), snackBar);
                break;
            case R.id.action_sdcard:
                // Called before openDirectory, so the state saved belongs to the folder being
                // left.
                refreshPath();
                browser.openDirectory(StorageRoots.externalRoot);
                break;
            case R.id.action_camera_folder:
                refreshPath();
                browser.openDirectory(StorageRoots.dcimDir);
                break;
            case R.id.action_bluetooth_folder:
                refreshPath();
                browser.openDirectory(StorageRoots.bluetoothDir);
                break;
            case R.id.action_downloads_folder:
                refreshPath();
                browser.openDirectory(StorageRoots.downloadsDir);
                break;
            case R.id.action_music_folder:
                refreshPath();
                browser.openDirectory(StorageRoots.musicDir);
                break;
            case R.id.action_usb_folder:
                refreshPath();

                // When not connected, this starts connecting instead; onResume opens the USB root
                // once connected.
                if (browser.isUsbConnected()) {
                    browser.openDirectory(StorageRoots.usbRoot);
                }
                else {
                    toggleUsb(v.getContext(), snackBar);
                }
                break;
            case R.id.action_usb_connect_disconnect:
                toggleUsb(v.getContext(), snackBar);
                break;
            case R.id.action_paste:
                pasteClipboard(v.getContext(), snackBar);
                // Runs as soon as paste is started, before the copy task or dialog has finished.
                refreshPath();
                break;
            case R.id.action_new_folder:
                createFolder(v.getContext(), snackBar);
                break;
            case R.id.action_sort:
                // This is the sort asc or desc button
                browser.setSortAscending(!browser.isSortAscending());
                refreshPath();
                break;
          case R.id.sortType:
                // This is the sort type kind of function --
                showSortMenu(v.getContext(), snackBar);
                break;
            case R.id.action_multiselect:
                // This is the multiselect button!
                browser.toggleMultiselect();
                refreshPath();
                break;
            case R.id.action_back:
                // This is the back button
                browser.goBack();
                refreshPath();
                break;
            case R.id.action_view_type:
                // Here we are going to toggle between view types for file browser
                browser.toggleViewType();
                refreshPath();
                break;
            case R.id.action_file_info:
                showFileInfo(v.getContext(), snackBar);
                refreshPath();
                break;
            // The buy button is hidden by updateMenuVisibility, so this branch is reached only if
            // it is shown elsewhere.
            case R.id.action_buy:
                refreshPath();
                showBuyDialog(v.getContext(), snackBar);
                break;
            case R.id.action_credits:
                refreshPath();
                showCredits(v.getContext());
                break;
            case R.id.action_exit:
                refreshPath();
                browser.exitApp();
                break;
            case R.id.action_delete:
                confirmDelete(v.getContext(), snackBar);
                break;
            case R.id.action_zip_selection:
                zipSelection(v.getContext(), snackBar);
                break;
            case R.id.action_share:
                shareFiles(v.getContext(), snackBar);
                refreshPath();
                break;
            case R.id.action_rename:
                renameFile(v.getContext(), snackBar);
                break;
            case R.id.action_copy:
                setClipboard(v.getContext(), snackBar, false);
                browser.clearSelection();
                refreshPath();
                break;
            case R.id.action_cut:
                setClipboard(v.getContext(), snackBar, true);
                browser.clearSelection();
                refreshPath();
                break;
            case R.id.action_cancel_multiselect:
                browser.clearSelection();
                refreshPath();
                break;
            case R.id.action_select_all:
                browser.selectAll();
                refreshPath();
                break;
            case R.id.action_multiselect_file_info:
                showFileInfo(v.getContext(), snackBar);
                refreshPath();
                break;
            case R.id.action_extract_here:
                // extractArchive reads the selected archive synchronously, so the selection must
                // be cleared only after it returns.
                extractArchive(v.getContext(), snackBar, selection.getCurrentDirectory());
                browser.clearSelection();
                break;
            case R.id.action_extract_in:
                // Uses the first selected entry; the button is shown only for a single zip in
                // updateMenuVisibilityDetails.
                String noExt = FileUtils.stripExtension(selection.getSelectedFiles()[0].getName());

                // A null result is reported as an existing folder, and nothing is extracted.
                FileEntry targetDir = selection.getCurrentDirectory().createSubdirectory(noExt);
                if (targetDir != null) {
                    extractArchive(v.getContext(), snackBar, targetDir);
                } else {
                    SnackBarHelper.show(v.getContext().getString(R.string.already_exists), snackBar);
                }
                browser.clearSelection();
                break;
            case R.id.action_open_as_text:
                // Each open-as button passes a fixed MIME type: text/plain, or a wildcard for
                // image, video, audio or any type.
                openFileAs(v.getContext(), "text/plain");
                refreshPath();
                break;
            case R.id.action_open_as_image:
                openFileAs(v.getContext(), "image/*");
                refreshPath();
                break;
            case R.id.action_open_as_video:
                openFileAs(v.getContext(), "video/*");
                refreshPath();
                break;
            case R.id.action_open_as_audio:
                openFileAs(v.getContext(), "audio/*");
                refreshPath();
                break;
            case R.id.action_open_as_file:
                openFileAs(v.getContext(), "*/*");
                refreshPath();
                break;
        }
    }

    /**
     * Does nothing when no folder is open or the folder has no path.
     */
    public void refreshPath() {
        // Saves the current folder's view state under its path
        if (selection.getCurrentDirectory() != null) {
            String path = selection.getCurrentDirectory().getPath();
            if (path != null) {
                // The state comes from the IconResolver singleton and is handed to the browser
                // unchanged.
                IconResolver.DirectoryState state = IconResolver.getInstance().getState(path);
                browser.saveDirectoryState(state, path);
            }
        }
    }

    /**
     * Renames the first selected entry to the typed name. The dialog is prefilled with the current
     * name, and the target is captured at tap time.
     */
    void renameFile(final Context context, final SnackBar snackBar) {
        if (selection.getSelectionCount() == 0) return;

        final FileEntry target = selection.getSelectedFiles()[0];
        final InputTextDialog.InputListener listener = new InputTextDialog.InputListener() {
            @Override
            public void onInputConfirmed(String text) {
                String msg = context.getString(R.string.rename_error);
                // A false result keeps the error message, but the refresh and onRenamed still run.
                boolean result = target.rename(text);

                if (result) {
                    msg = context.getString(R.string.rename_successful);
                }

                browser.refresh();
                browser.onRenamed(text);
                SnackBarHelper.show(msg, snackBar); // Snackbar show
                // Now need to make sure we update the path
                refreshPath();
            }
        };

        InputTextDialog.showInputText(context, context.getString(R.string.rename), context.getString(R.string.new_name), target.getName(), listener);
    }

    /**
     * Sets the USB button label from the connection state, shows the message button only for a
     * non-empty promo message and always hides buy. It then picks a layout: zero selected with
     * multiselect off gives the single-select layout. Zero or one with multiselect on gives
     * detailed multiselect actions, and any other case (two or more, or one with multiselect off)
     * gives the bulk set. It ends by refreshing the size panel.
     */
    public void updateMenuVisibility(View parent) {
        Button usb = (Button) parent.findViewById(R.id.action_usb_connect_disconnect);
        if (browser.isUsbConnected()) {
            usb.setText("USB Disconnect");
        } else {
            usb.setText("USB Connect");
        }

        View msg = parent.findViewById(R.id.action_message);
        if (selection.getPromoMessage().isEmpty()) {
            msg.setVisibility(View.GONE);
        } else {
            msg.setVisibility(View.VISIBLE);
        }

        parent.findViewById(R.id.action_buy).setVisibility(View.GONE);

        int selectionCount = selection.getSelectionCount();
        if (selectionCount == 0 && !selection.isMultiSelectEnabled()) {
            parent.findViewById(R.id.singleselect_layout).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.multiselect_layout).setVisibility(View.GONE);
        }  else if ((selectionCount == 1 || selectionCount == 0) && selection.isMultiSelectEnabled()) {
            parent.findViewById(R.id.multiselect_layout).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.singleselect_layout).setVisibility(View.GONE);

            updateMenuVisibilityDetails(parent);
        } else {
            parent.findViewById(R.id.multiselect_layout).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.singleselect_layout).setVisibility(View.GONE);

            showMultiSelectActions(parent);
        }

        // Runs on every menu update, so each call with a selection cancels and restarts the size
        // count.
        updateSelectionSize(parent);
    }
}
