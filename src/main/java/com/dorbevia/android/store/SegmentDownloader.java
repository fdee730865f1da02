/*
 * Downloads one part of a file over a raw socket, writing HTTP/1.0 requests by hand, and passes
 * the body bytes to a writer thread. run loops while the segment's state is 1 or 5. Each pass
 * parses the address, builds a GET with Host, Range, Referer, Cookie and Authorization headers,
 * connects (TLS for https, with the hostname checked), reads up to the blank line, and then acts
 * on the status code. It can follow a redirect, retry once after a 403 or 416, or end the segment
 * with an error message. The first segment (mode 0) also takes the total size and file name from
 * the headers and may start more SegmentDownloader threads for the rest of the file, all sharing
 * one DownloadItem.
 */
package com.dorbevia.android.store;

import android.content.Intent;
import android.util.Base64;

import com.dorbevia.android.ANote;
import com.dorbevia.android.AppUtils;
import com.dorbevia.android.Back;
import com.dorbevia.android.Pref;
import com.dorbevia.android.R;
import com.dorbevia.android.Web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One thread per part, started through Thread.start. Every outcome is reported by setting fields
 * on the shared download and segment objects, not by return values.
 */
public final class SegmentDownloader extends Thread {

  /**
   * Shared with every other segment thread of the same download, so size, cookies, referer mode
   * and noRange set here affect all of them.
   */
  private DownloadItem download;
  /**
   * Takes the body through writeChunk and holds the alarm objects passed to ANote.tryStartNote.
   */
  private DownloadThread writer;
  /**
   * The part this thread fetches; its state, position, limit, flags and retries are read and
   * changed here and by the writer.
   */
  private DownloadPart segment;
  /**
   * The connection for the current pass; a new one is opened on every pass and dropped through
   * closeSocket.
   */
  private Socket socket;

  public SegmentDownloader( DownloadItem download, DownloadThread writer, DownloadPart segment ) {
    this.download = download;
    this.writer = writer;
    this.segment = segment;
  }

  /**
   * Closes and nulls the socket and ignores any error, so it can be called more than once and
   * after a connect that failed halfway.
   */
  private void closeSocket() {
    if ( this.socket != null ) {
      try { this.socket.close(); } catch ( Throwable e ) { }
    }
    this.socket = null;
  }

