/*
 * Contract for objects exposing a display name and a logo image reference, both replaceable.
 */
package com.alvoria.mili.chat.item;

import com.alvoria.mili.chat.commen.ImageDownloader;

public interface IPerson {
    public abstract ImageDownloader.KxImageUri getLogo();

    public abstract void setLogo(ImageDownloader.KxImageUri logo);

    public abstract String getName();

    public abstract void setName(String name);

}
