/* Stand-in for the chat SDK's demo helper library (EaseMob applib): only the notification info provider type. */
package com.easemob.applib.model;

import com.easemob.chat.EMMessage;

public class HXNotifier {

	/**
	 * Lets the app word the notification of a new message.
	 */
	public interface HXNotificationInfoProvider {
		String getTitle(EMMessage message);

		String getLatestText(EMMessage message, int fromUsersNum, int messageNum);

		int getSmallIcon(EMMessage message);
	}
}
