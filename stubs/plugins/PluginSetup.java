// Stand-in for the generated Flutter plugin registrant: no Flutter plugin exists here.
package plugins;

import engine.EngineHandle;

public final class PluginSetup {
    public static void register(EngineHandle engine) {
    }
}
