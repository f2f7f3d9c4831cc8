package com.alvoria.mili.chat.mime.content;

import org.apache.http.entity.mime.content.ContentDescriptor;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A body of content.
 */
public interface ContentBody extends ContentDescriptor {

    /**
     * Write the content body to the given output stream.
     * @param out What to write to.
     * @throws IOException If an I/O error occurs.
     */
    void writeTo(OutputStream out) throws IOException;
    
    /**
     * File name reported for this body; its meaning and whether it may be null are left to each
     * implementation.
     */
    String getFilename();
}
