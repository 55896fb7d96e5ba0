/*
 * Runs one of four SearchActivity operations, picked by the integer task id given at construction,
 * so one Runnable class can stand for any of them.
 */
package com.ixnebex.callblocker.ui;

public final class ActivityTaskRunnable implements Runnable {
    public final int taskId;
    public final SearchActivity activity;

    public ActivityTaskRunnable(SearchActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                activity.loadSearchHistoryFromDb();
                return;
            case 1:
                // The three arguments are read from the activity's fields when run executes, not
                // when this object is built.
                activity.saveSearchHistoryRecord(activity.searchedNumber, activity.caller_name, activity.status);
                return;
            case 2:
                activity.clearSearchedHistoryItems();
                return;
            // Every id other than 0, 1 and 2, such as 3 or -1, deletes all history entries.
            default:
                activity.deleteAllSearchHistoryEntries();
        }
    }
}
