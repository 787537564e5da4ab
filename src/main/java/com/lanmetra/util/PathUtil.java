package com.lanmetra.util;

public class PathUtil
{
	/** The path without its leading and trailing slashes, so "/pdf/" reads as "pdf". */
	public static String normalize(String path)
	{
		// Only slashes at the ends go; "//a//b/" becomes "a//b". Null stays null.
		return path == null ? null : path.replaceAll("^/+|/+$", "");
	}
}
