package com.alvoria.mili.commons.filemanger;

import android.os.Environment;

import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stores one file per key in <external storage>/rootPath/subPath. The key is used unchanged as the
 * file name.
 */
public class BaseDiskCache implements IDiskCache {
    private static final String TAG = "BaseDiskCache";
    private File mStorageDirectory;

    /*package*/ BaseDiskCache (final String rootPath, final String subPath) {
        // The directory is created at construction. If creation fails, the object still exists and
        // later writes fail inside store.
        final File root = new File(Environment.getExternalStorageDirectory(), rootPath);
        final File storage = new File(root, subPath);
        createDirectory(storage);
        mStorageDirectory = storage;
    }
    
    /**
     * 确保 fileDir 对应的目录存在。
     */
    private static final void createDirectory(final File fileDir) {
        if (!fileDir.exists()) {
            fileDir.mkdirs();

            // The return value of mkdirs is ignored. These lines log the resulting state, which
            // helps separate an unmounted card from a permission problem.
            KXLog.w(TAG, "Exists: " + fileDir + " " + fileDir.exists());
            KXLog.w(TAG, "State: " + Environment.getExternalStorageState());
            KXLog.w(TAG, "Isdir: " + fileDir + " " + fileDir.isDirectory());
            KXLog.w(TAG, "Readable: " + fileDir + " " + fileDir.canRead());
            KXLog.w(TAG, "Writable: " + fileDir + " " + fileDir.canWrite());
        }
    }

    @Override
    public void clear() {
        String[] tmpFiles = mStorageDirectory.list();
        if (tmpFiles != null) {
            // Deletes only direct children. A non-empty subdirectory stays, which makes the final
            // directory delete fail.
            for (int i = 0; i < tmpFiles.length; ++i) {
                File tmpFile = new File(mStorageDirectory, tmpFiles[i]);
                KXLog.w(TAG, "Deleting: " + tmpFile);
                
                tmpFile.delete();
            }
        }

        // Once the directory is removed, stores fail until a new instance creates it again.
        mStorageDirectory.delete();
    }

    @Override
    public boolean exists(String key) {
        File file = getFile(key);
        
        return file.exists();
    }
    
    @Override
    public File getFile(String key) {
        return new File(mStorageDirectory.toString() + File.separator + key);
    }

    @Override
    public InputStream getInputStream(String key) 
            throws IOException {
        // Throws FileNotFoundException when no file exists for the key.
        return new FileInputStream(getFile(key));
    }

    @Override
    public void invalidate(String key) {
        File file = getFile(key);
        file.delete();
    }

    @Override
    public void store(String key, byte[] data) {
        ByteArrayInputStream input = new ByteArrayInputStream(data);

        try {
            store(key, input);
        } finally {
            utils.closeSilently(input);
        }
    }

    @Override
    public void store(String key, InputStream input) {
        KXLog.w(TAG, "store: " + key);
        // The caller's stream is always closed here, through this wrapper, whether the copy
        // succeeds or fails.
        input = new BufferedInputStream(input);
        
        OutputStream output = null;
        IOException ioe = null;
        try {
            final File file = getFile(key);
            createDirectory(file.getParentFile());
            output = new BufferedOutputStream(new FileOutputStream(file));
            
            // Copy the stream into the cache file.
            final byte[] chunk = new byte[2048];
            while (true) {
                final int count = input.read(chunk);
                // read returns -1 only at end of stream. A zero-byte read just loops again.
                if (count == -1) break;
                
                output.write(chunk, 0, count);
            }
            KXLog.d(TAG, "store complete: " + key);
        } catch (IOException e) {
            // The failure is logged and swallowed. A partly written file is removed, so
            // exists(key) reports false for incomplete data.
            ioe = e;
        } finally {
            if (ioe != null) {
                KXLog.d(TAG, "store failed to store: " + key, new Object[]{ioe});
            }
            
            utils.closeSilently(output);
            utils.closeSilently(input);
            if (ioe != null) {
                getFile(key).delete();
            }
        }
    }
}
