/*
 * Shows the children of one remote directory as list rows: icons, thumbnails for photos and
 * videos, modified time, size, cached checkmarks and server reachability text, plus the download
 * selection inherited from its parent. setCurrentDirectory lists the folder through the service,
 * applies the per-category filter and redraws. It then asks the service whether the folder needs
 * updating, passing a RemoteFileRequestHandler as callback. When that task finishes, the handler
 * re-lists the same folder and swaps the rows in on the UI thread, or reports failure there.
 * Directory and row state is read and replaced under the adapter's lock, including during the
 * callback's reload.
 */
package com.elrador.droid.adapters;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.elrador.api.R;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.FileCategory;
import com.elrador.constants.IconInfo;
import com.elrador.droid.activities.FileListActivity;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.services.IZumoServiceCallback;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.file.RemoteFile;
import com.elrador.utils.FormatHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FileListAdapter extends DownloadSelectionModeAdapter<ZumoFile> {
  private static final String TAG = FileListAdapter.class.getSimpleName();

  private static final String DATE_FORMAT_TEXT = "MMMM dd, yyyy hh:mm a";

  private ZumoFile mCurrentDir;

  private List<ZumoFile> mCurrentFiles;

  private ThumbnailManager<ZumoFile> thumbnailRequests;

  private SimpleDateFormat mSimpleDateFormat;

  /**
   * Shared scratch calendar for formatTime, which is only reached from getView's locked path.
   */
  private Calendar mCalendar;

  /**
   * One flag per FileCategory, indexed by ordinal; a false flag hides that category when the
   * activity allows filtering.
   */
  private boolean[] mFilters;

  public FileListAdapter(ZumoListActivity activity) {
    super(activity);
    thumbnailRequests = new ThumbnailManager<ZumoFile>(activity);
    mSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT_TEXT);
    mCalendar = Calendar.getInstance();
    // Loaded thumbnails are centre-cropped, while populateItemView resets each image to centred
    // for the plain icon.
    thumbnailRequests
        .setOnImageLoadedDelegate(thumbnailRequests.new OnImageLoadedDelegate() {
          public void onImageLoaded(ZumoFile file,
              FlexImageView<ZumoFile> image, Uri path) {
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
          }
        });

    // Default behavior is to display everything
    mFilters = new boolean[FileCategory.values().length];
    for (int i = 0; i < mFilters.length; i++)
      mFilters[i] = true;
  }

  public synchronized String getCurrentDirectoryName() {
    return mCurrentDir == null ? null : mCurrentDir.getFileName();
  }

  public synchronized ZumoFile getCurrentDirectory() {
    return mCurrentDir;
  }

  /**
   * Sets the current directory to the provided folder
   * 
   * @param folder If the folder is null or not a directory, don't do anything
   */
  public synchronized void setCurrentDirectory(ZumoFile folder,
      boolean showDialog, boolean skipUpdate) {
    if (folder != null && folder.isDirectory()) {
      try {

        // Listed first, so a failed listing leaves the current directory and its children.
        List<ZumoFile> files = getZumoService().list(folder);

        // Set current directory
        mCurrentDir = folder;
        mCurrentFiles = files;

        // Requests from the previous folder's rows are dropped so late thumbnails don't land on
        // the new rows.
        thumbnailRequests.clearAllThumbnailRequests();

        // Filter by file category if necessary
        if (((FileListActivity) getActivity()).isFilterAllowed()) {
          ArrayList<ZumoFile> newList = new ArrayList<ZumoFile>();
          for (ZumoFile file : mCurrentFiles) {
            // Example: with the Photo flag false, every Photo file is left out; flags changed
            // later only take effect at the next listing.
            if (mFilters[file.getCategory().ordinal()])
              newList.add(file);
          }
          mCurrentFiles = newList;
        }

        notifyDataSetChanged();

        // Set title on current directory view
        String dirName = mCurrentDir.getFileName();
        getActivity().setTitle(dirName == null ? "" : dirName);

        boolean shouldUpdate = false;
        RemoteFileRequestHandler callback = new RemoteFileRequestHandler(
            mCurrentDir);

        // A failed update check is logged and treated as no update, so the listing already shown
        // stands.
        if (!skipUpdate) {
          try {
            shouldUpdate = getZumoService().updateFileIfNecessary(folder,
                callback);
          } catch (Exception ex) {
            Log.w(TAG,
                "Could not check whether we're updating the given file", ex);
          }
        }

        // Only show progress if it makes sense

        if (shouldUpdate) {
          // && binds tighter than ||, so progress shows for an empty folder, or for a super-root
          // holding exactly one entry; a folder with 3 children updates silently.
          if (0 == mCurrentFiles.size()
              || RemoteFile.isSuperRoot(mCurrentDir)
              && mCurrentFiles.size() == 1) {
            getActivity().setProgressBarIndeterminateVisibility(true);
            if (showDialog) {
              DialogManager.setMessage(getActivity(),
                  R.string.dialog_file_list_load_message);
              DialogManager.showDialog(getActivity(),
                  DialogManager.DialogType.PROGRESS);
              // Marks the dialog so the callback dismisses it when the reload ends or fails.
              callback.setDialogShown(true);
            } else {
              DialogManager.displayToast(getActivity(), Toast.LENGTH_SHORT,
                  R.string.dialog_generic_loading);
            }
          }
        } else {
          // Hides any spinner still showing, since no reload will come to clear it.
          getActivity().setProgressBarIndeterminateVisibility(false);
        }
      } catch (Exception ex) {
        Log.w(TAG, "Could not set current directory to " + folder, ex);
      }
    }
  }

  /**
   * Returns null when no directory is set or when the service call fails.
   */
  public synchronized ZumoFile getParentDirectory() {
    if (mCurrentDir == null)
      return null;
    else {
      ZumoFile result = null;
      try {
        result = getZumoService().getParent(mCurrentDir);
      } catch (Exception ex) {
        Log.w(TAG, "Could not get parent of file " + mCurrentDir, ex);
      }
      return result;
    }
  }

  @Override
  public synchronized int getCount() {
    return mCurrentFiles == null ? 0 : mCurrentFiles.size();
  }

  @Override
  public synchronized ZumoFile getItem(int position) {
    // Positions past the end give null rather than an exception.
    return position >= mCurrentFiles.size() ? null : mCurrentFiles
        .get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, which is what the selection map keys on and what
    // getDownloadStateForPosition is later called with.
    return position;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(int position) {
    ZumoFile file = mCurrentFiles.get(position);
    // Type 0 is the user-downloaded root and 1 is every other row, matching the holder classes
    // chosen in getView, so a recycled view always carries the right kind of holder.
    return RemoteFile.isUserDownloadedRoot(file) ? 0 : 1;
  }

  @Override
  public synchronized View getView(int position, View convertView,
      ViewGroup parent) {
    if (position >= mCurrentFiles.size())
      return null;
    ZumoFile file = mCurrentFiles.get(position);

    ListItemViewHolder<ZumoFile> viewHolder;
    if (convertView == null) {
      if (RemoteFile.isUserDownloadedRoot(file))
        viewHolder = new ListItemViewHolder<ZumoFile>(getActivity());
      else
        viewHolder = new SubtitledListItemViewHolder<ZumoFile>(getActivity());
    } else {
      @SuppressWarnings("unchecked")
      ListItemViewHolder<ZumoFile> tmpViewHolder = (ListItemViewHolder<ZumoFile>) convertView.getTag();
      viewHolder = tmpViewHolder;

      ZumoFile holderFile = viewHolder.getImage().getFile();
      // A recycled row that showed a different file has its pending thumbnail request cancelled,
      // so the old image can't arrive after the new file is drawn.
      if (file == null || file.equals(holderFile) == false)
        thumbnailRequests.cancelRequest(viewHolder.getImage());
    }

    populateItemView(file, position, viewHolder);
    return viewHolder.getView();
  }

  private void populateItemView(ZumoFile file, int position,
      ListItemViewHolder<ZumoFile> viewHolder) {
    // May be null when the file's server is absent from the last refresh; the reachability block
    // at the end handles that case.
    LocalServerStatus server = getServers().get(file.getServerId());
    viewHolder.getImage().setImageResource(IconInfo.getIconForFile(file));

    viewHolder.getMainText().setText(file.getFileName());
    viewHolder.getMainText().setTextColor(
        getActivity().getResources().getColor(R.color.opaque_black));

    // In selection mode, directories and already user-downloaded files are greyed out and get no
    // checkbox.
    if (getDownloadSelectionMode()) {
      if (isItemDownloadable(file)) {
        viewHolder.getCheckBox().setChecked(getDownloadStateForPosition(position));
        viewHolder.showCheckBox();
      } else {
        viewHolder.getMainText().setTextColor(
            getActivity().getResources().getColor(R.color.medium_gray));
        viewHolder.hideCheckBox();
      }
    } else {
      viewHolder.hideCheckBox();
    }

    // Reset on every bind, since a recycled image may still be centre-cropped from an earlier
    // thumbnail.
    viewHolder.getImage().setScaleType(ImageView.ScaleType.CENTER);

    if (RemoteFile.isUserDownloadedRoot(file) == false
        && (file.getCategory() == FileCategory.Photo || file.getCategory() == FileCategory.Video)) {
      thumbnailRequests.requestThumbnail(file, viewHolder.getImage());
    } else {
      viewHolder.getImage().clearThumbnail();
    }

    SubtitledListItemViewHolder<ZumoFile> subtitledViewHolder = null;
    if (viewHolder instanceof SubtitledListItemViewHolder) {
      subtitledViewHolder = (SubtitledListItemViewHolder<ZumoFile>) viewHolder;
    }

    // The modified time is written first and may be replaced below by reachability text.
    if (subtitledViewHolder != null) {
      // set the time modified
      subtitledViewHolder.getSubtitleText().setText(
          formatTime(file.getLastModified()));
    }

    // Try to set file size text, folders have no size
    if (file.isDirectory()) {
      if (subtitledViewHolder != null)
        subtitledViewHolder.getSubtitleRightText().setText("");
      viewHolder.showArrow();
    } else {
      if (subtitledViewHolder != null)
        subtitledViewHolder.getSubtitleRightText().setText(
            FormatHelper.formatSizeInBytes(file.getFileSize()));
      viewHolder.hideArrow();
    }

    if (file.isUserDownloaded() && file.isFileCached())
      viewHolder.showCheckmark();
    else
      viewHolder.hideCheckmark();

    // Given server exists, actually set reachability text
    if (server != null) {
      // A cached file counts as available even when its server is unreachable. Example: with a
      // reachable server and a file whose server platform is set, the subtitle shows online in
      // place of the date.
      if (server.isReachable() || file.isFileCached()) {
        // Server is reachable, say so!
        if (file.hasSetServerPlatform() && subtitledViewHolder != null)
          subtitledViewHolder.getSubtitleText().setText(
              getActivity().getResources().getString(R.string.online));
        // Otherwise, display connecting if it's the first time, or offline
        // otherwise
      } else {
        viewHolder.getMainText().setTextColor(
            getActivity().getResources().getColor(R.color.medium_gray));
        if (file.hasSetServerPlatform() && subtitledViewHolder != null) {
          // Connecting is shown while the server is in its first discovery, offline after that.
          if (server.getFirstDiscovery())
            subtitledViewHolder.getSubtitleText().setText(
                getActivity().getResources().getString(R.string.connecting));
          else
            subtitledViewHolder.getSubtitleText().setText(
                getActivity().getResources().getString(R.string.offline));
        }
      }
      // Otherwise set text to empty string
    } else {
      if (file.hasSetServerPlatform() && subtitledViewHolder != null)
        subtitledViewHolder.getSubtitleText().setText("");
    }
  }

  /**
   * Reuses the single calendar and formatter rather than allocating them for each row.
   */
  private String formatTime(long timeInMillis) {
    mCalendar.setTimeInMillis(timeInMillis);
    return mSimpleDateFormat.format(mCalendar.getTime());
  }

  @Override
  public void finalize() throws Throwable {
    // Stops outstanding thumbnail work when the adapter is collected.
    if (thumbnailRequests != null)
      thumbnailRequests.stopAllThumbnailRequests();
    super.finalize();
  }

  @Override
  public boolean isItemDownloadable(int position) {
    ZumoFile file = getItem(position);
    return isItemDownloadable(file);
  }

  public boolean isItemDownloadable(ZumoFile file) {
    // Only plain files that are not already user-downloaded can be selected.
    return file.isDirectory() == false && file.isUserDownloaded() == false;
  }

  /**
   * Remembers the folder that was current when the update was requested, and acts as both the
   * service callback and the reload runnable.
   */
  protected class RemoteFileRequestHandler extends
      IZumoServiceCallback.Stub implements Runnable {
    private boolean mDialogShown;

    private boolean mWasCancelled;

    private ZumoFile oldFile;

    public RemoteFileRequestHandler(ZumoFile parentFile) {
      this.oldFile = parentFile;
    }

    public boolean getDialogShown() {
      return mDialogShown;
    }

    public void setDialogShown(boolean value) {
      mDialogShown = value;
    }

    @Override
    public void onTaskDidFinish(boolean success) {
      // On success the reload runs directly on the calling thread; run itself posts the list swap
      // to the UI thread.
      if (success)
        run();
      else {
        // Failure is handled on the UI thread: the spinner and any progress dialog are cleared. An
        // unavailable-resource alert naming the folder and its server appears only if the task
        // wasn't cancelled, the same folder object is still current and it has no rows.
        getActivity().runOnUiThread(new Runnable() {
          public void run() {
            getActivity().setProgressBarIndeterminateVisibility(false);

            if (getDialogShown()) {
              try {
                DialogManager.dismissDialog(getActivity(),
                    DialogManager.DialogType.PROGRESS);
              } catch (IllegalArgumentException ex) {
                // Dialog might not have already been shown, but we shouldn't
                // care
              }
              setDialogShown(false);
            }

            // If file is still current dir, show error message
            if (mWasCancelled == false && oldFile == mCurrentDir
                && mCurrentFiles.size() == 0) {
              // Try to get server name
              LocalServerStatus localServer = getServers().get(
                  oldFile.getServerId());
              // An unknown server gives an empty name in the message.
              String serverName = localServer == null ? "" : localServer
                  .getName();

              // Set parameterized dialog text
              DialogManager.setTitle(getActivity(),
                  R.string.dialog_error_resource_unavailable_title);
              DialogManager
                  .setMessage(
                      getActivity(),
                      R.string.dialog_error_resource_unavailable_message,
                      oldFile.getFileName(), serverName);

              DialogManager.showDialog(getActivity(),
                  DialogManager.DialogType.ALERT);
            }
          }
        });
      }
    }

    public void onTaskWasCancelled() {
      // The flag is set before delegating so the failure path skips the alert.
      mWasCancelled = true;
      onTaskDidFinish(false);
    }

    public void run() {
      synchronized (FileListAdapter.this) {
        // Skips the reload when there is no captured folder, or when that folder has a non-zero id
        // and is no longer current; a captured folder with id 0 reloads whatever is current now.
        if (oldFile == null
            || oldFile.getFileId() != 0L
            && oldFile.equals(mCurrentDir) == false)
          return;

        try {
          // This reload lists mCurrentDir with the category filter that setCurrentDirectory
          // applies.
          final ZumoFile dir = mCurrentDir;
          final List<ZumoFile> files = new ArrayList<ZumoFile>();
          boolean filter = ((FileListActivity) getActivity()).isFilterAllowed();
          for (ZumoFile file : getZumoService().list(dir)) {
            if (!filter || mFilters[file.getCategory().ordinal()])
              files.add(file);
          }
          // The list is swapped and notifyDataSetChanges called on the UI thread
          getActivity().runOnUiThread(new Runnable() {
            public void run() {
              synchronized (FileListAdapter.this) {
                // Rows are swapped only if the user hasn't moved to another folder; the redraw and
                // the progress cleanup happen either way.
                if (dir.equals(mCurrentDir)) {
                  mCurrentFiles = files;
                  thumbnailRequests.clearAllThumbnailRequests();
                }
                notifyDataSetChanged();
                getActivity().setProgressBarIndeterminateVisibility(false);

                if (getDialogShown()) {
                  DialogManager.dismissDialog(getActivity(),
                      DialogManager.DialogType.PROGRESS);
                  setDialogShown(false);
                }
              }
            }
          });
        } catch (Exception ex) {
          Log.w(TAG, "Could not refresh children of " + mCurrentDir, ex);
        }
      }
    }
  }

  public void setFileCategoryFilter(int category, boolean filterValue)
  {
    // Out-of-range indices are ignored; the change applies at the next listing, not to rows
    // already shown.
    if (category >= 0 && category < mFilters.length)
    {
      mFilters[category] = filterValue;
    }

  }

  public boolean[] getFileCategoryFilters()
  {
    // Returns the array itself, so writes through it change filtering too.
    return mFilters;
  }
}
