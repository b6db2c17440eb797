/*
 * A plain mutable holder for one score; every field is public and nothing validates or converts
 * them.
 */
package com.lorritix.piano.bean;

/**
 * 乐谱
 */
public class Book {
    /**
     * BookManager.queryBooks fills only machineId, bookId, bookVers and status, so the other
     * fields stay null on those objects.
     */
    public String machineId;
    public String hardLevel;
    public String bookName;
    public String bookVers;
    public String latestVers;
    public String isNew;
    public String bookAuthor;
    public String md5;
    public String isTop;
    public String updateTime;
    public String group;
    /** 0:未下载 1:已下载且为最新版本 2:已下载但有新版本 */
    public String status;
    public String bookId;
    public String bookDesc;
    public String categoryId;
    /**
     * sortId is the only non-string field, so it defaults to 0 rather than null.
     */
    public int sortId;
    public String bookImg;
    public String hasVideo;
    public String size;
}
