/*
 * Interface for looking up action holders and switching menus by string key; the three constants
 * are keys for save, close and save-as.
 */
package com.xk72.charles.gui.lib;

public interface ActionContainer
{

	public ActionHolder getActionHolder(String string);

	public SwitchingMenu getMenu(String string);

	public boolean isActiveTarget(ActionSwitchable p);

	public void reset();
	
	
	public static String SAVE_KEY="save";

	public static String CLOSE_KEY="close";
	
	
	public static String SAVE_AS_KEY="saveas";
}
