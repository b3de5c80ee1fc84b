/* Stand-in for the chat SDK's demo app (EaseMob chatuidemo): a chat contact (only the type is used). */
package com.easemob.chatuidemo.domain;

public class User {
}
