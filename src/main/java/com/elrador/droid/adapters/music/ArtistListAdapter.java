package com.elrador.droid.adapters.music;

import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.activities.music.DownloadFilterListActivity;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.droid.views.holders.ListItemViewHolder;
import com.elrador.droid.views.thumbnails.ThumbnailManager;

import java.util.List;

/**
 * Lists artists under the downloaded filter, with section headers. Rows are fetched in pages
 * through MusicPagingAdapter.
 */
public class ArtistListAdapter extends MusicPagingAdapter
{
    // Thumbnail Manager
    private ThumbnailManager<ZumoSong> thumbnailRequests=null;	// Mapping of ImageViews to the Thumbnails that are being requested for them

    /*************************************************************************************
     * Add all the artists under the Artist Hierarchy
     *************************************************************************************/
    public ArtistListAdapter(DownloadFilterListActivity activity)
    {
        // Don't refresh the servers on creation
        super(activity, false);
        
        // Create the thumbnail manager
        this.thumbnailRequests = new ThumbnailManager<ZumoSong>(activity);

        // Load the artist list
        updateSongList(true);
    }

    /*
     * The item id is the position in the list
     */
    @Override
    public long getItemId(int position)
    {
        // Ids are list positions, so they stay stable only while the list does not change.
        return position;
    }
 
    /*************************************************************************************
     * Handling Remote Artists
     *************************************************************************************/
    @Override
    protected long[] getSectionCounts() throws RemoteException
    {
    	// The section counts use the same downloaded filter as the list, so headers line up with
    	// the rows.
    	return getZumoService().getArtistCountsByTitleIndex(getDownloadedFilter());
    }
    
    @Override
    protected List<ZumoSong> getAllSongs() throws RemoteException
    {
    	// Passing -1 for both page size and offset asks for the full list without paging.
    	return getZumoService().getArtistInfos(getDownloadedFilter(),-1, -1);
    }
    
    @Override
    protected List<ZumoSong> getSongPage(int pageSize, int offset) throws RemoteException
    {
    	return getZumoService().getArtistInfos(getDownloadedFilter(),pageSize, offset);
    }
    
    @Override
    protected int getSongCount() throws RemoteException
    {
    	// The long total is narrowed to int, which is what the paging base class works with.
    	return (int)getZumoService().getTotalArtists(getDownloadedFilter());
    }
    
    /*************************************************************************************
     * Display Sub Components
     *************************************************************************************/
    @Override
    public synchronized View getView(int position, View convertView, ViewGroup parent)
    {
    	// If the position is off the end then we just don't do anything
    	if (position >= getCount()) { return null; }
    	
    	// Get the View Holder
        ListItemViewHolder<ZumoSong> holder=null;
        // With a single layout, any recycled view carries a ListItemViewHolder in its tag.
        if (convertView==null)
        {
            // Make a new holder
        	holder = new ListItemViewHolder<ZumoSong>(getActivity());
        	
            // We want an arrow to display on the right
            holder.showArrow();
            
            // Default image for the artist view
            holder.getImage().setDefaultImageId(R.drawable.music_artists);
            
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
            	// Cancelling stops a thumbnail still pending for the artist this view showed
            	// before from landing on this row.
            	thumbnailRequests.cancelRequest(holder.getImage());
            }
        }
        
        // Populate the View
        populateItemView(position, holder);
        
        // Return the view
        return holder.getView();
    }

    /*************************************************************************************
     * Handling View Types
     *************************************************************************************/
    @Override
    public int getViewTypeCount()
    {
        // Every row uses the same layout.
        return 1;
    }
    @Override
    public int getItemViewType(int position)
    {
        return 0;
    }

    /*************************************************************************************
     * Populate the View that we got back from before. The objective is to now set all the
     * data values we need to on the item at this position.
     *************************************************************************************/
    private void populateItemView(int position, ListItemViewHolder<ZumoSong> holder)
    {
    	
    	// Get the file for this position
    	ZumoSong artist = getItem(position, holder);
    	
        // Fill in the header if it applies
        Object[] headers = getSections();
        if (headers != null)
        {
            // The header is shown only on a section's first row, and not when its label is a
            // single space.
            int sectionIndex 	= getSectionForPosition(position);
            int headerPos		= getPositionForSection(sectionIndex);
            String header = headers[sectionIndex].toString();
            
            // Requirements for setting header are a) this the start of a section b) sections exist and c) header isn't just a space character
            if (headerPos == position && !(header.length() == 1 && header.charAt(0) == ' '))
            {
	        	holder.showHeader();
	        	holder.getHeaderText().setText(headers[sectionIndex].toString());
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
        
        // Handle empty files
        if (artist == null)
        {
        	// A null artist means its page is not loaded yet, so the row is blanked.
        	holder.hideCheckBox();
            holder.getMainText().setText("");
            // Clearing keeps the previous artist's picture off a placeholder row.
            holder.getImage().clearThumbnail();
            
        }
        else
        {
        	// Show Downloading Status or not
        	if (getDownloadSelectionMode() == true)
        	{
                // The checkbox state comes from the per-position selection, not the reused view.
                holder.getCheckBox().setChecked(getDownloadStateForPosition(position));
            	holder.showCheckBox();
        	}
        	else
        	{
        		holder.hideCheckBox();
        	}

            // Setup the thumbnail
        	thumbnailRequests.requestThumbnail(artist,holder.getImage());
            
            // Set the text in the views.
            holder.getMainText().setText(SongTextHelper.getArtistText(getActivity(), artist));
        }
    }
    
    /*
     * Stop all outstanding thumbnail requests
     */
    @Override
    public void finalize() throws Throwable
    {
    	if (thumbnailRequests != null)
    	{
    		thumbnailRequests.stopAllThumbnailRequests();
    	}
    	super.finalize();
    }
}
