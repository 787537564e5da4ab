/*
 * Binds audio library tracks into grid cells and runs a multi-select edit mode for deleting them.
 * Each cell shows album art, listen and download progress bars, title and subtitle text, a
 * selection overlay and a now-playing indicator. setupReusableView sends each recycled view
 * through the update helpers. A long press toggles a flag in selectedItems, which is indexed by
 * the track's position in AudioLibrary.getAudioTracks(); the first selection opens an action mode
 * offering delete and share, and clearing the last one closes it. notifyDataSetChanged reallocates
 * the flags when the item count changes and is skipped while a finger is down on an item.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.grid.GridAdapter;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ImageBinder;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ImageLoader.ImageLoadListener;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.imageloader.AppComponentFactory;
import com.lanmetra.widgets.TCAShareActionProvider;

import java.util.List;

public class NowPlayingDownloadsAdapter extends GridAdapter<AudioTrack> implements View.OnLongClickListener, View.OnTouchListener
{

    @SuppressWarnings("unused")
    private static final String TAG = "NowPlayingDownloadsAdapter";
    /**
     * A float, so the division gives fractional megabytes: 1572864 of 5242880 bytes formats as
     * "1.5/5.0 MB".
     */
    private static final float BYTES_IN_MB = 1024 * 1024;
    private static final String DOWNLOAD_MB_REMAINING_FORMAT = "%.1f/%.1f MB";
    private static final String DOWNLOAD_TIME_REMAINING_FORMAT = "%s remaining";

    /**
     * Set between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on an item. While it is set,
     * notifyDataSetChanged does nothing, so a refresh never rebinds the view under the finger.
     */
    private boolean isProcessingTouch = false;

    /**
     * One selection flag per track in the list passed in; all start false.
     */
    public NowPlayingDownloadsAdapter(Context context, AbsListView gridView, View.OnClickListener clickListener, ListDisplayOptions displayOptions, AppComponentFactory imageLoadComponent, List<AudioTrack> audioTracks)
    {
        super(context, gridView, clickListener, displayOptions, imageLoadComponent, audioTracks);

        // Update selected items array
        selectedItems = new boolean[audioTracks.size()];
    }

    /**
     * Listener for the background art layer. On success it hides the logo placeholder in the
     * parent and clears the background. On failure it shows the placeholder over the theme block
     * colour and clears the bitmap and tag, so the view no longer records the failed URL.
     */
    private ImageLoadListener getAlbumArtBgLoadDelegate()
    {
        return new ImageLoadListener()
        {
            @Override
            public void imageLoadComplete(ImageView imageView, boolean isFromCache)
            {
                if (imageView != null)
                {
                    ImageBinder.setLogoLoaderVisibility((View) imageView.getParent(),View.GONE);
                    imageView.setBackgroundResource(0);
                }
            }

            @Override
            public void imageDownloadFailed(ImageView imageView)
            {
                if (imageView != null)
                {
                    ImageBinder.setLogoLoaderVisibility((View) imageView.getParent(),View.VISIBLE);
                    imageView.setBackgroundColor(ColorUtils.parseColor(AppInstance.getThemePalette().block));
                    imageView.setImageBitmap(null);
                    imageView.setTag(null);
                }
            }
        };
    }

    /**
     * Listener for the foreground art layer: success needs no action, failure empties the view and
     * makes it INVISIBLE, which keeps its layout space.
     */
    private ImageLoadListener getAlbumArtLoadDelegate()
    {
        return new ImageLoadListener()
        {
            @Override
            public void imageLoadComplete(ImageView imageView, boolean isFromCache) {
            }

            @Override
            public void imageDownloadFailed(ImageView imageView)
            {
                if (imageView != null)
                {
                    imageView.setImageBitmap(null);
                    imageView.setTag(null);
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        };
    }

    /**
     * If the URL is not already set as the tag of the view,
     *    clears it and sets it so we won't have to reload the image
     */
	private void loadAlbumArtView(int resourceId, View view, String urlString, ImageLoadListener loadListener, boolean addToCache)
	{
	    ImageView albumArt = (ImageView) view.findViewById(resourceId);
	    
	    if (albumArt != null)
	    {
	        // If the image url is tagged, then avoid rebinding the image view. A missing url is reported as a failure.
	        if (addToCache && (urlString == null || ImageLoader.isViewTagged(albumArt, urlString)))
	        {
	            // Reached when loading is requested and the URL is null, or the view already holds
	            // this URL; only the null case is reported, through the listener's failure path.
	            if (urlString == null && loadListener != null)
	            {
	                loadListener.imageDownloadFailed(albumArt);
	            }
	        }
	        else
	        {
                // Reached when the URL differs or loading is not requested; the view is emptied
                // but stays visible, so with addToCache false it is left blank.
                albumArt.setImageBitmap(null);
	            albumArt.setTag(null);
	            albumArt.setVisibility(View.VISIBLE);
	            
	            // Only bind if requested
	            if (addToCache)
	            {
	                ImageLoader.loadImage(albumArt, urlString, true, true, loadListener);
	            }
	        }
	    }
	}

    private void updateAlbumArt(View view, AudioTrack track, boolean isDownloading)
    {
        // Uses the base item width from the superclass, without the two content margins that this
        // class's getItemWidth adds.
        ImageBinder.bind(glide,view, super.getItemWidth(), super.getItemWidth());

        // If we have a nice thumbnail, use it
        String imageUrl = NetUtil.urlOrDefault(track.getAlbumArtUrl(), null);

        // Otherwise, use the album art source
        if (!ImageLoader.isCached(imageUrl))
        {
            // The thumbnail URL is used only if it is already cached; otherwise the full source
            // URL is loaded.
            imageUrl = track.getAlbumArtSource();
        }

        // The background layer is always loaded, but the foreground layer only for finished
        // downloads; while downloading it is cleared and left empty.
        loadAlbumArtView(R.id.item_albumart_background, view, imageUrl, getAlbumArtBgLoadDelegate(), true);
        loadAlbumArtView(R.id.item_albumart, view, imageUrl, getAlbumArtLoadDelegate(), !isDownloading);

        View bgAlbumArt = view.findViewById(R.id.item_albumart_background);
        if (bgAlbumArt != null)
        {
            bgAlbumArt.setBackgroundColor(ColorUtils.parseColor(AppInstance.getThemePalette().block));
        }

        // Set the indicator state
        ViewUtils.setVisible(view.findViewById(R.id.item_newitem_indicator), track.isNew());
    }

    private void updatePlayState(View view, AudioTrack track)
    {
        // A null track, or one not matching the player's current track, hides the playing
        // indicator.
        boolean playerTrackIsCurrent = track != null && track.matches(AudioPlayer.getInstance().getCurrentAudioTrack());

        View playIndicator = view.findViewById(R.id.item_playing_indicator);
        playIndicator.setVisibility(playerTrackIsCurrent ? View.VISIBLE : View.GONE);
    }

    private void updateProgressBars(View view, AudioTrack track, boolean isDownloading)
    {
        ProgressBar listenProgressBar = (ProgressBar) view.findViewById(R.id.item_listen_progress);
        ProgressBar downloadProgressBar = (ProgressBar) view.findViewById(R.id.item_loaded_progress);

        // Set listen progress bar
        boolean hasListenProgress = track.lastPlayedPosition > 0;
        // The listen bar is shown only once the track has a stored play position above zero.
        ViewUtils.setVisible(listenProgressBar, hasListenProgress);

        // Set download progress bar
        ViewUtils.setVisible(downloadProgressBar, isDownloading);

        // Update data for all progress
        listenProgressBar.setMax(Math.max((int)track.duration * 1000,0));
        // Duration is in seconds and is scaled to milliseconds for the max; the cast binds before
        // the multiply. For example, duration 90 gives max 90000, and a position of 45000 fills
        // half the bar. Math.max clamps negative values to 0.
        listenProgressBar.setProgress(Math.max(track.lastPlayedPosition,0));
        // The download bar works in raw bytes, cast to int.
        downloadProgressBar.setMax((int) track.downloadTotalBytes);
        downloadProgressBar.setProgress((int) track.downloadBytesComplete);
    }

	private void updateSelectedState(View itemView, AudioTrack track)
	{
		// NOTE: We always update the overlay, regardless of whether we're in edit mode.
		View overlay = itemView.findViewById(R.id.grid_item_overlay);
		// The track's position in the library is the selection index. A track not found in the
		// library, or added after selectedItems was sized, shows as unselected.
		int selectedItemIndex = AudioLibrary.getAudioTracks().indexOf(track);
		boolean isSelected = selectedItemIndex >= 0 && selectedItemIndex < selectedItems.length ? selectedItems[selectedItemIndex] : false;
		
		if (overlay != null)
		{
		    // Resource 0 removes the selected tint from a recycled view.
		    overlay.setBackgroundResource(isSelected ? R.color.now_playing_downloads_item_background_selected : 0);
		}
	}
	
	private void updateText(View view, AudioTrack track, boolean isDownloading)
	{
        // Set the item title
        ViewUtils.setText(view, R.id.item_title, track.title, false);

        // Set the subtitle/duration
        String subtitle = null;
        String duration = null;
        // Assigned on both branches below: the alternate colour while downloading, the title
        // colour otherwise.
        int titleColorResourceId;

        // Set the data we want to display and get color
        if (isDownloading)
        {
            // Set the download bytes per total bytes
            if (track.downloadTotalBytes > 0)
            {
                // Only when the total size is known; otherwise the subtitle stays null.
                subtitle = String.format(DOWNLOAD_MB_REMAINING_FORMAT, track.downloadBytesComplete / BYTES_IN_MB, track.downloadTotalBytes / BYTES_IN_MB);
            }

            // Set the download time remaining
            if (track.downloadTimeRemaining > 0)
            {
                // An estimated time takes priority; the failure message appears only when there is
                // no estimate.
                duration = String.format(DOWNLOAD_TIME_REMAINING_FORMAT, FormatUtil.formatDuration((int)track.downloadTimeRemaining, true));
            }
            else if(track.downloadState == AudioTrack.DownloadState.DOWNLOAD_FAILED)
            {
                duration = getContext().getResources().getString(R.string.download_failed);
            }

            titleColorResourceId = R.color.now_playing_downloads_item_alt;
        }
        else
        {
            // Seconds to milliseconds, the unit FormatUtil.formatDuration is given elsewhere in
            // this class.
            int milliseconds = (int)track.duration * 1000;

            subtitle = track.getSubtitle();
            // A zero or negative duration shows no duration text.
            duration = track.duration > 0 ? FormatUtil.formatDuration(milliseconds, true) : null;
            titleColorResourceId = R.color.now_playing_downloads_item_title;
        }

        // Update the text
        ViewUtils.setText(view, R.id.item_subtitle, subtitle, true);
        ViewUtils.setText(view, R.id.item_duration, duration, true);

        // Update the title color
        TextView titleView = (TextView)view.findViewById(R.id.item_title);
        titleView.setTextColor(ContextCompat.getColor(TheChurchApp.getAppContext(),titleColorResourceId));
	}

	/**
	 * Views are recycled, so both branches set the tag and listeners; an empty slot drops them so
	 * the view stops acting for its previous track.
	 */
	@Override
	protected void setupReusableView(int position, View v, AudioTrack track)
	{
		// Hide the overlay for empty slots
	    v.findViewById(R.id.grid_item_overlay).setVisibility(track == null ? View.INVISIBLE : View.VISIBLE);
		
		// Tag the view with its track for selection and clicks
		v.setTag(track);
		
		if (track != null)
		{
            // Determine if we're downloading
            boolean isDownloading = track.downloadState != AudioTrack.DownloadState.DOWNLOAD_COMPLETE;

            // Add touch and click listeners
            v.setOnLongClickListener(this);
            v.setOnTouchListener(this);

            // Set up all the different elements
            updateAlbumArt(v,track,isDownloading);
            updateProgressBars(v,track,isDownloading);
            updateText(v,track,isDownloading);
            updateSelectedState(v, track);
            updatePlayState(v, track);
		}
		else
		{
			v.setOnLongClickListener(null);
			v.setOnTouchListener(null);
		}
	}

    /**
     * A newly inflated view gets square art layers at the base item width and the theme block
     * background before any track is bound.
     */
    @Override
    protected View inflateItemView(int position)
    {
        View v = super.inflateItemView(position);

        setViewParams(v, R.id.item_albumart, super.getItemWidth(), super.getItemWidth());
        setViewParams(v, R.id.item_albumart_background, super.getItemWidth(), super.getItemWidth());

        View bgAlbumArt = v.findViewById(R.id.item_albumart_background);
        if (bgAlbumArt != null)
        {
            bgAlbumArt.setBackgroundColor(ColorUtils.parseColor(AppInstance.getThemePalette().block));
        }

        return v;
    }

    /**
     * Drives the contextual action bar for edit mode. Deleting goes through host;
     * onPrepareActionMode reads the selection flags of the enclosing adapter, which is the same
     * instance when created from toggleSelection.
     */
    private class DownloadsActionModeCallback implements ActionMode.Callback
    {
		private NowPlayingDownloadsAdapter host;
		
		public DownloadsActionModeCallback(NowPlayingDownloadsAdapter host)
		{
			this.host = host;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			boolean handled;
			
			switch (item.getItemId())
			{
				case R.id.menuitem_delete:
					// The action mode is not finished here; it stays open after the delete.
					host.deleteSelectedItems();
					handled = true;
					break;
				default:
					handled = false;
			}
			
			return handled;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
		    mode.getMenuInflater().inflate(R.menu.nowplaying_downloads_editmode, menu);
			
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Called however the mode ends, including the user dismissing it, so the toolbar is
			// restored and the edit state is reset.
			host.endEditMode();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Sharing is offered only when exactly one track is selected and its saved sharing
			// data has content.
			MenuItem item = menu.findItem(R.id.menuitem_share);
			boolean showShare = false;
			int selectedCount = host.countSelectedItems();

			if (selectedCount == 1)
			{
				// Find the single item
				for (int i=0; i<NowPlayingDownloadsAdapter.this.selectedItems.length; i++)
				{
					// With a count of 1 only one flag is set; it maps back to the library track at
					// the same index.
					if (NowPlayingDownloadsAdapter.this.selectedItems[i])
					{
						// Only show sharing if we have something to share
						SharingData sharingData = AudioLibrary.getSavedSharingData(AudioLibrary.getSharingDataKey(AudioLibrary.getAudioTracks().get(i)));
						showShare = sharingData != null && sharingData.hasContent();

						// If there's content, set it on the share provider
		                if (showShare)
		                {
		                    TCAShareActionProvider.setupMenuItem(getContext(), item,  sharingData, null);
		                }
					}
				}
			}

            item.setVisible(showShare);
			// For example, two selected tracks give the title "2 Selected".
			mode.setTitle(String.format("%d Selected", selectedCount));
			return true;
		}
    }

    @Override
    public void endEditMode()
    {
        // The toolbar is shown again only if an action mode was active, since toggleSelection hid
        // it when the mode started.
        if (editMode != null)
        {
            ViewUtils.setVisibleAnimated((Toolbar)((AppCompatActivity)getContext()).findViewById(R.id.nowplaying_toolbar), true, getContext());
        }

        // Cleared so a touch cut short by leaving edit mode cannot leave refreshes blocked.
        isProcessingTouch = false;
        super.endEditMode();
    }

	@Override
	public boolean onLongClick(View v)
	{
		toggleSelection(v);
		// Returning true consumes the long press, so releasing the finger does not also deliver a
		// click.
		return true;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Only tracks whether a finger is down. Returning false lets the click and long-click
		// handling proceed normally.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			isProcessingTouch = true;
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
		{
			isProcessingTouch = false;
		}
		
		return false;
	}

	/**
	 * Flips the track's flag and redraws its overlay. The first selection starts the action mode,
	 * only when the context is a FullscreenFragmentActivity, and hides the toolbar. Later changes
	 * invalidate the mode to refresh the title and share item; dropping to zero selected ends the
	 * mode. For example, select A, which starts the mode as "1 Selected", select B, which gives "2
	 * Selected" with share hidden, and deselect both, which ends the mode.
	 */
	public void toggleSelection(View itemView)
	{
		if (itemView != null && itemView.getTag() != null)
		{
			AudioTrack track = (AudioTrack)itemView.getTag();
			int index = AudioLibrary.getAudioTracks().indexOf(track);

			// A view for a track not found in the library, or beyond the flags array, is ignored.
			if (index >= 0 && index < selectedItems.length)
			{
				selectedItems[index] = !selectedItems[index]; 
				updateSelectedState(itemView, track);
				
				if (countSelectedItems() > 0)
				{
					// Start edit mode
                    if (editMode == null && getContext() instanceof FullscreenFragmentActivity)
                    {
						editMode = ((FullscreenFragmentActivity)getContext())
                                .startSupportActionMode(new DownloadsActionModeCallback(this));
                        ViewUtils.setVisibleAnimated((Toolbar)((AppCompatActivity)getContext()).findViewById(R.id.nowplaying_toolbar), false, getContext());
                    }
					else if (editMode != null)
					{
						editMode.invalidate();
					}
				}
				else
				{
					endEditMode();
				}
			}
		}
	}
	
	/**
	 * Marks each selected track DELETED, lets AudioLibrary purge them together, then toasts the
	 * result. The selection flags are not cleared here.
	 */
	public void deleteSelectedItems()
	{
		List<AudioTrack> allTracks = AudioLibrary.getAudioTracks();
		int deleteCount = 0;
		AudioTrack lastDeletedTrack = null;
		
		// Delete tracks
		for (int i=0; i<allTracks.size(); i++)
		{
		    // Tracks added after selectedItems was sized are not selected.
		    if (i < selectedItems.length && selectedItems[i])
		    {
		    	lastDeletedTrack = allTracks.get(i);
		    	lastDeletedTrack.downloadState = AudioTrack.DownloadState.DELETED;
		    	deleteCount++;
		    }
		}
		
		// Purge
		AudioLibrary.purgeDeletedTracks();
		
		// Show toast message
        Resources res = getContext().getResources();
        String message = null;
        
        if (deleteCount == 1)
        {
            // deleteCount of 1 means the loop set lastDeletedTrack, so it is non-null here.
            message = String.format(res.getString(R.string.nowplaying_downloads_delete_one), lastDeletedTrack.title);
        }
        else if (deleteCount > 1)
        {
            message = String.format(res.getString(R.string.nowplaying_downloads_delete_multiple), deleteCount);
        }
        
        // When nothing was selected, no toast is shown.
        if (message != null)
        {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
	}

	@Override
	public void notifyDataSetChanged()
	{		
		// A refresh during a touch is dropped, not deferred; the next call after release redraws
		// everything.
		if (!isProcessingTouch)
		{
			// Reset the selection when the number of items changes
			if (selectedItems.length != getItemCount())
			{
				// For example, five tracks with two deleted leave three items, so a new boolean[3]
				// with every flag false replaces the old flags, and edit mode ends.
				selectedItems = new boolean[getItemCount()];
				endEditMode();
			}
			
			super.notifyDataSetChanged();
		}
	}

    @Override
    protected int getItemHeight()
    {
        // Square art plus a fixed text area below it; for example, width 216 plus a fixed height
        // of 60 gives 276.
        return getItemWidth() + getDimension(R.dimen.nowplaying_downloads_item_fixed_height);
    }

    @Override
    protected int getItemWidth()
    {
        // Adds one content margin on each side: a base width of 200 with a margin of 8 gives 216.
        return super.getItemWidth() + (getDimension(R.dimen.nowplaying_downloads_item_content_margin) * 2);
    }

    @Override
    protected int getItemLayoutId()
    {
        return R.layout.now_playing_downloads_item;
    }
}
