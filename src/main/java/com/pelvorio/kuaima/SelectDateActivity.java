/*
 * Shows a calendar for picking a date and returns it to the calling activity. Bounds, title,
 * result name, selection mode and initial date come from intent extras. Picking a date finishes at
 * once with the date as yyyy-MM-dd, and the right menu button finishes with an empty date.
 */
package com.pelvorio.kuaima;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Date;

public class SelectDateActivity extends NavigateActivity
{
	CalendarPickerView calendar;
	String name;

	@Override
	public void onCreate( Bundle paramBundle )
	{
		super.onCreate( paramBundle );

		setContentView( R.layout.activity_select_date );

		Date min = Api.datetime.dateFromString( "2000-01-01" );
		Date max = Api.datetime.dateFromString( "2200-01-01" );
		Date def = new Date();
		Boolean single = true;

		Bundle b = getIntent() .getExtras() ;

		if ( b != null )
		{
			if ( b.containsKey ( "min" ) )
			{
				min = Api.datetime.dateFromString( b.getString( "min" ) );
			}

			if ( b.containsKey ( "max" ) )
			{
				// The given max is moved one day later, so a max of day D lets the range run
				// through D when the picker's upper bound is exclusive.
				max = Api.datetime .nextDays( Api.datetime.dateFromString( b.getString( "max" ) ), 1 ) ;
			}

			if ( b.containsKey ( "title" ) )
			{
				setTitle( b.getString( "title" ) );
			}

			if ( b.containsKey ( "name" ) )
			{
				name = b.getString( "name" );
			}

			if ( b.containsKey ( "single" ) )
			{
				// Only the exact string "true" counts; any other value, such as "1", skips the
				// SINGLE mode call below.
				single = b.getString( "single" ) .equals( "true" );
			}

			String date;

			// value wins over date when both are present. A missing or empty result leaves the
			// initial date at today.
			if ( b.containsKey( "value" ) )
			{
				date = b.getString( "value" );
			}
			else if ( b.containsKey( "date" ) )
			{
				date = b.getString( "date" );
			}
			else
			{
				date = null;
			}

			if ( ! Api.isNullOrEmpty( date ) )
			{
				def = Api.datetime.dateFromString( date );
			}
		}

		calendar = (CalendarPickerView) findViewById( R.id.calendar_view );
		calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener()
		{

			@Override
			public void onDateSelected(Date date)
			{
				// Any selection ends the activity at once, so there is no separate confirm step.
				onOK( null );
			}

			@Override
			public void onDateUnselected(Date date)
			{
			}
		});

		CalendarPickerView.FluentInitializer fi = calendar.init( min, max ).withSelectedDate( def );

		if ( single )
		{
			fi.inMode( CalendarPickerView.SelectionMode.SINGLE );
		}
	}

	@Override
	public HeaderView.MenuButtonInfo getRightMenu()
	{
		return new HeaderView.MenuButtonInfo( 0, 22.0f, "清空" );
	}

	@Override
	public boolean onRightMenuClick()
	{
		Bundle b = new Bundle();

		// Returns the same keys as onOK but with an empty date and value, letting the caller clear
		// its field.
		b.putString( "title", getTitle().toString () );
		b.putString( "name", name );
		b.putString( "date", "" );
		b.putString( "value", "" );

		finishWithResult( Activity.RESULT_OK, b );

		return true;
	}

	protected void onOK( View view )
	{
		Bundle b = new Bundle();

		b.putString( "title", getTitle().toString () );
		b.putString( "name", name );

		String date = Api.datetime.formatDatetime( calendar.getSelectedDate(), "yyyy-MM-dd" );

		// date and value carry the same string, so callers reading either key get the picked date.
		b.putString( "date", date );
		b.putString( "value", date );

		finishWithResult( Activity.RESULT_OK, b );
	}

}
