/*
 * Gson fills these fields from the ModelSearchWithMethod and ModelSearchEx replies; the arrays run
 * in parallel per model.
 */
package com.elvora.quickset.online;

public class ModelSearchResponse
{
    // return codes
    public static final int SUCCESS = 0;

    public int ModelSearchExResult;
    public int resultTotal;
    public String[] models;
    public String[] codes;
    public int[] fuzzyValues;
    public int[] isInternalList;
}
