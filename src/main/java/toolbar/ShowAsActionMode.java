/*
 * Maps each of five modes to the MenuItem show-as-action flag value for it, adding
 * SHOW_AS_ACTION_WITH_TEXT to ALWAYS or IF_ROOM for the two text variants.
 */
package toolbar;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

import kotlin.NoWhenBranchMatchedException;

import android.view.MenuItem;

public enum ShowAsActionMode {
    ALWAYS,
    ALWAYS_WITH_TEXT,
    IF_ROOM,
    IF_ROOM_WITH_TEXT,
    NEVER;

    private static final EnumEntries<ShowAsActionMode> entries = EnumEntriesKt.enumEntries(values());

    /**
     * The result is a bit mask of MenuItem flags; the default branch throws
     * NoWhenBranchMatchedException for any constant without a case.
     */
    public final int getShowAsActionFlags() {
        switch (this) {
            case ALWAYS:
                return MenuItem.SHOW_AS_ACTION_ALWAYS;
            case ALWAYS_WITH_TEXT:
                return MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT;
            case IF_ROOM:
                return MenuItem.SHOW_AS_ACTION_IF_ROOM;
            case IF_ROOM_WITH_TEXT:
                return MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT;
            case NEVER:
                return MenuItem.SHOW_AS_ACTION_NEVER;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
