package com.dorbevia.android.rec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbevia.android.AppUtils;
import com.dorbevia.android.store.DownloadList;

/**
 * The service note's Stop action: all downloads stop, the service stays.
 */
public class StopReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive( Context context, Intent intent )
	{
		AppUtils.init( context );
		DownloadList.stopAll( 7 );
	}

}
