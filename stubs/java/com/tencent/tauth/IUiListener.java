// Stand-in for the Tencent QQ open SDK's sign-in listener (com.tencent.tauth.IUiListener): no results come back
// from the Tencent stand-in, so the interface has no members.
package com.tencent.tauth;

public interface IUiListener {
}
