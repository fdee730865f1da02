package com.dorbevia.android.store;

import android.os.Handler;
import android.os.Looper;

import com.dorbevia.android.AppUtils;
import com.dorbevia.android.Main;
import com.dorbevia.android.Pref;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * An instance keeps the parts of one item (its queue field); the static side runs the service's
 * queue and keeps the app's records as JSON files in its private files folder.
 */
public final class DownloadQueue
{

	private final DownloadItem item;

	final ArrayList<DownloadPart> parts = new ArrayList<DownloadPart>( );

	DownloadQueue( DownloadItem item )
	{
		this.item = item;
	}

	/**
	 * Bytes done over all parts. A finished part counts up to its limit.
	 */
	public synchronized long getDone( )
	{

		long done = 0;

		for( DownloadPart part : parts )
		{
			done += ( part.state == 2 && part.limit != -1 ? part.limit + 1 : part.position ) - part.startOffset;
		}

		return done;

	}

	public synchronized int activeCount( )
	{
		return parts.size( );
	}

	/**
	 * The previous part now ends where the new one starts.
	 */
	public synchronized void addPart( DownloadPart part )
	{

		if( parts.size( ) != 0 )
		{
			parts.get( parts.size( ) - 1 ).limit = part.startOffset - 1;
		}

		parts.add( part );

	}

	/**
	 * The previous part takes over the range of the removed one; if it had finished, it goes on.
	 */
	public synchronized void removePart( DownloadPart part )
	{

		int index = parts.indexOf( part );

		if( index > 0 )
		{
			DownloadPart previous = parts.get( index - 1 );
			previous.limit = ( part.limit != -1 ? part.limit : item.totalSize - 1 );
			previous.state = ( previous.state == 2 ? 0 : previous.state );
		}

		parts.remove( part );

	}

	public synchronized void clearParts( )
	{
		parts.clear( );
	}

	/**
	 * Starts a segment downloader on this writer for each part that is neither running nor done;
	 * returns the number of parts in hand (0 = none). Each goes on as a new copy, so a thread of
	 * an earlier run that still holds the old one ends.
	 */
	public synchronized int acquire( DownloadThread writer )
	{

		int count = 0;

		for( int i = 0; i < parts.size( ); i++ )
		{

			DownloadPart part = parts.get( i );

			if( part.state != 1 && part.state != 2 )
			{

				DownloadPart copy = new DownloadPart( );

				copy.state = 1;
				copy.mode = part.mode;
				copy.startOffset = part.startOffset;
				copy.position = part.position;
				copy.limit = part.limit;

				try
				{
					new SegmentDownloader( item, writer, copy ).start( );
				}
				catch( Throwable e )
				{
					continue;
				}

				parts.set( i, copy );

			}

			count++;

		}

		return count;

	}

	/**
	 * Checked every second: a running item's parts that stopped short go on with its current
	 * thread (not one of a run already stopped), and the item is done once all its parts are.
	 */
	public synchronized void release( DownloadThread writer )
	{

		if( item.state == 1 && item.worker == writer )
		{
			acquire( writer );
		}

		int done = 0;

		for( DownloadPart part : parts )
		{
			done += ( part.state == 2 ? 1 : 0 );
		}

		if( item.state == 1 && done != 0 && done == parts.size( ) )
		{
			item.state = 2;
		}

	}

	public synchronized void stopAll( )
	{

		for( DownloadPart part : parts )
		{
			if( part.state != 2 )
			{
				part.state = 0;
			}
		}

	}

	/**
	 * Algorithm 1: the rest of the file after the first part's position is split among the
	 * threads, each part at least the minimum size.
	 */
	public synchronized void startParts( DownloadThread writer )
	{

		int threads = CredentialStore.getThreadCount( item );

		if( parts.size( ) != 1 || threads < 2 )
		{
			return;
		}

		long from = parts.get( 0 ).position;
		long size = Math.max( ( item.totalSize - from + threads - 1 ) / threads, Pref.getMinSize( ) * 1024L );

		for( long start = from + size; start < item.totalSize; start += size )
		{

			DownloadPart part = new DownloadPart( );

			part.state = 1;
			part.mode = parts.size( );
			part.startOffset = start;
			part.position = start;
			part.limit = -1;

			addPart( part );

			new SegmentDownloader( item, writer, part ).start( );

		}

	}

