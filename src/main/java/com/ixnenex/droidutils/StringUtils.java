/*
 * Static string helpers for joining and splitting comma-separated text, filtering characters,
 * UTF-8 conversion, XML escaping and random salt strings. The filters use isBlank as a guard and
 * hand null or empty input back unchanged. The resource and encoding helpers log failures and
 * return null or a fallback instead of throwing.
 */
package com.ixnenex.droidutils;

import com.google.common.io.ByteStreams;
import com.google.common.xml.XmlEscapers;
import com.ixnenex.droidutils.logging.Logger;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class StringUtils {

	private StringUtils() {
	}

	private static final Logger logger = AppDelegateBase.getInstance().getLogger( StringUtils.class.getSimpleName() );

	/**
	 * Only null or zero length counts as blank, so "  " is not blank.
	 */
	public static boolean isBlank( String str )
	{
		return str == null || str.length() == 0;
	}

	public static String Csv( List<String> strings )
	{
		return Csv( strings, false );
	}

	public static String Csv( List<String> strings, boolean useSpacing )
	{
		StringBuilder sb = new StringBuilder();

		String spacing = useSpacing ? ", " : ",";

		// An empty list gives "", and a null element is appended as "null".
		for( String string : strings )
		{
			sb.append( string ).append( spacing );
		}

		String csv = sb.toString();
		// Removes only the final separator: ["a","b"] with spacing builds "a, b, " and returns "a,
		// b".
		if( csv.endsWith( spacing ) )
		{
			csv = csv.substring( 0, csv.length() - spacing.length() );
		}
		return csv;
	}

	public static String Csv( Integer[] integers )
	{
		StringBuilder sb = new StringBuilder();

		String spacing = ",";

		for( Integer integer : integers )
		{
			sb.append( integer ).append( spacing );
		}

		String csv = sb.toString();

		if( csv.endsWith( spacing ) )
		{
			csv = csv.substring( 0, csv.length() - 1 );
		}

		return csv;
	}

	public static List<String> FromCsv( String items )
	{
		// String.split drops trailing empty items, so "a,b," gives [a, b], while "" gives a list
		// holding one empty string.
		String[] split = items.split( "," );

		List<String> strings = new ArrayList<String>();

		for( String string : split )
		{
			strings.add( string );
		}

		return strings;
	}

	public static Map<String, String> ParseCsvMap( String items )
	{
		String[] split = items.split( "," );

		Map<String, String> strings = new HashMap<String, String>();

		for( String string : split )
		{
			// The limit of 2 keeps any later '=' inside the value. An item with no '=' yields one
			// element, and then keyValue[1] throws ArrayIndexOutOfBoundsException.
			String[] keyValue = string.split( "=", 2 );

			String key = keyValue[0];
			// Quotes are stripped from values only, and a repeated key keeps its last value:
			// a="1",b=2 gives {a=1, b=2}.
			String value = keyValue[1].replace( "\"", "" );
			strings.put( key, value );
		}

		return strings;
	}

	public static String getStringFromRawResource( int resourceId )
	{
		InputStream stream = null;
		try
		{
			stream = AppDelegateBase.getInstance().getResources().openRawResource( resourceId );
			byte[] streamBytes = ByteStreams.toByteArray( stream );
			// Decodes with the platform default charset. Null is returned if the resource cannot
			// be opened or read.
			return new String( streamBytes );
		}
		catch( Exception e )
		{
			logger.e( e );
			return null;
		}
		finally
		{
			StreamUtil.CloseQuietly( stream );
		}
	}

	public static long getBytesLength( String str )
	{
		if( str == null )
		{
			return 0;
		}
		try
		{
			// Counts encoded bytes, not chars: "é" gives 2.
			return str.getBytes( "UTF-8" ).length;
		}
		catch( UnsupportedEncodingException e )
		{
			logger.e( e );
			return 0;
		}
	}

	public static String escapeXml( String string )
	{
		if( isBlank( string ) )
		{
			return string;
		}

		// The attribute escaper also escapes quote characters, so the result can sit inside an
		// attribute value.
		return XmlEscapers.xmlAttributeEscaper().escape( string );
	}

	public static String getUTF8String( String str )
	{
		try
		{
			// A null str throws inside the try, so it is logged and null is returned.
			byte[] bytes = str.getBytes( "UTF-8" );
			return new String( bytes, "UTF-8" );
		}
		catch( Exception e )
		{
			logger.e( e );
			return str;
		}
	}

	public static byte[] getUTF8Bytes( String str )
	{
		byte[] bytes = null;
		try
		{
			// Stays null if encoding fails, including for a null str.
			bytes = str.getBytes( "UTF-8" );
		}
		catch( Exception e )
		{
			logger.e( e );
		}
		return bytes;
	}

	public static String alphaNumberic( String string )
	{
		if( isBlank( string ) )
		{
			return string;
		}

		return string.replaceAll( "[^A-Za-z0-9]", "" );
	}

	public static boolean containsNumbers( String string )
	{
		if( isBlank( string ) )
		{
			return false;
		}

		for( int i = 0; i < string.length(); i++ )
		{
			char currentCharacter = string.charAt( i );
			if( Character.isDigit( currentCharacter ) )
			{
				return true;
			}
		}

		return false;
	}

	public static String numbersOnly( String string )
	{
		if( isBlank( string ) )
		{
			return string;
		}

		return string.replaceAll( "\\D+", "" );
	}

	public static String decimalOnly( String string )
	{
		if( isBlank( string ) )
		{
			return string;
		}

		// Keeps every dot: "1.2.3a" gives "1.2.3".
		return string.replaceAll( "[^.0-9]", "" );
	}

	public static boolean isValidNumber( String value )
	{
		try
		{
			// Accepts only whole numbers in long range, so "1.5", null and "99999999999999999999"
			// all give false.
			Long.parseLong( value );
			return true;
		}
		catch( Exception e )
		{
			return false;
		}

	}

	public static String getSaltString( int saltLen )
	{
		String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "1234567890";
		StringBuilder saltBuilder = new StringBuilder();
		Random rnd = new SecureRandom();
		// A saltLen of zero or less returns "". Each char is drawn from the 36 uppercase letters
		// and digits.
		while( saltBuilder.length() < saltLen )
		{ // length of the random string.
			int index = (int) ( rnd.nextFloat() * SALTCHARS.length() );
			saltBuilder.append( SALTCHARS.charAt( index ) );
		}
		return saltBuilder.toString();
	}
}
