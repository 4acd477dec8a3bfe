/*
 * Records which notes are locked as a set of note IDs, kept as decimal strings under one
 * string-set key in SharedPreferences. isLocked checks membership, while setLocked copies the set,
 * adds or removes one ID and writes it back; clear only unlocks. Every failure is swallowed, so a
 * bad input or error reads as unlocked and a failed write is dropped.
 */
package com.zalreto.zalreto.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * 笔记锁定状态存储（按笔记 ID 维护锁定集合）。
 *
 * <p>采用本机 SharedPreferences 保存锁定状态。</p>
 */
public final class NoteLockStore {

    private static final String PREFS_NAME = "zalreto_note_lock";
    private static final String KEY_LOCKED_IDS = "locked_note_ids";

    private NoteLockStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isLocked(Context context, long noteId) {
        // A null context or a negative ID always reports unlocked.
        if (context == null || noteId < 0L) return false;
        try {
            SharedPreferences p = prefs(context);
            Set<String> ids = p.getStringSet(KEY_LOCKED_IDS, new HashSet<String>());
            if (ids == null) return false;
            // IDs are compared as text, e.g. note 42 is stored as "42".
            return ids.contains(String.valueOf(noteId));
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void setLocked(Context context, long noteId, boolean locked) {
        if (context == null || noteId < 0L) return;
        try {
            SharedPreferences p = prefs(context);
            Set<String> next;
            try {
                // The set returned by getStringSet must not be modified, so changes go into a
                // copy.
                next = new HashSet<String>(p.getStringSet(KEY_LOCKED_IDS, new HashSet<String>()));
            } catch (Throwable ignored) {
                // If reading fails, the write below replaces the stored set with this single
                // change.
                next = new HashSet<String>();
            }
            String text = String.valueOf(noteId);
            if (locked) next.add(text); else next.remove(text);
            // The set is written even when removing an ID that was never present.
            p.edit().putStringSet(KEY_LOCKED_IDS, next).apply();
        } catch (Throwable ignored) {
        }
    }

    public static void clear(Context context, long noteId) {
        setLocked(context, noteId, false);
    }
}
