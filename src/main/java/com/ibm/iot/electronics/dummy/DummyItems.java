/*
 * Keeps a process-wide list of items and a map from id to item, and its static helpers change both
 * together so that they stay in step. A list holds the display order and the map gives lookup by
 * id. Each item carries connection, status and details text and can also hold an appliance object.
 */
package com.ibm.iot.electronics.dummy;

import com.ibm.iot.electronics.object.ApplianceObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DummyItems {

    /** An array of sample (dummy) items. */
    public static final List<DummyItem> ITEMS = new ArrayList<DummyItem>();

    /** A map of sample (dummy) items, by ID. */
    public static final Map<String, DummyItem> ITEM_MAP = new HashMap<String, DummyItem>();

    /**
     * Adding an id that is already present appends a second list entry but replaces the map entry,
     * so the list then holds both items while the map holds only the newer one.
     */
    public static void addItem(DummyItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    public static void removeAllItem(){
        ITEMS.clear();
        ITEM_MAP.clear();
    }

    /**
     * DummyItem does not override equals, so the list removal matches by identity and drops only
     * the first occurrence of this exact object.
     */
    public static void removeItem(DummyItem item){
        ITEMS.remove(item);
        ITEM_MAP.remove(item.id);
    }

    /**
     * For an unknown id the lookup yields null, and removing null from the list changes nothing
     * unless a null was added.
     */
    public static void removeItem(String itemId){
        DummyItem item = ITEM_MAP.get(itemId);
        ITEMS.remove(item);
        ITEM_MAP.remove(itemId);
    }

    /**
     * A dummy item representing a piece of content.
     */
    public static class DummyItem {
        /**
         * Only the id is final because it is the map key; the other fields may be updated in
         * place.
         */
        public final String id;
        public String connection;
        public String status;
        public String details;
        public ApplianceObject appliance;


        public DummyItem(String id, String connection, String status, String details) {
            this.id = id;
            this.connection = connection;
            this.status = status;
            this.details = details;
        }

        public DummyItem(String id, String connection, String status, String details, ApplianceObject appliance) {
            this.id = id;
            this.connection = connection;
            this.status = status;
            this.details = details;
            this.appliance = appliance;
        }

        /**
         * The string form of an item is just its id.
         */
        @Override
        public String toString() {
            return id;
        }
    }
}
