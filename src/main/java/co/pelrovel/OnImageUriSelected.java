/*
 * Callback through which an image picker hands back the chosen image's Uri and path.
 */
package co.pelrovel;

import android.net.Uri;

/**
 * Receives the picked image of ImagePicker: its file Uri and absolute path, or (null, null) when
 * nothing could be picked.
 */
public interface OnImageUriSelected {
    void OnImageUriSelected(Uri uri, String path);
}
