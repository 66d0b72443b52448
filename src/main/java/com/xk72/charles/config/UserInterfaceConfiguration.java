/*
 * Holds display and behaviour settings as bean fields whose setters each call firePropertyChange
 * with the old and new values, plus two open stores. warningsSeen records which warning keys the
 * user has already seen, and changes to it fire no event. properties maps each key to one value of
 * any kind. Its typed getters return a default, or null, when the stored value is of another kind,
 * and its setters fire an event named by the key, carrying the value that was replaced.
 */
package com.xk72.charles.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Settings of the windows and viewers, the warnings the user has seen, and named properties the
 * views keep for themselves (divider positions, column states and the like).
 */
public class UserInterfaceConfiguration extends AbstractConfiguration {

    private String displayFont;
    /**
     * This is an Integer rather than an int, so null can mean no size has been chosen; the font
     * name is null in the same way.
     */
    private Integer displayFontSize;
    /**
     * Hotkeys, the tray icon, tree change highlighting and the save prompt start on; the other
     * flags start off.
     */
    private boolean enableHotkeys = true;
    private boolean showTrayIcon = true;
    private boolean minimiseToTray;
    private boolean showMemoryUsage;
    private boolean alwaysOnTop;
    private boolean highlightTreeChanges = true;
    private boolean promptToSaveSessions = true;
    private boolean promptToClearSession;
    private boolean showLineNumbers;
    private boolean lineWrap;
    private boolean combineHeadersAndBody;
    private boolean combineRequestAndResponse;
    private boolean autoScroll;
    private boolean sequenceFocused;
    private int sessionNavStructureLayout;
    /**
     * The sequence layout starts at 1 and the structure layout at 0. The setters accept any int.
     */
    private int sessionNavSequenceLayout = 1;
    private int unitsSpeed;
    private int unitsTime;

    /**
     * Being a set, it keeps one entry when a warning is marked twice, and removing an unmarked key
     * does nothing.
     */
    private Set<String> warningsSeen = new HashSet<String>();
    /**
     * One map serves every typed accessor, so a key holds one value at a time. For example,
     * setIntProperty("w", 5) followed by setStringProperty("w", "x") replaces the 5, and
     * getIntProperty("w", 0) then returns 0.
     */
    private Map<String, Object> properties = new HashMap<String, Object>();

    public String getDisplayFont() {
        return displayFont;
    }

    public void setDisplayFont(String displayFont) {
        // The old value is read first so that listeners receive both values; each setter below
        // does the same.
        String old = this.displayFont;
        this.displayFont = displayFont;
        firePropertyChange("displayFont", old, displayFont);
    }

    public Integer getDisplayFontSize() {
        return displayFontSize;
    }

    public void setDisplayFontSize(Integer displayFontSize) {
        Integer old = this.displayFontSize;
        this.displayFontSize = displayFontSize;
        firePropertyChange("displayFontSize", old, displayFontSize);
    }

    public boolean isEnableHotkeys() {
        return enableHotkeys;
    }

    public void setEnableHotkeys(boolean enableHotkeys) {
        boolean old = this.enableHotkeys;
        this.enableHotkeys = enableHotkeys;
        firePropertyChange("enableHotkeys", old, enableHotkeys);
    }

    public boolean isShowTrayIcon() {
        return showTrayIcon;
    }

    public void setShowTrayIcon(boolean showTrayIcon) {
        boolean old = this.showTrayIcon;
        this.showTrayIcon = showTrayIcon;
        firePropertyChange("showTrayIcon", old, showTrayIcon);
    }

    public boolean isMinimiseToTray() {
        return minimiseToTray;
    }

    public void setMinimiseToTray(boolean minimiseToTray) {
        boolean old = this.minimiseToTray;
        this.minimiseToTray = minimiseToTray;
        firePropertyChange("minimiseToTray", old, minimiseToTray);
    }

    public boolean isShowMemoryUsage() {
        return showMemoryUsage;
    }

    public void setShowMemoryUsage(boolean showMemoryUsage) {
        boolean old = this.showMemoryUsage;
        this.showMemoryUsage = showMemoryUsage;
        firePropertyChange("showMemoryUsage", old, showMemoryUsage);
    }

    public boolean isAlwaysOnTop() {
        return alwaysOnTop;
    }

    public void setAlwaysOnTop(boolean alwaysOnTop) {
        boolean old = this.alwaysOnTop;
        this.alwaysOnTop = alwaysOnTop;
        firePropertyChange("alwaysOnTop", old, alwaysOnTop);
    }

    public boolean isHighlightTreeChanges() {
        return highlightTreeChanges;
    }

    public void setHighlightTreeChanges(boolean highlightTreeChanges) {
        boolean old = this.highlightTreeChanges;
        this.highlightTreeChanges = highlightTreeChanges;
        firePropertyChange("highlightTreeChanges", old, highlightTreeChanges);
    }

    public boolean isPromptToSaveSessions() {
        return promptToSaveSessions;
    }

    public void setPromptToSaveSessions(boolean promptToSaveSessions) {
        boolean old = this.promptToSaveSessions;
        this.promptToSaveSessions = promptToSaveSessions;
        firePropertyChange("promptToSaveSessions", old, promptToSaveSessions);
    }

    public boolean isPromptToClearSession() {
        return promptToClearSession;
    }

    public void setPromptToClearSession(boolean promptToClearSession) {
        boolean old = this.promptToClearSession;
        this.promptToClearSession = promptToClearSession;
        firePropertyChange("promptToClearSession", old, promptToClearSession);
    }

    public boolean isShowLineNumbers() {
        return showLineNumbers;
    }

