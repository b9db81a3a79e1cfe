/*
 * Backs a list screen for browsing video folders fetched through getZumoService, starting at the
 * video super root. setCurrentDirectory loads a node's children, swaps them in, drops pending
 * thumbnail requests and may ask the service to refresh that node. It passes a
 * VideoNodeRequestHandler that reloads the list on the UI thread when the refresh ends. getView
 * builds or reuses one of two row holders and fills it according to whether the row is a
 * super-root entry, a folder node or a playable file. The adapter's own monitor guards mCurrentDir
 * and mCurrentFiles across the UI thread and service callbacks.
 */
package com.elrador.droid.adapters.videos;

import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.elrador.api.R;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.constants.IconInfo;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.adapters.DownloadSelectionModeAdapter;
import com.elrador.droid.managers.DialogManager;
import com.elrador.droid.services.IZumoServiceCallback;
import com.elrador.droid.utils.LocalizedFormatHelper;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.droid.views.thumbnails.FlexImageView;
import com.elrador.droid.views.thumbnails.ThumbnailManager;
import com.elrador.file.RemoteFile;
import com.elrador.file.VideoNode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class VideoListAdapter extends DownloadSelectionModeAdapter<ZumoVideo> {
	private static final String TAG = VideoListAdapter.class.getSimpleName();
	
	/**
	 * Full month name, two-digit day, four-digit year, then a 12-hour clock with an AM/PM marker.
	 */
	private static final String DATE_FORMAT_TEXT = "MMMM dd, yyyy hh:mm a";
	
	private ZumoVideo mCurrentDir;
	private List<ZumoVideo> mCurrentFiles;
	private final ThumbnailManager<ZumoVideo> thumbnailRequests;
	
	/**
	 * Left, top, right and bottom padding in pixels for framed folder thumbnails, scaled from dp
	 * by density; at density 2.0 this gives 10, 33, 16 and 25, since 12.3 × 2 = 24.6 rounds to 25.
	 */
	private final int[] framedPadding;

	/**
	 * Shared by every row and holding mutable state, so formatTime relies on being reached only
	 * from the synchronized getView.
	 */
	private final SimpleDateFormat mSimpleDateFormat;
	private final Calendar mCalendar;
	
	public VideoListAdapter(ZumoListActivity parentActivity) {
		super(parentActivity);
		thumbnailRequests = new ThumbnailManager<ZumoVideo>(parentActivity);
		
		framedPadding = new int[4];

		float displayDensity = parentActivity.getResources().getDisplayMetrics().density;
		framedPadding[0] = Math.round(5f * displayDensity);
		framedPadding[1] = Math.round(16.5f * displayDensity);
		framedPadding[2] = Math.round(8f * displayDensity);
		framedPadding[3] = Math.round(12.3f * displayDensity);
		
		// Once a real thumbnail arrives, it is cropped to fill, replacing the CENTER_INSIDE or
		// FIT_XY that populateItemView set for the default icon.
		thumbnailRequests.setOnImageLoadedDelegate(thumbnailRequests.new OnImageLoadedDelegate() {
			public void onImageLoaded(ZumoVideo file, FlexImageView<ZumoVideo> image, Uri uri) {
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		});

		mSimpleDateFormat = new SimpleDateFormat(DATE_FORMAT_TEXT);
		mCalendar = Calendar.getInstance();
		
		// Starts at the super root with a dialog allowed and the update check on; if the root
		// cannot be fetched, mCurrentDir stays null and getCount reports 0.
		try {
			ZumoVideo rootNode = getZumoService().getVideoSuperRoot();
			setCurrentDirectory(rootNode, true, false);
		}
		
		catch (RemoteException e) {
			Log.e(TAG, "Couldn't set root directory to VideoListAdapter", e);
		}
	}
	
	public synchronized String getCurrentDirectoryName() {
		return (mCurrentDir == null) ? null : mCurrentDir.getFileName();
	}
	
	public synchronized ZumoVideo getCurrentDirectory() {
		return mCurrentDir;
	}
	
	/**
	 * Null or non-node input is ignored. Children are fetched before any field changes, so a
	 * failing service call leaves the previous directory shown. Unless skipAutoUpdateCheck is set,
	 * the service is asked whether the node needs refreshing, with a handler tied to this node.
	 */
	public synchronized void setCurrentDirectory(final ZumoVideo node, boolean showDialog, boolean skipAutoUpdateCheck) {
		if ((node == null) || !node.isNode()) {
			return;
		}

		try {
			List<ZumoVideo> files = getZumoService().getVideoNodes(node);
			mCurrentDir = node;
			mCurrentFiles = files;
			// Pending requests belong to rows of the previous directory.
			thumbnailRequests.clearAllThumbnailRequests();
			notifyDataSetChanged();

			String title = mCurrentDir.getFileName();
			getActivity().setTitle((title == null) ? "" : title);
			
			VideoNodeRequestHandler serviceCallback = new VideoNodeRequestHandler(mCurrentDir);
			boolean fileIsUpdating = false;
			if (!skipAutoUpdateCheck) {
				try {
					fileIsUpdating = getZumoService().updateVideoIfNecessary(node, serviceCallback);
				} catch (Exception e) {
					Log.w(TAG, "Could not check whether we're updating the given file", e);
				}
			}
			// Busy feedback appears only when the node is refreshing and has no children yet; a
			// non-empty list stays visible and is replaced silently when the callback runs.
			if (fileIsUpdating) {
				if (mCurrentFiles.size() == 0) {
					getActivity().setProgressBarIndeterminateVisibility(true);
					
					if (showDialog) {
						DialogManager.setMessage(getActivity(), R.string.dialog_file_list_load_message);
						DialogManager.showDialog(getActivity(), DialogManager.DialogType.PROGRESS);
						// Marks the dialog as open so the callback dismisses it once and then
						// clears the flag.
						serviceCallback.setDialogShown(true);
					}
					
					else {
						DialogManager.displayToast(getActivity(), Toast.LENGTH_SHORT, R.string.dialog_generic_loading);
					}
				}
			}
			
			else {
				getActivity().setProgressBarIndeterminateVisibility(false);
			}
		}
		
		catch (Exception e) {
			Log.w(TAG, "Could not set current directory to " + node, e);
		}
	}
	
	public synchronized ZumoVideo getParentDirectory() {
		ZumoVideo parent = null;
		if (mCurrentDir != null) {
			try {
				parent = getZumoService().getVideoNodeParent(mCurrentDir);
			}
			
			catch (Exception e) {
				Log.w(TAG, "Could not get parent of file " + mCurrentDir, e);
			}
		}

		return parent;
	}
	
	@Override
	public synchronized int getCount() {
		return (mCurrentFiles == null) ? 0 : mCurrentFiles.size();
	}
	
	@Override public synchronized ZumoVideo getItem(int position) {
		return (position >= mCurrentFiles.size()) ? null : mCurrentFiles.get(position);
	}
	
	/**
	 * Ids are positions, so they follow the row slot rather than the item.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Type 0 uses a plain ListItemViewHolder and type 1 a SubtitledListItemViewHolder; getView
	 * picks the holder from this.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Under the super root only the user-downloaded root gets the plain row. Elsewhere a node
		// with an empty relative path gets it too, while a folder with a non-empty path or any
		// file gets the subtitled row.
		ZumoVideo downloadedRoot = mCurrentFiles.get(position);
		if (VideoNode.isSuperRoot(mCurrentDir)) {
			return RemoteFile.isUserDownloadedRoot(downloadedRoot) ? 0 : 1;
		}
		
		// Root/Server/Playlist List
		else if (downloadedRoot.isNode() &&
			StringUtils.isEmpty(downloadedRoot.getRelativePath())) {
			return 0;
		}
		
		// Node/File List
		else {
			return 1;
		}
	}
	
	@Override
	public synchronized View getView(int position, View recycleView, ViewGroup parent) {
		if (position >= mCurrentFiles.size()) {
			return null;
		}

		ZumoVideo file = mCurrentFiles.get(position);
		ListItemViewHolder<ZumoVideo> viewHolder = null;
		
		// A new holder starts with the folder frame image; a reused row's holder is read back from
		// the view's tag.
		if (recycleView == null) {
			if (getItemViewType(position) == 0) {
				viewHolder = new ListItemViewHolder<ZumoVideo>(getActivity());
			}
			
			else {				
				viewHolder = new SubtitledListItemViewHolder<ZumoVideo>(getActivity());
			}
			viewHolder.getImageFrame().setImageResource(R.drawable.video_node_folder);
		}
		
		else {
			viewHolder = (ListItemViewHolder<ZumoVideo>)recycleView.getTag();
			// The old thumbnail request is cancelled only when the row now shows a different file,
			// so rebinding the same file keeps its load going.
			if ((file == null) || !file.equals(viewHolder.getImage().getFile())) {
				thumbnailRequests.cancelRequest(viewHolder.getImage());
			}
		}

		populateItemView(file, position, viewHolder);
		
		return viewHolder.getView();
	}
	
	/**
	 * Every visual property is set on each call because holders are recycled. Text starts black
	 * and turns gray if the row is not downloadable in selection mode, if its server is
	 * unreachable and the file is uncached, or if it is a DRM-protected file.
	 */
	private void populateItemView(ZumoVideo file, int position, ListItemViewHolder<ZumoVideo> viewHolder) {
		viewHolder.getMainText().setText(file.getFileName());		
		viewHolder.getImage().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		viewHolder.getMainText().setTextColor(getActivity().getResources().getColor(R.color.opaque_black));
		
		// The server status can be null; then no reachability graying happens and the super-root
		// subtitle is empty.
		LocalServerStatus localServer = getServers().get(file.getServerId());
		// Draw Check state
		if (getDownloadSelectionMode()) {
			if (isItemDownloadable(file)) {
				boolean enableItem = getDownloadStateForPosition(position);
				viewHolder.getCheckBox().setChecked(enableItem);
				viewHolder.showCheckBox();
			} else {
				viewHolder.hideCheckBox();
				viewHolder.getMainText().setTextColor(getActivity().getResources().getColor(R.color.medium_gray));
			}
		} else {
			// Hide Check box
			viewHolder.hideCheckBox();
		}
	
		// Show icon checkmark if File is Cached
		if (file.isFileCached() && file.isUserDownloaded()) {
			viewHolder.showCheckmark();
		}
		else {
			viewHolder.hideCheckmark();
		}
		
		// Gray out text if server not reachable and file uncached
		if ((localServer != null) && !localServer.isReachable() && !file.isFileCached()) {
			viewHolder.getMainText().setTextColor(getActivity().getResources().getColor(R.color.medium_gray));
		}
		
		if (!file.isNode() && file.isDrmProtected()) {
			viewHolder.getMainText().setTextColor(getActivity().getResources().getColor(R.color.medium_gray));
		}

		int defaultImageId = R.drawable.video_node_file;
		// Padding is reset first so a recycled folder row's frame padding does not leak onto a
		// file row.
		viewHolder.getImage().setPadding(0, 0, 0, 0);
		if (file.isNode()) {
			if (RemoteFile.isUserDownloadedRoot(file)) {
				defaultImageId = IconInfo.DOWNLOADED.getCachedIcon();
			}
			
			else {
				viewHolder.getImage().setPadding(framedPadding[0], framedPadding[1], framedPadding[2], framedPadding[3]);
				viewHolder.getImage().setScaleType(ImageView.ScaleType.FIT_XY);
			}
		}
		viewHolder.getImage().setDefaultImageId(defaultImageId);
		
		SubtitledListItemViewHolder<ZumoVideo> vh = null;
		if (viewHolder instanceof SubtitledListItemViewHolder<?>) {
			vh = (SubtitledListItemViewHolder<ZumoVideo>)viewHolder;
		}
		
		// The downloaded root always shows its cached icon, never a fetched thumbnail.
		if (!RemoteFile.isUserDownloadedRoot(file)) {
			thumbnailRequests.requestThumbnail(file, viewHolder.getImage());
		}
		
		else {
			viewHolder.getImage().clearThumbnail();
		}

		// Root/Server/Connect List
		if (VideoNode.isSuperRoot(mCurrentDir)) {
			if (vh != null) {
				if (localServer != null) {
					vh.getSubtitleText().setText(localServer.getName());
				}
				else {
					vh.getSubtitleText().setText("");
				}
				vh.getSubtitleRightText().setText("");
			}
			viewHolder.showArrow();
			if (RemoteFile.isUserDownloadedRoot(file)) {
				viewHolder.hideImageFrame();
			}
			else {
				viewHolder.showImageFrame();
			}
		}
		

		// Folder node
		else if (file.isNode()) {
			if (vh != null) {
				vh.getSubtitleText().setText(file.getRelativePath());
				vh.getSubtitleRightText().setText("");
			}
			
			viewHolder.showArrow();
			viewHolder.showImageFrame();
		}
		
		// Root/Server/External/
		else {
			// File rows show the last-modified time on the left and the length, formatted as
			// seconds, on the right, with no arrow or frame.
			if (vh != null) {
				vh.getSubtitleText().setText(formatTime(file.getLastModified()));
				vh.getSubtitleRightText().setText(LocalizedFormatHelper.timeStringSeconds(getActivity(), (long) file.getLength()));
			}
			
			viewHolder.hideArrow();
			viewHolder.hideImageFrame();
		}
	}
	
	/**
	 * Converts epoch milliseconds through the shared Calendar and formatter.
	 */
	private String formatTime(long time) {
		mCalendar.setTimeInMillis(time);
		return mSimpleDateFormat.format(mCalendar.getTime());
	}
	
	@Override
	public void finalize() throws Throwable {
		if (thumbnailRequests != null) {
			thumbnailRequests.stopAllThumbnailRequests();
		}
		super.finalize();
	}

	@Override
	public boolean isItemDownloadable(int position) {
		return isItemDownloadable(getItem(position));
	}
	
	/**
	 * Only non-node items that the user has not already downloaded qualify; null yields false.
	 */
	public boolean isItemDownloadable(ZumoVideo item) {
		return ((item == null) || item.isNode()) ? false : !item.isUserDownloaded();
	}
	
	/**
	 * Service callback for one directory refresh. oldVideo is the directory at request time, and
	 * each list or progress-bar change first checks that it still equals mCurrentDir, so a late
	 * callback cannot overwrite a directory the user has since entered.
	 */
	protected class VideoNodeRequestHandler extends IZumoServiceCallback.Stub implements Runnable {
		private final ZumoVideo oldVideo;
		private boolean mDialogShown;
		
		public VideoNodeRequestHandler(final ZumoVideo oldVideo) {
			super();
			this.oldVideo = oldVideo;
		}
		
		public boolean getDialogShown() {
			return mDialogShown;
		}
		
		public void setDialogShown(boolean shown) {
			mDialogShown = shown;
		}
		
		/**
		 * A failed task leaves the list as it is and ends the progress display.
		 */
		@Override
		public void onTaskDidFinish(boolean taskWasSuccessful) throws RemoteException {
			if (taskWasSuccessful) {
				run();
			} else {
				onTaskWasCancelled();
			}
		}

		@Override
		public void onTaskWasCancelled() throws RemoteException {
			// Posted to the UI thread because service callbacks may arrive on a binder thread. The
			// progress bar is cleared only if the user is still on that directory, but a shown
			// dialog is dismissed either way.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					synchronized (VideoListAdapter.this) {
						if ((oldVideo != null) && oldVideo.equals(mCurrentDir)) {
							getActivity().setProgressBarIndeterminateVisibility(false);
						}
						if (getDialogShown()) {
							DialogManager.dismissDialog(getActivity(), DialogManager.DialogType.PROGRESS);
							setDialogShown(false);
						}
					}
				}
			});
		}

		@Override
		public void run() {
			synchronized (VideoListAdapter.this) {
				if ((oldVideo != null) && oldVideo.equals(mCurrentDir)) {
					try {
						final List<ZumoVideo> files = getZumoService().getVideoNodes(mCurrentDir);
						
						getActivity().runOnUiThread(new Runnable() {							
							public void run() {
								synchronized (VideoListAdapter.this) {
									// Checked again because the user may navigate between the
									// fetch and this runnable; notifyDataSetChanged and the
									// progress reset still run in that case.
									if (oldVideo.equals(mCurrentDir)) {
										mCurrentFiles = files;
										thumbnailRequests.clearAllThumbnailRequests();
									}
									notifyDataSetChanged();
									getActivity().setProgressBarIndeterminateVisibility(false);
									if (getDialogShown()) {
										DialogManager.dismissDialog(getActivity(), DialogManager.DialogType.PROGRESS);
										setDialogShown(false);
									}
								}
							}
						});
					}
					
					catch (Exception e) {
						Log.w(TAG, "Could not refresh children of " + mCurrentDir, e);
					}
				}
			}
		}
	}
}
