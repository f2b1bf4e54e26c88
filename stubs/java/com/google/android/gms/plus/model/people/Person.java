package com.google.android.gms.plus.model.people;

/**
 * Stand-in for Google+'s Person: a profile, of which the stand-in knows only whether it has a
 * display name; not the real library.
 */
public interface Person {
    boolean hasDisplayName();

    String getDisplayName();
}
