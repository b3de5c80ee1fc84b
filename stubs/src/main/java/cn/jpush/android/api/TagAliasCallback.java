/* Stand-in for the push SDK (JPush): hears the result of setting the alias and tags. */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	/** code 0 = set, 6002 = timed out */
	void gotResult(int code, String alias, Set<String> tags);
}
