package toolbar;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

import kotlin.NoWhenBranchMatchedException;

/**
 * Each value is a showAsAction bit set. The _WITH_TEXT variants add bit 4 to the base value: 6 = 2
 * | 4 and 5 = 1 | 4.
 */
public enum ShowAsActionMode {
    ALWAYS,
    ALWAYS_WITH_TEXT,
    IF_ROOM,
    IF_ROOM_WITH_TEXT,
    NEVER;

    private static final EnumEntries<ShowAsActionMode> entries = EnumEntriesKt.enumEntries(values());

    public final int getShowAsActionFlags() {
        switch (this) {
            case ALWAYS:
                return 2;
            case ALWAYS_WITH_TEXT:
                return 6;
            case IF_ROOM:
                return 1;
            case IF_ROOM_WITH_TEXT:
                return 5;
            case NEVER:
                return 0;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
