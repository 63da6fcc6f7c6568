/*
 * Gson fills these fields from the CreateUser JSON reply, matching them by field name.
 */
package com.elvora.quickset.online;

public class CreateUserResponse
{
    // return codes
    public static final int SUCCESS = 0;

    public int CreateUserResult;
    public String ueiRc;
}
