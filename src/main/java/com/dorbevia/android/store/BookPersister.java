package com.dorbevia.android.store;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Keeps BookStore's lists in books.json: one array of url/title records per list.
 */
public final class BookPersister
{

	public static void init( )
	{
		BookStore.getList( 0 );
	}

	static ArrayList<ArrayList<Book>> load( )
	{

		JSONArray array = DownloadQueue.read( "books.json" );
		ArrayList<ArrayList<Book>> lists = new ArrayList<ArrayList<Book>>( );

		for( int kind = 0; kind < 3; kind++ )
		{
			lists.add( DownloadQueue.unpackAll( array.optJSONArray( kind ), Book.class ) );
		}

		return lists;

	}

	public static void save( )
	{

		try
		{

			JSONArray array = new JSONArray( );

			for( int kind = 0; kind < 3; kind++ )
			{
				array.put( DownloadQueue.packAll( BookStore.getList( kind ) ) );
			}

			DownloadQueue.write( "books.json", array.toString( ) );

		}
		catch( Throwable e )
		{}

	}

	/**
	 * The book is already out of its list: the lists are written without it.
	 */
	public static void delete( Book book )
	{
		save( );
	}

}
