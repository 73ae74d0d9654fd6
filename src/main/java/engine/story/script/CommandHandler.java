// Part of the game's own story engine, written from its callers (MissionScene).
package engine.story.script;

/** Runs script commands for TaskLayer: true = done, go on; false = call again next tick. */
public interface CommandHandler {
    boolean runCommand(int command);
}
