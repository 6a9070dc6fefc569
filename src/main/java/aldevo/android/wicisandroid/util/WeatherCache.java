package aldevo.android.wicisandroid.util;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

import aldevo.android.wicisandroid.remote.model.WeatherForecast;

/**
 * Process-wide cache of the weather forecast list, serialized to a file in the app cache
 * directory, plus the selected forecast index saved in default shared preferences under
 * "position".
 */
public class WeatherCache {

	// -----------------------------------------------------------------------------------
	// member data
	// -----------------------------------------------------------------------------------
	private static final String WEATHER_CACHE_FILE = "weathercache";
	
	private static WeatherCache weatherCache;
	Context context;
	String filePath;
	private ArrayList<WeatherForecast> weatherList;
	private int position;
	

	
	// -----------------------------------------------------------------------------------
	// constructor(s)
	// -----------------------------------------------------------------------------------
	// synchronized on the getInstance method
	public synchronized static WeatherCache getInstance(Context context) {
		// If the constructor throws, null is returned and the field stays null, so the next call
		// tries again.
		if (weatherCache == null) {
			try {
				weatherCache = new WeatherCache(context);
			} catch (IOException e) {
				// TODO need to flash an error
				e.printStackTrace();
				return null;
			}
		}
		return weatherCache;
	}
	
	private WeatherCache(Context context) throws IOException {
		this.context = context;
		filePath = context.getCacheDir() + "/"+ WEATHER_CACHE_FILE;
		File cacheFile = new File(filePath);
		// A fresh empty file is created, and weatherList stays null until setWeatherList is
		// called.
		if (!cacheFile.exists()) {
			cacheFile.createNewFile();
		}
		else {
			// Since the cache file exists, read the data into the member weatherList
			try {
				FileInputStream inStream = new FileInputStream(cacheFile);
				ObjectInputStream objectInStream = new ObjectInputStream(inStream);
				// Any read failure below is only printed. weatherList is then null and position
				// stays 0, because the preference is read only after a successful read.
				weatherList = (ArrayList<WeatherForecast>) objectInStream.readObject();		// TODO Fix typing warning by creating a subclass here
				objectInStream.close();
				// Initialize the position with the preference value set by setWeatherForecastPosition
				position = PreferenceManager.getDefaultSharedPreferences(context).getInt("position", position);
				
			} catch (FileNotFoundException e) {
				// TODO need to handle the case where we cannot open the file
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (OptionalDataException e) {
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
					e.printStackTrace();
			} 
		} 
	}	
	// -----------------------------------------------------------------------------------
	// exposed method(s)                                                                             
	// -----------------------------------------------------------------------------------
	// set the weather list
	public void setWeatherList(ArrayList<WeatherForecast> weatherList) {
		// Keep the list in memory first
		this.weatherList = weatherList;
		
		// For simplicity, rewrite the weatherList to the cache file
		try {
			// The whole list is rewritten on every call, replacing the file. The in-memory list is
			// already replaced even if this write fails.
			File f = new File(filePath);
			FileOutputStream outStream = new FileOutputStream(f);
			ObjectOutputStream objectOutStream = new ObjectOutputStream(outStream);
			objectOutStream.writeObject(weatherList);
			objectOutStream.close();
		} catch (FileNotFoundException e) {
			// TODO Need to handle this error
			e.printStackTrace();
		} catch (IOException e) {
			// TODO need to handle this error
			e.printStackTrace();
		}
		
	}
	// get the weather list
	public List<WeatherForecast> getWeatherList() {
		return weatherList;
	}
	
	// get the weather forecast position
	public int getWeatherForecastPosition() {
		return position;
	}

	
	// NOTE: Clamps the position into the bounds of the weather list
	public void setWeatherForecastPosition(int newPosition) {
		
		// The index is clamped into the list. With 3 items, 5 becomes 2 and -1 becomes 0. With an
		// empty list, or none stored yet, the result is 0.
		if (weatherList == null || newPosition >= weatherList.size()) {
			
			// in case the weatherList is empty, want to keep position set to 0 and not set to -1
			if (weatherList == null || weatherList.size() == 0) {
				position = 0;
			}
			else {
				// Set the position to the index of the last weather forecast
				position = weatherList.size() -1;				
			}
		}
		else if (newPosition < 0) {
			position = 0;
		}
		else {
			position = newPosition;
		}
		
		// commit() writes synchronously. The stored value is the clamped one, and the constructor
		// reads it back.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("position", position).commit();

	}	
}
