package com.zalreto.zalreto.net;

import com.zalreto.zalreto.contracts.DataContract;

public final class RepeatCycle {
    /**
     * These lowercase keys are the stored form of a cycle; the LABEL_ constants are the text shown
     * for each one.
     */
    public static final String NONE = "none";
    public static final String DAILY = "daily";
    public static final String WEEKLY = "weekly";
    public static final String MONTHLY = "monthly";
    public static final String YEARLY = "yearly";
    public static final String LABEL_NONE = "一次";
    public static final String LABEL_DAILY = "每天";
    public static final String LABEL_WEEKLY = "每周";
    public static final String LABEL_MONTHLY = "每月";
    public static final String LABEL_YEARLY = "每年";

    private RepeatCycle() {}

    public static boolean isRecurring(String repeatCycle) {
        return DataContract.get().isRecurring(repeatCycle);
    }

    public static String normalize(String repeatCycle) {
        return DataContract.get().normalize(repeatCycle);
    }

    public static String toLabel(String repeatCycle) {
        return DataContract.get().label(repeatCycle);
    }

    public static String source() {
        return DataContract.get().source();
    }
}
