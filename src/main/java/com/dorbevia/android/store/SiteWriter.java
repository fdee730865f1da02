package com.dorbevia.android.store;


/**
 * Keeps CredentialStore's records in sites.json.
 */
public final class SiteWriter
{

	public static void init( )
	{
		CredentialStore.list( 0 );
	}

	public static void write( Credential credential )
	{
		flush( );
	}

	public static void delete( Credential credential )
	{
		flush( );
	}

	/**
	 * Writes all records, with the changes made to them in place.
	 */
	public static void flush( )
	{

		try
		{
			DownloadQueue.write( "sites.json", DownloadQueue.packAll( CredentialStore.list( 0 ) ).toString( ) );
		}
		catch( Throwable e )
		{}

	}

}
