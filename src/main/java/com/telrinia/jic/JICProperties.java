package com.telrinia.jic;

import com.telrinia.jic.joz.IJozIndexUpdater;
import com.telrinia.jic.joz.MockJozIndexUpdater;

import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Placeholder for the JIC Properties. This classes sets the boolean properties and
 * also loads the Joz Index updater.
 *
 */
public class JICProperties {
	// Class that implements a thread local property map. Note that
	// this class ensures that the ThreadLocal is initialized with an empty props
	private class ThreadLocalJICProperties extends ThreadLocal {
		/**
		 * Each thread starts with its own empty map.
		 */
		public Object initialValue() {
			return new HashMap();
		}
		
		public HashMap getProps() {
			return (HashMap)super.get();
		}
		
		public void setProperty(String propName, Object propVal) {
			HashMap props = getProps();
			props.put(propName, propVal);
		}
	}

	/**
	 * Values are per thread even though the instance is a singleton. Settings made by init on one
	 * thread are not seen by others.
	 */
	private ThreadLocalJICProperties properties = new ThreadLocalJICProperties();

	// Debug property
	private static final String DEBUG_CONFIG = "com.telrinia.jic.debug";
	
	// Joz index Updater
	private static final String UPDATER_CONFIG = "com.telrinia.jic.index.updater";
	
	// Hotload property
	private static final String HOTLOAD_CONFIG = "com.telrinia.jic.hotload";
	
	private static volatile JICProperties g_instance = null;
	private final static Logger log = Logger.getLogger(JICProperties.class);

	/** Returns the singleton instance, creating it on first use.
	 * 
	 * @return
	 */
	public static JICProperties getInstance()
	{
		// The class lock ensures at most one instance is created by racing first callers.
		if (g_instance == null) {
			synchronized(JICProperties.class) {
    			if (g_instance == null) {
    				g_instance = new JICProperties();
    			}
			}
		}
		return g_instance;
	}
	
	/**
	 * Static initialization of the properties. The properties passed in shoudl contain the keys
	 * defined in this class
	 * @param props
	 * @throws IndexCreationException
	 */
	public static void init(Properties props) throws IndexCreationException{
		// Any value other than "true", ignoring case, including a missing key, gives false.
		boolean debug = "true".equalsIgnoreCase((String)props.get(DEBUG_CONFIG));
		boolean hotload = "true".equalsIgnoreCase((String)props.get(HOTLOAD_CONFIG));
		String updaterClass = (String)props.get(UPDATER_CONFIG);
		init(debug, hotload, updaterClass);
	}
	
	/**
	 * Init API for clients who wish to pass the class name of their own updater
	 * @param debug
	 * @param hotload
	 * @param updaterClass
	 * @throws IndexCreationException
	 */
	public static void init(boolean debug, boolean hotload, String updaterClass) throws IndexCreationException{
		JICProperties jicP = getInstance();
		jicP.setbDebug(debug);
		jicP.setbHotload(hotload);
		
		IJozIndexUpdater updater = null;
		
		if (updaterClass != null) {
    		try {
    			// The class needs a public no-argument constructor and must implement
    			// IJozIndexUpdater. Any failure, including a failed cast, becomes
    			// IndexCreationException.
    			Class updaterType = Class.forName(updaterClass);
    			updater = (IJozIndexUpdater)updaterType.newInstance();
    		}
    		catch (Exception e) {
    			log.error("Error instantiation for Joz index updater class ", e);
    			throw new IndexCreationException(e);
    		}
		}
		// No updater class given, use the mock updater
		else {
			// A null class name falls back to MockJozIndexUpdater.
			updater = new MockJozIndexUpdater();
		}
		init(debug, hotload, updater);
	}
	
	/**
	 * Init API for clients who wish to pass their own JozIndexupdater
	 * @param debug
	 * @param hotload
	 * @param updater
	 * @throws IndexCreationException
	 */
	public static void init(boolean debug, boolean hotload, IJozIndexUpdater updater) throws IndexCreationException{
		JICProperties jicP = getInstance();
		jicP.setbDebug(debug);
		jicP.setbHotload(hotload);
		jicP.setUpdater(updater);
	}
	
	public boolean isbDebug() {
		// Call init or setbDebug on this thread first. Otherwise the value is null, and unboxing
		// it throws NullPointerException.
		return (Boolean)properties.getProps().get(DEBUG_CONFIG);
	}

	public void setbDebug(boolean bDebug) {
		properties.setProperty(DEBUG_CONFIG, new Boolean(bDebug));
	}

	public IJozIndexUpdater getUpdater() {
		return (IJozIndexUpdater)properties.getProps().get(UPDATER_CONFIG);
	}

	public void setUpdater(IJozIndexUpdater updater) {
		properties.setProperty(UPDATER_CONFIG, updater);
	}

	public boolean isbHotload() {
		// Same precondition as isbDebug: setbHotload or init must have run on this thread.
		return (Boolean)properties.getProps().get(HOTLOAD_CONFIG);
	}

	public void setbHotload(boolean bHotload) {
		properties.setProperty(HOTLOAD_CONFIG, new Boolean(bHotload));
	}

}
