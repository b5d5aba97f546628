package com.alvolor.boilerplate.utils;

/**
 * Implemented by classes that log through FbbUtils, tagged with their own class name.
 */
public interface FbbLogger {

    /**
     * Plain message only; each implementing class supplies its own tag.
     */
    void log(String message);

    void logError(String message);

    void logWarning(String message);
}
