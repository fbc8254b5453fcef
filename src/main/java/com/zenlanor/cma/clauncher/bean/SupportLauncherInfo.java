/*
 * Mutable holder for one launcher's apkType, inGoogle flag, pkgName and versionCode.
 */
package com.zenlanor.cma.clauncher.bean;

public class SupportLauncherInfo {
	public String apkType = null;
	public boolean inGoogle = false;
	public String pkgName = null;
	public long versionCode = 0;
}
