package com.evletix.mzsdk.verify;

// The token of the deprecated IMZSDKUserListener.onAuthResult; nothing makes one, so it holds nothing.
public class MZToken {
}
