package app.calc.controls;

/** Text values kept under string keys; remove2 drops a key. */
public interface ValueStore {
    String getValue(String key);

    void putValue(String key, String value);

    void remove2(String key);
}
