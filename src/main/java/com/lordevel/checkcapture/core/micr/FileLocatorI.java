package com.lordevel.checkcapture.core.micr;

import java.io.IOException;
import java.io.InputStream;

/**
 * The caller's way to the reader's data files (symbol templates, OCR training data): an app opens
 * them from its assets, a JVM caller from the class path or a folder.
 */
public interface FileLocatorI {

    /** Opens the data file at the given path, relative to the caller's data root. */
    InputStream open(String path) throws IOException;
}
