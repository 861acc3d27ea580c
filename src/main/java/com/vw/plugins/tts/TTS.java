/*
 * Wraps the Android TextToSpeech engine for a plugin host. init creates the engine, which starts
 * asynchronously; onInit then registers the completion listener, sets the ready flag, notifies the
 * init callback and applies the stored locale. Speaking, pitch, speed, locale and file synthesis
 * run only once ready; otherwise they send a numeric error code to the error callback.
 * synthesizeToFile uses the file name as the utterance id, and onUtteranceCompleted passes that id
 * to the file callback.
 */
package com.vw.plugins.tts;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.speech.tts.TextToSpeech;

import com.vw.plugins.Plugin;

import java.util.HashMap;
import java.util.Locale;

public class TTS extends Plugin implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener
{
	private TextToSpeech tts;
	private Locale locale = new Locale("en");
	/**
	 * Set to true only in onInit on success; speak, setPitch, setSpeed, setLocale and
	 * synthesizeToFile check it before touching the engine.
	 */
	private boolean initialized = false;
	private String initCallback;
	private String errorCallback;
	private String synthesisToFileCallback;
	/**
	 * The values are the numeric codes sent as the argument to errorCallback.
	 */
	private enum Error
	{
		INITIALIZATION_ERROR(0),
		NOT_INITIALIZED(1),
		NOT_SUPPORTED_LANGUAGE(2);
		
		private final int value;
		Error(int value)
		{
			this.value = value;
		}
		
		public int getValue()
		{
			return value;
		}
	};
	
	public TTS(Activity context)
	{
		super(context);
	}
	
	public void init()
	{
		super.init();
		// An engine from an earlier init is shut down before it is replaced
		if(tts != null)
			tts.shutdown();
		tts = new TextToSpeech(context, this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(tts != null)
			tts.shutdown();
	}
	
	public void setInitCallback(String handler)
	{
		this.initCallback = handler;
	}
	
	public void setErrorCallback(String handler)
	{
		this.errorCallback = handler;
	}
	
	public void setFileCallback(String handler)
	{
		this.synthesisToFileCallback = handler;
	}
	
	/**
	 * Builds a Locale from a bare language code such as "fr", with no country or variant.
	 */
	private boolean isLanguageSupported(String _locale)
	{
		return isLanguageSupported(new Locale(_locale));
	}
	
	@SuppressWarnings("deprecation")
	private boolean isLanguageSupported(Locale loc)
	{
		/**
		 * LANG_AVAILABLE   	 	Action was successful. The language is available for use by the TTS engine.
		 * LANG_COUNTRY_AVAILABLE   Country and variant strings were ignored.
		 * LANG_COUNTRY_VAR_AVAILABLE   All three strings were recognized by the TTS engine.
		 * 
		 * LANG_MISSING_DATA   	 	Action was successful. The language is supported, but data is missing.
		 * LANG_NOT_SUPPORTED   	Action was successful. The language is not supported.
		 */
		
		int status = tts.isLanguageAvailable(loc);
		// Every other status, including country-only or country-and-variant availability, counts
		// as supported. This needs an engine, so init must have run.
		if((status == TextToSpeech.LANG_MISSING_DATA) || (status == TextToSpeech.LANG_NOT_SUPPORTED))
			return false;
		return true;
	}
	
	public String[] getAvailableLocales()
	{
		Locale[] locales = Locale.getAvailableLocales();
		// Sized for all JVM locales, but only distinct, supported, non-blank language codes are
		// stored, so trailing slots stay null; en_US and en_GB add "en" once.
		String[] localesList = new String[locales.length];
		int	index = 0;
		
		for(Locale l : locales)
		{
			boolean add = true;
			// Null slots not yet filled are skipped by the null check.
			for(String s : localesList)
			{
				if(s != null && s.equalsIgnoreCase(l.getLanguage()))
				{
					add = false;
					break;
				}
			}
			
			if(add)
			{
				if(isLanguageSupported(l))
				{
					if(!l.getLanguage().trim().isEmpty())
					{
						localesList[index] = l.getLanguage();
						index++;
					}
				}
			}
		}
		
		return localesList;
	}
	
	public String getLocale()
	{
		return locale.getLanguage();
	}
	
	public void setLocale(String _locale)
	{
		if(initialized)
		{
			if(isLanguageSupported(_locale))
			{
				// Current speech is stopped before the language changes.
				stop();
				locale = new Locale(_locale);
				// Besides the engine language, this changes the process default locale and the
				// app's resource configuration.
				Locale.setDefault(locale);
				
				Configuration config = new Configuration();
				config.locale = locale;
				context.getBaseContext().getResources().updateConfiguration(config, context.getBaseContext().getResources().getDisplayMetrics());
				
				tts.setLanguage(locale);
			}
			else
			{
				sendMessage(errorCallback, Error.NOT_SUPPORTED_LANGUAGE.getValue());
			}
		}
		else
		{
			sendMessage(errorCallback, Error.NOT_INITIALIZED.getValue());
		}
	}
	
	public boolean isSpeaking()
	{
		// Returns false when no engine has been created yet.
		if(tts != null)
			return tts.isSpeaking();
		return false;
	}
	
	public void speak(String text)
	{
		if(initialized)
		{
			// QUEUE_FLUSH drops anything queued or playing before this text is spoken.
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
		else
		{
			sendMessage(errorCallback, Error.NOT_INITIALIZED.getValue());
		}
	}
	
	public void stop()
	{
		if(tts != null && tts.isSpeaking())
			tts.stop();
	}
	
	public void installData()
	{
		Intent installIntent = new Intent();
		installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		context.startActivity(installIntent);
	}
	
	public void setPitch(float pitch)
	{
		if(initialized)
		{
			tts.setPitch(pitch);
		}
		else
		{
			sendMessage(errorCallback, Error.NOT_INITIALIZED.getValue());
		}
	}
	
	public void setSpeed(float speed)
	{
		if(initialized)
		{
			tts.setSpeechRate(speed);
		}
		else
		{
			sendMessage(errorCallback, Error.NOT_INITIALIZED.getValue());
		}
	}
	
	public void synthesizeToFile(String text, String fileName, String path)
	{
		if(initialized)
		{
			HashMap<String, String> hash = new HashMap<String, String>();
			// The file name doubles as the utterance id, so the completion callback receives it.
			hash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, fileName);
			
			// Path must be non-empty for charAt; "/sdcard/tts" with "hello" becomes
			// "/sdcard/tts/hello.wav".
			if(path.charAt(path.length() - 1) != '/')
				path += "/";
			path += fileName + ".wav";
			
			tts.synthesizeToFile(text, hash, path);
		}
		else
		{
			sendMessage(errorCallback, Error.NOT_INITIALIZED.getValue());
		}
	}
	
	@Override
	public void onInit(int status)
	{
		if(status == TextToSpeech.SUCCESS)
		{
			// The listener is attached before any utterance can start, since every other call
			// waits for initialized.
			tts.setOnUtteranceCompletedListener(this);
			initialized = true;
			sendMessage(initCallback);
			// Runs after the init callback and reapplies the stored locale ("en" by default)
			// through setLocale's checks, so an unsupported language sends NOT_SUPPORTED_LANGUAGE.
			setLocale(locale.getLanguage());
		}
		else
		{
			sendMessage(errorCallback, Error.INITIALIZATION_ERROR.getValue());
		}
	}

	@Override
	public void onUtteranceCompleted(String utteranceId)
	{
		sendMessage(synthesisToFileCallback, utteranceId);
	}
}
