package swipemenulistview;

/**
 * Stand-in for the swipemenulistview library (not served): fills the menu of a row type.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