  @Override
  public final void run() {
    // A null segment ends the thread before finishPart is called.
    if ( this.segment == null ) {
      return;
    }
    // Settings are loaded on first use, because the Pref getters below depend on them.
    if ( Pref.settingsApplied == 0 ) {
      Pref.applySettings();
    }

    // The preference is in seconds. For example, 15 gives 15000 ms for both connect and reads, and
    // 0 or less falls back to 500 ms.
    int timeout = 1000 * Pref.getTimeout();
    if ( timeout <= 0 ) {
      timeout = 500;
    }

    // Staggers the start of parallel parts. Mode 3 waits 300 ms and mode 0 does not wait.
    AppUtils.sleep( 100L * this.segment.mode );
    boolean plainHttp = true;
    this.download.currentUrl = this.download.url.substring( 0 );
    String address = this.download.currentUrl.substring( 0 );
    // Holds two header lines, User-Agent and Accept, each ending in CRLF, and is appended as one
    // block.
    String userAgent = "User-Agent: " + CredentialStore.getUserAgent( this.download ) + "\r\nAccept: */*\r\n";    
    String request;

    // For two hosts, matched as substrings of the URL, the Referer header is sent from the first
    // request.
    if ( ( this.download.useReferer == 0 ) && ( ( this.download.url.contains( "mail.ru" ) ) || ( this.download.url.contains( "twrp.me" ) ) ) ) {
      this.download.useReferer = 1;
    }

    // Counted once per pass, including passes started by redirects and retries, but not by offline
    // waits. The segment fails when the count equals the error-count preference.
    int errorCounter = 0;
    // Set after the first 403, so a request from byte 0 drops the Range header and a second 403 is
    // reported.
    boolean skipRangeHeader = false;
    // Set after a non-206 answer to a later part under algorithm 1; from then on the range end is
    // left open.
    boolean rangeRequested = false;
    // Declared outside the loop so that an address starting with "/" keeps the host from the
    // previous pass.
    String hostname = "";

    // Any other state leaves the loop and goes to finishPart. The returns inside the loop skip
    // finishPart.
    while ( ( this.segment.state == 1 ) || ( this.segment.state == 5 ) ) {
      // Stopping the service ends the thread at once, without finishPart.
      if ( !Back.serviceRunning ) {
        closeSocket();
        return;
      }
      // While offline, the loop checks again every second; errorCounter is not increased.
      if ( !AppUtils.isOnline() ) {
        AppUtils.sleep( 1000L );
        continue;
      }
      errorCounter++;
      if ( errorCounter == Pref.getErrorCount() ) {
        this.download.errorMessage = AppUtils.getString( R.string.down16 ) + " (" + errorCounter + ")";
        this.segment.state = 4;
        break;
      }

      boolean noScheme = true;
      String addressLower = address.toLowerCase();
      // After the first pass address no longer has a scheme, so plainHttp keeps the value from the
      // last pass or redirect that had one.
      if ( addressLower.startsWith( "http://" ) ) {
        address = address.substring( 7 );
        plainHttp = true;
        noScheme = false;
      } else if ( addressLower.startsWith( "https://" ) ) {
        address = address.substring( 8 );
        plainHttp = false;
        noScheme = false;
      }

      // Any other scheme is not supported
      int schemeIndex = address.indexOf( "://" );
      if ( noScheme && ( schemeIndex != -1 ) && ( schemeIndex < 9 ) ) {
        this.download.errorMessage = AppUtils.getString( R.string.s3434 ) + " (" + address.substring( 0, schemeIndex + 3 ) + ")";
        this.segment.state = 4;
        break;
      }

      String path;
      int separatorIndex;
      int port;

      // The first "/" splits host from path, and "?" is used when there is no slash. For example,
      // "h/d/x" gives host "h" and path "/d/x", "h?q=1" gives path "?q=1", and a bare "h" gives
      // path "/".
      path = "/";
      separatorIndex = address.indexOf( "/" );
      if ( separatorIndex == -1 ) {
        separatorIndex = address.indexOf( "?" );
      }
      if ( separatorIndex != -1 ) {
        path = address.substring( separatorIndex );
        if ( separatorIndex != 0 ) {
          hostname = address.substring( 0, separatorIndex );
        }
      } else {
        hostname = address.substring( 0 );
      }
      // The host is checked before any connection is made.
      if ( ( AppUtils.isBlockedHost( hostname ) ) ) {
        this.download.errorMessage = AppUtils.getString( R.string.s3450 );
        this.segment.state = 4;
        break;
      }

      // The scheme's port is the default, and ":port" overrides it. For example, "h:8080" gives
      // port 8080 and host "h". "h:" or an unparsable port keeps the default, and the colon part
      // is removed either way.
      port = 80;
      if ( !plainHttp ) {
        port = 443;
      }
      
      separatorIndex = hostname.indexOf( ":" );
      if ( separatorIndex != -1 ) {
        try {
          String portString = hostname.substring( separatorIndex + 1 );
          if ( portString.length() != 0 ) {
            port = Integer.parseInt( portString );
          }
        } catch ( Throwable e ) { }
        hostname = hostname.substring( 0, separatorIndex );
      }

      // One host is always reached on port 8081, even if the address gives another port.
      if ( address.contains( "streambox.in" ) ) {
        port = 8081;
      }
      // The host as the server knows it, with a port that is not the scheme's own.
      String authority = hostname + ( port == ( plainHttp ? 80 : 443 ) ? "" : ":" + port );
      
      // Stored credentials for the host become a Basic header: "login:password" in Base64 without
      // line breaks, taken from getBytes in the platform charset.
      Credential authentication = CredentialStore.find( hostname );
      String authenticationHeader = authentication == null ? "" : "Authorization: Basic " + Base64.encodeToString( ( authentication.login + ":" + authentication.password ).getBytes(), Base64.NO_WRAP ) + "\r\n";
      // HTTP/1.0 keeps the server from using chunked encoding and lets it close after the body, so
      // the end of the stream ends the response.
      request = "GET " + path + " HTTP/1.0\r\nHost: " + authority + "\r\n";
      String referrerHeader;

      if ( this.download.useReferer == 0 ) {
        referrerHeader = "";
      } else {
        // backupUrl is used as the referrer only if it has at least 7 characters; otherwise the
        // original URL is sent.
        referrerHeader = "Referer: " + ( this.download.backupUrl.length() >= 7 ? this.download.backupUrl : this.download.url ) + "\r\n";
      }

      String cookieHeader;

      // Cookies come from an earlier Set-Cookie on this download, possibly from another segment's
      // thread.
      if ( this.download.cookies.length() == 0 ) {
        cookieHeader = "";
      } else {
        cookieHeader = "Cookie: " + this.download.cookies + "\r\n";
      }

      String rangeHeader;
      long rangeStart;

      // After a 403, a request from byte 0 retries without Range.
      if ( this.download.noRange == 1 || ( skipRangeHeader && this.segment.position == 0 ) ) {
        rangeHeader = "";
      } else {
        // Once rangeRequested is set, the end is left open ("bytes=500-").
        rangeStart = this.segment.position;
        // For example, position 500 and limit 999 give "bytes=500-999", and position 500 with
        // limit -1 gives "bytes=500-".
        rangeHeader = "Range: bytes=" + rangeStart + "-"
            + ( ( this.segment.limit != -1 ) && ( !rangeRequested ) ? this.segment.limit : "" ) + "\r\n";
      }

      String noCacheHeader = "Pragma: no-cache\r\nCache-Control: no-cache\r\n";

      // The empty line at the end closes the request header block.
      request = request + referrerHeader + cookieHeader + rangeHeader + noCacheHeader + userAgent + authenticationHeader + "\r\n";

      InputStream inputStream = null;
      String headerText = "";
      String headerSummary = "";
      int dataOffset = 0;
      boolean headerComplete = false;
      boolean dataTruncated = false;

      // The buffer size per connection is 128 * speed / connections, with 9216 as the minimum. For
      // example, speed 100 on 2 connections gives 6400, which is raised to 9216. It is kept in
      // segment.flags, and the body loop reallocates when flags changes.
      int speed = CredentialStore.getSpeed( this.download );
      int connectionCount = CredentialStore.getThreadCount( this.download );
      this.segment.flags = 128 * speed / connectionCount;
      if ( this.segment.flags < 9216 ) {
        this.segment.flags = 9216;
      }
      byte[] buffer;
      byte[] dataBuffer;
      try {
        // buffer holds the raw response, header included, and dataBuffer gets only the body bytes.
        // A failed allocation, such as running out of memory, ends the segment with state 4.
        dataBuffer = new byte[this.segment.flags];
        buffer = new byte[this.segment.flags];
      } catch ( Throwable e ) {
        this.download.errorMessage = AppUtils.getString( R.string.down17 );
        this.segment.state = 4;
        break;
      }

      // This is the pause in milliseconds between body reads. For example, 2 connections, a
      // 9216-byte buffer and a limit of 184320 bytes/s give 2 * 9216000 / 184320 = 100. A speed of
      // 961 gives no pause.
      int readDelay = speed == 961 ? 0 : connectionCount * ( this.segment.flags * 1000 ) / AppUtils.getSpeedLimitBytes( speed );
      // The body loop sleeps this long before each read, and it reads the value from the segment
      // every time.
      this.segment.retries = readDelay;

      try {
        // An https socket comes unconnected from the default SSL factory. The timeout covers both
        // connect and later reads.
        this.socket = plainHttp ? new Socket() : (SSLSocket) ( (SSLSocketFactory) SSLSocketFactory.getDefault() ).createSocket();
        this.socket.setSoTimeout( timeout );
        this.socket.connect( new InetSocketAddress( hostname, port ), timeout );
        // The server's certificate has to be issued for hostname.
        if ( !plainHttp && !HttpsURLConnection.getDefaultHostnameVerifier().verify( hostname, ( (SSLSocket) this.socket ).getSession() ) ) {
          throw new SSLPeerUnverifiedException( hostname );
        }
      } catch ( UnknownHostException e ) {
        // An unknown host is final for this segment.
        this.download.errorMessage = AppUtils.getString( R.string.down2 );
        this.segment.state = 4;
        closeSocket();
        break;
      } catch ( SocketTimeoutException e ) {
        // A timeout retries after 100 ms, and the pass still counts toward errorCounter.
        closeSocket();
        AppUtils.sleep( 100L );
        continue;
      } catch ( IOException e ) {
        closeSocket();
        // Other I/O errors wait one full timeout before the next pass.
        AppUtils.sleep( timeout );
        continue;
      } catch ( Throwable e ) {
        closeSocket();
        // Any other failure raises the timeout to 16 seconds for all later passes and retries at
        // once.
        timeout = 16000;
        continue;
      }
      // State 0, set outside this method, makes the thread return, here and at the checks below.
      if ( !Back.serviceRunning || this.segment.state == 0 ) {
        closeSocket();
        return;
      }

      byte[] header;
      try {
        inputStream = this.socket.getInputStream();
        OutputStream outputStream;
        outputStream = this.socket.getOutputStream();
        // The request is sent as platform-charset bytes in a single write.
        outputStream.write( request.getBytes() );
        if ( !Back.serviceRunning || this.segment.state == 0 ) {
          closeSocket();
          return;
        }
        AppUtils.sleep( 100L );
        // Each read takes up to 768 bytes and appends them to buffer at dataOffset, until the
        // header end is found or buffer is nearly full.
        header = new byte[768];
        byte[] contentBuffer = null;

        while ( ( this.segment.state == 1 ) || ( this.segment.state == 5 ) ) {
          int bytesRead = inputStream.read( header );
          if ( !Back.serviceRunning || this.segment.state == 0 ) {
            closeSocket();
            return;
          }
          // At end of stream, no data ends the loop with nothing. Data that does not start with
          // "HTTP/" is handed on as body. A header that was not finished gets a blank line added,
          // so it is parsed as complete.
          if ( bytesRead == -1 ) {
            if ( dataOffset == 0 ) {
              break;
            }
            if ( !headerText.startsWith( "HTTP/" ) ) {
              System.arraycopy( buffer, 0, dataBuffer, 0, dataOffset );
              break;
            }
            bytesRead = 0;
            headerText = headerText + "\r\n\r\n";
            headerSummary = headerSummary + "\r\n\r\n";
          }
          if ( bytesRead != 0 ) {
            System.arraycopy( header, 0, buffer, dataOffset, bytesRead );
            dataOffset += bytesRead;
            // Set when one more full read might not fit. For example, with a 9216-byte buffer,
            // 8448 bytes held is still fine (768 + 8448 = 9216), while 8449 sets the flag.
            if ( header.length + dataOffset > buffer.length ) {
              dataTruncated = true;
            } else {
              dataTruncated = false;
            }
            contentBuffer = new byte[bytesRead];
            System.arraycopy( header, 0, contentBuffer, 0, bytesRead );
            // headerSummary decodes each chunk as UTF-8 and is used only to find the file name.
            headerSummary = headerSummary + new String( contentBuffer, "UTF-8" );
            // headerText keeps one char per byte, so its indexes equal offsets in buffer; the body
            // start found below depends on this.
            StringBuilder headerAccumulator = new StringBuilder();
            for ( int i = 0; i < bytesRead; i++ ) {
              headerAccumulator.append( (char) header[i] );
            }
            headerText = headerText + headerAccumulator.toString();
          }
          String delimiter = "\r\n";
          int indexDelimiter;
          indexDelimiter = headerText.indexOf( delimiter + delimiter );
          // A bare LF blank line is accepted only when no CRLF one is found and the text starts
          // with "HTTP/".
          if ( ( indexDelimiter == -1 ) && ( headerText.startsWith( "HTTP/" ) ) ) {
            delimiter = "\n";
            indexDelimiter = headerText.indexOf( delimiter + delimiter );
          }
          if ( indexDelimiter > 0 ) {
            delimiter = delimiter + delimiter;
            headerComplete = true;
            // For example, with a 96-character header, "\r\n\r\n" at index 96 and 300 bytes read,
            // bodyStart is 100 and 200 body bytes move to dataBuffer.
            int bodyStart = indexDelimiter + delimiter.length();
            dataOffset = dataOffset - bodyStart;
            System.arraycopy( buffer, bodyStart, dataBuffer, 0, dataOffset );
            // The header is flattened to one space-separated line so it can be split into tokens
            // below.
            headerText = headerText.substring( 0, indexDelimiter ).replaceAll( "\r\n", " " ).replaceAll( "\n", " " );
            indexDelimiter = headerSummary.indexOf( delimiter );
            // headerSummary is cut at its own first blank line, using the same delimiter found in
            // headerText.
            headerSummary = headerSummary.substring( 0, indexDelimiter + delimiter.length() );
            break;
          }
          // When buffer fills before any header end, everything read so far becomes body and
          // headerComplete stays false.
          if ( dataTruncated ) {
            System.arraycopy( buffer, 0, dataBuffer, 0, dataOffset );
            break;
          }
        }
      } catch ( SocketTimeoutException e ) {
        // Timeouts and errors while sending or reading the header are handled like connect errors,
        // and the segment's progress is kept.
        closeSocket();
        AppUtils.sleep( 100L );
        continue;
      } catch ( IOException e ) {
        closeSocket();
        AppUtils.sleep( timeout );
        continue;
      } catch ( Throwable e ) {
        closeSocket();
        AppUtils.sleep( 100L );
        continue;
      }

      // Without a complete header the bytes read so far are handled as data
      if ( headerComplete ) {
        // Field names keep their colon, so a lookup such as "location:" finds the name token, and
        // its value is the next token. Only the first word of a value with spaces is seen.
        ArrayList<String> tokens = new ArrayList<String>();
        ArrayList<String> tokensLower = new ArrayList<String>();
        for ( String token : Arrays.asList( headerText.split( " " ) ) ) {
          if ( ( token.length() != 0 ) && ( token.compareTo( " " ) != 0 ) ) {
            tokens.add( token );
            tokensLower.add( token.toLowerCase() );
          }
        }

        String responseCode;
        String responseClass;
        boolean byteRequestError = false;
        try {
          // For example, "HTTP/1.1 206 Partial" gives code "206" and class "2". A status line with
          // too few tokens fails the segment.
          responseCode = tokens.get( 1 ).substring( 0, 3 );
          responseClass = responseCode.substring( 0, 1 );
        } catch ( Throwable e ) {
          this.download.errorMessage = AppUtils.getString( R.string.down5 );
          this.segment.state = 4;
          closeSocket();
          break;
        }

        // Only the first word after the first Set-Cookie is kept, and it replaces any earlier
        // cookies on the download.
        int cookieIndex = tokensLower.indexOf( "set-cookie:" );
        if ( ( cookieIndex != -1 ) && ( cookieIndex != tokens.size() - 1 ) ) {
          this.download.cookies = tokens.get( cookieIndex + 1 );
        }

        // These HTML checks run only while the state is 5. A first non-301 redirect turns on the
        // Referer header and retries. An HTML answer with no file name marker opens the web screen
        // once (kind 1, not yet prompted), sets webMode and fails.
        if ( Pref.htmlCheck && ( this.segment.state == 5 ) && headerText.contains( "text/html" ) && !AppUtils.isProtectedHost( hostname ) && !AppUtils.hasBlockedHeaders( tokensLower ) ) {
          if ( ( this.download.useReferer == 0 ) && ( responseClass.compareTo( "3" ) == 0 ) && ( responseCode.compareTo( "301" ) != 0 ) ) {
            this.download.useReferer = 1;
            closeSocket();
            continue;
          }
          if ( responseClass.compareTo( "3" ) != 0 && ( ( !headerText.contains( "filename=" ) ) && ( !headerText.contains( "filename*" ) ) && ( !headerText.contains( "filename =" ) ) && ( !headerText.contains( "filename: " ) ) && ( !headerText.contains( " name=" ) ) ) ) {
            if ( !this.download.webPrompted && this.download.kind == 1 ) {
              AppUtils.startActivity( new Intent( AppUtils.context, Web.class )
                  .putExtra( Intent.EXTRA_TEXT, this.download.url ).putExtra( "ModeE", 1 ) );
            }
            this.download.webMode = true;
            this.download.errorMessage = AppUtils.getString( R.string.s2433 );
            this.segment.state = 4;
            closeSocket();
            break;
          }
        }

        // A 3xx without a usable Location continues past this block as if it were a normal answer.
        if ( responseClass.compareTo( "3" ) == 0 ) {
          int locationIndex;
          locationIndex = tokensLower.indexOf( "location:" );
          if ( responseCode.compareTo( "305" ) == 0 ) {
            this.download.errorMessage = AppUtils.getString( R.string.down3 ) + " (" + AppUtils.getString( R.string.s226305 ) + ")";
            this.segment.state = 4;
            closeSocket();
            break;
          } else if ( ( locationIndex != -1 ) && ( locationIndex != tokens.size() - 1 ) ) {
            String locationValue = tokens.get( locationIndex + 1 ).trim();
            // Relative targets are resolved against the scheme-less address. For example, with
            // address "h/d/x", "f.bin" becomes "h/d/f.bin", "/o" becomes "h/o", and "d/f" becomes
            // "h/d/f".
            if ( !AppUtils.isAbsoluteUrl( locationValue ) ) {
              separatorIndex = locationValue.indexOf( "://" );
              if ( ( separatorIndex == -1 ) || ( separatorIndex >= 9 ) ) {
                separatorIndex = locationValue.indexOf( "/" );
                if ( separatorIndex == -1 ) {
                  int lastSlash = address.lastIndexOf( "/" );
                  if ( lastSlash == -1 ) {
                    lastSlash = address.length();
                  }
                  locationValue = address.substring( 0, lastSlash ) + "/" + locationValue;
                } else {
                  locationValue = authority + ( separatorIndex == 0 ? "" : "/" ) + locationValue;
                }
              }
            }
            // The new target may have no scheme; the next pass then keeps plainHttp from the last
            // address that had one.
            this.download.currentUrl = locationValue.substring( 0 );
            closeSocket();
            address = locationValue;
            continue;
          }
        } else if ( responseClass.compareTo( "4" ) == 0 ) {
          // Builds a message with a readable reason for common 4xx codes and the bare code
          // otherwise. For protected hosts it is replaced by another message, and the medium alarm
          // starts.
          this.download.errorMessage = AppUtils.getString( R.string.down4 ) + " (";
          if ( responseCode.compareTo( "400" ) == 0 ) {
            this.download.errorMessage += AppUtils.getString( R.string.s226400 );
          } else if ( responseCode.compareTo( "401" ) == 0 ) {
            this.download.errorMessage += AppUtils.getString( R.string.s226401 );
          } else if ( responseCode.compareTo( "403" ) == 0 ) {
            // The first 403 is retried once, without Range from byte 0. Only a second 403 is
            // reported.
            if ( !skipRangeHeader ) {
              closeSocket();
              skipRangeHeader = true;
              continue;
            }
            this.download.errorMessage += AppUtils.getString( R.string.s226403 );
          } else if ( responseCode.compareTo( "404" ) == 0 ) {
            this.download.errorMessage += AppUtils.getString( R.string.s226404 );
          } else if ( responseCode.compareTo( "410" ) == 0 ) {
            this.download.errorMessage += AppUtils.getString( R.string.s226410 );
          } else {
            this.download.errorMessage += "HTTP " + responseCode;
          }
          this.download.errorMessage += ")";
          if ( AppUtils.isProtectedHost( hostname ) ) {
            this.download.errorMessage = AppUtils.getString( R.string.s2262 );
            ANote.tryStartNote( this.writer.mediumAlarm );
          }

          closeSocket();
          // Only 416 goes on to the range handling below; every other 4xx ends the segment.
          if ( responseCode.compareTo( "416" ) == 0 ) {
            byteRequestError = true;
          } else {
            this.segment.state = 4;
            break;
          }
        } else if ( responseClass.compareTo( "5" ) == 0 ) {
          // Every 5xx ends the segment without a retry in this thread.
          this.download.errorMessage = AppUtils.getString( R.string.down5 ) + " (";
          if ( responseCode.compareTo( "500" ) == 0 ) {
            this.download.errorMessage += AppUtils.getString( R.string.s226500 );
          } else if ( responseCode.compareTo( "502" ) == 0 ) {
            this.download.errorMessage += AppUtils.getString( R.string.s226502 );
          } else if ( responseCode.compareTo( "503" ) == 0 ) {
            this.download.errorMessage += AppUtils.getString( R.string.s226503 );
          } else if ( responseCode.compareTo( "504" ) == 0 ) {
            this.download.errorMessage += AppUtils.getString( R.string.s226504 );
          } else {
            this.download.errorMessage += "HTTP " + responseCode;
          }
          this.download.errorMessage += ")";
          this.segment.state = 4;
          closeSocket();
          break;
        }

        int rangeHeaderIndex = tokensLower.indexOf( "content-range:" );
        // Only the first part reads the size and name from the headers; later parts use the
        // branches further down.
        if ( this.segment.mode == 0 ) {
          long previousTotal = this.download.totalSize;
          if ( ( rangeHeaderIndex != -1 ) && ( rangeHeaderIndex != tokens.size() - 1 ) ) {
            try {
              // The value follows an optional "bytes" token
              int tokenOffset = 1;
              if ( tokensLower.get( 1 + rangeHeaderIndex ).compareTo( "bytes" ) == 0 ) {
                tokenOffset = 2;
              }
              String[] parts = tokens.get( rangeHeaderIndex + tokenOffset ).replace( ";", "" ).split( "/" );
              if ( parts.length <= 1 ) {
                rangeHeaderIndex = -1;
              } else if ( parts[1].startsWith( "*" ) ) {
                parts = parts[0].split( "-" );
                if ( parts.length > 1 ) {
                  this.download.totalSize = Long.parseLong( parts[1] ) + 1;
                } else {
                  rangeHeaderIndex = -1;
                }
              } else {
                // Braces and "&quot;" are removed before parsing the total.
                this.download.totalSize = Long.parseLong( parts[1].replace( "{", "" ).replace( "}", "" ).replace( "&quot;", "" ) );
              }
            } catch ( Throwable e ) {
              rangeHeaderIndex = -1;
            }
          }

          // A 416 means done when downloadedBytes equals the total. HTML past the total restores the old
          // total. Otherwise the request is retried once without a Range header.
          if ( byteRequestError ) {
            if ( this.download.downloadedBytes == this.download.totalSize ) {
              this.download.errorMessage = AppUtils.getString( R.string.new04 );
              this.segment.state = 2;
            } else if ( ( this.download.totalSize > 0 ) && ( this.download.downloadedBytes > this.download.totalSize ) && headerText.contains( "text/html" ) ) {
              this.download.errorMessage = AppUtils.getString( R.string.s4152 );
              this.segment.state = 4;
              this.download.totalSize = previousTotal;
            } else {
              if ( this.download.noRange == 0 ) {
                // noRange is kept on the download, so every later request of every segment is sent
                // without Range.
                this.download.noRange = 1;
                closeSocket();
                continue;
              }
              this.segment.state = 4;
            }
            closeSocket();
            break;
          }

          if ( rangeHeaderIndex == -1 ) {
            // With no Content-Range, an HTML answer to a state-1 request fails instead of being
            // saved.
            if ( ( this.segment.state == 1 ) && ( headerText.contains( "text/html" ) ) ) {
              this.download.errorMessage = AppUtils.getString( R.string.s4152 );
              this.segment.state = 4;
              closeSocket();
              break;
            }
            // A non-206 answer means the server sent the whole file, so progress restarts at 0.
            // Under algorithm 0, the user is warned once per download.
            if ( responseCode.compareTo( "206" ) != 0 ) {
              this.segment.position = 0L;
              this.download.downloadedBytes = 0L;
              if ( this.download.warnedOnce == 0 ) {
                if ( Pref.getAlgorithm() == 0 ) {
                  this.download.warnedOnce = 1;
                  if ( !this.download.webPrompted ) {
                    AppUtils.showMessage( AppUtils.getString( R.string.down20 ) + " " + this.download.fileName );
                  }
                }
              }
            }

            // The size comes from Content-Length, or stays 0 (unknown) when that header is
            // missing, unparsable or its value contains "array".
            this.download.totalSize = 0L;
            int lengthIndex = tokensLower.indexOf( "content-length:" );
            if ( ( lengthIndex != -1 ) && ( lengthIndex != tokens.size() - 1 ) ) {
              try {
                if ( !tokensLower.get( 1 + lengthIndex ).contains( "array" ) ) {
                  this.download.totalSize = Long.parseLong( tokens.get( lengthIndex + 1 ).replace( ";", "" ).replace( "&quot;", "" ) );
                }
              } catch ( Throwable e ) { }
            }
          }
          try {
            String headerValue = AppUtils.decodeText( headerSummary );
            String headerValueLower = headerValue.toLowerCase();
            int fileNameIndex;
            int lengthIndex;
            fileNameIndex = headerValueLower.indexOf( "filename=" );
            // The number of characters to skip past the matched key, for example 9 for
            // "filename=". For "filename*" (charset'language'value), the value starts after the
            // second apostrophe.
            int skipChars = 9;
            if ( fileNameIndex == -1 ) {
              fileNameIndex = headerValueLower.indexOf( "filename*" );
              if ( fileNameIndex != -1 ) {
                // For example, in "filename*=UTF-8''a.bin" the second apostrophe is picked and
                // skipChars 1 starts the value at "a.bin". With only one apostrophe, the first one
                // is used.
                lengthIndex = headerValueLower.indexOf( "'", fileNameIndex );
                if ( lengthIndex != -1 ) {
                  skipChars = 1;
                  fileNameIndex = Math.max( lengthIndex, headerValueLower.indexOf( "'", lengthIndex + 1 ) );
                }
              }
            }
            if ( fileNameIndex == -1 ) {
              skipChars = 10;
              fileNameIndex = headerValueLower.indexOf( "filename =" );
            }
            if ( fileNameIndex == -1 ) {
              skipChars = 10;
              fileNameIndex = headerValueLower.indexOf( "filename: " );
            }
            if ( fileNameIndex == -1 ) {
              fileNameIndex = headerValueLower.indexOf( " name=" );
              skipChars = 6;
            }
            if ( fileNameIndex != -1 ) {
              // The name runs to the end of its line, or to the end of the text.
              lengthIndex = headerValueLower.indexOf( "\r", fileNameIndex );
              if ( lengthIndex == -1 ) {
                lengthIndex = headerValueLower.indexOf( "\n", fileNameIndex );
              }
              if ( lengthIndex == -1 ) {
                lengthIndex = headerValueLower.length();
              }
              this.download.serverName = headerValue.substring( skipChars + fileNameIndex, lengthIndex ).trim();
              if ( this.download.serverName.length() != 0 ) {
                // A ";" or "?" cuts the name only past index 2, so a very short name is not cut to
                // almost nothing.
                lengthIndex = this.download.serverName.indexOf( ";" );
                if ( lengthIndex > 2 ) {
                  this.download.serverName = this.download.serverName.substring( 0, lengthIndex );
                }
                lengthIndex = this.download.serverName.indexOf( "?" );
                if ( lengthIndex > 2 ) {
                  this.download.serverName = this.download.serverName.substring( 0, lengthIndex );
                }
                // The quotes around a quoted name are not part of it.
                this.download.serverName = AppUtils.sanitizeName( this.download.serverName.replaceAll( "^\"|\"$", "" ) );
              }
            }

            // If no header gave a name, the last redirect target is used, but only when it is
            // longer than 32 characters and is not the tail of the original URL.
            if ( ( this.download.serverName.length() == 0 ) && ( this.download.currentUrl.length() > 32 ) && ( !this.download.url.endsWith( this.download.currentUrl ) ) ) {
              String baseName = AppUtils.getNameFromUrl( this.download.currentUrl );
              if ( AppUtils.isValidName( baseName ) ) {
                this.download.serverName = baseName;
              }
            }

            // Otherwise, known query keys are searched in the decoded URL. A value runs to the
            // next "&" and needs more than two characters.
            if ( ( this.download.serverName.length() == 0 ) && ( this.download.currentUrl.length() > 32 ) ) {
              String currentUrlDecoded = AppUtils.decodeText( this.download.currentUrl );
              String currentUrlLower = currentUrlDecoded.toLowerCase();
              for ( String key : AppUtils.namePrefixes ) {
                fileNameIndex = currentUrlLower.indexOf( key );
                if ( fileNameIndex != -1 ) {
                  lengthIndex = key.length();
                  separatorIndex = currentUrlDecoded.indexOf( "&", fileNameIndex + lengthIndex );
                  if ( separatorIndex == -1 ) {
                    separatorIndex = currentUrlDecoded.length();
                  }
                  if ( fileNameIndex + lengthIndex < separatorIndex - 2 ) {
                    String candidate = currentUrlDecoded.substring( fileNameIndex + lengthIndex, separatorIndex ).trim();
                    if ( AppUtils.isValidName( candidate ) ) {
                      this.download.serverName = candidate.contains( "/" ) ? AppUtils.getNameFromUrl( candidate ) : AppUtils.sanitizeName( candidate );
                      break;
                    }
                  }
                }
              }
            }

            // If the file has no extension and no other name was found, one is looked up by the
            // Content-Type without its parameters.
            if ( ( AppUtils.findExtension( this.download.fileName ) == 0 ) && ( this.download.serverName.length() == 0 ) ) {
              int contentTypeIndex;
              contentTypeIndex = tokensLower.indexOf( "content-type:" );
              if ( ( contentTypeIndex != -1 ) && ( contentTypeIndex != tokens.size() - 1 ) ) {
                try {
                  String extension = Pref.mimeTypes.get( tokensLower.get( contentTypeIndex + 1 ).split( ";" )[0] );
                  if ( extension != null ) {
                    this.download.serverName = this.download.fileName + "." + extension;
                  }
                } catch ( Throwable e ) { }
              }
            }

            // The file is renamed only when the option is on, the current name has no extension
            // and the server name has one.
            if ( ( Pref.renameFiles ) && ( AppUtils.findExtension( this.download.fileName ) == 0 ) && ( this.download.serverName.length() != 0 ) && ( AppUtils.findExtension( this.download.serverName ) != 0 ) ) {
              this.download.fileName = this.download.serverName;
            }
          } catch ( Throwable e ) {
            // Any failure while finding the name leaves it empty, and the download goes on.
            this.download.serverName = "";
          }
        } else if ( ( rangeHeaderIndex == -1 ) && ( Pref.getAlgorithm() == 1 ) && ( this.segment.startOffset != 0 ) && ( this.segment.state == 1 ) && ( responseCode.compareTo( "206" ) != 0 ) ) {
          if ( rangeRequested || byteRequestError ) {
            this.segment.state = 4;
          } else {
            closeSocket();
            rangeRequested = true;
            continue;
          }
        } else if ( ( rangeHeaderIndex == -1 ) || byteRequestError ) {
          if ( this.segment.state == 1 ) {
            if ( ( Pref.getAlgorithm() == 0 ) && ( this.segment.startOffset == this.segment.position ) ) {
              this.segment.state = 4;
              this.download.queue.removePart( this.segment );
            } else if ( headerText.contains( "text/html" ) ) {
              this.download.errorMessage = AppUtils.getString( R.string.s4152 );
              this.segment.state = 4;
            }
          }
        }
      }

      // The product is computed as a long, 2147483648 bytes; at that size or more the slow alarm
      // starts.
      if ( this.download.totalSize >= 1024 * 1024 * 1024 * 2L ) {
        ANote.tryStartNote( this.writer.slowAlarm );
      }

      // A pass in state 5 only checks the headers: it ends here as state 0 and never reads the
      // body. Any state other than 1 stops the loop.
      if ( this.segment.state != 1 ) {
        if ( this.segment.state == 5 ) {
          this.segment.state = 0;
        }
        closeSocket();
        break;
      }
      if ( ( this.download.warnedOnce == 1 ) && ( Pref.getAlgorithm() == 0 ) ) {
        ANote.tryStartNote( this.writer.fastAlarm );
      }
      // Once the total size is known, split the rest of the file into further parts
      if ( ( this.download.totalSize != 0 ) && ( this.download.downloadedBytes == 0 ) && ( this.download.warnedOnce == 0 ) && ( this.download.noRange == 0 ) ) {
        // Under algorithm 1, splitting is done by the queue. Under algorithm 0 it is done here,
        // only by the first part and only while it is the one active part.
        if ( Pref.getAlgorithm() == 1 ) {
          try {
            this.download.queue.startParts( this.writer );
          } catch ( Throwable e ) { }
        } else {
          if ( ( CredentialStore.getThreadCount( this.download ) > 1 ) && ( this.segment.mode == 0 ) && ( this.download.queue.activeCount() == 1 ) ) {
            // For example, a 3145728-byte file on 4 threads with a 1024 KB minimum gives 786432,
            // raised to 1048576. Since 4 parts would exceed the file, the count becomes (3145728 +
            // 1048575) / 1048576 = 3, with new parts at 1 MiB and 2 MiB.
            long partSize = this.download.totalSize / CredentialStore.getThreadCount( this.download );
            if ( partSize < Pref.getMinSize() * 1024 ) {
              partSize = Pref.getMinSize() * 1024;
            }
            long partCount = CredentialStore.getThreadCount( this.download );
            if ( ( partSize * partCount ) > this.download.totalSize ) {
              partCount = ( this.download.totalSize + partSize - 1 ) / partSize;
            }
            for ( int i = 1; i < partCount; i++ ) {
              try {
                DownloadPart newSegment = new DownloadPart();
                newSegment.state = 1;
                newSegment.mode = i;
                newSegment.startOffset = i * partSize;
                newSegment.position = newSegment.startOffset;
                // New parts are open-ended; their end is set from totalSize when they reach the
                // write step.
                newSegment.limit = -1L;
                this.download.queue.addPart( newSegment );
                // Each new part gets its own thread on the same download and writer; a failure to
                // create one sets this segment to state 3.
                new SegmentDownloader( this.download, this.writer, newSegment ).start();
              } catch ( Throwable e ) {
                this.segment.state = 3;
              }
            }
          }
        }
      }

      // With an unknown size, totalSize is 0, so end stays -1. Reaching end of stream then marks
      // the segment finished below.
      if ( this.segment.limit == -1L ) {
        this.segment.limit = this.download.totalSize - 1L;
      }
      // Recorded just before the first chunk is written.
      this.segment.startTime = System.currentTimeMillis();

      try {
        do {
          // The first call passes body bytes already read with the header, possibly 0 of them. A
          // false return from the writer stops reading.
          if ( !this.writer.writeChunk( this.segment, dataBuffer, dataOffset ) ) {
            break;
          }
          if ( this.segment.state != 1 ) {
            break;
          }
          AppUtils.sleep( this.segment.retries );
          if ( dataBuffer.length != this.segment.flags ) {
            dataBuffer = new byte[this.segment.flags];
          }
          dataOffset = inputStream.read( dataBuffer );
          if ( !Back.serviceRunning ) {
            closeSocket();
            return;
          }
        } while ( dataOffset != -1 );
        // If the stream ends while the limit is known and the state is still 1, the outer loop
        // runs another pass, and its Range starts at segment.position.
        if ( ( this.segment.limit == -1L ) && ( dataOffset == -1 ) ) {
          this.download.errorMessage = AppUtils.getString( R.string.down6 );
          this.segment.state = 2;
        }
      } catch ( Throwable e ) { }

      closeSocket();
    }

    // Runs after every break and every normal end of the loop, but not after the early returns.
    this.download.queue.finishPart( this.writer, this.segment );

    // Under algorithm 0, a failed later part starts the fast alarm.
    if ( ( this.segment.mode > 0 ) && ( this.segment.state == 4 ) && ( Pref.getAlgorithm() == 0 ) ) {
      ANote.tryStartNote( this.writer.fastAlarm );
    }
  }
}
