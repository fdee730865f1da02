package com.dorbevia.android.store;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.provider.DocumentFile;

import com.dorbevia.android.AppUtils;
import com.dorbevia.android.Back;
import com.dorbevia.android.Main;
import com.dorbevia.android.Pref;
import com.dorbevia.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The downloads in list order, loaded from the app's files on first use and saved there as
 * downloads.json. All views it returns are new lists.
 */
public final class DownloadList
{

	private static ArrayList<DownloadItem> items;

	private static ArrayList<DownloadItem> items( )
	{

		if( items == null )
		{

			items = new ArrayList<DownloadItem>( );

			JSONArray array = DownloadQueue.read( "downloads.json" );

			try
			{

				for( int i = 0; i < array.length( ); i++ )
				{

					JSONObject record = array.getJSONObject( i );
					DownloadItem item = DownloadQueue.unpack( record, new DownloadItem( ) );

					item.queue.parts.addAll( DownloadQueue.unpackAll( record.optJSONArray( "parts" ), DownloadPart.class ) );

					for( DownloadPart part : item.queue.parts )
					{
						part.state = ( part.state == 2 ? 2 : 0 );
					}

					// no thread outlives the app: what ran waits in the queue for the service
					item.state = ( item.state == 1 ? 3 : item.state );

					items.add( item );

				}

			}
			catch( Throwable e )
			{}

			try
			{
				if( countByState( 3 ) != 0 )
				{
					AppUtils.context.startService( new Intent( AppUtils.context, Back.class ) );
				}
			}
			catch( Throwable e )
			{}

		}

		return items;

	}

	static synchronized void add( DownloadItem item )
	{

		items( ).add( item );

		// the creator fills in the item's fields right after this
		new Handler( Looper.getMainLooper( ) ).postDelayed( new Runnable( )
		{
			public final void run( )
			{
				save( );
			}
		}, 500 );

	}

	/**
	 * Sets state 1 when the load count, and the site's own load count, leave a slot free, else 3.
	 */
	static synchronized boolean claim( DownloadItem item )
	{

		int running = 0, site = 0;
		String host = AppUtils.getDomain( item.url );
		Credential credential = CredentialStore.find( host );

		for( DownloadItem other : items( ) )
		{
			if( other != item && other.state == 1 )
			{
				running++;
				site += host.equalsIgnoreCase( AppUtils.getDomain( other.url ) ) ? 1 : 0;
			}
		}

		boolean free = running < Pref.getLoadCount( ) && ( credential == null || credential.loadCount == 0 || site < credential.loadCount );

		item.state = ( free ? 1 : 3 );

		return free;

	}

	public static synchronized void save( )
	{

		try
		{

			JSONArray array = new JSONArray( );

			for( DownloadItem item : items( ) )
			{
				synchronized( item.queue )
				{
					array.put( DownloadQueue.pack( item ).put( "parts", DownloadQueue.packAll( item.queue.parts ) ) );
				}
			}

			DownloadQueue.write( "downloads.json", array.toString( ) );

		}
		catch( Throwable e )
		{}

	}

	public static synchronized void addAll( ArrayList<DownloadItem> list )
	{
		items( ).addAll( list );
	}

	public static synchronized int count( )
	{
		return items( ).size( );
	}

	public static synchronized DownloadItem get( int index )
	{
		return items( ).get( index );
	}

	public static synchronized int indexOf( DownloadItem item )
	{
		return items( ).indexOf( item );
	}

	public static synchronized ArrayList<DownloadItem> getAll( )
	{
		return new ArrayList<DownloadItem>( items( ) );
	}

	public static ArrayList<DownloadItem> getActive( )
	{

		ArrayList<DownloadItem> list = new ArrayList<DownloadItem>( );

		for( DownloadItem item : getAll( ) )
		{
			if( item.state == 1 )
			{
				list.add( item );
			}
		}

		return list;

	}

	public static int countByState( int state )
	{
		return countStage( 7, state );
	}

