/*
 * Singleton that parses dimension strings such as "16dp" into DimensionWrapper objects. create()
 * must run once before sharedInstance() returns anything but null, and it captures the application
 * that every wrapper later uses for display metrics. isValidDimension and generateDimensionWrapper
 * both read the last two characters, case-insensitively, as the unit and the rest as the number.
 */
package com.solvalor.barcelona.propertyManager;

import android.util.TypedValue;

import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;

import java.util.Arrays;
import java.util.HashSet;

public class DimensionManager
{
	private static DimensionManager sharedInstance;
	/**
	 * Static, yet set by the instance constructor; passed to every wrapper this manager builds.
	 */
	private static BarcelonaApplication application;

	public static DimensionManager sharedInstance()
	{
		return sharedInstance;
	}

	public static DimensionManager create()
	{
		// A second call throws instead of replacing the instance callers may already hold.
		if( sharedInstance != null )
		{
			throw new IllegalStateException( "Attempt to create a DimensionManager instance, but one already exists" );
		}
		sharedInstance = new DimensionManager();
		return sharedInstance;
	}

	private DimensionManager()
	{
		application = BarcelonaApplication.getApplication();
	}

	public boolean isValidDimension( String _value )
	{
		// Only the unit suffix is checked, so "xxDP" passes here and fails later in parseFloat; a
		// value shorter than two characters makes substring throw.
		final String unitCode = _value.substring( _value.length() - 2 );
		final HashSet<String> units = new HashSet<>( Arrays.asList( "DP", "SP", "PT", "PX", "MM", "IN", "EM" ) );
		return units.contains( unitCode.toUpperCase() );
	}

	public DimensionWrapper generateDimensionWrapper( String _value )
	{
		// For "12.5sp" this gives base "12.5" and unit "sp", which the switch maps to
		// COMPLEX_UNIT_SP.
		final String rawBaseValue = _value.substring( 0, _value.length() - 2 );
		final Integer unitCode;
		final String unit = _value.substring( _value.length() - 2 );
		switch( unit.toUpperCase() )
		{
			case "DP":
			{
				unitCode = TypedValue.COMPLEX_UNIT_DIP;
				break;
			}
			case "SP":
			{
				unitCode = TypedValue.COMPLEX_UNIT_SP;
				break;
			}
			case "PT":
			{
				unitCode = TypedValue.COMPLEX_UNIT_PT;
				break;
			}
			case "PX":
			{
				unitCode = TypedValue.COMPLEX_UNIT_PX;
				break;
			}
			case "MM":
			{
				unitCode = TypedValue.COMPLEX_UNIT_MM;
				break;
			}
			case "IN":
			{
				unitCode = TypedValue.COMPLEX_UNIT_IN;
				break;
			}
			case "EM":
			{
				// no TypedValue unit exists for ems
				unitCode = 6;
				break;
			}
			default:
			{
				Log.d( "%s is not a valid dimension", unit.toUpperCase() );
				// Units outside the switch are logged and end in a RuntimeException with no
				// message.
				throw new RuntimeException();
			}
		}
		// Parsed after the unit switch, so an unknown unit fails before the number is looked at;
		// non-numeric text throws NumberFormatException.
		final float baseValue = Float.parseFloat( rawBaseValue );
		return new DimensionWrapper( baseValue, unitCode, application );
	}
}
