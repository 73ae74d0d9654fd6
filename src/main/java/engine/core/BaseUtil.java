package engine.core;

/** The project's own engine stand-in: the base of GameUtil, which uses none of its members. */
public class BaseUtil {
}
