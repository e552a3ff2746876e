/*
 * Reads and copies streams and makes sure they get closed. CloseQuietly is the shared close step
 * called from finally blocks. streamToString collapses a text stream into one string.
 * GetFileFromRawFolder copies a raw resource into app-private storage and returns that file.
 */
package com.ixnenex.droidutils;

import android.content.Context;

import com.ixnenex.droidutils.logging.Logger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtil {

	private static final Logger logger = AppDelegateBase.getInstance().getLogger( StreamUtil.class.getSimpleName() );

	/**
	 * Ignores null, and swallows any Exception or IncompatibleClassChangeError from close, so it
	 * can run in a finally block without replacing the exception already in flight.
	 */
	@SuppressWarnings( "deprecation" )
	public static void CloseQuietly( Closeable closeable )
	{
		if( closeable != null )
		{
			try
			{
				closeable.close();
			}
			catch( IncompatibleClassChangeError e )
			{
			}
			catch( Exception e )
			{
			}
		}
	}

	public static String streamToString( InputStream is ) throws IOException
	{
		BufferedReader br = null;

		try
		{
			StringBuilder stringBld = new StringBuilder();
			br = new BufferedReader( new InputStreamReader( is ) );
			String tempStr;
			// readLine strips line terminators, so lines are joined with no separator: "a\nb"
			// yields "ab".
			while( ( tempStr = br.readLine() ) != null )
			{
				stringBld.append( tempStr );
			}
			return stringBld.toString();
		}
		finally
		{
			StreamUtil.CloseQuietly( br );
		}
	}

	public static File GetFileFromRawFolder( Context context, int fileId ) {

		InputStream input = null;
		FileOutputStream fos = null;

		try
		{
			input = context.getResources().openRawResource( fileId );
			byte[] buffer = new byte[input.available()];
			new DataInputStream( input ).readFully( buffer );
			// Every call writes to the same private file name, replacing whatever an earlier call
			// wrote.
			fos = context.openFileOutput( "temp_rawfolderfile_name", Context.MODE_PRIVATE );
			fos.write( buffer );
		}
		catch( Exception e )
		{
			logger.e( e );
			// On any failure the caller gets null instead of a file path.
			return null;
		}
		finally
		{
			StreamUtil.CloseQuietly( input );
			StreamUtil.CloseQuietly( fos );
		}

		return context.getFileStreamPath( "temp_rawfolderfile_name" );
	}
}
