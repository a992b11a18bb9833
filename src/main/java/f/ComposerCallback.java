package f;

/** A callback that takes two values. */
public interface ComposerCallback {
    Object invoke(Object first, Object second);
}
