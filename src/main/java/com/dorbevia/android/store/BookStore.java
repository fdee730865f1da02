package com.dorbevia.android.store;

import java.util.ArrayList;

/**
 * The three lists of books, newest first: 0 bookmarks, 1 history, 2 recent folders.
 */
public final class BookStore
{

	private static ArrayList<ArrayList<Book>> lists;

	/**
	 * The live list of that kind.
	 */
	public static synchronized ArrayList<Book> getList( int kind )
	{

		if( lists == null )
		{
			lists = BookPersister.load( );
		}

		return lists.get( kind );

	}

	public static Book find( int kind, String url )
	{

		for( Book book : getList( kind ) )
		{
			if( book.url.equals( url ) )
			{
				return book;
			}
		}

		return null;

	}

	public static void remove( Book book )
	{

		for( int kind = 0; kind < 3; kind++ )
		{
			getList( kind ).remove( book );
		}

	}

	public static void removeAll( ArrayList<Book> books )
	{

		for( int kind = 0; kind < 3; kind++ )
		{
			getList( kind ).removeAll( books );
		}

		BookPersister.save( );

	}

	public static void clearList( int kind )
	{
		getList( kind ).clear( );
		BookPersister.save( );
	}

	public static void moveUp( int kind, ArrayList<Book> selection, boolean toEdge )
	{
		DownloadList.shift( new ArrayList<Book>( getList( kind ) ), getList( kind ), selection, -1 );
		BookPersister.save( );
	}

	public static void moveDown( int kind, ArrayList<Book> selection, boolean toEdge )
	{
		DownloadList.shift( new ArrayList<Book>( getList( kind ) ), getList( kind ), selection, 1 );
		BookPersister.save( );
	}

	/**
	 * "title address" of each bookmark and history entry, once each, for the address field.
	 */
	public static ArrayList<String> getSuggestions( )
	{

		ArrayList<String> list = new ArrayList<String>( );

		for( int kind = 0; kind < 2; kind++ )
		{
			for( Book book : getList( kind ) )
			{
				if( list.contains( suggestion( book ) ) == false )
				{
					list.add( suggestion( book ) );
				}
			}
		}

		return list;

	}

	public static Book findBySuggestion( String suggestion )
	{

		for( int kind = 0; kind < 2; kind++ )
		{
			for( Book book : getList( kind ) )
			{
				if( suggestion.equals( suggestion( book ) ) )
				{
					return book;
				}
			}
		}

		return null;

	}

	/**
	 * The address without scheme and "www.", so that the field offers a book as its host is typed.
	 */
	private static String suggestion( Book book )
	{
		return book.title + " " + book.url.replaceFirst( "^[a-zA-Z]+://(www\\.)?", "" );
	}

}
