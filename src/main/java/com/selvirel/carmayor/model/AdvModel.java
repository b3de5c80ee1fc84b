/*
 * Holds an image URL and a link target, both set together by the constructor.
 */
package com.selvirel.carmayor.model;

public class AdvModel {
    public String mUrl;
    public String mHref;

    public AdvModel(String url, String href) {
        this.mUrl = url;
        this.mHref = href;
    }
}
