/*
 * Finds a class-path resource by trying the class loaders of the app's own classes.
 * getResourceStream lists every class in the app's dex file whose name contains the package name
 * and has no '&'. openFileByClassLoader then tries each candidate's loader in order, dropping the
 * head of the list after a miss or exception and recursing on the rest. The first non-null stream
 * is returned; null comes back when no candidate yields one or the scan fails.
 */
package com.sysabex.sdk.tools;

import android.content.Context;

import com.sysabex.common.models.LibraryInfo;

import dalvik.system.DexFile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class LibraryInfoDownloader {

    private static LibraryInfo _libInfo;

    public static InputStream getResourceStream(Context context, String resource) {
        InputStream inputStream = null;

        try {
            // Opening the dex can throw, and the catch below turns that into a null result.
            DexFile dexFile = new DexFile(context.getPackageCodePath());

            Enumeration<String> entries = dexFile.entries();

            List<String> classList = new ArrayList<String>();

            while (entries.hasMoreElements()){

                String className = entries.nextElement();

                if(className.contains(context.getPackageName()) && !className.contains("&")){
                    classList.add(className);
                }
            }

            inputStream = openFileByClassLoader(resource, classList);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    /**
     * Consumes classList: failed entries are removed, so the caller's list shrinks. A class with a
     * null loader ends the search with null instead of moving on.
     */
    private static InputStream openFileByClassLoader(String resourse, List<String> classList) {
        InputStream result = null;

        if (classList.size() == 0)
            return result;

        try {
            Class<?> cls = Class.forName(classList.get(0));

            ClassLoader classLoader = cls.getClassLoader();

            if(classLoader != null)
                result = classLoader.getResourceAsStream(resourse);
            else
                return result;

            if (result == null){
                classList.remove(0);
                result = openFileByClassLoader(resourse, classList);
            }

        } catch (Exception e) {
            e.printStackTrace();
            classList.remove(0);
            result = openFileByClassLoader(resourse, classList);
        }

        return result;
    }

}
