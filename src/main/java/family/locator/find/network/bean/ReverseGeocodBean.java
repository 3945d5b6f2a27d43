/*
 * Holds a reverse-geocoding result as a type string and a list of features, each wrapping one
 * PropertiesBean. Java serialization of this tree only succeeds if PropertiesBean is Serializable
 * too, because it is a non-transient field.
 */
package family.locator.find.network.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ReverseGeocodBean implements Serializable {

    private ArrayList<FeaturesData> features;
    private String type;

    public ArrayList<FeaturesData> getFeatures() {
        return features;
    }

    public String getType() {
        return type;
    }

    public void setFeatures(ArrayList<FeaturesData> features) {
        this.features = features;
    }

    public void setType(String type) {
        this.type = type;
    }

    public static class FeaturesData implements Serializable {
        /**
         * Package-private, so code in this package can read it without the getter.
         */
        PropertiesBean properties;

        public PropertiesBean getProperties() {
            return properties;
        }

        public void setProperties(PropertiesBean properties) {
            this.properties = properties;
        }
    }
}
