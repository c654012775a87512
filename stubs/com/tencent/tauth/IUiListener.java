// Stand-in for Tencent's QQ SDK IUiListener (QQ sign-in is not rebuilt): a sign-in's outcome.
package com.tencent.tauth;

public interface IUiListener {
    public void onComplete(Object response);

    public void onCancel();
}
