/*
 * Wraps one java.util.Properties table that is filled from an asset or a plain file, read as UTF-8
 * text, and then queried by key. Each load merges into the same table, so a later load overwrites
 * keys set by an earlier one. Read failures are swallowed and leave whatever was loaded so far,
 * and get turns any absent key into an empty string.
 */
package com.zenlanor.cma.clauncher.common;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 属性文件内容解析器
 */
public class PropParser {
    private final Properties mProp;
    private final Context mContext;
    
    public PropParser(Context context) {
        mContext = context;
        mProp = new Properties();
    }

    /**
     * 加载Asset目录下的prop文件
     * @param path 文件path
     */
    public void load(String path) {
    	InputStream in = null;
    	InputStreamReader isr = null;
    	try {
    		in = mContext.getAssets().open(path);
    	    isr = new InputStreamReader(in, "UTF-8");
            // An unknown asset path makes open throw FileNotFoundException, which is caught below.
            // Every key then reads as empty through get.
            mProp.load(isr);
    	} catch (FileNotFoundException e) {
    	} catch (IOException e) {
    	} finally {
    		try {
    			if (in != null) {
    				in.close();
    			}
    		} catch (IOException e) {
    		}
    	}
    }
    
    /**
     * 加载一般的prop文件
     * @param file 文件
     */
    public void load(File file) {
    	FileInputStream in = null;
    	InputStreamReader isr = null;
    	try {
    		in = new FileInputStream(file);
    	    isr = new InputStreamReader(in, "UTF-8");
            mProp.load(isr);
    	} catch (FileNotFoundException e) {
    	} catch (IOException e) {
    	} finally {
    		try {
    			if (in != null) {
    				in.close();
    			}
    		} catch (IOException e) {
    		}
    	}
    }
    

    /**
     * 根据key查找值
     * @param key
     * @return 若为null，返回""
     */
    public String get(String key) {
        String value = mProp.getProperty(key);
        // assure not null
        if (value == null) {
        	value = "";
        }
    	return value;
    }

    /**
     * 保存key和value
     * @param key
     * @param value 
     */
    public void put(String key, String value) {
        // Properties extends Hashtable, which throws on a null value, so null values and null or
        // empty keys are dropped silently. This changes only the in-memory table.
        if (TextUtils.isEmpty(key) || value == null) {
            return;
        }
        mProp.put(key, value);
    }

}
