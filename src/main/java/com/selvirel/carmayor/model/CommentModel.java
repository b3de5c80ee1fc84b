/*
 * One product comment with its id, time, text and the author's nickname and avatar, all starting
 * empty.
 */
package com.selvirel.carmayor.model;

public class CommentModel {

    public String mProductCommentID = "";
    public String mCreatetime = "";
    public String mContent = "";
    public String mNickName = "";
    public String mAvatar = "";
}
