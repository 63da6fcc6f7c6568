/*
 * Gson fills these fields from the AuthenticateUser JSON reply, matching them by field name.
 */
package com.elvora.quickset.online;

public class AuthenticateUserResponse
{
    // return codes
    public static final int SUCCESS = 0;

    public int AuthenticateUserResult;
    public String ueiRc;
}