	/**
	 * Counts the items of a type (7 = all) in a state.
	 */
	public static int countStage( int type, int state )
	{

		int count = 0;

		for( DownloadItem item : getAll( ) )
		{
			if( item.state == state && ( type == 7 || item.type == type ) )
			{
				count++;
			}
		}

		return count;

	}

	public static ArrayList<DownloadItem> getItems( int page, int type )
	{
		return getItems( page, type, null );
	}

	/**
	 * Page 0 holds states 0, 1 and 3 and page 1 states 4 and 2, unless the single list puts all on
	 * page 0. Then come the type (7 = all), the page's state filter of Main and the lower-case
	 * name query (null = none).
	 */
	public static ArrayList<DownloadItem> getItems( int page, int type, String query )
	{

		ArrayList<DownloadItem> list = new ArrayList<DownloadItem>( );
		int filter = ( Pref.singleList || page == 0 ) ? Main.filterOne : Main.filterTwo;

		for( DownloadItem item : getAll( ) )
		{

			int state = item.state;

			if( ( page == 0 ) == ( Pref.singleList || state == 0 || state == 1 || state == 3 ) && ( type == 7 || item.type == type )
					&& ( filter == 0 || ( filter == 1 && state == 0 ) || ( filter == 2 && ( state == 1 || state == 3 ) )
					|| ( filter == 3 && state == 4 ) || ( filter == 4 && state == 2 ) )
					&& ( query == null || item.fileName.toLowerCase( ).contains( query ) ) )
			{
				list.add( item );
			}

		}

		return list;

	}

	public static DownloadItem findByName( String name )
	{

		for( DownloadItem item : getAll( ) )
		{
			if( item.fileName.equalsIgnoreCase( name ) )
			{
				return item;
			}
		}

		return null;

	}

	public static DownloadItem findByUrl( String url )
	{

		for( DownloadItem item : getAll( ) )
		{
			if( item.url.equals( url ) )
			{
				return item;
			}
		}

		return null;

	}

	public static ArrayList<String> names( )
	{

		ArrayList<String> list = new ArrayList<String>( );

		for( DownloadItem item : getAll( ) )
		{
			list.add( item.fileName );
		}

		return list;

	}

	public static synchronized void moveUp( int page, int type, ArrayList<DownloadItem> selection, boolean toEdge )
	{
		shift( getItems( page, type ), items( ), selection, -1 );
		save( );
	}

	public static synchronized void moveDown( int page, int type, ArrayList<DownloadItem> selection, boolean toEdge )
	{
		shift( getItems( page, type ), items( ), selection, 1 );
		save( );
	}

	/**
	 * Moves each selected entry of the view one step (-1 up, 1 down) past an unselected
	 * neighbour, in the view and in the list behind it.
	 */
	static <T> void shift( ArrayList<T> view, ArrayList<T> list, ArrayList<T> selection, int step )
	{

		for( int i = ( step < 0 ? 1 : view.size( ) - 2 ); i >= 0 && i < view.size( ) && i + step >= 0 && i + step < view.size( ); i -= step )
		{
			if( selection.contains( view.get( i ) ) && selection.contains( view.get( i + step ) ) == false )
			{
				Collections.swap( list, list.indexOf( view.get( i ) ), list.indexOf( view.get( i + step ) ) );
				Collections.swap( view, i, i + step );
			}
		}

	}

	/**
	 * Stops the running ones (phase 14 keeps their thread from saving) and drops them; the files
	 * stay.
	 */
	public static synchronized void removeItems( ArrayList<DownloadItem> list )
	{

		for( DownloadItem item : new ArrayList<DownloadItem>( list ) )
		{

			if( item.state == 1 || item.state == 3 )
			{
				item.phase = 14;
				item.state = 0;
			}

			item.cancelNote( );
			items( ).remove( item );

		}

		save( );

	}

	public static synchronized void removeWithFiles( ArrayList<DownloadItem> list )
	{

		removeItems( list );

		for( DownloadItem item : list )
		{
			deleteFile( item );
		}

	}

