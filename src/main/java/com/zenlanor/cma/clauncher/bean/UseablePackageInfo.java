/*
 * Serializable holder pairing two PackageInfo lists; both start null until some caller assigns
 * them.
 */
package com.zenlanor.cma.clauncher.bean;

import android.content.pm.PackageInfo;

import java.io.Serializable;
import java.util.List;

public class UseablePackageInfo implements Serializable{
	public List<PackageInfo> existPackageInfos = null;
	public List<PackageInfo> useablePackageInfos = null;
}
