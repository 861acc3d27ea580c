package com.vw.plugins.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.SparseArray;

import com.vw.plugins.Plugin;

import java.util.List;

/**
 * Plugin to control the sensors on the device.
 */
public class Sensor extends Plugin implements SensorEventListener
{
	/**
	 * Cache of SensorManager lookups keyed by sensor type; an entry may be null when the device
	 * lacks that type.
	 */
	private SparseArray<android.hardware.Sensor> sensors;
	/**
	 * Sensors started through start, keyed by type. Entries survive onPause so onResume can
	 * re-register them, and only stop removes one.
	 */
	private SparseArray<RegisteredSensor> registeredSensors;
	private SensorManager sensorManager;
	private String accelerometerCallback;
	private String ambientTemperatureCallback;
	private String gameRotationVectorCallback;
	private String geomagneticRotationVectorCallback;
	private String gravityCallback;
	private String gyroscopeCallback;
	private String gyroscopeUncalibratedCallback;
	private String lightCallback;
	private String linearAccelerationCallback;
	private String magneticFieldCallback;
	private String magneticFieldUncalibratedCallback;
	private String proximityCallback;
	private String pressureCallback;
	private String relativeHumidityCallback;
	private String rotationVectorCallback;
	
	public Sensor(Activity context)
	{
		super(context);
		sensors = new SparseArray<android.hardware.Sensor>();
		registeredSensors = new SparseArray<Sensor.RegisteredSensor>();
	}
	
