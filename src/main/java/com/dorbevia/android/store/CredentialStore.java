package com.dorbevia.android.store;

import com.dorbevia.android.AppUtils;
import com.dorbevia.android.Pref;

import java.util.ArrayList;

/**
 * The per-site records, and the settings of a download: its own, else its site's, else the app's.
 */
public final class CredentialStore
{

	private static ArrayList<Credential> sites;

	private static ArrayList<Credential> sites( )
	{

		if( sites == null )
		{
			sites = DownloadQueue.unpackAll( DownloadQueue.read( "sites.json" ), Credential.class );
		}

		return sites;

	}

	/**
	 * The record of a host, ignoring case; null if none.
	 */
	public static synchronized Credential find( String host )
	{

		for( Credential credential : sites( ) )
		{
			if( credential.host.equalsIgnoreCase( host ) )
			{
				return credential;
			}
		}

		return null;

	}

	public static synchronized void save( Credential credential )
	{

		if( sites( ).contains( credential ) == false )
		{
			sites( ).add( credential );
		}

	}

	/**
	 * Keeps the login of a host, in its record or a new one.
	 */
	public static void save( String host, String login, String password )
	{

		synchronized( CredentialStore.class )
		{

			Credential credential = find( host );

			if( credential == null )
			{
				credential = new Credential( );
				credential.host = host;
				sites( ).add( credential );
			}

			credential.login = login;
			credential.password = password;

		}

		SiteWriter.flush( );

	}

	public static synchronized void remove( Credential credential )
	{
		sites( ).remove( credential );
	}

	public static synchronized ArrayList<Credential> list( int kind )
	{
		return new ArrayList<Credential>( sites( ) );
	}

	public static String getUserAgent( DownloadItem item )
	{

		Credential credential = find( AppUtils.getDomain( item.url ) );

		return item.origin.length( ) != 0 ? item.origin
				: ( credential != null && credential.userAgent.length( ) != 0 ) ? credential.userAgent : AppUtils.getUserAgent( );

	}

	/**
	 * Parts per download, at least 1.
	 */
	public static int getThreadCount( DownloadItem item )
	{

		Credential credential = find( AppUtils.getDomain( item.url ) );

		int count = item.connections != 0 ? item.connections
				: ( credential != null && credential.threadCount != 0 ) ? credential.threadCount : Pref.getThreadCount( );

		return Math.max( 1, count );

	}

	/**
	 * The speed setting 16..961 (961 = no limit).
	 */
	public static int getSpeed( DownloadItem item )
	{

		Credential credential = find( AppUtils.getDomain( item.url ) );

		return item.retries != 0 ? item.retries : ( credential != null && credential.speed != 0 ) ? credential.speed : Pref.getSpeed( );

	}

	/**
	 * The folder of the item's file, without a trailing "/": that of its path, else its site's, the
	 * remembered or the download folder, with the category folder when the item asks for it.
	 */
	public static String folderFor( DownloadItem item )
	{

		if( item.path.length( ) != 0 )
		{
			return item.path.substring( 0, Math.max( 0, item.path.lastIndexOf( "/" ) ) );
		}

		Credential credential = find( AppUtils.getDomain( item.url ) );
		String folder = ( credential != null && credential.path.length( ) != 0 ) ? credential.path : Pref.rememberPath ? Pref.rememberedPath : Pref.downloadDir;

		return AppUtils.joinCategory( item.referrer.equals( "true" ), folder, item.type, "/" );

	}

}
