package com.lorrotor.thirdpart;

/**
 * The Adjust advertising id, set by the host once Adjust has one; empty until then.
 */
public class AdjustManager
{
    public static String adjustAdid = "";
}
