package com.vw.plugins.scheme;

import android.app.Activity;

import com.vw.plugins.Plugin;
import com.vw.plugins.launcher.Launcher;

public class Scheme extends Plugin
{
	private Launcher launcher;
	
	public Scheme(Activity context)
	{
		super(context);
	}
	
	public void init()
	{
		super.init();
		// The launcher exists only after init, so getIntentData and getNewIntentData must not be
		// called before init has run.
		launcher = new Launcher(context);
	}
	
	/**
	 * Get the data of scheme intent when the application is launched.
	 * 
	 * @return The scheme data as string
	 */
	public String getIntentData()
	{
		return launcher.getIntentData();
	}
	
	/**
	 * Get the data of scheme intent when the application is on background.
	 * 
	 * @return The scheme data as string
	 */
	public String getNewIntentData()
	{
		return launcher.getNewIntentData();
	}
}
