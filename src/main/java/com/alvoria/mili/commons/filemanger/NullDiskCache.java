package com.alvoria.mili.commons.filemanger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Used when external storage is off. It keeps nothing: exists is always false and reads throw, so
 * callers follow their cache-miss path.
 */
public class NullDiskCache implements IDiskCache {
    private static NullDiskCache instance = new NullDiskCache();
    
    private NullDiskCache() {
    }
    
    public static NullDiskCache instance() {
        return instance;
    }

    @Override
    public void clear() {
    }

    @Override
    public boolean exists(String key) {
        return false;
    }
    
    @Override
    public File getFile(String key) {
        // Always returns null, so callers that use the File must check for it.
        return null;
    }

    @Override
    public InputStream getInputStream(String key) throws IOException {
        throw new FileNotFoundException();
    }

    @Override
    public void invalidate(String key) {
    }

    @Override
    public void store(String key, byte[] data) {
    }

    @Override
    public void store(String key, InputStream is) {
    }
}
