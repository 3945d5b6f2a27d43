/*
 * Holds the descriptive properties of a place: name, country, state, postcode and four osm_
 * values. It is a Serializable holder with no defaults, so unset strings are null and osm_id is
 * 0.0.
 */
package family.locator.find.network.bean;

import java.io.Serializable;

public class PropertiesBean implements Serializable {
    private String country;
    private String name;
    private double osm_id;
    private String osm_key;
    private String osm_type;
    private String osm_value;
    private String postcode;
    private String state;

    public String getCountry() {
        return this.country;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Accessor names keep the fields' underscore form, as in getOsm_id, unlike the camel-case
     * names in the other beans.
     */
    public double getOsm_id() {
        return this.osm_id;
    }

    public String getOsm_key() {
        return this.osm_key;
    }

    public String getOsm_type() {
        return this.osm_type;
    }

    public String getOsm_value() {
        return this.osm_value;
    }

    public String getPostcode() {
        return this.postcode;
    }

    public String getState() {
        return this.state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOsm_id(double osm_id) {
        this.osm_id = osm_id;
    }

    public void setOsm_key(String osm_key) {
        this.osm_key = osm_key;
    }

    public void setOsm_type(String osm_type) {
        this.osm_type = osm_type;
    }

    public void setOsm_value(String osm_value) {
        this.osm_value = osm_value;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setState(String state) {
        this.state = state;
    }
}
