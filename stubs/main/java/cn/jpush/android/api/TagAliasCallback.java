/*
 * Stand-in for the JPush SDK's cn.jpush.android.api.TagAliasCallback (push service):
 * the answer to setting the alias and tags.
 */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