    public void setShowLineNumbers(boolean showLineNumbers) {
        boolean old = this.showLineNumbers;
        this.showLineNumbers = showLineNumbers;
        firePropertyChange("showLineNumbers", old, showLineNumbers);
    }

    public boolean isLineWrap() {
        return lineWrap;
    }

    public void setLineWrap(boolean lineWrap) {
        boolean old = this.lineWrap;
        this.lineWrap = lineWrap;
        firePropertyChange("lineWrap", old, lineWrap);
    }

    public boolean isCombineHeadersAndBody() {
        return combineHeadersAndBody;
    }

    public void setCombineHeadersAndBody(boolean combineHeadersAndBody) {
        boolean old = this.combineHeadersAndBody;
        this.combineHeadersAndBody = combineHeadersAndBody;
        firePropertyChange("combineHeadersAndBody", old, combineHeadersAndBody);
    }

    public boolean isCombineRequestAndResponse() {
        return combineRequestAndResponse;
    }

    public void setCombineRequestAndResponse(boolean combineRequestAndResponse) {
        boolean old = this.combineRequestAndResponse;
        this.combineRequestAndResponse = combineRequestAndResponse;
        firePropertyChange("combineRequestAndResponse", old, combineRequestAndResponse);
    }

    public boolean isAutoScroll() {
        return autoScroll;
    }

    public void setAutoScroll(boolean autoScroll) {
        boolean old = this.autoScroll;
        this.autoScroll = autoScroll;
        firePropertyChange("autoScroll", old, autoScroll);
    }

    public boolean isSequenceFocused() {
        return sequenceFocused;
    }

    public void setSequenceFocused(boolean sequenceFocused) {
        boolean old = this.sequenceFocused;
        this.sequenceFocused = sequenceFocused;
        firePropertyChange("sequenceFocused", old, sequenceFocused);
    }

    public int getSessionNavStructureLayout() {
        return sessionNavStructureLayout;
    }

    public void setSessionNavStructureLayout(int sessionNavStructureLayout) {
        int old = this.sessionNavStructureLayout;
        this.sessionNavStructureLayout = sessionNavStructureLayout;
        firePropertyChange("sessionNavStructureLayout", old, sessionNavStructureLayout);
    }

    public int getSessionNavSequenceLayout() {
        return sessionNavSequenceLayout;
    }

    public void setSessionNavSequenceLayout(int sessionNavSequenceLayout) {
        int old = this.sessionNavSequenceLayout;
        this.sessionNavSequenceLayout = sessionNavSequenceLayout;
        firePropertyChange("sessionNavSequenceLayout", old, sessionNavSequenceLayout);
    }

    public int getUnitsSpeed() {
        return unitsSpeed;
    }

    public void setUnitsSpeed(int unitsSpeed) {
        int old = this.unitsSpeed;
        this.unitsSpeed = unitsSpeed;
        firePropertyChange("unitsSpeed", old, unitsSpeed);
    }

    public int getUnitsTime() {
        return unitsTime;
    }

    public void setUnitsTime(int unitsTime) {
        int old = this.unitsTime;
        this.unitsTime = unitsTime;
        firePropertyChange("unitsTime", old, unitsTime);
    }

    public Set<String> getWarningsSeen() {
        // The live set is returned, so adding to it marks a warning as seen without going through
        // changeWarned.
        return warningsSeen;
    }

    public boolean alreadyWarned(String key) {
        return warningsSeen.contains(key);
    }

    /**
     * Marks the warning as seen, or as not seen, so it shows again.
     */
    public void changeWarned(String key, boolean warned) {
        // Neither branch fires an event, so the change shows only to later alreadyWarned calls or
        // to readers of the set.
        if (warned) {
            warningsSeen.add(key);
        } else {
            warningsSeen.remove(key);
        }
    }

    /**
     * The property saved under the key, or null if there is none or it is of another type.
     */
    public <T extends UserInterfaceProperty> T getProperty(String key, Class<T> type) {
        Object value = properties.get(key);
        // isInstance is false for null, so a missing key and a value of another type both give
        // null, and the cast that follows cannot fail.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public void setProperty(String key, UserInterfaceProperty value) {
        // put returns the value it replaced, which may be of any type or null for a new key, and
        // that becomes the event's old value. The key becomes the event's property name, drawn
        // from the same names the field setters use.
        firePropertyChange(key, properties.put(key, value), value);
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        Object value = properties.get(key);
        // Only a stored Boolean counts: after setIntProperty("k", 1), getBooleanProperty("k",
        // false) gives false, not true.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void setBooleanProperty(String key, boolean value) {
        // The boolean is boxed before it goes into the map, so getBooleanProperty finds a Boolean
        // under the key.
        firePropertyChange(key, properties.put(key, value), value);
    }

    public int getIntProperty(String key, int defaultValue) {
        Object value = properties.get(key);
        // Only an Integer is accepted; a Long or a Boolean stored under the key gives the default.
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void setIntProperty(String key, int value) {
        firePropertyChange(key, properties.put(key, value), value);
    }

    public String getStringProperty(String key, String defaultValue) {
        Object value = properties.get(key);
        // A stored null fails instanceof, so it counts as absent and the default is returned.
        return value instanceof String ? (String) value : defaultValue;
    }

    public void setStringProperty(String key, String value) {
        // A null value is stored in the map as null, and the event reports null as the new value.
        firePropertyChange(key, properties.put(key, value), value);
    }

    /**
     * A value a view saves in the user interface settings under its own key.
     */
    public interface UserInterfaceProperty {
    }
}
