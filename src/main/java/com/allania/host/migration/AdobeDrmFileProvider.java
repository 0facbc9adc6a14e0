package com.allania.host.migration;

import androidx.core.content.FileProvider;

/**
 * Identical to FileProvider; a separate subclass so it can be registered as its own provider.
 */
public class AdobeDrmFileProvider extends FileProvider {

}
