/*
 * Image reference made of an id, a checksum string and a URL. The one-argument constructor leaves
 * the id at -1 and the checksum empty, and the no-argument one leaves both strings null.
 */
package com.selvirel.carmayor.model;

public class ImageModel {

    public int mImgId = -1;

    public String mImgMd5;

    public String mImgUrl;

    public ImageModel() {
    }

    public ImageModel(String imgUrl) {
        this(-1, "", imgUrl);
    }

    public ImageModel(int imgId, String imgMd5, String imgUrl) {
        this.mImgId = imgId;
        this.mImgMd5 = imgMd5;
        this.mImgUrl = imgUrl;
    }
}
