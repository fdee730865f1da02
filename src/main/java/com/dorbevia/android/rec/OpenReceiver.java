package com.dorbevia.android.rec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbevia.android.AppUtils;
import com.dorbevia.android.store.DownloadItem;
import com.dorbevia.android.store.DownloadList;

/**
 * The done note's tap: opens the item whose file name the "Path" extra holds.
 */
public class OpenReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive( Context context, Intent intent )
	{

		AppUtils.init( context );

		DownloadItem item = DownloadList.findByName( intent.getStringExtra( "Path" ) );

		if( item != null )
		{
			item.open( );
		}

	}

}
