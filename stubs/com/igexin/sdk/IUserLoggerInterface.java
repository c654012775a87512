// Stand-in for GeTui push's IUserLoggerInterface (the push service is not rebuilt).
package com.igexin.sdk;

public interface IUserLoggerInterface {
    public void log(String s);
}
