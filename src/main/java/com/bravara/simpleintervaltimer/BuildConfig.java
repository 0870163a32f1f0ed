package com.bravara.simpleintervaltimer;

/**
 * What Android's build generates for this app, in its plainest form: Maven has no such step.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.bravara.simpleintervaltimer";
}
