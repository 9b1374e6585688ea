/*
 * Holds a parsed dimension as a number plus a unit code and converts it to pixels on demand using
 * the application's display metrics.
 */
package com.solvalor.barcelona.propertyManager;

import android.util.TypedValue;

import com.welvotec.library.logging.Log;
import com.solvalor.barcelona.BarcelonaApplication;

public class DimensionWrapper
{
	private float baseValue;
	private int unit;
	private BarcelonaApplication application;
	private float appliedDimension;

	public DimensionWrapper( float _baseValue, int _unit, BarcelonaApplication _application )
	{
		baseValue = _baseValue;
		unit = _unit;
		application = _application;
	}

	public void setBaseValue( float _baseValue )
	{
		baseValue = _baseValue;
	}

	public float baseValue()
	{
		return baseValue;
	}

	/**
	 * Recomputed on each call from the current display metrics, so SP values follow the font
	 * scale; unit code 6 (ems), set by DimensionManager, is logged and throws instead.
	 */
	public float appliedDimension()
	{
		// unit codes from 6 on (ems) have no TypedValue equivalent
		if( unit < 6 )
		{
			return TypedValue.applyDimension( unit, baseValue, application.getResources().getDisplayMetrics() );
		}
		Log.d( "Unable to convert unit code: %i to TypedValue.COMPLEX_UNIT", unit );
		throw new RuntimeException();
	}

	public void setUnit( int _unit )
	{
		unit = _unit;
	}

	public int unit()
	{
		return unit;
	}
}