	/**
	 * A part's thread ended. An error of a listed part or of the probe (mode 0, not listed) fails
	 * the item; a removed part does not.
	 */
	public synchronized void finishPart( DownloadThread writer, DownloadPart part )
	{

		if( part.state == 4 && ( part.mode == 0 || parts.contains( part ) ) && ( item.state == 1 || item.state == 5 ) )
		{
			item.state = 4;
		}

		release( writer );

	}

	/**
	 * Draws each part's done span over the row's bar.
	 */
	public synchronized void drawParts( Main.DownloadViewHolder holder )
	{

		long width = Main.DownloadViewHolder.rowWidth;

		for( DownloadPart part : parts )
		{
			Main.drawProgress( holder.progressBar, holder.progressCanvas, width * part.startOffset / item.totalSize,
					width * part.position / item.totalSize, Main.DownloadViewHolder.paintRunning );
		}

	}

	// service side

	/**
	 * At service start: loads the list; the queued items, which include those that ran before,
	 * start once the service runs.
	 */
	public static void start( )
	{

		DownloadList.count( );

		new Handler( Looper.getMainLooper( ) ).post( new Runnable( )
		{
			public final void run( )
			{
				DownloadList.startQueued( );
			}
		} );

	}

	public static void stop( )
	{
		DownloadList.save( );
	}

	/**
	 * The file always holds the whole list, so the given items are written with the rest.
	 */
	public static void save( ArrayList<DownloadItem> list )
	{
		DownloadList.save( );
	}

	/**
	 * Queues a batch that was just added.
	 */
	public static void enqueue( ArrayList<DownloadItem> list )
	{

		for( DownloadItem item : list )
		{
			item.state = 3;
		}

		DownloadList.save( );

	}

	// records: the public fields of plain types that are neither static nor transient

	static JSONObject pack( Object record ) throws Exception
	{

		JSONObject json = new JSONObject( );

		for( Field field : record.getClass( ).getFields( ) )
		{

			int modifiers = field.getModifiers( );

			if( ( field.getType( ).isPrimitive( ) || field.getType( ) == String.class )
					&& Modifier.isStatic( modifiers ) == false && Modifier.isTransient( modifiers ) == false )
			{
				json.put( field.getName( ), field.get( record ) );
			}

		}

		return json;

	}

	static <T> T unpack( JSONObject json, T record )
	{

		for( Field field : record.getClass( ).getFields( ) )
		{
			try
			{
				if( json.has( field.getName( ) ) )
				{
					field.set( record, json.get( field.getName( ) ) );
				}
			}
			catch( Throwable e )
			{}
		}

		return record;

	}

	static JSONArray packAll( Iterable<?> records ) throws Exception
	{

		JSONArray array = new JSONArray( );

		for( Object record : records )
		{
			array.put( pack( record ) );
		}

		return array;

	}

	static <T> ArrayList<T> unpackAll( JSONArray array, Class<T> type )
	{

		ArrayList<T> list = new ArrayList<T>( );

		for( int i = 0; array != null && i < array.length( ); i++ )
		{
			try
			{
				list.add( unpack( array.getJSONObject( i ), type.newInstance( ) ) );
			}
			catch( Throwable e )
			{}
		}

		return list;

	}

	/**
	 * Writes a whole file at once.
	 */
	static synchronized void write( String name, String text )
	{

		try
		{

			FileOutputStream out = new FileOutputStream( new File( AppUtils.context.getFilesDir( ), name ) );

			out.write( text.getBytes( "UTF-8" ) );
			out.close( );

		}
		catch( Throwable e )
		{}

	}

	/**
	 * The array in a file; an empty one when there is none.
	 */
	static synchronized JSONArray read( String name )
	{

		try
		{

			RandomAccessFile in = new RandomAccessFile( new File( AppUtils.context.getFilesDir( ), name ), "r" );
			byte[] data = new byte[(int)in.length( )];

			in.readFully( data );
			in.close( );

			return new JSONArray( new String( data, "UTF-8" ) );

		}
		catch( Throwable e )
		{
			return new JSONArray( );
		}

	}

}
