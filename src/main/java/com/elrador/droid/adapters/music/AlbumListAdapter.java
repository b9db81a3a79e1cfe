package com.elrador.droid.adapters.music;

import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.activities.music.DownloadFilterListActivity;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.holders.SubtitledListItemViewHolder;
import com.elrador.droid.views.holders.ViewHolder;
import com.elrador.droid.views.thumbnails.ThumbnailManager;

import java.util.List;

/**
 * Lists albums, optionally only those of one artist, with row 0 reserved for an "All songs" entry.
 * The albums behind it are fetched in pages through MusicPagingAdapter.
 */
public class AlbumListAdapter extends MusicPagingAdapter
{
    // Attributes
    private ThumbnailManager<ZumoSong> thumbnailRequests=null;	// Mapping of ImageViews to the Thumbnails that are being requested for them
    private String mArtistName=null;	// If non-null only displays albums related to this Artist

   // View Types
    private static final int ITEM_VIEW_TYPE_SIMPLE = 0;
    /**
     * Row 0, and every row when an artist filter is set, uses the simple layout; other rows use
     * the subtitled layout to show the album artist.
     */
    private static final int ITEM_VIEW_TYPE_SUBTITLED = 1;
    /**
     * Android requires every value returned by getItemViewType to be below this count.
     */
    private static final int VIEW_TYPE_COUNT = 2;

    /*************************************************************************************
     * Add all the albums under the Album/Song Hierarchy
     *************************************************************************************/
    public AlbumListAdapter(DownloadFilterListActivity activity, String artistName)
    {
        // Don't refresh the servers on creation
        super(activity, false);
        
        // Create the thumbnail manager
        this.thumbnailRequests = new ThumbnailManager<ZumoSong>(activity);

        // Save the artist name
        this.mArtistName = artistName;
		
        // Load the album list
        updateSongList(true);
    }

    /*************************************************************************************
     * Handling Remote Albums
     *************************************************************************************/
    @Override
    protected long[] getSectionCounts() throws RemoteException
    {
    	// The section counts drive header placement, so they use the same artist and downloaded
    	// filter as the album list; otherwise headers would fall on the wrong rows.
    	return getZumoService().getAlbumCountsByTitleIndex(mArtistName, getDownloadedFilter());
    }
    @Override
    protected List<ZumoSong> getAllSongs() throws RemoteException
    {
    	// Passing -1 for both page size and offset asks for the full list without paging.
    	return getZumoService().getAlbumInfos(mArtistName, getDownloadedFilter(),-1, -1);
    }

    @Override
    protected List<ZumoSong> getSongPage(int pageSize, int offset) throws RemoteException
    {
    	return getZumoService().getAlbumInfos(mArtistName, getDownloadedFilter(),pageSize, offset);
    }
    
    @Override
    protected int getSongCount() throws RemoteException
    {
    	// The long total is narrowed to int, which is what the paging base class works with.
    	return (int)getZumoService().getTotalAlbums(mArtistName, getDownloadedFilter());
    }
    
    /*************************************************************************************
     * Handling IDs
     *************************************************************************************/
    @Override
    public long getItemId(int position)
    {
        // Ids are list positions, so they stay stable only while the list does not change.
        return position;
    }
    
    /*************************************************************************************
     * Initial Offset
     *************************************************************************************/
    @Override
    protected int getInitialOffset()
    {
    	// The first position is reserved for the ALL SONGS item
    	return 1;
    }
    
    /*************************************************************************************
     * Get Item
     *************************************************************************************/
    @Override
    public ZumoSong getItem(int position, ViewHolder convertView)
    {
    	// Normally just get the item from the backing list, but if the position is zero
    	// this is actually the all songs view so we pass back a placeholder item with an id of -1
    	return (position == 0) ? new ZumoSong(-1L,null,null,null,null) : super.getItem(position, convertView);

    }

    /*************************************************************************************
     * Handling View Types
     *************************************************************************************/
    @Override
    public int getViewTypeCount()
    {
        return VIEW_TYPE_COUNT;
    }
    @Override
    public int getItemViewType(int position)
    {
        // This must agree with the holder chosen in getView, because Android only hands back a
        // recycled view of the same type.
        return (position != 0 && mArtistName == null) ? ITEM_VIEW_TYPE_SUBTITLED : ITEM_VIEW_TYPE_SIMPLE;
    }

