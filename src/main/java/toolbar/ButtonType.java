/*
 * Declares the constants ACTION, TOGGLE and AUTOMATIC, with entries holding them as a Kotlin
 * EnumEntries list.
 */
package toolbar;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum ButtonType {
    ACTION,
    TOGGLE,
    AUTOMATIC;

    private static final EnumEntries<ButtonType> entries = EnumEntriesKt.enumEntries(values());
}
