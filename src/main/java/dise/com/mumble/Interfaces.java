package dise.com.mumble;

/**
 * The callbacks that the app's screens hand each other.
 */
public class Interfaces {

    /**
     * Told when an @tag in a post is tapped.
     */
    public interface CalloutFragmentListener {
        void onSwitchToTagFragment(String title);
    }

    /**
     * A tab's container, which pushes a tag's list or a post's comments onto its own stack.
     */
    public interface PageFragmentListener extends CalloutFragmentListener {
        void onSwitchToCommentFragment(String mumbleID);
    }

    /**
     * Keeps which posts this device has liked.
     */
    public interface MumbleManager {
        boolean isMumbleLiked(String iD);

        void setMumbleAsLiked(String iD);

        void removeLike(String iD);
    }
}
