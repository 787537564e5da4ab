/*
 * Styles inbox rows after the generic table row adapter has bound them. Each row's title is drawn
 * as read or unread by comparing the row's date with the inbox's last-read time, and the date text
 * is filled in. The thumbnail indicator is sized as a square from one dimension, and an extra
 * indicator view is shown only for remote thumbnails.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.creekroad.R;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.imageloader.AppComponentFactory;

import java.util.List;

public class InboxRowAdapter<T> extends TableRowAdapter<T> {

	public InboxRowAdapter(Context context, AppComponentFactory appComponent, int rowLayoutResourceId, List<T> rows) {
		super(context, appComponent, rowLayoutResourceId, rows);
	}
	
	
	@Override
	protected boolean isEmptyTitleSetGone() {
		return true;
	}
	
	@Override
	protected int getIndicatorWidth() {
		// Width and height both read the thumbnail width dimension, so the indicator is always
		// square.
		return getDimension(R.dimen.inbox_row_thumbnail_width); 
	}

	@Override
	protected int getIndicatorHeight() {
		return getDimension(R.dimen.inbox_row_thumbnail_width);
	}
	
	@Override
	protected void setupReusableView(int position, View row, T item) {
		super.setupReusableView(position, row, item);
		
		if(item instanceof TableRow) {
			TableRow r = (TableRow)item;
			
			//Configure title and description
			TextView rowName = (TextView)row.findViewById(R.id.row_name);
			if(rowName != null) {
				// A row with no date counts as time 0, so it reads as read once any last-read time
				// exists.
				long rowMillis = r.getDate() != null ? r.getDate().getTime() : 0;
				long lastRead = InboxHandler.getLastReadTime();
				// A last-read time of 0 means nothing was read, so every row is unread; e.g.
				// lastRead 1000 with a row dated 1500 gives unread, a row dated 900 gives read.
				boolean read = lastRead > 0 && lastRead >= rowMillis;
				TextViewCompat.setTextAppearance(rowName, read ? R.style.InboxRowTitle : R.style.InboxRowTitle_Unread);
				// The title gets two lines when the row has both a date and an alternative,
				// otherwise three.
				rowName.setMaxLines(r.getDate() != null && r.getAlternative() != null ? 2 : 3);
			}
			
			//Configure date
			ViewUtils.setText(row, R.id.row_date, FormatUtil.formatDateTime(r.getDate()), true);
		}
	}
	
	
	@Override
	protected void setupThumbnailView(int position, View row, ImageView thumbnailView, ImageSet.ImageSpec thumbnailSpec, boolean remote) {
		super.setupThumbnailView(position, row, thumbnailView, thumbnailSpec, remote);
		
		//Show indicator
		ViewUtils.setVisible(row.findViewById(R.id.inbox_item_indicator), remote);
	}

}
