package com.alvoria.mili.commons.filemanger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Byte storage addressed by string key. NullDiskCache is the implementation used when storage is
 * unavailable.
 */
public interface IDiskCache {
    public void clear();
    public boolean exists(String key);
    public File getFile(String key);
    public InputStream getInputStream(String key) throws IOException;
    public void invalidate(String key);
    public void store(String key, byte[] data);
    public void store(String key, InputStream is);
}