	@Override
	public void init()
	{
		super.init();
		
		try
		{
			// If this throws, the exception is only logged and sensorManager stays null, so the
			// methods that use it cannot work.
			sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		}
		catch(Exception e)
		{
			logException(e);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Listeners are detached but registeredSensors is left intact, so isRunning still reports
		// true while paused and onResume can restore each one.
		for(int i = 0; i < registeredSensors.size(); i++)
		{
			int key = registeredSensors.keyAt(i);
			unregister(registeredSensors.get(key).sensor);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		for(int i = 0; i < registeredSensors.size(); i++)
		{
			int key = registeredSensors.keyAt(i);
			// Restores each started sensor with the sampling it was started with.
			register(registeredSensors.get(key).sensor, registeredSensors.get(key).sampling);
		}
	}
	
	/**
	 * Get the sensor by the type.
	 * The sensor types can be found in the android.hardware.Sensor Java class.
	 * This will store it in an array used as a cache.
	 * 
	 * @param type
	 * 			The sensor type (number)
	 * 
	 * @return The android.hardware.Sensor instance.
	 */
	private android.hardware.Sensor getSensor(int type)
	{
		// A null from getDefaultSensor is stored too, so a type the device lacks is looked up
		// again on each call and this returns null.
		if(sensors.get(type) == null)
		{
			sensors.put(type, sensorManager.getDefaultSensor(type));
		}
		
		return sensors.get(type);
	}
	
	/**
	 * Register a sensor event listener.
	 * 
	 * @param sensor
	 * 			The sensor to be registered.
	 * @param sampling
	 * 			The sampling ammount of time, in microseconds, between the samples.
	 */
	private void register(android.hardware.Sensor sensor, int sampling)
	{
		// sampling is passed straight through; registerListener accepts either a SENSOR_DELAY_
		// constant or a period in microseconds.
		sensorManager.registerListener(this, sensor, sampling);
	}
	
	/**
	 * Unregister the sensor event listener.
	 * 
	 * @param sensor
	 * 			The sensor to be unregistered.
	 */
	private void unregister(android.hardware.Sensor sensor)
	{
		// Detaches this listener from the given sensor only; other started sensors keep delivering
		// events.
		sensorManager.unregisterListener(this, sensor);
	}
	
	/**
	 * Register a sensor.
	 * The following sensor types are supported:
	 *   - TYPE_ACCELEROMETER
	 *   - TYPE_AMBIENT_TEMPERATURE
	 *   - TYPE_GAME_ROTATION_VECTOR
	 *   - TYPE_GEOMAGNETIC_ROTATION_VECTOR
	 *   - TYPE_GRAVITY
	 *   - TYPE_GYROSCOPE
	 *   - TYPE_GYROSCOPE_UNCALIBRATED
	 *   - TYPE_HEART_RATE
	 *   - TYPE_LIGHT
	 *   - TYPE_LINEAR_ACCELERATION
	 *   - TYPE_MAGNETIC_FIELD
	 *   - TYPE_MAGNETIC_FIELD_UNCALIBRATED
	 *   - TYPE_PRESSURE
	 *   - TYPE_PROXIMITY
	 *   - TYPE_RELATIVE_HUMIDITY
	 *   - TYPE_ROTATION_VECTOR
	 *   - TYPE_SIGNIFICANT_MOTION
	 *   - TYPE_STEP_COUNTER
	 *   - TYPE_STEP_DETECTOR
	 * 
	 * To get a list of sensors supported by the device see Sensor.getDeviceSensors().
	 * You must set a callback to get the data of the sensor.
	 * You can set the callback using the sensor type you want.
	 * For example, if we want to receive the data of the TYPE_ACCELEROMETER sensor,
	 * you must call Sensor.setAccelerometerCallback().
	 * 
	 * @param type
	 * 			The sensor type (number).
	 * @param sampling
	 * 			The sampling ammount of time, in microseconds, between the samples.
	 * 			You can use the following samplings to use with the Android sensors:
	 * 			- SENSOR_DELAY_NORMAL
	 * 			- SENSOR_DELAY_FASTEST
	 * 			- SENSOR_DELAY_GAME
	 * 			- SENSOR_DELAY_UI
	 * 			or simple use values like:
	 * 			- 500000
	 * 			- 250000
	 * 			- 100000
	 * 			- 50000
	 * 			- 25000
	 * 			- 10000
	 */
	public void start(int type, int sampling)
	{
		// sensor stays null for an unlisted type and for a listed type the device lacks. In both
		// cases nothing is registered, and only the first case is logged.
		android.hardware.Sensor sensor = null;
		switch(type)
		{
			// TYPE_HEART_RATE, TYPE_SIGNIFICANT_MOTION and the step types are accepted here, but
			// onSensorChanged has no callback for them, so their events are dropped.
			case android.hardware.Sensor.TYPE_ACCELEROMETER:
			case android.hardware.Sensor.TYPE_AMBIENT_TEMPERATURE:
			case android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR:
			case android.hardware.Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
			case android.hardware.Sensor.TYPE_GRAVITY:
			case android.hardware.Sensor.TYPE_GYROSCOPE:
			case android.hardware.Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
			case android.hardware.Sensor.TYPE_HEART_RATE:
			case android.hardware.Sensor.TYPE_LIGHT:
			case android.hardware.Sensor.TYPE_LINEAR_ACCELERATION:
			case android.hardware.Sensor.TYPE_MAGNETIC_FIELD:
			case android.hardware.Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
			case android.hardware.Sensor.TYPE_PRESSURE:
			case android.hardware.Sensor.TYPE_PROXIMITY:
			case android.hardware.Sensor.TYPE_RELATIVE_HUMIDITY:
			case android.hardware.Sensor.TYPE_ROTATION_VECTOR:
			case android.hardware.Sensor.TYPE_SIGNIFICANT_MOTION:
			case android.hardware.Sensor.TYPE_STEP_COUNTER:
			case android.hardware.Sensor.TYPE_STEP_DETECTOR:
			{
				sensor = getSensor(type);				
				break;
			}
			default:
			{
				logError("Sensor type '" + type + "' not found");
			}
		}
		
		if(sensor != null)
		{
			// A second start for a running type keeps the first sampling; call stop first to
			// change it.
			if(isRunning(type))
			{
				logWarning("Sensor '" + type + "' already registered.");
			}
			else
			{
				// Recorded so that onPause and onResume include this sensor from now on.
				registeredSensors.put(type, new RegisteredSensor(sensor, sampling));
				register(sensor, sampling);
			}
		}
	}
	
	/**
	 * Check if a sensor is running.
	 * 
	 * @param type
	 * 			The sensor type to check.
	 * 
	 * @return If the sensor is running or not.
	 */
	public boolean isRunning(int type)
	{
		// Reflects registeredSensors only, so a sensor paused by onPause still counts as running.
		return registeredSensors.get(type) != null;
	}
	
	/**
	 * Stop a sensor that was registered.
	 * 
	 * @param type
	 * 			The sensor type to stop.
	 */
	public void stop(int type)
	{
		if(!isRunning(type))
		{
			logWarning("Sensor '" + type + "' is not registered.");
		}
		else
		{
			// Unregister before removing the entry; once it is removed, onResume no longer brings
			// the sensor back.
			RegisteredSensor sensor = registeredSensors.get(type);
			unregister(sensor.sensor);
			
			registeredSensors.remove(type);
		}
	}
	
	/**
	 * Get a list of sensors supported by the device.
	 * 
	 * @return Integer array with the sensors supported by the device.
	 */
	public int[] getDeviceSensors()
	{
		// Types can repeat when the device has several sensors of one type; order follows the
		// SensorManager list.
		List<android.hardware.Sensor> list = sensorManager.getSensorList(android.hardware.Sensor.TYPE_ALL);
		int[] result = new int[list.size()];
		
		int i = 0;
		for(android.hardware.Sensor sensor : list)
		{
			result[i++] = sensor.getType();
		}
		
		return result;
	}
	
	/**
	 * Get the maximum range of a sensor.
	 * 
	 * @param type
	 * 			The sensor type.
	 * 
	 * @return The maximum range of the sensor.
	 */
	public float getMaximumRange(int type)
	{
		// The type must exist on the device. Otherwise getSensor returns null and this call throws
		// NullPointerException, so check getDeviceSensors first.
		return getSensor(type).getMaximumRange();
	}
	
	/**
	 * Get the power of a sensor.
	 * 
	 * @param type
	 * 			The sensor type.
	 * 
	 * @return The power of the sensor.
	 */
	public float getPower(int type)
	{
		// Same precondition as getMaximumRange.
		return getSensor(type).getPower();
	}
	
	/**
	 * Get the resolution of a sensor.
	 * 
	 * @param type
	 * 			The sensor type.
	 * 
	 * @return The resolution of the sensor.
	 */
	public float getResolution(int type)
	{
		// Same precondition as getMaximumRange.
		return getSensor(type).getResolution();
	}
	
	/**
	 * Get the vendor of a sensor.
	 * 
	 * @param type
	 * 			The sensor type.
	 * 
	 * @return The vendor of the sensor.
	 */
	public String getVendor(int type)
	{
		// Same precondition as getMaximumRange.
		return getSensor(type).getVendor();
	}
	
	/**
	 * Get the version of a sensor.
	 * 
	 * @param type
	 * 			The sensor type.
	 * 
	 * @return The version of the sensor.
	 */
	public int getVersion(int type)
	{
		// Same precondition as getMaximumRange.
		return getSensor(type).getVersion();
	}
	
	/**
	 * Set the callback function to TYPE_ACCELEROMETER values.
	 * The callback function will receive a float array as parameter, with the
	 * values of the TYPE_ACCELEROMETER.
	 * 
	 * @param handler
	 * 			The callback function.
	 */
	public void setAccelerometerCallback(String handler)
	{
		// Callbacks are read on every event, so they may be set before or after start and replaced
		// at any time.
		this.accelerometerCallback = handler;
	}
	
	/**
	 * Set the callback function to TYPE_AMBIENT_TEMPERATURE values.
	 * The callback function will receive a float array as parameter, with the
	 * values of the TYPE_AMBIENT_TEMPERATURE.
	 * 
	 * @param handler
	 * 			The callback function.
	 */
	public void setAmbientTemperatureCallback(String handler)
	{
		this.ambientTemperatureCallback = handler;
	}
	
	/**
	 * Set the callback function to TYPE_GAME_ROTATION_VECTOR values.
	 * The callback function will receive a float array as parameter, with the
	 * values of the TYPE_GAME_ROTATION_VECTOR.
	 * 
	 * @param handler
	 * 			The callback function.
	 */
	public void setGameRotationVectorCallback(String handler)
	{
		this.gameRotationVectorCallback = handler;
	}
	
	/**
	 * Set the callback function to TYPE_GEOMAGNETIC_ROTATION_VECTOR values.
	 * The callback function will receive a float array as parameter, with the
	 * values of the TYPE_GEOMAGNETIC_ROTATION_VECTOR.
	 * 
	 * @param handler
	 * 			The callback function.
	 */
	public void setGeomagneticRotationVectorCallback(String handler)
	{
		this.geomagneticRotationVectorCallback = handler;
	}
	
	/**
	 * Set the callback function to TYPE_GRAVITY values.
	 * The callback function will receive a float array as parameter, with the
	 * values of the TYPE_GRAVITY.
	 * 
	 * @param handler
	 * 			The callback function.
	 */
	public void setGravityCallback(String handler)
	{
		this.gravityCallback = handler;
	}
	
	/**
	 * Set the callback function to TYPE_GYROSCOPE values.
	 * The callback function will receive a float array as parameter, with the
	 * values of the TYPE_GYROSCOPE.
	 * 
	 * @param handler
	 * 			The callback function.
	 */
	public void setGyroscopeCallback(String handler)
	{
		this.gyroscopeCallback = handler;
	}
	
	/**
	 * Set the callback function to TYPE_GYROSCOPE_UNCALIBRATED values.
	 * The callback function will receive a float array as parameter, with the
	 * values of the TYPE_GYROSCOPE_UNCALIBRATED.
	 * 
	 * @param handler
	 * 			The callback function.
	 */
	public void setGyroscopeUncalibratedCallback(String handler)
	{
		this.gyroscopeUncalibratedCallback = handler;
	}
	
	/**
	 * Set the callback function to TYPE_LIGHT values.
	 * The callback function will receive a float array as parameter, with the
	 * values of the TYPE_LIGHT.
	 * 
	 * @param handler
	 * 			The callback function.
	 */
	public void setLightCallback(String handler)
	{
		this.lightCallback = handler;
	}
	
	/**
	 * Set the callback function to TYPE_LINEAR_ACCELERATION values.
	 * The callback function will receive a float array as parameter, with the
	 * values of the TYPE_LINEAR_ACCELERATION.
	 * 
	 * @param handler
	 * 			The callback function.
	 */
	public void setLinearAccelerationCallback(String handler)
	{
		this.linearAccelerationCallback = handler;
	}
	
	/**
	 * Set the callback function to TYPE_MAGNETIC_FIELD values.
	 * The callback function will receive a float array as parameter, with the
	 * values of the TYPE_MAGNETIC_FIELD.
	 * 
	 * @param handler
	 * 			The callback function.
	 */
	public void setMagneticFieldCallback(String handler)
	{
		this.magneticFieldCallback = handler;
	}
	
	/**
	 * Set the callback function to TYPE_MAGNETIC_FIELD_UNCALIBRATED values.
	 * The callback function will receive a float array as parameter, with the
	 * values of the TYPE_MAGNETIC_FIELD_UNCALIBRATED.
	 * 
	 * @param handler
	 * 			The callback function.
	 */
	public void setMagneticFieldUncalibratedCallback(String handler)
	{
		this.magneticFieldUncalibratedCallback = handler;
	}
	
	/**
	 * Set the callback function to TYPE_PRESSURE values.
	 * The callback function will receive a float array as parameter, with the
	 * values of the TYPE_PRESSURE.
	 * 
	 * @param handler
	 * 			The callback function.
	 */
	public void setPressureCallback(String handler)
	{
		this.pressureCallback = handler;
	}
	
	/**
	 * Set the callback function to TYPE_PROXIMITY values.
	 * The callback function will receive a float array as parameter, with the
	 * values of the TYPE_PROXIMITY.
	 * 
	 * @param handler
	 * 			The callback function.
	 */
	public void setProximityCallback(String handler)
	{
		this.proximityCallback = handler;
	}
	
	/**
	 * Set the callback function to TYPE_RELATIVE_HUMIDITY values.
	 * The callback function will receive a float array as parameter, with the
	 * values of the TYPE_RELATIVE_HUMIDITY.
	 * 
	 * @param handler
	 * 			The callback function.
	 */
	public void setRelativeHumidityCallback(String handler)
	{
		this.relativeHumidityCallback = handler;
	}
	
	/**
	 * Set the callback function to TYPE_ROTATION_VECTOR values.
	 * The callback function will receive a float array as parameter, with the
	 * values of the TYPE_ROTATION_VECTOR.
	 * 
	 * @param handler
	 * 			The callback function.
	 */
	public void setRotationVectorCallback(String handler)
	{
		this.rotationVectorCallback = handler;
	}
	
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Dispatch by the event's own sensor type; one listener serves all started sensors.
		switch(event.sensor.getType())
		{
			case android.hardware.Sensor.TYPE_ACCELEROMETER:
			{
				sendMessage(accelerometerCallback, event.values);
				break;
			}	
			case android.hardware.Sensor.TYPE_AMBIENT_TEMPERATURE:
			{
				sendMessage(ambientTemperatureCallback, event.values);
				break;
			}	
			case android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR:
			{
				sendMessage(gameRotationVectorCallback, event.values);
				break;
			}	
			case android.hardware.Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
			{
				sendMessage(geomagneticRotationVectorCallback, event.values);
				break;
			}	
			case android.hardware.Sensor.TYPE_GRAVITY:
			{
				sendMessage(gravityCallback, event.values);
				break;
			}	
			case android.hardware.Sensor.TYPE_GYROSCOPE:
			{
				sendMessage(gyroscopeCallback, event.values);
				break;
			}	
			case android.hardware.Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
			{
				sendMessage(gyroscopeUncalibratedCallback, event.values);
				break;
			}	
			case android.hardware.Sensor.TYPE_LIGHT:
			{
				sendMessage(lightCallback, event.values);
				break;
			}	
			case android.hardware.Sensor.TYPE_LINEAR_ACCELERATION:
			{
				sendMessage(linearAccelerationCallback, event.values);
				break;
			}	
			case android.hardware.Sensor.TYPE_MAGNETIC_FIELD:
			{
				sendMessage(magneticFieldCallback, event.values);
				break;
			}	
			case android.hardware.Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
			{
				sendMessage(magneticFieldUncalibratedCallback, event.values);
				break;
			}	
			case android.hardware.Sensor.TYPE_PRESSURE:
			{
				sendMessage(pressureCallback, event.values);
				break;
			}	
			case android.hardware.Sensor.TYPE_PROXIMITY:
			{
				sendMessage(proximityCallback, event.values);
				break;
			}	
			case android.hardware.Sensor.TYPE_RELATIVE_HUMIDITY:
			{
				sendMessage(relativeHumidityCallback, event.values);
				break;
			}	
			case android.hardware.Sensor.TYPE_ROTATION_VECTOR:
			{
				sendMessage(rotationVectorCallback, event.values);
				break;
			}
			// Types that were started but have no callback field, such as step counter or heart
			// rate, land here and are ignored.
			default:
		}
	}
	
	/**
	 * Accuracy changes are not forwarded to any callback.
	 */
	@Override
	public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy)
	{
	}

	/**
	 * Keeps the sampling next to the sensor so onResume re-registers at the rate start was given.
	 */
	private class RegisteredSensor
	{
		public android.hardware.Sensor sensor;
		public int sampling;
		
		public RegisteredSensor(android.hardware.Sensor sensor, int sampling)
		{
			this.sensor = sensor;
			this.sampling = sampling;
		}
	}
}
