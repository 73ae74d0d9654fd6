/** The resource pack in use, named by key. */
public class Resources {
    String loaded;
    String key;

    public void load(String name) {
        loaded = name;
    }

    public void setKey(String name) {
        key = name;
    }
}
