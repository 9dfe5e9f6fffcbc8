/*
 * Looks up app strings by resource name so that entries in the app's parameter map can replace
 * packaged text; drawables, arrays and identifiers pass straight through.
 */
package com.priterex.booklib;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class MyResources {
    public GlobalApp App;
    public Resources res;
    public String PackageName;

    public String getString(int id) {
        String Name = res.getResourceName( id);

        // Strips the package and type prefix: com.priterex.booklib:string/app_name becomes
        // app_name, the key looked up in AppParams.
        int Idx = Name.lastIndexOf( '/');

        if ( Idx != -1 ) Name = Name.substring( Idx+1 );

        String s;

        // Try from App Params...

        if ( App.AppParams != null ) {
            s = App.AppParams.get( Name );
            if ( s != null ) return s;
        }

        // Without an override the id is re-resolved by name within PackageName.
        int ResID = res.getIdentifier( Name, "string", PackageName);

        s = res.getString( ResID);

        return s;
    }

    public Drawable getDrawable(int id) {
        return res.getDrawable( id);
    }

    public String[] getStringArray(int id) {
        return res.getStringArray( id);
    }

    public int getIdentifier(String name, String defType, String defPackage) {
        return res.getIdentifier( name, defType, defPackage);
    }
}
