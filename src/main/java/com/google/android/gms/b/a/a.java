/*
 * Keeps a string-keyed map and copies it into a new HashMap whose keys each get the given prefix
 * prepended. The values themselves are shared, not copied.
 */
package com.google.android.gms.b.a;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class a{

    Map a;

    public a(){

        a = new HashMap();

    }

    // Returns a copy of the entries with every key prefixed.
    public Map a(String prefix){

        Map result = new HashMap();
        Iterator iterator = this.a.entrySet().iterator();
        while (true)
        {
            if (!iterator.hasNext())
                return result;
            Map.Entry entry = (Map.Entry)iterator.next();
            // Every key must be a String, or the cast throws ClassCastException.
            result.put(prefix + ((String)entry.getKey()), entry.getValue());
        }
    }
}
