package com.tellevan.strategylibrary.account.friends;

/*
	class structs used in form
 */
public class NetFriend {
	/**
	 * Filled by Gson from the server JSON by field name. Any field the JSON lacks stays null.
	 */
	String				name;
	Integer				friendsCount;
	Integer				id;
	Integer		reliablilty;
	}
