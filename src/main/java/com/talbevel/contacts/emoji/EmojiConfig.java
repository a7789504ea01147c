/*
 * Holds mutable static defaults for the emoji panel's grid, recents, scaling, delete-repeat timing
 * and vibration.
 */
package com.talbevel.contacts.emoji;

public class EmojiConfig{

    public static int defaultColumns = 8;

    public static int maxRecentCount = 30;

    public static float scaleFactor = 1.6f;

    public static int deleteRepeatDelay = 100;

    public static int deleteRepeatInterval = 50;

    public static int vibrateDuration = 10;

}
