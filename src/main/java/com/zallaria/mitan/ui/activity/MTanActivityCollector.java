/*
 * Keeps one shared, lock-guarded list of activities so they can all be finished together:
 * addActivity and removeActivity update the list, and finishAll takes a snapshot, empties the
 * list, then finishes each activity.
 */
package com.zallaria.mitan.ui.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录当前存活的Activity，用于一次性关闭整个App（如强制更新时取消）
 */
public class MTanActivityCollector {

    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (activities) {
            // Skipping duplicates keeps one entry per activity, so a single removeActivity call is
            // enough to drop it.
            if (!activities.contains(activity)) {
                activities.add(activity);
            }
        }
    }

    public static void removeActivity(Activity activity) {
        synchronized (activities) {
            activities.remove(activity);
        }
    }

    public static void finishAll() {
        List<Activity> copy;
        synchronized (activities) {
            // Finishing runs on this copy outside the lock, so a removeActivity call made while
            // finishing changes only the emptied list, never the one being iterated.
            copy = new ArrayList<>(activities);
            activities.clear();
        }
        for (Activity activity : copy) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
