/*
 * Stand-in for the JPush client: there is no push service here. It records the alias and tags
 * that the app sets and reports success (code 0) to the callback. JPush's own broadcasts are
 * plain intents that anyone can send.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {

	private static String alias;
	private static Set<String> tags;

	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
		JPushInterface.alias = alias;
		JPushInterface.tags = tags;
		if (callback != null) {
			callback.gotResult(0, alias, tags);
		}
	}

	/** The alias set last. */
	public static String getAlias() {
		return alias;
	}
}