    /*************************************************************************************
     * Creating the Views
     *************************************************************************************/
    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent)
    {
    	// If the position is off the end then we just don't do anything
    	if (position >= getCount()) { return null; }
    	
    	// Get the View Holder
        ListItemViewHolder<ZumoSong> holder=null;
        if (convertView==null)
        {
        	// Same rule as getItemViewType. If the two disagree, a recycled view's tag could hold
        	// the wrong holder class.
        	if (position != 0 && mArtistName == null)
        	{
                // Make a new holder
        		holder = new SubtitledListItemViewHolder<ZumoSong>(getActivity());
        	}
        	else
        	{
               // Make a new holder
        		holder = new ListItemViewHolder<ZumoSong>(getActivity());
        	}
            
        	// Setup the default image
        	holder.getImage().setDefaultImageId(R.drawable.music_albums);
        	
        	// We want an arrow to display on the right
            holder.showArrow();
        }
        else
        {
        	// Get the item
            ZumoSong file = getItem(position);

            // Get the holder
            holder = (ListItemViewHolder<ZumoSong>)convertView.getTag();
            
            // If the file is null or it doesn't match that file we're currently
            // processing then cancel any requests for an image
            if (file == null || !file.equals(holder.getImage().getFile()))
            {
            	// The recycled view may still have a thumbnail request pending for the album it
            	// showed before. Cancelling it stops that image from landing on this row.
            	thumbnailRequests.cancelRequest(holder.getImage());
            }
        }
        
        // Populate the View
        populateItemView(position, holder);
        
        // Return the view
        return holder.getView();
    }

    /*************************************************************************************
     * Populate the View that we got back from before. The objective is to now set all the
     * data values we need to on the item at this position.
     *************************************************************************************/
    private void populateItemView(int position, ListItemViewHolder<ZumoSong> holder)
    {
    	// Get the file for this position
    	ZumoSong album = getItem(position, holder);
    	
        // Fill in the header if it applies
        Object[] headers = getSections();
        if (headers != null)
        {
            // Sections index the headers array. The header is shown only on the first row of its
            // section.
            int section 	= getSectionForPosition(position);
            int headerPos	= getPositionForSection(section);
            String header = headers[section].toString();

            // Requirements for setting header are a) this the start of a section b) sections exist and c) header isn't just a space character
            if (headerPos == position && !(header.length() == 1 && header.charAt(0) == ' '))
            {
	        	// A header made of a single space is treated as having no label.
	        	holder.showHeader();
	        	holder.getHeaderText().setText(headers[section].toString());
            }
            else
            {
        		holder.hideHeader();
            }
        }
        else
        {
        	holder.hideHeader();
        }

        // For the all songs item
        if (position == 0)
        {
        	// The "All songs" row has no album art and cannot be checked for download.
        	holder.hideImage();
        	holder.hideCheckBox();

        	holder.getMainText().setText(getActivity().getResources().getString(R.string.all_songs));
        }
        // For normal items
        else
        {
        	// A null album means its page has not been loaded yet. The row is blanked so the
        	// recycled view shows none of its old content.
        	if (album == null)
            {
            	holder.hideCheckBox();

            	// Clearing first keeps the previous album's art from showing on a placeholder row.
            	holder.getImage().clearThumbnail();
            	holder.showImage();
            	
                // Set the text in the views.
	            holder.getMainText().setText("");
	            if (holder instanceof SubtitledListItemViewHolder)
	            {
	            	SubtitledListItemViewHolder<ZumoSong> subtitledHolder = (SubtitledListItemViewHolder<ZumoSong>)holder;
	            	subtitledHolder.getSubtitleText().setText("");	
	            }
            }
            else
            {
            	// Show Downloading Status or not
            	if (getDownloadSelectionMode())
            	{
            		// Set the backing view into the checkbox so that when 
                	// the user checks the box it will do something
                	holder.getCheckBox().setTag(holder.getView());
                    // The checkbox state comes from the per-position download selection, not from
                    // the view, since views are reused.
                    holder.getCheckBox().setChecked(getDownloadStateForPosition(position));
                	holder.getCheckBox().setVisibility(View.VISIBLE);
            	}
            	else
            	{
                	holder.getCheckBox().setVisibility(View.GONE);
            	}
            	
                // Request the thumbnail for this album
                thumbnailRequests.requestThumbnail(album,holder.getImage());
                holder.showImage();
                
                // Set the text in the views.
	            holder.getMainText().setText(SongTextHelper.getAlbumText(getActivity(), album));
	            if (holder instanceof SubtitledListItemViewHolder)
	            {
	            	SubtitledListItemViewHolder<ZumoSong> subtitledHolder = (SubtitledListItemViewHolder<ZumoSong>)holder;
	            	subtitledHolder.getSubtitleText().setText(SongTextHelper.getAlbumArtistText(getActivity(), album));	
	            }
            }
        }
    }
    
    /*
     * Stop all outstanding thumbnail requests
     */
    @Override
    public void finalize() throws Throwable
    {
    	// Finalization can run on an object whose constructor never finished, so the manager may
    	// still be null.
    	if (thumbnailRequests != null)
    	{
    		thumbnailRequests.stopAllThumbnailRequests();
    	}
    	super.finalize();
    }
}
