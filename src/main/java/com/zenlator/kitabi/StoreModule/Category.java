/*
 * A store category model holding a key and a display name, both starting as empty strings. The
 * public no-argument constructor and the getter and setter pairs suit bean-style mapping.
 */
package com.zenlator.kitabi.StoreModule;

/**
 * A store category: its database key and display name.
 */
public class Category {
    public String key = "", name = "";

    public Category() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
