package com.dorbevia.android.rec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbevia.android.Back;
import com.dorbevia.android.Main;
import com.dorbevia.android.Web;

/**
 * The service note's Exit action: quits the app as Main's exit does.
 */
public class ExitReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive( Context context, Intent intent )
	{
		Main.alive = false;
		Web.finishActivity( );
		Main.closeActivity( );
		context.stopService( new Intent( context, Back.class ) );
	}

}
