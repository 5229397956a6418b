// Stand-in for the QQ SDK's UiError: why a QQ call failed (the stand-in's shares never fail).
package com.tencent.tauth;

public class UiError {
	public String errorMessage;
}
