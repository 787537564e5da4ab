package com.lanmetra.thechurchapp.handlers.pdf;

import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.NetUtil;

/**
 * Opens a PDF feed uri in the device's PDF viewer.
 */
public class PDFHandler extends NavigationHandler
{
	public PDFHandler()
	{
		type = HandlerType.PDF;
	}

	/**
	 * Null without a feed uri, so navigate shows its error toast instead.
	 */
	@Override
	public Intent getIntent(Context context)
	{
		if (getFeedUri() == null)
			return null;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The feed uri goes through NetUtil.withHttpScheme first. The application/pdf type lets
		// PDF viewers offer to open it.
		intent.setDataAndType(NetUtil.withHttpScheme(getFeedUri()), "application/pdf");
		return intent;
	}
}
