package com.elvora.security.keys;

import java.util.ArrayList;
import java.util.List;

/**
 * The keys an application may present. A key is accepted when it is the KeyCodec text of one of
 * the keys added; with no keys added, every key is refused.
 */
public class SerialKeyStore {

    private final List<String> keys = new ArrayList<>();
    private final KeyCodec codec = new KeyCodec();
    private int databaseType;
    private int mode;

    public void setDatabaseType(int databaseType) {
        this.databaseType = databaseType;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** The mode under SetupBinder's name. */
    public void setFirstKey(int firstKey) {
        setMode(firstKey);
    }

    /** The database type under SetupBinder's name. */
    public void setSecondKey(int secondKey) {
        setDatabaseType(secondKey);
    }

    public void addKey(byte[] key) {
        if (key != null && key.length > 0) {
            keys.add(codec.encodeKey(key));
        }
    }

    public boolean authorize(String key) {
        return key != null && keys.contains(key);
    }

    public boolean validate(String key) {
        return authorize(key);
    }

    public boolean checkSerial(String serial) {
        return authorize(serial);
    }
}
