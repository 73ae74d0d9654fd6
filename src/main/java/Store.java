/** The save switch MainScreen turns off before it continues a save in the six-entry build. */
public class Store {
    boolean enabled = true;
}
