/*
 * Runs one DownloadItem from start to finish on its own thread. It takes wifi and wake locks, then
 * opens the target either as a document under a tree URI (channel over pfd) or as a local file
 * (raf). If the total size is unknown, it starts a probe segment first, then may preallocate, and
 * then starts or reacquires SegmentDownloader threads, which write through writeChunk. A
 * one-second loop computes speed and remaining time, refreshes the notification, waits for the
 * network and counts down auto-retries until the item leaves state 1. Finally it finishes the
 * item, reports the result, saves the list, removes empty files and releases the locks.
 */
package com.dorbevia.android.store;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;

import com.dorbevia.android.AEditor;
import com.dorbevia.android.ANote;
import com.dorbevia.android.AppUtils;
import com.dorbevia.android.Back;
import com.dorbevia.android.Main;
import com.dorbevia.android.Pref;
import com.dorbevia.android.R;
import com.dorbevia.android.rec.OpenReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public final class DownloadThread extends Thread
{

	private DownloadItem item;

	/**
	 * Reused for every notification so each update does not allocate a new buffer.
	 */
	private StringBuilder notifText = new StringBuilder( );

	/**
	 * Only slowAlarm is used in this file, for files of 2 GiB or more.
	 */
	public ANote.NoteRequest slowAlarm = new ANote.NoteRequest( 1 );
	public ANote.NoteRequest mediumAlarm = new ANote.NoteRequest( 2 );
	public ANote.NoteRequest fastAlarm = new ANote.NoteRequest( 5 );

	/**
	 * At most one of raf and channel is set after opening, because the local branch runs only when
	 * the tree-URI branch failed or was skipped; writers use whichever one is non-null.
	 */
	public RandomAccessFile raf;
	public FileChannel channel;
	public ParcelFileDescriptor pfd;
	private DocumentFile docFile;
	private File dir, partFile;
	/**
	 * Cached builder that downloading and countdown updates reuse, so the running notification is
	 * modified in place rather than rebuilt every tick.
	 */
	private NotificationCompat.Builder notifBuilder;
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;

	/**
	 * Static and shared by all download threads: the offline warning is shown at most once per
	 * process, then this is cleared.
	 */
	private static boolean warned = true;

	/**
	 * Set only in probe-only mode, so cancel has no effect on a normal download.
	 */
	private DownloadPart probePart;

	/**
	 * Links the item back to this worker through item.worker before the thread starts.
	 */
	public DownloadThread( DownloadItem item )
	{
		super( );
		this.item = item;
		item.worker = this;
	}

	/**
	 * Stops the editor's probe at its next check.
	 */
	public final void cancel( )
	{

		// Zeroing the state is the signal the probe segment checks; if no probe part exists,
		// nothing happens.
		if( probePart != null )
		{
			probePart.state = 0;
		}

	}

	/**
	 * Returns null if the notifier setup or any builder call throws, so every caller checks for
	 * null before using the result.
	 */
	private static NotificationCompat.Builder createBuilder( int iconId )
	{

		NotificationCompat.Builder builder = null;

		try
		{

			AppUtils.initNotifier( );

			builder = new NotificationCompat.Builder( AppUtils.context )
					.setColor( 0xFF66AA11 )
					.setShowWhen( false )
					.setSmallIcon( iconId )
					.setContentIntent( AppUtils.contentIntent )
					.setOnlyAlertOnce( true );

		}
		catch( Throwable e )
		{}

		return builder;

	}

	private void updateNotification( )
	{

		// Nothing is posted when notes are off, or when both bar and tray display are enabled.
		if( Pref.noteFlag == false || ( Pref.showInBar && Pref.showInTray ) )
		{
			return;
		}

		int normalIcon = ( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) ? R.drawable.stat_start_white : R.drawable.stat_start );

		// The first call creates the shared builder and stores it in both fields.
		if( item.notifBuilder == null )
		{
			item.notifBuilder = notifBuilder = createBuilder( normalIcon );
		}

		// While the main screen is resumed with its drawer closed, the builder is dropped and
		// nothing is posted on this call.
		boolean mainActive = ( Main.resumed && Main.drawerClosed );

		if( mainActive )
		{
			item.notifBuilder = null;
		}

		if( item.notifBuilder != null )
		{

			notifText.setLength( 0 );

			if( item.state == 4 ) // error message
			{

				int icon = ( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) ? R.drawable.stat_error_white : R.drawable.stat_error );

				// A fresh builder is created on each error update, so it carries no ongoing flag
				// or progress bar from the running notification and can be dismissed.
				item.notifBuilder = createBuilder( icon );

				if( item.notifBuilder != null )
				{
					item.notifBuilder.setColor( 0xFFE53935 ); // icon color
					item.notifBuilder.setShowWhen( true ); // time
					item.notifBuilder.setWhen( System.currentTimeMillis( ) ); // time
					item.notifBuilder.setDefaults( Notification.DEFAULT_LIGHTS ); // lights
				}

				notifText.append( item.errorMessage );

			}
			else if( item.state == 2 ) // report done
			{

				int icon = ( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) ? R.drawable.stat_full_white : R.drawable.stat_full );

				item.notifBuilder = createBuilder( icon );

				if( item.notifBuilder != null )
				{
					item.notifBuilder.setShowWhen( true ); // time
					item.notifBuilder.setWhen( System.currentTimeMillis( ) ); // time

					Intent intent = new Intent( AppUtils.context, OpenReceiver.class ).putExtra( "Path",
							item.fileName );
					// Using the name's hash as the request code gives each file its own
					// PendingIntent; FLAG_UPDATE_CURRENT refreshes the Path extra when the same
					// code is reused.
					int requestCode = item.fileName.hashCode( );

					item.notifBuilder.setContentIntent( PendingIntent.getBroadcast( AppUtils.context,
							requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT ) );

					try
					{

						item.notifBuilder.setDefaults( Notification.DEFAULT_LIGHTS ); // lights
						item.notifBuilder.setAutoCancel( true );

					}
					catch( Throwable e )
					{}

				}

				// size
				if( Pref.showDone || Pref.showTotal )
				{
					notifText.append( "  |  " );
					// Falls back to the bytes counted by the queue when the total size was never
					// learned.
					notifText.append( AppUtils.formatSize( item.totalSize != 0 ? item.totalSize : item.queue.getDone( ) ) );
				}

				// speed
				if( Pref.showSpeed )
				{
					notifText.append( "  |  " );
					notifText.append( AppUtils.formatSpeed( item.speed ) );
				}

				// elapsed
				if( Pref.showElapsed || Pref.showEta )
				{
					notifText.append( "  |  " );
					notifText.append( AppUtils.formatTime( item.elapsed ) );
				}

				// remove leading "  |  "
				notifText.delete( 0, 5 );

			}
			else if( item.phase == 10 ) // racing
			{

				int icon = ( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) ? R.drawable.stat_start_white : R.drawable.stat_start );

				item.notifBuilder = createBuilder( icon );

				if( item.notifBuilder != null )
				{
					item.notifBuilder.setOngoing( true );
					item.notifBuilder.setProgress( 0, 0, true );
				}

				notifText.append( AppUtils.getString( item.waitingNet ? R.string.s2511 : R.string.s2496 ) );

			}
			else if( item.phase == 11 ) // prealloc
			{

				int icon = ( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) ? R.drawable.stat_card_white : R.drawable.stat_card );

				item.notifBuilder = createBuilder( icon );

				if( item.notifBuilder != null )
				{
					item.notifBuilder.setOngoing( true );
					item.notifBuilder.setProgress( 0, 0, true );
				}

				notifText.append( AppUtils.getString( R.string.down8 ) );

			}
			else if( item.phase == 18 ) // countdown
			{

				// Countdown ticks reuse the cached builder so the seconds update in place.
				if( notifBuilder == null )
				{
					notifBuilder = createBuilder( normalIcon );
				}

				item.notifBuilder = notifBuilder;

				if( item.notifBuilder != null )
				{
					item.notifBuilder.setOngoing( true );
					item.notifBuilder.setProgress( 0, 0, true );
				}

				notifText.append( AppUtils.getString( R.string.s3433 ) );
				notifText.append( " " );
				notifText.append( item.countdown );
				notifText.append( " " );
				notifText.append( AppUtils.getString( R.string.setb4 ) );

			}
			else if( item.state == 1 ) // downloading
			{

				if( notifBuilder == null )
				{
					notifBuilder = createBuilder( normalIcon );
				}

				item.notifBuilder = notifBuilder;

				if( item.waitingNet ) // waiting for network
				{

					if( item.notifBuilder != null )
					{
						item.notifBuilder.setOngoing( true );
						item.notifBuilder.setProgress( 0, 0, true );
					}

					notifText.append( AppUtils.getString( R.string.s2511 ) );

				}
				else
				{

					if( item.notifBuilder != null )
					{

						item.notifBuilder.setOngoing( true );

						// progress bar
						if( item.totalSize == 0 )
						{
							item.notifBuilder.setProgress( 0, 0, true );
						}
						else
						{
							try
							{
								item.notifBuilder.setProgress( (int) ( item.totalSize / 1024 ),
										(int) ( item.downloadedBytes / 1024 ), false );
							}
							catch( Throwable e )
							{}
						}

					}

					// percent
					if( Pref.showPercent && item.totalSize != 0 )
					{
						try
						{
							notifText.append( "  |  " );
							notifText.append( AppUtils.getPercent( item ) );
							notifText.append( "%" );
						}
						catch( Throwable e )
						{}
					}

					// size downloaded
					if( Pref.showDone )
					{
						notifText.append( "  |  " );
						notifText.append( AppUtils.formatSize( item.queue.getDone( ) ) );
					}

					// total size
					if( Pref.showTotal && item.totalSize != 0 )
					{
						// When the done size is already shown, the total is joined with "/" to
						// read as done/total instead of starting a new field.
						notifText.append( Pref.showDone ? "/" : "  |  " );
						notifText.append( AppUtils.formatSize( item.totalSize ) );
					}

					// speed
					if( Pref.showSpeed )
					{
						notifText.append( "  |  " );
						notifText.append( AppUtils.formatSpeed( item.speed ) );
					}

					// elapsed
					if( Pref.showElapsed )
					{
						notifText.append( "  |  " );
						notifText.append( AppUtils.formatTime( item.elapsed ) );
					}

					// remaining time
					if( Pref.showEta && item.totalSize != 0 )
					{
						// Pairs elapsed and remaining time as elapsed/remaining in the same way.
						notifText.append( Pref.showElapsed ? "/" : "  |  " );
						notifText.append( AppUtils.formatTime( item.remaining ) );
					}

					// remove leading "  |  "
					notifText.delete( 0, 5 );

				}

			}

			// Posting happens only while the background service runs; any failure is swallowed so
			// the download continues.
			if( Back.serviceRunning && item.notifBuilder != null )
			{
				try
				{

					AppUtils.initNotifier( );

					// Before Android N the file name is the title; from N on it moves to the
					// subtext and the status line becomes the title.
					if( Build.VERSION.SDK_INT < Build.VERSION_CODES.N )
					{
						item.notifBuilder.setContentTitle( item.fileName ).setContentText( notifText );
					}
					else
					{
						item.notifBuilder.setSubText( item.fileName ).setContentTitle( notifText );
					}

					AppUtils.notificationManager.notify( item.notifId, item.notifBuilder.build( ) );

				}
				catch( Throwable e )
				{}
			}

		}

	}

	/**
	 * Each lock is released only while it is held, because releasing an unheld lock throws.
	 */
	private void releaseLocks( )
	{

		if( wifiLock != null )
		{
			try
			{
				if( wifiLock.isHeld( ) )
				{
					wifiLock.release( );
				}
			}
			catch( Throwable ignore )
			{}
		}

		if( wakeLock != null )
		{
			try
			{
				if( wakeLock.isHeld( ) )
				{
					wakeLock.release( );
				}
			}
			catch( Throwable ignore )
			{}
		}

	}

	/**
	 * Each handle is closed on its own so one failure does not skip the others. Nulling the fields
	 * makes later writeChunk calls return false and lets this method be called again.
	 */
	private void closeFiles( )
	{

		if( raf != null )
		{
			try
			{
				raf.close( );
			}
			catch( Throwable e )
			{}
		}

		if( channel != null )
		{
			try
			{
				channel.close( );
			}
			catch( Throwable e )
			{}
		}

		if( pfd != null )
		{
			try
			{
				pfd.close( );
			}
			catch( Throwable e )
			{}
		}

		raf = null;
		channel = null;
		pfd = null;

	}

	// writes data at the part's position and advances it

	public final boolean writeChunk( DownloadPart part, byte[] data, int length )
	{

		try
		{

			if( raf != null )
			{
				// Several segment threads share one file pointer, so seek and write must happen
				// together under the lock, or one thread's data could land at another's offset.
				synchronized( raf )
				{
					raf.seek( part.position );
					raf.write( data, 0, length );
				}
			}
			else if( channel != null )
			{
				synchronized( channel )
				{
					channel.position( part.position );
					channel.write( ByteBuffer.wrap( data, 0, length ) );
				}
			}
			else
			{
				return false;
			}

		}
		catch( Throwable e )
		{
			return false;
		}

		// The position advances only after a successful write; a failed write returns false and
		// leaves the part unchanged.
		part.position += length;

		// A limit of -1 means the part is open-ended. Otherwise limit is the last byte index: with
		// position 250, limit 255 and length 10, position becomes 260, and since 259 >= 255 the
		// position is clamped to 255 and the part is marked state 2.
		if( part.limit != -1 && part.position - 1 >= part.limit )
		{
			part.position = part.limit;
			part.state = 2;
			item.errorMessage = AppUtils.getString( R.string.down6 );
		}

		return true;

	}

	@Override
	public final void run( )
	{

		// acquire wifi & cpu locks

		try
		{
			// The locks are tagged with the notification id; if acquiring one fails, its field
			// stays null and the download goes ahead without it.
			wifiLock = ( (WifiManager)AppUtils.context.getSystemService( Context.WIFI_SERVICE ) ).createWifiLock(
					WifiManager.WIFI_MODE_FULL_HIGH_PERF, Integer.toString( item.notifId ) );
			wifiLock.acquire( );
		}
		catch( Throwable e )
		{
			wifiLock = null;
		}

		try
		{
			wakeLock = ( (PowerManager)AppUtils.context.getSystemService( Context.POWER_SERVICE ) ).newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, Integer.toString( item.notifId ) );
			wakeLock.acquire( );
		}
		catch( Throwable e )
		{
			wakeLock = null;
		}

		// nothing to download without url and file name

		if( item.url == null || item.fileName == null || item.url.length( ) == 0 || item.fileName.length( ) == 0 )
		{

			item.state = 0;

			releaseLocks( );

			return;

		}

		// Clears per-run error and pause fields so a restarted item begins clean.
		item.errorMessage = "";
		item.errorCount = 0;
		item.paused = false;
		item.notifBuilder = null;

		// probe only, run a single temporary part in this thread and exit

		if( item.probeOnly )
		{

			DownloadPart originalPart = probePart = new DownloadPart( );

			originalPart.state = item.state;
			originalPart.mode = 0;
			originalPart.startOffset = 0;
			originalPart.position = 0;
			// A limit of 255 requests only bytes 0 to 255, which is enough to learn the response
			// details without downloading the file.
			originalPart.limit = 255;

			SegmentDownloader downloader = new SegmentDownloader( item, this, originalPart );

			// Calling run rather than start executes the probe synchronously on this thread, so
			// the editor refresh below sees its result.
			downloader.run( );

			if( AEditor.resumed && AEditor.pendingItem == item )
			{
				AEditor.refreshDownloadView( );
			}

			releaseLocks( );

			return;

		}

		// The sanitized name is kept in fileName, which later code compares with item.fileName to
		// detect renames.
		String fileName = AppUtils.sanitizeName( item.fileName.trim( ) );

		if( item.fileName.compareTo( fileName ) != 0 )
		{
			item.fileName = fileName.substring( 0 );
		}

		channel = null;
		pfd = null;

		// open SD file

		if( Pref.getCardPath( ).length( ) != 0 || item.treeUri.length( ) != 0 )
		{

			try
			{

				item.path = "";

				// The item's own URI takes precedence over the card-path preference.
				DocumentFile df = DocumentFile.fromTreeUri(
						AppUtils.context,
						Uri.parse( item.treeUri.length( ) != 0 ? item.treeUri : Pref.getCardPath( ) ) );

				docFile = df.findFile( item.fileName );

				if( docFile == null )
				{

					String extension = item.fileName.substring( item.fileName.lastIndexOf( "." ) + 1 );

					String mime = MimeTypeMap.getSingleton( ).getMimeTypeFromExtension( extension );

					docFile = df.createFile( mime == null ? "*/*" : mime, item.fileName );

				}

				pfd = AppUtils.context.getContentResolver( )
						.openFileDescriptor( docFile.getUri( ), "rw" );

				channel = new FileOutputStream( pfd.getFileDescriptor( ) ).getChannel( );

				// The tree URI is replaced by the document's own URI, which also stops the
				// local-file branch below from running.
				item.treeUri = docFile.getUri( ).toString( );

				item.fileLength = docFile.length( );

			}
			catch( Throwable e )
			{

				// Clearing the URI on any failure makes the code fall back to a local file.
				item.treeUri = "";

				closeFiles( );

			}

		}

		// open local file

		if( item.treeUri.length( ) == 0 )
		{

			dir = new File( CredentialStore.folderFor( item ) );

			// The mkdirs result is ignored because it is also false when the folder already
			// exists; a real failure shows up when the file is opened.
			@SuppressWarnings( "unused" )
			boolean created = dir.mkdirs( );

			partFile = new File( dir, item.fileName );

			item.path = partFile.getAbsolutePath( );

			item.fileLength = partFile.length( );

		}

		raf = null;

		boolean triedNewName = false;

		// Runs only for a local file while the item is active. A successful open ends the loop,
		// and a failure either retries once under a new name or sets an error.
		while( item.state == 1 && channel == null )
		{

			try
			{

				raf = new RandomAccessFile( partFile, "rw" );

				// After a rename succeeds, the item takes on the new name, path and length.
				if( triedNewName != false && raf != null )
				{

					item.fileName = fileName.substring( 0 );
					item.path = partFile.getAbsolutePath( );
					item.fileLength = partFile.length( );

				}

				break;

			}
			catch( Throwable e )
			{

				String errorText = e.getMessage( );

				// The unique name is tried at most once, and only if it differs from the current
				// name; otherwise the code reports the error.
				if( triedNewName == false )
				{

					fileName = AppUtils.uniqueName( item.fileName );

					if( item.fileName.compareTo( fileName ) != 0 )
					{

						triedNewName = true;

						partFile = new File( dir, fileName );

						continue;

					}

				}

				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && errorText != null && errorText.contains( "EACCES" ) )
				{
					item.errorMessage = AppUtils.getString( R.string.s3431 ); // access denied
				}
				else
				{

					item.errorMessage = AppUtils.getString( R.string.down1 ); // cannot open file

					if( errorText != null && errorText.length( ) != 0 )
					{

						// Keeps the text inside the last parentheses of the exception message, for
						// example "open failed: ENOSPC (No space left on device)" adds " (No space
						// left on device)" to the message.
						int closeIndex = -1, openIndex = errorText.lastIndexOf( "(" );

						if( openIndex >= 0 )
						{
							closeIndex = errorText.indexOf( ")", openIndex );
						}

						item.errorMessage += closeIndex > openIndex ? ( " (" + errorText.substring( openIndex + 1, closeIndex ) + ")" ) : "";

					}

				}

				item.state = 4;
				raf = null;

				break;

			}

		}

		// main block

		if( raf != null || channel != null )
		{

			// update notification bar

			updateNotification( );

			// get total length

			if( item.totalSize == 0 )
			{

				// When the size is unknown, a probe segment runs on its own thread; its part
				// starts in state 5 and this thread polls until that state changes.
				DownloadPart originalPart = new DownloadPart( );

				originalPart.state = 5;
				originalPart.mode = 0;
				originalPart.startOffset = 0;
				originalPart.position = 0;
				originalPart.limit = 255;

				item.phase = 10;

				try
				{
					( new SegmentDownloader( item, this, originalPart ) ).start( );
				}
				catch( Throwable e )
				{

					item.errorMessage = AppUtils.getString( R.string.down17 );
					item.phase = -1;
					item.state = 4;

					closeFiles( );

				}

				// Polls every 250 ms, refreshing the notification and the waiting-for-network
				// flag, and gives up as soon as the item leaves state 1.
				if( item.phase != -1 )
				{

					do
					{

						updateNotification( );

						AppUtils.sleep( 250 );

						if( item.state != 1 )
						{

							item.totalSize = 0;

							closeFiles( );

							break;

						}

						item.waitingNet = ( AppUtils.isOnline( ) == false );

					}
					while( originalPart.state == 5 );

					item.phase = -1;
					item.waitingNet = false;

				}

			}

			// start note when >= 2 GB

			if( item.totalSize >= ( 1L << 31 ) )
			{
				ANote.tryStartNote( slowAlarm );
			}

			// if save location is local storage, not SD and item.fileName has been adjusted, fix again

			if( raf != null && fileName.compareToIgnoreCase( item.fileName ) != 0 )
			{

				try
				{

					raf.close( );

					if( partFile.exists( ) && partFile.length( ) == 0 )
					{
						partFile.delete( );
					}

					item.type = AppUtils.findExtension( item.fileName );
					item.path = "";

					dir = new File( CredentialStore.folderFor( item ) );

					@SuppressWarnings( "unused" )
					boolean created = dir.mkdirs( );

					partFile = new File( dir, item.fileName );

					raf = new RandomAccessFile( partFile, "rw" );

					item.path = partFile.getAbsolutePath( );
					item.fileLength = partFile.length( );

				}
				catch( Throwable e )
				{

					item.errorMessage = AppUtils.getString( R.string.down1 );
					item.state = 4;
					raf = null;

				}

			}

			/*
			 * preallocate files larger than 10 MB that use more than one connection
			 */

			boolean fileReady = ( raf != null || channel != null );
			// 10 * 1048576 is 10,485,760 bytes, so only files over 10 MiB qualify.
			boolean goodSize = ( item.totalSize > ( 10 * 1048576 ) );

			if( ( fileReady & goodSize ) && CredentialStore.getThreadCount( item ) > 1 && Pref.preallocate )
			{

				// Preallocation happens only for a fresh file with no active parts, so a resumed
				// download is never overwritten.
				if( item.queue.activeCount( ) == 0 && item.fileLength == 0 )
				{

					// if enough free space exists

					if( partFile == null || ( AppUtils.freeSpace( partFile.getPath( ) ) >= item.totalSize ) )
					{

						byte[] oneByte = new byte[1];

						// One byte is written at growing offsets, ending at totalSize - 1, so the
						// file reaches its full length. The step starts at 288 KiB and grows by 32
						// KiB while the previous write took under 8 ms, up to 2,944 KiB.
						long size = ( 32 * 1024 ) * 9, lastOffset = item.totalSize - 1;
						long writeTime = 0;

						item.allocated = 0;
						item.phase = 11;

						updateNotification( );

						// Because writeTime starts at 0, the step grows before the first write, so
						// the first byte goes to offset 320 KiB (327,680).
						while( item.allocated != lastOffset )
						{

							// grow the step while writes stay fast
							if( writeTime < 8 && size < ( 91 * 32 * 1024 ) )
							{
								size += ( 32 * 1024 );
							}

							item.allocated += size;

							// Clamping to lastOffset guarantees the loop ends exactly there.
							if( item.allocated > lastOffset )
							{
								item.allocated = lastOffset;
							}

							try
							{

								writeTime = SystemClock.elapsedRealtime( );

								if( raf != null )
								{
									raf.seek( item.allocated );
									raf.write( oneByte, 0, 1 );
								}
								else if( channel != null )
								{
									channel.position( item.allocated );
									channel.write( ByteBuffer.wrap( oneByte, 0, 1 ) );
								}

								writeTime = SystemClock.elapsedRealtime( ) - writeTime;

							}
							catch( Throwable e )
							{

								item.errorMessage = AppUtils.getString( R.string.down1 );
								item.state = 4;

							}

							// On a write error or a state change, the partly allocated file is
							// deleted and closed, which skips the download block below.
							if( item.state != 1 )
							{

								item.phase = 12;

								if( partFile != null )
								{
									partFile.delete( );
								}
								else if( docFile != null )
								{
									docFile.delete( );
								}

								closeFiles( );

								break;

							}

							AppUtils.sleep( 12 );

						}

						item.phase = -1;

					}
					else
					{
						// not enough free space
						item.errorMessage = AppUtils.getString( R.string.s3171 );
						item.state = 4;
						closeFiles( );
					}

				}

			}

		}

		/* start from where we left (initial single segment reader) */

		if( raf != null || channel != null )
		{

			// With no active parts, one open-ended part resumes from the current file length, so
			// existing bytes count as already downloaded.
			if( item.queue.activeCount( ) == 0 )
			{

				DownloadPart originalPart = new DownloadPart( );

				originalPart.state = 1;
				originalPart.mode = 0;
				originalPart.startOffset = 0;
				originalPart.position = item.fileLength;
				originalPart.limit = -1;

				item.downloadedBytes = item.fileLength;

				item.queue.addPart( originalPart );

				try
				{
					( new SegmentDownloader( item, this, originalPart ) ).start( );
				}
				catch( Throwable e )
				{

					item.errorMessage = AppUtils.getString( R.string.down17 );
					item.state = 4;

					item.queue.clearParts( );

					closeFiles( );

				}

			}
			else
			{

				// parts already exist, reacquire them

				if( item.queue.acquire( this ) == 0 )
				{

					item.errorMessage = AppUtils.getString( R.string.down17 );
					item.state = 4;

					closeFiles( );

				}

			}

		}

		// Baselines for speed and ETA: the start time of each tick, the bytes at the last tick,
		// and the bytes and elapsed time when this run began.
		long startTime = SystemClock.elapsedRealtime( ), tickTime;

		long lastDownloaded = item.downloadedBytes;
		long lastElapsed = item.elapsed;

		long downloadedPerStart = item.downloadedBytes;

		// do main loop, when there is need to read from network

		if( raf != null || channel != null )
		{

			long downloaded, bytes, elapsed;
			long currentTime;

			ArrayList<Long> smoothList = new ArrayList<Long>( );

			item.lastProgress = 0;
			item.backoffExp = 2;

			// The offline warning is shown once per process, only if the preference asks for it.
			if( warned && Pref.warnNoNet && AppUtils.isOnline( ) == false )
			{

				AppUtils.showMessage( R.string.set81 );

				warned = false;

			}

			while( true )
			{

				updateNotification( );

				AppUtils.sleep( 1000 );
				DownloadList.refresh( );

				item.queue.release( this );

				// When the service has stopped, the thread stops all parts and returns at once,
				// skipping finishItem and the save.
				if( Back.serviceRunning == false )
				{

					item.queue.stopAll( );

					closeFiles( );

					releaseLocks( );

					return;

				}

				currentTime = SystemClock.elapsedRealtime( );

				tickTime = currentTime - startTime;

				// calculate elapsed time

				if( item.phase == -1 )
				{
					item.elapsed += tickTime;
				}

				// update downloaded bytes

				item.downloadedBytes = item.queue.getDone( );

				// If the queue's total drops, for example after parts restart, the baselines are
				// reset to 0 so the differences below cannot go negative.
				if( item.downloadedBytes < lastDownloaded )
				{
					lastDownloaded = downloadedPerStart = 0;
				}

				elapsed = item.elapsed - lastElapsed;
				downloaded = item.downloadedBytes - lastDownloaded;
				bytes = item.downloadedBytes - downloadedPerStart;

				// With an unknown size, speed is the average since this run began: 3,000,000 bytes
				// over 6,000 ms gives 500,000 bytes per second.
				if( item.totalSize == 0 )
				{

					// when total size is not known yet

					if( elapsed != 0 )
					{
						item.speed = ( bytes * 1000 ) / elapsed;
					}

				}
				else
				{

					// With a known size, speed covers the last tick only: 250,000 bytes over 1,000
					// ms gives 250,000 bytes per second.
					if( tickTime != 0 )
					{
						item.speed = ( downloaded * 1000 ) / tickTime;
					}

					if( bytes != 0 )
					{
						// Remaining time is projected from the average rate of this run: 6,000,000
						// bytes left, with 3,000,000 bytes done in 6,000 ms, gives 12,000 ms.
						item.remaining = ( ( item.totalSize - item.downloadedBytes ) * elapsed ) / bytes;
					}

				}

				// implement smoothSpeed

				if( Pref.smoothSpeed )
				{

					smoothList.add( item.speed );

					if( smoothList.size( ) > 9 )
					{
						smoothList.remove( 0 );
					}

					long total = 0;

					for( Long entry : smoothList )
					{
						total = total + entry;
					}

					item.speed = total / smoothList.size( );

				}

				// wait while the network is unavailable

				item.waitingNet = ( AppUtils.isOnline( ) == false );

				// Blocks the tick loop while offline, but stops waiting if the item leaves state
				// 1.
				while( item.waitingNet && item.state == 1 )
				{

					updateNotification( );

					DownloadList.refresh( );

					AppUtils.sleep( 1000 );

					item.waitingNet = ( AppUtils.isOnline( ) == false );

				}

				// implement auto-retry-download functionality

				if( Pref.downRestart )
				{

					// if state has changed to error

					if( item.state == 4 && item.totalSize != 0 )
					{

						if( item.downloadedBytes != 0 )
						{

							// if progress has changed
							// reset retry count and show a notification

							if( item.lastProgress != item.downloadedBytes )
							{

								item.lastProgress = item.downloadedBytes;

								// reset backoff counter
								// first retry waits 8 seconds

								item.backoffExp = 2;

								AppUtils.showMessage( AppUtils.getString( R.string.s3433 ) + " 8 "
										+ AppUtils.getString( R.string.setb4 )
										+ " " + item.fileName );

							}

							// The countdown is 2 to the power of the incremented exponent: from 2
							// it gives 8 s, then 16 s, then 32 s. At 5 no further retry happens
							// until progress changes, so a stalled item gets at most three
							// retries.
							if( item.backoffExp != 5 )
							{

								item.countdown = (int)Math.pow( 2, ++item.backoffExp );

								item.phase = 18;
								// Setting state 1 keeps the outer loop alive; if the user changes
								// the state during the countdown, the wait ends early and no retry
								// happens.
								item.state = 1;

								do
								{

									updateNotification( );
									DownloadList.refresh( );

									AppUtils.sleep( 1000 );

									item.countdown--;

								}
								while( item.countdown != 0 && item.state == 1 );

								item.phase = -1;

								// reacquire parts for the retry

								if( item.state == 1 )
								{

									if( item.queue.acquire( this ) == 0 )
									{

										item.errorMessage = AppUtils.getString( R.string.down17 );
										item.state = 4;

									}

								}

							}

						}

					}

				}

				// decide break or continue

				if( item.state != 1 )
				{

					// On exit, speed is reported as the average over the whole run, and the parts
					// and files are closed before leaving the loop.
					item.waitingNet = false;

					if( item.totalSize != 0 && elapsed != 0 )
					{
						item.speed = ( bytes * 1000 ) / elapsed;
					}

					item.queue.stopAll( );

					closeFiles( );

					break;

				}

				// reset counters

				lastDownloaded = item.downloadedBytes;
				startTime = currentTime;

			}

		}

		// finish the item

		item.finishItem( );

		// show done or error message

		if( item.state == 2 || item.state == 4 )
		{

			updateNotification( );

			AppUtils.showMessage( item.errorMessage + " " + item.fileName );

			if( item.state == 2 )
			{

				AppUtils.vibrate( Pref.vibrFull );
				AppUtils.playSound( Pref.sondFull );

			}
			else
			{

				AppUtils.vibrate( Pref.vibrError );
				AppUtils.playSound( Pref.sondError );

			}

			// Tells the main screen which list to scroll to this item.
			if( Pref.useListOne )
			{
				Main.scrollTargetOne = item;
			}
			else
			{
				Main.scrollTargetTwo = item;
			}

		}

		if( item.state == 2 )
		{

			Pref.setFullAdCount( Pref.getFullAdCount( ) + 1 );

			// Media scanning applies only to local files, not documents under a tree URI.
			if( item.treeUri.length( ) == 0 )
			{
				AppUtils.scanFile( item, true );
			}

			if( Pref.openAfter )
			{
				item.openAfterDone( );
			}

			if( Pref.downNext )
			{
				item.startNext( );
			}

			if( Pref.wifiOff || Pref.mobileOff || Pref.closeOnDone )
			{

				// Wifi or mobile data is switched off, or the app closed, only when no item is in
				// state 1 or 3.
				if( DownloadList.countByState( 1 )
						+ DownloadList.countByState( 3 ) == 0 )
				{

					if( Pref.wifiOff )
					{
						AppUtils.setWifiEnabled( false );
					}

					if( Pref.mobileOff )
					{
						AppUtils.setMobileData( false );
					}

					if( Pref.closeOnDone )
					{
						Main.alive = false;
					}

				}

			}

		}

		// save download list

		Back.tick = 8;
		Back.cycle = 2;

		// The list is saved unless the item ended in phase 14.
		if( item.phase != 14 )
		{
			DownloadList.save( );
		}

		// remove empty files

		if( partFile != null && partFile.exists( ) && partFile.length( ) == 0 )
		{
			partFile.delete( );
		}

		if( docFile != null && docFile.exists( ) && docFile.length( ) == 0 )
		{
			docFile.delete( );
		}

		// Locks are released last, so they stay held through the final file work.
		releaseLocks( );

	}

}
