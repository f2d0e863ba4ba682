/*
 * Integer ids for operating systems, login platforms, user menu entries and fan page platforms. It
 * also holds static lists of enabled menus, platforms and management menus, and a map of fan page
 * entries. The getters return the stored collections themselves, so callers fill them in place,
 * and the IsEnabeld methods test membership in them.
 */
package com.pribevan.mars;

import java.util.ArrayList;
import java.util.HashMap;

public class MarsDefines {
	public static class OS
	{
		public static final int OS_ANDROID = 1;
		public static final int OS_IOS = 2;
	}

	public static class Platform
	{
		/**
		 * Regular platform ids run from 0 to 23, and MAX_PLATFORM_NUM is one past APPLE;
		 * SPECIALCASE and TEST_ONE lie outside that range.
		 */
		public static final int SPECIALCASE = -1;
		public static final int TESTER = 0;
		public static final int FACEBOOK = 1;
		public static final int YAHOO = 2;
		public static final int GOOGLE = 3;
		public static final int GAMEBASE = 4;
		public static final int BAHAMUT = 5;
		public static final int TWITTER = 6;
		public static final int PLURK = 7;
		public static final int MSN = 8;
		public static final int ONECLICK = 9;
		public static final int PRIBEVAN = 10;
		public static final int UJACCOUNT  = 11;
		public static final int XIAOMI = 12;
        public static final int MARS = 13;
        public static final int LINE = 14;
		public static final int BELUGA = 15;
		public static final int USERJOYBYFACEBOOK = 16;
		public static final int USERJOYBYGOOGLE = 17;
		public static final int TELEPHONEVERIFY = 18;
		public static final int MOBLIEMAIL = 19;
		public static final int UBITUSNS = 20;
		public static final int GAMECENTER = 21;
		public static final int DMM = 22;
		public static final int APPLE = 23;
		public static final int MAX_PLATFORM_NUM = 24;

		public static final int TEST_ONE = -126;
	}
	
	public static class UserMenu
	{
		public static final int ACCOUNT_BINDING = 0;
		public static final int ACCOUNT_MANAGEMENT = 1;
		public static final int UJ_PLATFORM_NEWS = 2;
		public static final int FAN_PAGE = 3;
		public static final int CUSTOM_SERVICE = 4;
		public static final int FAQ_SERVICE = 5;
		public static final int CHANGE_PASSWORD = 6;
		public static final int MOBILE_PHONE_VERTIFY = 7;
		public static final int CHANGE_ACCOUNT = 8;
		/**
		 * Count of menu ids 0 to 8.
		 */
		public static final int MAX_USER_MENU_NUM = 9;
	}

	private static ArrayList<Integer> _enabledUserMenu = new ArrayList<Integer>();

	/**
	 * Returns the live list, so a caller's adds and removes change what IsEnabeldUserMenu reports.
	 */
	public static ArrayList<Integer> GetEnabledUserMenu(){
		return  _enabledUserMenu;
	}

	public static boolean IsEnabeldUserMenu(int menu_id){
		// The int is boxed to Integer, so contains matches by value.
		return _enabledUserMenu.contains(menu_id);
	}

	private static ArrayList<Integer> _enabledPlatform = new ArrayList<Integer>();

	public static ArrayList<Integer> GetEnabledPlatformList(){
		return _enabledPlatform;
	}

	public static boolean IsEnabeldPlatformList(int platform_id){
		return _enabledPlatform.contains(platform_id);
	}
	private static ArrayList<Integer> _enabledManagementMenu = new ArrayList<Integer>();

	public static ArrayList<Integer> GetEnabledManagementMenuList(){
		return _enabledManagementMenu;
	}

	public static boolean IsEnabeldManagementMenu(int platform_id){
		return _enabledManagementMenu.contains(platform_id);
	}


	public static class FANS_PAGE_PLATFORM
	{
		public static final int NAVERCAFE = 0;
		public static final int TWITTER = 1;
		public static final int FACEBOOK = 2;
		/**
		 * Count of fan page ids 0 to 2.
		 */
		public static final int MAX_FANPAGE_NUM = 3;
	}
	/**
	 * Public and mutable; starts as FACEBOOK, 2.
	 */
	public static int FanPage_Platform = FANS_PAGE_PLATFORM.FACEBOOK;

	private static HashMap<Integer,String> _fanPageMenu = new HashMap<Integer,String>();
	public static HashMap<Integer,String> GetFanPageMenuList(){
		return _fanPageMenu;
	}

	/**
	 * True only when the key maps to a non-null, non-empty string. A key mapped to "" gives false,
	 * and so does a missing key; HashMap accepts a null key.
	 */
	public static boolean IsEnabeldInFanPageMenu(Integer platform_id) {
		try {
			if(_fanPageMenu.containsKey(platform_id) && _fanPageMenu.get(platform_id) != null && !_fanPageMenu.get(platform_id).isEmpty())
				return true;
			else
				return false;
		} catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
