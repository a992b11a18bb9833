package core;

import f.Action;

/** Holds what its provider makes: made on the first getAudioManager() call, the same object after. */
public final class AudioFocusHelper {
    public final Action provider;
    public Object value;

    public AudioFocusHelper(Action provider) {
        this.provider = provider;
    }

    public final synchronized Object getAudioManager() {
        if (this.value == null) {
            this.value = this.provider.invoke();
        }
        return this.value;
    }
}
