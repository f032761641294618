package com.miletix.satprep;

/**
 * Reordering or inserting constants shifts the ordinal of every later one.
 */
public enum MiletixDatabase$AnswerFilter
{
    ALL, CORRECT, INCORRECT, SKIPPED, FAVORITE
}
