/*
 * Download states held in DownloadService.mState, saved as the "status" preference and sent as
 * arg1 of Handler messages; INSTALL follows a verified completion.
 */
package com.zenlanor.cma.clauncher.download;

public class DownloadStatus {
    public static final int PENDING = 0;    //下载状态：等待状态
    public static final int RUNNING = 1;    //下载状态：下载中
    public static final int STOP = 2;       //下载状态：暂停
    public static final int CANCEL = 3;   //下载状态：取消 
    public static final int COMPLETE = 4;   //下载状态：完成
    public static final int EXCEPTION = 5;  //下载状态：异常
    public static final int INSTALL = 6;  //下载状态：安装
}
