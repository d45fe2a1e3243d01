/*
 * Makes sure a log folder exists under the working directory, loads log4j settings from
 * config/log4j.properties in that directory's parent, and returns a logger for the given class.
 */
package com.pellevel.log;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LoggerFactory {
	public static Logger getInstance( Class<?> clazz ){
		String path	= System.getProperty("user.dir").replaceAll("\\\\", "/");
		File filesName= new File(path+"/log");
		if(!filesName.exists()){
			filesName.mkdirs();
		}
		File file = new File(path);
		PropertyConfigurator.configure( file.getParentFile().getAbsolutePath()+"/config/log4j.properties" );
		Logger logger = Logger.getLogger( clazz );
		return logger ;
	}
}
