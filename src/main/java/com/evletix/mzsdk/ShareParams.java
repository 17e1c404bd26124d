package com.evletix.mzsdk;

// What a share hands back to IMZSDKShareListener; no share is ever made, so it holds nothing.
public class ShareParams {
}
