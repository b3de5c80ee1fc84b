/*
 * Ties a distributor order group to a member, a list of image URLs, a booking id and a meeting
 * time string.
 */
package com.selvirel.carmayor.model;

import java.util.List;

public class ManifestModel {

    public DistributorOrderModel mDistributorOrderModel;
    public MemberModel memberModel;
    public List<String> listImages;
    public String bookId = "";

    public String meetingTime = "";
}
