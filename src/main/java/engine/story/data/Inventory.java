// Part of the game's own story engine, written from its callers (MissionScene, MissionData).
package engine.story.data;

import java.util.Hashtable;

/** Item bag: amounts by item id. */
public class Inventory {
    Hashtable items = new Hashtable();

    public void add(int itemId, int amount) {
        items.put(new Integer(itemId), new Integer(count(itemId) + amount));
    }

    public int count(int itemId) {
        Integer n = (Integer) items.get(new Integer(itemId));
        return n == null ? 0 : n.intValue();
    }
}
