/*
 * An activity that runs NavigateActivity's creation and adds no behaviour of its own.
 */
package com.pelvorio.kuaima;

import android.os.Bundle;

import com.pelvorio.comm.ui.activity.NavigateActivity;

public class GPIOActivity extends NavigateActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
	}
}
