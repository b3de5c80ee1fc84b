/*
 * One posted item with author, title, content, image URL and share count, all kept as strings that
 * default to null.
 */
package com.selvirel.carmayor.model;

public class ReqproModel {
    public String mReqproid;
    public String mUserid;
    public String mCreatetime;
    public String mTitle;
    public String mContent;
    public String mNickname;
    public String mAvator;
    public String mSharetimes;
    public String mIurl;
    public String mUsername;

}
