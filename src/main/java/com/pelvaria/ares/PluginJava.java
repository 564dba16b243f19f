/*
 * Loads classes from a code file at a given path through a DexClassLoader that writes its
 * optimized output to the app's cache directory; findClass returns null until loadJavaLibrary
 * succeeds.
 */
package com.pelvaria.ares;

import dalvik.system.DexClassLoader;

import java.io.File;

public class PluginJava
{
	private DexClassLoader loader;

	public boolean loadJavaLibrary(String _info)
	{
		File info = new File(_info);

		if(	info.exists() && info.isFile() ) 
		{
			loader = new DexClassLoader(_info, CFxApplication.GetApplication().getApplicationContext().getCacheDir().getAbsolutePath(), null, getClass().getClassLoader());
			return true;
		}

		return false;	
	}

	public Class<?> findClass(String classname) {
		if (loader == null)
			return null;
		try {
			// Slash-separated names such as "a/b/C" become "a.b.C"; the class is initialized, and
			// an unknown name gives null.
			return Class.forName(classname.replace('/', '.'), true, loader);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
