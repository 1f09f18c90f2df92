/*
 * Gson fills friends from the reply for FriendsListFragment.refreshList.
 */
package com.tellevan.strategylibrary.account.friends;

import java.util.ArrayList;

public class NetFriendsList {
	
	ArrayList<NetFriend>	friends;

	}
