/*
 * Receives WeChat SDK callbacks by passing each delivered intent, from onCreate or onNewIntent, to
 * getWeiXinApi().handleIntent. onResp builds a toast from an operation label and a result label.
 * For a successful auth response, it also stores the login type and token in Constants.UserInfo
 * and requests the user info with the application handler. Every response finishes the activity.
 * Incoming requests go to handlers that do nothing.
 */
package com.telnonor.datefordrive.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.ConstantsAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.telnonor.datefordrive.BaseActivity;
import com.telnonor.datefordrive.R;
import com.telnonor.datefordrive.config.Constants;
import com.telnonor.http.HttpProcess;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWeiXinApi().handleIntent(getIntent(), this);	
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
 
        // Replaces the stored intent so later getIntent calls see this delivery rather than the
        // first one.
        setIntent(intent);
        getWeiXinApi().handleIntent(intent, this);
    }

	@Override
	protected boolean isLoginActivity() {
		return true;
	}

	@Override
	public void onReq(BaseReq req) {
        switch (req.getType()) {
        case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
            goToGetMsg();       
            break;
        case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
            goToShowMsg((ShowMessageFromWX.Req) req);
            break;
        default:
            break;
    }
	}

	@Override
	public void onResp(BaseResp resp) {
        int result = 0;
        // The label defaults to share and switches to auth only for SendAuth.Resp, so any other
        // response type is reported as a share.
        String op=getString(R.string.share);
        
        if(resp instanceof SendAuth.Resp){
        	op = getString(R.string.auth);
        }

        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
            result = R.string.errcode_success;
	        if(resp instanceof SendAuth.Resp){
	        	Constants.UserInfo.type = "weixin";
	        	// The token is stored before the request that passes it along, so both hold the
	        	// same value.
	        	Constants.UserInfo.token = ((SendAuth.Resp)resp).token;
	        	Log.i("wx", "token received");
	        	
	        	HttpProcess.get_userinfo_wx(Constants.UserInfo.token, 1, getDDApplication().mHandler);
	        }
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            result = R.string.errcode_cancel;
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            result = R.string.errcode_deny;
            break;
        default:
            result = R.string.errcode_unknown;
            break;
        }

        Toast.makeText(this, op +  getString(result), Toast.LENGTH_LONG).show();
        // Runs for every error code, including the unknown ones.
        finish();

	}
	
    private void goToGetMsg() {
    }
    
    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
    }

}
