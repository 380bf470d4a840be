/*
 * Plain data holder for one post: ID, content, creation time, location tag, geopoint, and like and
 * comment counts. The like count and the liked flag change separately, and nothing here keeps them
 * in step, so a caller that likes or unlikes a post adjusts the count itself with incrementLikes
 * or decrementLikes.
 */
package dise.com.mumble.util;

import com.parse.ParseGeoPoint;

import java.util.Date;

public class MumblePost {
    private String mumbleID;
    private String content;
    private Date createdAt;
    private String locationTag;
    private int likes;
    private int comments;
    private ParseGeoPoint location;
    /**
     * Boxed, but it starts false and is only ever set to true, false or its negation, so the
     * unboxing in isLiked never meets null.
     */
    private Boolean liked = false;

    public void setContent(String content) {
        this.content = content;
    }

    public void setMumbleID(String mumbleID) {
        this.mumbleID = mumbleID;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setLocationTag(String locationTag) {
        this.locationTag = locationTag;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setLocation(ParseGeoPoint location) {
        this.location = location;
    }

    public ParseGeoPoint getLocation() {
        return location;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public int getComments() {
        return comments;
    }

    public int getLikes() {
        return likes;
    }

    public String getContent() {
        return content;
    }

    public String getMumbleID() {
        return mumbleID;
    }

    public String getLocationTag() {
        return locationTag;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void incrementLikes(){
        likes++;
    }

    public boolean isLiked(){
        return liked;
    }

    public void like(){
        liked = true;
    }

    public void unlike(){
        liked = false;
    }

    /**
     * Flips only the flag; for example false becomes true while likes keeps its value.
     */
    public void toggleLike() {
        liked = !liked;
    }

    /**
     * No lower bound: calling this when likes is 0 leaves it at -1.
     */
    public void decrementLikes() {
        likes--;
    }
}
