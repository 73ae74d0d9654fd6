package engine.core;

/** Part of the game's own engine: the base of GameUtil, which uses none of its members. */
public class BaseUtil {
}
