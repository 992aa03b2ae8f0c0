// Stand-in for the Flutter host activity: the engine does not run here. On create it makes the
// engine handle, adds the engine's fragment and hands the engine to configureFlutterEngine.
package embedding;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import engine.EngineHandle;

public abstract class EngineHostActivity extends FragmentActivity {
    protected EngineHostFragment flutterFragment;
    private EngineHandle engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new EngineHandle();
        flutterFragment = new EngineHostFragment();
        getSupportFragmentManager().beginTransaction().add(flutterFragment, "flutter_fragment").commitNow();
        configureFlutterEngine(engine);
    }

    /** The engine this activity made, so the Dart side's stand-in can reach its messenger. */
    public EngineHandle getEngine() {
        return engine;
    }

    public abstract void configureFlutterEngine(EngineHandle flutterEngine);
}
