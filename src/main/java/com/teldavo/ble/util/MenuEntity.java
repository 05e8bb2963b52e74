/*
 * Holds one menu item's display text and flag; the constants supply flag strings for the connect,
 * dashboard, battery, parameter and about entries.
 */
package com.teldavo.ble.util;

/**
 * 菜单实体类
 *
 */
public class MenuEntity {
	
	public static final String MENU_CONNECT = "menu_connect" ;
	
	public static final String MENU_DASHBOARD = "menu_dashboard" ;
	
	public static final String MENU_BATTERY_STATE = "menu_battery_state" ;
	
	public static final String MENU_PARAM_SET = "menu_param_set" ;
	
    public static final String MENU_PARAM_LIST = "menu_param_list" ;
	
	public static final String MENU_ABOUTUS = "menu_ABOUTUS" ;
	
	
	public String menuTxt ;
	
	public String menuFlag ;

}
