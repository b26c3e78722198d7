/*
 * Per-app settings and working state: the app directory, offline and ignore flags, activation and
 * locking modes, the issue being edited, a list of attachments, and the shared AppInfo and
 * LibraryInfo. Defaults are Widget activation, DisableSysabex locking, offline mode on and ignored
 * on.
 */
package com.sysabex.common.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PackageInfo implements Serializable{
	private String mAppDir = "";
	private boolean mOfflineModeEnabled = true;
	private boolean mIsIgnored = true;	
	/**
	 * Reads the singletons once, at construction. A later setInstance on AppInfo or LibraryInfo
	 * does not reach this object; only setAppInfo or setLibInfo change it.
	 */
	private AppInfo mAppInfo = AppInfo.getInstance();
	private LibraryInfo mLibInfo = LibraryInfo.getInstance();
	private ActivationMode mActivationMode = ActivationMode.Widget;	
	private LockingMode mLockingMode = LockingMode.DisableSysabex;
	private Issue mCurrentIssue = new Issue();
	private ArrayList mAttachments = new ArrayList();
	
	public PackageInfo(){
	}
		
	public ActivationMode getActivationMode() {
		return mActivationMode;
	}

	public String getAppDir() {
		return mAppDir;
	}

	public AppInfo getAppInfo() {
		return mAppInfo;
	}

	public ArrayList getAttachments() {
		return mAttachments;
	}

	public Issue getCurrentIssue() {
		return mCurrentIssue;
	}

	public boolean getIsIgnored() {
		return mIsIgnored;
	}

	public LibraryInfo getLibraryInfo() {
		return mLibInfo;
	}

	public LockingMode getLockingMode() {
		return mLockingMode;
	}

	public boolean getOfflineModeEnabled() {
		return mOfflineModeEnabled;
	}
	
	/**
	 * Requires both version names to be non-empty but compares only the package names, so versions
	 * 1.0 and 2.0 of one package match. This side's package name must be non-null or equals
	 * throws.
	 */
	public boolean isSamePackage(PackageInfo anotherPackageInfo){
		return (anotherPackageInfo != null 
				&& this.mAppInfo != null 
				&& anotherPackageInfo.mAppInfo != null 
				&& !TextUtils.isEmpty(this.mAppInfo.getVersionName()) 
				&& !TextUtils.isEmpty(anotherPackageInfo.mAppInfo.getVersionName()) 
				&& this.mAppInfo.getPackageName().equals(anotherPackageInfo.mAppInfo.getPackageName()));
	}

	public void setActivationMode(ActivationMode aActivationMode) {
		mActivationMode = aActivationMode;
	}

	public void setAppDir(String aApplicationDir) {
		mAppDir = aApplicationDir;
	}

	public void setAppInfo(AppInfo aAppInfo) {
		mAppInfo = aAppInfo;
	}

	/**
	 * Copies the elements into this object's own list, so the caller's list can change freely
	 * afterwards; a null argument throws NullPointerException.
	 */
	public void setAttachments(List aAttachments) {
		if (mAttachments == null)
			mAttachments = new ArrayList();
		mAttachments.clear();
		mAttachments.addAll(aAttachments);
	}

	public void setCurrentIssue(Issue aCurrentIssue) {
		mCurrentIssue = aCurrentIssue;
	}

	public void setIsIgnored(boolean aIsIgnored) {
		mIsIgnored = aIsIgnored;
	}

	public void setLibInfo(LibraryInfo aLibInfo) {
		mLibInfo = aLibInfo;
	}

	public void setLockingMode(LockingMode aLockingMode) {
		mLockingMode = aLockingMode;
	}

	public void setOfflineModeEnabled(boolean aOfflineModeEnabled) {
		mOfflineModeEnabled = aOfflineModeEnabled;
	}
}
