/*
 * Each level method, when Settings.ActivateLog is true, writes the message to Logcat at that level
 * and appends it with a timestamp as one line to AndroidTapi.log in an AndroidTapi folder on
 * external storage; when logging is off, every call does nothing.
 */
package com.velvovel.tapidroid;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;

public class TraceLog {

	private static void WriteLogToFile(String TAG,String Message)
	{
		File logDirectory = new File(Environment.getExternalStorageDirectory() + "/AndroidTapi");

		if(!logDirectory.exists())
		{
			// mkdir creates only this one folder; if it fails, the writer below throws and the
			// error goes to standard output.
			logDirectory.mkdir();
		}

		try 
		{
			// Opened in append mode and closed on every call, so each line is flushed at once.
			FileWriter fstream = new FileWriter(new File(logDirectory, "AndroidTapi.log"),true);
			BufferedWriter fbw = new BufferedWriter(fstream, 8192);
			fbw.write(DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()) + " " + TAG + ": " + Message);
			fbw.newLine();
			fbw.close();
		} 
		catch (Exception e) 
		{
			System.out.println("Error: " + e.getMessage());
		}
		
	}
	
	public static void e(String TAG,String Message)
	{
		if (Settings.ActivateLog == true)
		{
			Log.e(TAG, Message);
			WriteLogToFile(TAG, Message);
		}
	}

	public static void i(String TAG,String Message)
	{
		if (Settings.ActivateLog == true)
		{
			Log.i(TAG, Message);
			WriteLogToFile(TAG, Message);
		}
	}

	public static void d(String TAG,String Message)
	{
		if (Settings.ActivateLog == true)
		{
			Log.d(TAG, Message);
			WriteLogToFile(TAG, Message);
		}
	}

	public static void v(String TAG,String Message)
	{
		if (Settings.ActivateLog == true)
		{
			Log.v(TAG, Message);
			WriteLogToFile(TAG, Message);
		}
	}	

}
