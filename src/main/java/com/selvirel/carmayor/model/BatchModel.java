/*
 * Serializable batch record. Every string field starts as an empty string, so a field that was
 * never assigned reads as empty rather than null.
 */
package com.selvirel.carmayor.model;

import java.io.Serializable;

public class BatchModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mBatchid = "";

    public String mBatchname = "";

    public String mBatchtype = "";

    public String mInitial = "";

    public String mIurl = "";

    public String mNotes = "";

}
