// Stand-in for the Flutter engine's fragment; its engine is always its own, never the host's.
package embedding;

import androidx.fragment.app.Fragment;

public class EngineHostFragment extends Fragment {
    public final Delegate fragmentDelegate = new Delegate();

    public static final class Delegate {
        public boolean engineFromHost = false;
    }
}
