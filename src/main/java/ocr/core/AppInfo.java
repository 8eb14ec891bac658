/*
 * Small helpers: a test for blank text and the app's own package info.
 */
package ocr.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo
{
    public static boolean isBlank( String text )
    {
        // Whitespace counts as blank: null, "" and " \t" all give true.
        return text == null || text.trim().isEmpty();
    }

    /**
     * The app's own package info, or an empty one when the package manager does not know it.
     */
    public static PackageInfo getPackageInfo( Context context )
    {
        try
        {
            return context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            // The fallback is a fresh PackageInfo with unset fields, so callers get no exception
            // for an unknown package.
            return new PackageInfo();
        }
    }
}
