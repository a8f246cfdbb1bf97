/*
 * Plain holder for a name, version, open flag, timeout and URL, with a toString that prints all
 * five fields.
 */
package com.cyvotra.gsound.entity;

public class WelcomeData {
    public boolean isOpen;
    public String name;
    public int timeout;
    public String url;
    public String version;

    public String toString() {
        return "WelcomeData{name='" + this.name + '\'' + ", version='" + this.version + '\'' + ", isOpen=" + this.isOpen + ", timeout=" + this.timeout + ", url='" + this.url + '\'' + '}';
    }
}
