package com.dorbevia.android.store;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;

import com.dorbevia.android.AEditor;
import com.dorbevia.android.AppUtils;
import com.dorbevia.android.Back;
import com.dorbevia.android.Pref;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One download: its address, file, settings and progress. The public fields that are neither
 * static nor transient are what DownloadList saves.
 */
public final class DownloadItem
{

	private static final AtomicInteger lastNotifId = new AtomicInteger( 4096 );

	/**
	 * 0 stopped, 1 running, 2 done, 3 queued, 4 error, 5 probe only.
	 */
	public volatile int state;

	public String url = "", currentUrl = "", fileName = "", serverName = "", path = "", treeUri = "";
	public String referrer = "", backupUrl = "", cookies = "", origin = "";
	public volatile String errorMessage = "";

	/**
	 * type is the file category 0..6; connections, retries (speed) and segments 0 mean the site or
	 * setting decides.
	 */
	public int type, connections, retries, segments, percent, chunks, kind;
	public int useReferer, noRange, warnedOnce, errorCount, backoffExp;
	public boolean webPrompted, webMode, paused;

	public volatile long totalSize, downloadedBytes, speed, elapsed;
	public long fileLength, fileSize, lastProgress, allocated, size, addedTime = System.currentTimeMillis( );

	// runtime only

	public transient volatile int phase = -1, countdown;
	public transient volatile boolean waitingNet;
	public transient volatile long remaining;
	public transient boolean probeOnly;
	public transient int notifId = lastNotifId.incrementAndGet( );
	public NotificationCompat.Builder notifBuilder;
	public DownloadThread worker;

	public final DownloadQueue queue = new DownloadQueue( this );

	/**
	 * A temporary item that is not in the list.
	 */
	public DownloadItem( )
	{}

	/**
	 * A new download, appended to the list.
	 */
	public DownloadItem( String url, String name )
	{
		set( url, name );
		DownloadList.add( this );
	}

	public DownloadItem set( String url, String name )
	{

		this.url = url;
		fileName = name;
		type = AppUtils.findExtension( name );

		if( referrer.length( ) == 0 )
		{
			referrer = Pref.catsFlag ? "true" : "false";
		}

		return this;

	}

	/**
	 * Runs the item when a slot is free, else queues it (state 3). Threads only work while the
	 * service runs, so without it the item is queued and the service started: its start runs the
	 * queued items.
	 */
	public void start( )
	{

		if( Back.serviceRunning == false )
		{
			state = 3;
			AppUtils.context.startService( new Intent( AppUtils.context, Back.class ) );
		}
		else if( DownloadList.claim( this ) && ( worker == null || worker.isAlive( ) == false ) )
		{
			// a thread still winding down from the last stop simply goes on
			new DownloadThread( this ).start( );
		}

	}

	public void toggle( )
	{

		if( state == 1 || state == 3 )
		{
			state = 0;
		}
		else if( state == 0 || state == 4 )
		{
			start( );
		}

	}

	/**
	 * Opens the editor on this item; false while it is busy.
	 */
	public boolean edit( )
	{

		if( state == 1 || state == 3 || phase != -1 )
		{
			return false;
		}

		AppUtils.startActivity( new Intent( AppUtils.context, AEditor.class ).putExtra( "pos", DownloadList.indexOf( this ) ) );

		return true;

	}

	/**
	 * Shows the file in a viewer; nothing happens when none exists.
	 */
	public void open( )
	{

		String mime = MimeTypeMap.getSingleton( ).getMimeTypeFromExtension(
				fileName.substring( fileName.lastIndexOf( "." ) + 1 ).toLowerCase( ) );

		Uri uri = treeUri.length( ) != 0 ? Uri.parse( treeUri ) : Uri.fromFile( new File( path ) );

		AppUtils.startActivity( new Intent( Intent.ACTION_VIEW ).setDataAndType( uri, mime == null ? "*/*" : mime )
				.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION ) );

	}

	public void openAfterDone( )
	{
		open( );
	}

	/**
	 * Starts the queued items that the free slots allow, the next in list order first.
	 */
	public void startNext( )
	{
		DownloadList.startQueued( );
	}

	/**
	 * Called when the item's thread ends: keeps the done size and drops the progress note of a
	 * stopped or queued item.
	 */
	public void finishItem( )
	{

		if( state == 2 )
		{
			fileSize = ( totalSize != 0 ? totalSize : queue.getDone( ) );
		}
		else if( state != 4 )
		{
			cancelNote( );
		}

	}

	void cancelNote( )
	{

		try
		{
			AppUtils.initNotifier( );
			AppUtils.notificationManager.cancel( notifId );
		}
		catch( Throwable e )
		{}

	}

}
