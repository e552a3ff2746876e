package com.ixnenex.droidutils.gallery;

/**
 * One image of the media store: its id and file path, and the id and path of its thumbnail when
 * the item was read from the thumbnails table.
 */
public class PhotoItem {

    private String imageId;
    private String fullImageUri;
    private String thumbnailId;
    private String thumbnailUri;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getFullImageUri() {
        return fullImageUri;
    }

    public void setFullImageUri(String fullImageUri) {
        this.fullImageUri = fullImageUri;
    }

    public String getThumbnailId() {
        return thumbnailId;
    }

    public void setThumbnailId(String thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }
}
