/*
 * Pairs an auth request with a handler: handleOpenURL runs the handler with the URL and returns
 * true only when the request recognizes it as its redirect URL, and returns false otherwise so the
 * caller can pass the URL elsewhere.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.cloud.AuthRequest;

public class PapyrusAuthRequest {

	private AuthRequest mRequest;
	private RunBlock mHandler;
	
	public PapyrusAuthRequest(AuthRequest request, RunBlock handler) {
		mRequest = request;
		mHandler = handler;
	}
	
	public boolean handleOpenURL(Uri url) {
		if (mRequest.isRedirectURL(url)) {
			mHandler.run(url);
			return true;
		}
		return false;
	}
	
}
