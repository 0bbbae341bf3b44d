/*
 * Plain mutable fields describing a link to share: title, description, image url, link and
 * thumbnail url.
 */
package com.lanrato.riversdk.core.social.model;

/**
 * 分享链接的内容
 */
public class ShareLinkContent {

    public String title;
    public String imageUrl;
    public String link;
    public String thumbUrl;
    public String description;
}
