package com.dorbevia.android.store;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * A bookmark, history entry or recent folder (kept by BookStore), or an open browser tab (never
 * kept).
 */
public final class Book
{

	public String url = "", title = "";

	public Bitmap icon;
	public transient boolean iconFailed;
	public WebView webView;

	public Book( )
	{}

	/**
	 * A new first entry of list kind (0 bookmarks, 1 history, 2 recent folders), saved at once.
	 */
	public Book( int kind, String url, String title )
	{
		init( url, title );
		BookStore.getList( kind ).add( 0, this );
		BookPersister.save( );
	}

	public Book init( String url, String title )
	{
		this.url = url;
		this.title = title;
		return this;
	}

}
