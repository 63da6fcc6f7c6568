/*
 * Accepts any file whose name ends in .log, so rotated backups like app-1.log match as well.
 */
package com.elvora.filelog;

import java.io.File;
import java.io.FileFilter;

class LogFileFilter implements FileFilter {
    final FileLogger logger;

    LogFileFilter(FileLogger logger) {
        this.logger = logger;
    }

    @Override
    public boolean accept(File pathname) {
        return pathname.getName().endsWith(".log");
    }
}
