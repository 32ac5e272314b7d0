/*
 * Process-wide build-type flags, defaulting to a master, non-develop build; each setter overwrites
 * its flag independently.
 */
package com.galnetra.gb_en;

public final class MtBuildMode
{
    public static boolean developBuild = false;
    public static boolean masterBuild  = true;
	
    public static void setBuildDevelop(boolean isDevelop)
    {
        developBuild = isDevelop;
    }
    
    public static void setBuildMaster(boolean isMaster)
    {
        masterBuild = isMaster;
    }
}
