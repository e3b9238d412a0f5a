// Stand-in for the SwipeListView library's listener (com.fortysevendeg.swipelistview, not served
// by any registry). Every method has an empty default, so a caller overrides only what it needs.
package com.fortysevendeg.swipelistview;

public interface SwipeListViewListener {

    default void onOpened(int position, boolean toRight) {
    }

    default void onClosed(int position, boolean fromRight) {
    }

    default void onListChanged() {
    }

    default void onMove(int position, float x) {
    }

    default void onStartOpen(int position, int action, boolean right) {
    }

    default void onStartClose(int position, boolean right) {
    }

    default void onClickFrontView(int position) {
    }

    default void onClickBackView(int position) {
    }

    default void onDismiss(int[] reverseSortedPositions) {
    }

    /**
     * @return the swipe mode for the row, or SwipeListView.SWIPE_MODE_DEFAULT to keep the list's
     */
    default int onChangeSwipeMode(int position) {
        return SwipeListView.SWIPE_MODE_DEFAULT;
    }

    default void onChoiceChanged(int position, boolean selected) {
    }

    default void onChoiceStarted() {
    }

    default void onChoiceEnded() {
    }

    default void onFirstListItem() {
    }

    default void onLastListItem() {
    }
}
