/*
 * Holds item fields parsed with Gson and copies the filled ones onto a NavigationItem. It also
 * retries authentication through the item's provider, only once and only when the app user already
 * has a token.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.AppInstance;
import com.lanmetra.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ItemContentHandler extends ContentHandler
{
	@Expose public String subtitle;
	@Expose public ArrayList<ActionHandler> actions;
	@Expose public ImageSet images;
	
	/**
	 * Empty strings, empty action lists and null values are skipped, so the item's existing values
	 * stay in place.
	 */
	public void mergeInto(NavigationItem navItem)
	{
		if (navItem == null)
			return;
		
		if (title != null && !title.isEmpty())
			navItem.title = title;
		if (subtitle != null && !subtitle.isEmpty())
			navItem.subtitle = subtitle;
		if (actions != null && !actions.isEmpty())
			navItem.actions = actions;
		if (images != null)
			navItem.images = images;
	}

	@Override
	public void refreshAuthCredentialsWithProviderIds(List<String> providerIds,
			boolean silent)
	{
		if (!hasAttemptedAuthRefresh)
		{
			if (StringUtils.isNotEmpty(AppInstance.getCurrent().getAppUserHandler().getSapToken()))
			{
				// The flag is set before the provider lookup, so a missing provider still uses up
				// the single attempt.
				hasAttemptedAuthRefresh = true;
				AuthProvider provider = AppInstance.getCurrent().getAuthProviders().findProvider(authProviderId);
				if (provider != null)
				{
					isValidatingAuth = true;
					registerAuthReceiver();
					provider.authenticate(null, providerIds, false);
				}
			}
		}
	}
}
