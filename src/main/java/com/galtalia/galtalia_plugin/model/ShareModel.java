/*
 * Plain holder for one share request; callers set and read every field directly, with no checks or
 * defaults.
 */
package com.galtalia.galtalia_plugin.model;

/**
 * 分享参数：type 0 分享图片，1 分享网页
 */
public class ShareModel {
    public int type;
    public String imageUrl;
    public String linkUrl;
    public String title;
    public String description;
    public String thumbnail;
}
