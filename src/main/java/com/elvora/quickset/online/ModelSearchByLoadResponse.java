/*
 * Gson fills these fields from the ModelSearchByLoad reply, using parallel arrays for models,
 * codes and fuzzy values.
 */
package com.elvora.quickset.online;

public class ModelSearchByLoadResponse
{
    // return codes
    public static final int SUCCESS = 0;

    public int resultTotal;
    public int resultCount;
    public String[] models;
    public String[] codes;
    public int[] fuzzyValues;
}
