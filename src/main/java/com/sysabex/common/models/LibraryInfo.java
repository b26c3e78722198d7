/*
 * Process-wide holder of library details (api, build, type, version), created lazily by
 * getInstance. setInstance swaps in another object, and setting null makes the next getInstance
 * create an empty one. PackageInfo captures whichever instance is current when it is constructed.
 */
package com.sysabex.common.models;

import java.io.Serializable;

public class LibraryInfo implements Serializable{
    private String _api;
    private String _build;
    private String _type;
    private String _version;
    private static LibraryInfo mInstance = null;
    
    private LibraryInfo(){
    }
    
    public static LibraryInfo getInstance(){
    	if (mInstance == null)
    		mInstance = new LibraryInfo();
    	return mInstance;
    }
    
    public static void setInstance(LibraryInfo aLibInfo){
    	mInstance = aLibInfo;
    }
	
    public String getApi() {
		return this._api;
	}
    
    public String getBuild() {
    	return _build;
	}
    
    public String getType() {
		return _type;
	}
    
    public String getVersion() {
		return _version;
	}
    
    public void setApi(String aApi) {
		_api = aApi;
	}
    
    public void setBuild(String aBuild) {
		_build = aBuild;
	}
    
    public void setType(String aType) {
		_type = aType;
	}
    
    public void setVersion(String aVersion) {
		_version = aVersion;
	}
}