	private static void deleteFile( DownloadItem item )
	{

		try
		{

			if( item.treeUri.length( ) != 0 )
			{
				DocumentFile.fromSingleUri( AppUtils.context, Uri.parse( item.treeUri ) ).delete( );
			}
			else if( new File( item.path ).delete( ) && item.state == 2 )
			{
				AppUtils.scanFile( item, false );
			}

		}
		catch( Throwable e )
		{}

	}

	/**
	 * Removes the entries of the page and type in a state (-1 = all of them).
	 */
	public static synchronized void clear( int page, int type, int state )
	{

		ArrayList<DownloadItem> list = new ArrayList<DownloadItem>( );

		for( DownloadItem item : getItems( page, type ) )
		{
			if( state == -1 || item.state == state )
			{
				list.add( item );
			}
		}

		removeItems( list );

	}

	/**
	 * Downloads the items again from the first byte, once their threads have ended.
	 */
	public static void restart( ArrayList<DownloadItem> list )
	{

		final ArrayList<DownloadItem> restarted = new ArrayList<DownloadItem>( list );

		new Thread( )
		{
			public final void run( )
			{

				for( DownloadItem item : restarted )
				{

					if( item.phase != -1 )
					{
						continue;
					}

					item.state = 0;

					try
					{
						item.worker.join( );
					}
					catch( Throwable e )
					{}

					deleteFile( item );

					item.totalSize = item.downloadedBytes = item.fileLength = item.elapsed = item.remaining = item.speed = 0;
					item.warnedOnce = item.noRange = 0;
					item.errorMessage = "";
					item.queue.clearParts( );

					item.start( );

				}

				save( );

			}
		}.start( );

	}

	public static synchronized void stopAll( int type )
	{

		for( DownloadItem item : items( ) )
		{
			if( ( type == 7 || item.type == type ) && ( item.state == 1 || item.state == 3 ) )
			{
				item.state = 0;
			}
		}

		save( );

	}

	public static void resumeAll( )
	{
		applyState( 7 );
	}

	/**
	 * Starts the stopped and failed items of a type (7 = all) in list order.
	 */
	public static void applyState( int type )
	{

		for( DownloadItem item : getAll( ) )
		{
			if( ( type == 7 || item.type == type ) && ( item.state == 0 || item.state == 4 ) )
			{
				item.start( );
			}
		}

	}

	/**
	 * Queues the running items past a lowered load count and runs queued ones into a raised one.
	 */
	public static synchronized void applyLoadCount( )
	{

		int running = 0;

		for( DownloadItem item : items( ) )
		{
			if( item.state == 1 && ++running > Pref.getLoadCount( ) )
			{
				item.state = 3;
			}
		}

		startQueued( );

	}

	/**
	 * The running threads call this every second; the lists and notes refresh on their own ticks,
	 * and queued items wait for startQueued.
	 */
	public static void refresh( )
	{
	}

	/**
	 * Queued items start into free slots: at the service's start, when the load count is raised,
	 * and after a finished download while Pref.downNext is on.
	 */
	public static void startQueued( )
	{

		if( Back.serviceRunning )
		{
			for( DownloadItem item : getAll( ) )
			{
				if( item.state == 3 )
				{
					item.start( );
				}
			}
		}

	}

	/**
	 * Drops the items' notes while they are not to be shown: notes off, or the list in front.
	 */
	public static void updateNotification( )
	{

		if( Pref.noteFlag == false || ( Main.resumed && Main.drawerClosed ) )
		{
			for( DownloadItem item : getAll( ) )
			{
				item.cancelNote( );
			}
		}

	}

	/**
	 * The items that the folder refused (s3431) go to the default folder, which the caller sets.
	 */
	public static synchronized void resetDownloadDir( )
	{

		for( DownloadItem item : items( ) )
		{
			if( item.state != 2 && item.errorMessage.equals( AppUtils.getString( R.string.s3431 ) ) )
			{
				item.path = "";
			}
		}

		save( );

	}

	/**
	 * At service stop: the notes of the stopped items go.
	 */
	public static void release( )
	{

		for( DownloadItem item : getAll( ) )
		{
			if( item.state != 2 && item.state != 4 )
			{
				item.cancelNote( );
			}
		}

	}

}
