/*
 * Stores highlight categories as editable beans: the configuration holds a list of Category, and
 * each Category holds a location, an enabled flag, a colour and a list of CategoryCondition.
 * Nothing here tests a transaction. The classes keep the settings, copy themselves with clone and
 * describe a condition as text for display.
 */
package com.xk72.charles.config;

import com.xk72.net.Location;
import com.xk72.net.LocationRule;
import com.xk72.util.Copyable;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Highlight categories: a colour for the transactions at a location that meet all the
 * category's conditions.
 */
public class CategoryConfiguration extends AbstractConfiguration {

    private List<Category> categories = new ArrayList<Category>();

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Keeps the given list itself rather than a copy, so later edits to that list show through
     * getCategories.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    /**
     * What a condition is tested against.
     */
    public enum ConditionType {
        /**
         * Each constant's label is what toString returns, and CategoryCondition.toString prints
         * that label first.
         */
        REQUEST_METHOD("Request Method"),
        RESPONSE_CODE("Response Code"),
        REQUEST_HEADER("Request Header"),
        RESPONSE_HEADER("Response Header"),
        TAG("Tag");

        private final String displayName;

        ConditionType(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * A highlight colour, its location and the conditions a transaction must meet.
     */
    public static class Category implements LocationRule {

        private Location location;
        /**
         * A new category starts enabled.
         */
        private boolean enabled = true;
        private Color color;
        /**
         * Starts as an empty list, so getConditions returns non-null until setConditions is given
         * null.
         */
        private List<CategoryCondition> conditions = new ArrayList<CategoryCondition>();

        @Override
        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            this.color = color;
        }

        public List<CategoryCondition> getConditions() {
            return conditions;
        }

        public void setConditions(List<CategoryCondition> conditions) {
            this.conditions = conditions;
        }

        @Override
        public Category clone() {
            // Shallow copy: the clone shares this category's Location, Color and conditions list,
            // so changing a condition in place shows in both. A CloneNotSupportedException becomes
            // an unchecked InternalError.
            try {
                return (Category) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e);
            }
        }
    }

    /**
     * A test on a transaction: its value for the type (and header name) matched against value.
     */
    public static class CategoryCondition implements Copyable {

        private ConditionType type;
        /**
         * Header name, which toString prints only for the request and response header types.
         */
        private String name;
        private String value;
        private boolean regex;
        private boolean caseSensitive;
        private boolean matchWholeValue;
        /**
         * Reverses the outcome of the match; toString words it as "does not match".
         */
        private boolean negate;

        public ConditionType getType() {
            return type;
        }

        public void setType(ConditionType type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public boolean isRegex() {
            return regex;
        }

        public void setRegex(boolean regex) {
            this.regex = regex;
        }

        public boolean isCaseSensitive() {
            return caseSensitive;
        }

        public void setCaseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
        }

        public boolean isMatchWholeValue() {
            return matchWholeValue;
        }

        public void setMatchWholeValue(boolean matchWholeValue) {
            this.matchWholeValue = matchWholeValue;
        }

        public boolean isNegate() {
            return negate;
        }

        public void setNegate(boolean negate) {
            this.negate = negate;
        }

        @Override
        public CategoryCondition clone() {
            try {
                // Every field is an enum, a String or a boolean, so this shallow copy shares
                // nothing mutable with the original.
                return (CategoryCondition) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError(e);
            }
        }

        /**
         * For example: Request Header Accept matches "json".
         */
        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            // A null type or a null value is appended as the text null.
            text.append(type);
            if (type == ConditionType.REQUEST_HEADER || type == ConditionType.RESPONSE_HEADER) {
                text.append(' ').append(name);
            }
            // regex, caseSensitive and matchWholeValue are not shown in the text. For example,
            // RESPONSE_CODE with value 404 and negate true gives: Response Code does not match
            // "404". No name is printed because it is not a header type.
            text.append(negate ? " does not match \"" : " matches \"").append(value).append('"');
            return text.toString();
        }
    }
}
