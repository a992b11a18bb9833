package f;

/** A callback that takes no value. */
public interface Action {
    Object invoke();
}
