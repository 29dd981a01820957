/*
 * Holds one store book's fields as public members, each with a getter and setter, plus a public
 * no-argument constructor. Strings start empty, numbers start at zero, ispublished starts false
 * and rating starts at 1, so a new object has no null fields until a setter stores one.
 */
package com.zenlator.kitabi.StoreModule;

public class BookInfo {
    public String bookID = "", title = "", author = "";
    public long published = 0;
    public boolean ispublished = false;
    public String publisher_id = "", category_id = "", thumbnail = "", url = "";
    public String sample_url = "";
    public String key = "";
    public long zip_updated = 0;
    /**
     * Starts at 1 rather than 0, so a book whose rating is never set reads as 1.
     */
    public double rating = 1;
    public String getAdmobid() {
        return admobid;
    }

    public void setAdmobid(String admobid) {
        this.admobid = admobid;
    }

    public String admobid = "";

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public long getZip_updated() {
        return zip_updated;
    }

    public void setZip_updated(long zip_updated) {
        this.zip_updated = zip_updated;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSample_url() {
        return sample_url;
    }

    public void setSample_url(String sample_url) {
        this.sample_url = sample_url;
    }

    /**
     * Keeps every default above; fields change only through the setters or direct access.
     */
    public BookInfo() {

    }

    public String getBookID() {
        return bookID;
    }

    public void setBookID(String bookID) {
        this.bookID = bookID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public long getPublished() {
        return published;
    }

    public void setPublished(long published) {
        this.published = published;
    }

    public boolean getIspublished() {
        return ispublished;
    }

    public void setIspublished(boolean ispublished) {
        this.ispublished = ispublished;
    }

    public String getPublisher_id() {
        return publisher_id;
    }

    public void setPublisher_id(String publisher_id) {
        this.publisher_id = publisher_id;
    }

    /**
     * getCatID and setCatID read and write category_id, so the property name used by these
     * accessors differs from the field name.
     */
    public String getCatID() {
        return category_id;
    }

    public void setCatID(String catID) {
        category_id = catID;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
