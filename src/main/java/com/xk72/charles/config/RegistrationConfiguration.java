package com.xk72.charles.config;

/**
 * The registration name and key as entered or deployed. They are only stored here; LicenseState
 * decides whether they register anything.
 */
public class RegistrationConfiguration extends AbstractConfiguration {

    private String name;
    private String key;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // These setters only store; they fire no property change and check nothing.
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
