/*
 * Builds a version string from the cfg/ver and cfg/build files under the root path, read during
 * class initialisation. It also reports a release time from a jar's last-modified stamp, which is
 * cached after the first call.
 */
package com.syvovio.qlib.util.ver;

import com.syvovio.qlib.QConfig;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.util.StringUtils;
import com.syvovio.qlib.util.TimeUtils;
import com.syvovio.qlib.util.file.FileUtils;

import java.io.File;
import java.util.List;

public class VerUtils extends QData
{
	public static final String sval_libpath_sys_war = FileUtils.contactPath("WEB-INF", "lib");
	public static final String sval_libpath_standalone = "lib";
	public static final String sval_path_cfg = "cfg";
	
	public static String sval_path_last_release = null;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String ver = loadVerInfo();
	private static final int build_index = loadBuildInfo();
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static String loadVerInfo()
	{
		String verInfoFile = FileUtils.contactPath(QConfig.getRootPath(),sval_path_cfg, "ver");
		
		List<String> newver = StringUtils.readStringLinesFromFile(verInfoFile);
		if(null != newver && newver.size() > 0)
		{
			for(String line : newver)
			{
				// Returns the first line that isValidStr accepts; if there is none, or the file
				// yields no lines, the fixed default below is used.
				if(StringUtils.isValidStr(line)) return line;
			}
		}
		
		return "0.1.0.0";
	}
	
	private static int loadBuildInfo()
	{
		String verInfoFile = FileUtils.contactPath(QConfig.getRootPath(),sval_path_cfg, "build");
		return StringUtils.toInteger(StringUtils.readStringFromFile(verInfoFile), 100);
	}
	
	/** get quick ver info */
	public static String getReleaseVerInfo()
	{
		return "ver " + ver + " build " + build_index;
	}
	
	/**
	 * get release time
	 * <p>
	 *   try to get last modify time of the given jar file
	 * </p>
	 * */
	public static String getReleaseTime(String sz_qlib_path , String sz_ql_jar_name)
	{
		// The first call's result, including the "unkown" fallback, is cached in the public static
		// field, so arguments passed on later calls are ignored.
		if(null == sval_path_last_release)
		{
			String targetJar = FileUtils.contactPath(QConfig.getRootPath(), sz_qlib_path, sz_ql_jar_name);
			File tf = new File(targetJar);
			
			if(tf.exists())
			{
				sval_path_last_release = TimeUtils.getStrTime(defaultTimeFormat, tf.lastModified());
			}
			else
			{
				sval_path_last_release = "unkown";
			}
		}
		
		return sval_path_last_release;
	}
}
