package com.dorbevia.android.rec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbevia.android.Back;

/**
 * The service note's Start action: the service resumes all downloads.
 */
public class StartReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive( Context context, Intent intent )
	{
		context.startService( new Intent( context, Back.class ).putExtra( "pos", -2 ) );
	}

}
