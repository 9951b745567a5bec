package org.cocos2dx.facebook;

public final class R {
	public static final class string {
		public static int org_cocos2dx_plugin_facebook_invite_friends_message = 2131689628;;
		
		private string() {}
	}
	
    private R() {}
}
