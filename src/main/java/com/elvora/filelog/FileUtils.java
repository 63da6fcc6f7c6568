package com.elvora.filelog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /**
     * Takes a .zip file as a stream, unzips it, and places the files under the given directory path.
     * @param is The InputStream of the .zip file.
     * @param relativePathWithinStorage The directory path within which to place the unzipped files.
     * @return A set of the full pathnames of all the files that were written by this method, or null if the
     * arguments are invalid. Files that already exist under the same names are overwritten.
     */
    public static Set<String> unzip(final InputStream is, final String relativePathWithinStorage) {
        Set<String> filesAdded = null;
        
        if ((is != null) && (relativePathWithinStorage != null) && (relativePathWithinStorage.length() > 0)) {
        	// Holds the target directory with a trailing separator, so entry names can be appended
        	// directly: "data" becomes "data/" and "data/" stays as it is.
        	final StringBuilder csurpoint = new StringBuilder(relativePathWithinStorage);
        	if (csurpoint.lastIndexOf(File.separator) != (csurpoint.length() - 1)) {
        		csurpoint.append(File.separator);
        	}
        	
            try (final ZipInputStream zis = new ZipInputStream(is)) {
            	filesAdded = new HashSet<String>();
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                	// Entries whose canonical path resolves outside the target directory, such as
                	// names containing "../", are skipped and never written.
                	if (!isWithinDirectory(csurpoint.toString(), csurpoint.toString() + ze.getName())) {
                		continue;
                	}
                	// Directory entries only create the directory and are never added to the
                	// returned set.
                	if (ze.isDirectory()) {
                		ensureDirectory(csurpoint.toString() + ze.getName());
                		continue;
                	}
                	
                    final String filename = csurpoint.toString() + ze.getName();
                    // Parent folders are not created here. They must already exist or come from an
                    // earlier directory entry, or the exception ends the whole extraction.
                    try (final FileOutputStream fos = new FileOutputStream(filename)) {
                        final byte[] buffer = new byte[4096];
                        int count = zis.read(buffer);
                        while (count != -1) {
                            fos.write(buffer, 0, count);
                            count = zis.read(buffer);
                        }
                        zis.closeEntry();
                    }
                    filesAdded.add(filename);
                }
            } 
            catch (Exception e) {
                // Any failure stops extraction. The set is created before the loop, so the caller
                // still gets the files written so far rather than null.
                FileLogger.getInstance().error("unzip: " + e.toString());
            }
        }
        // Null only when the arguments fail the check above.
        return filesAdded;
    }
    
    /**
     * Checks whether a path resolves to a location within the given directory.
     * @param baseDir
     * @param path
     * @return true if path lies within baseDir
     * @throws IOException
     */
    private static boolean isWithinDirectory(final String baseDir, final String path) throws IOException {
    	final String base = new File(baseDir).getCanonicalPath();
    	final String target = new File(path).getCanonicalPath();
    	// Comparing against base plus a separator stops "/data/app2" from counting as inside
    	// "/data/app".
    	final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    	// The base itself counts as inside, e.g. an entry named "./".
    	return target.equals(base) || target.startsWith(prefix);
    }
    
    /**
     * Utility to make sure a directory exists
     * @param path
     */
    private static void ensureDirectory(final String path) {
    	final File dir = new File(path);
    	if (! dir.isDirectory()) {
    		dir.mkdirs();
    	}
    }
	
	/**
	 * Utility to write bytes to a file
	 * @param filepath
	 * @param bytes
	 * @throws IOException
	 */
	public static void writeBytes(final String filepath, final byte[] bytes) throws IOException {
    	try (final FileOutputStream out = new FileOutputStream(filepath)) {
    		out.write(bytes);
    	}
	}
	
	/**
	 * Utility to dump a small byte[] to debug log
	 * @param msg
	 * @param buffer
	 * @param count
	 */
	public static void dumpHex(final String msg, final byte[] buffer, final int count) {
		FileLogger.getInstance().debug("------- debugByteArray: " + msg + " - " + count);
		if (buffer == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(msg);
		int lineCount = 0;
		// The count must not exceed buffer.length.
		for (int i = 0; i < count; ++i) {
			// Masking with 0xFF prints a byte as at most two hex digits: -1 gives "ff", not
			// "ffffffff". There is no zero padding, so 0x05 prints "5".
			sb.append(Integer.toHexString(buffer[i] & 0xFF)).append(" ");
			++lineCount;
			// Ten bytes per log line. The call after the loop logs whatever is left.
			if (lineCount >= 10) {
				FileLogger.getInstance().debug(sb.toString());
				sb = new StringBuilder();
				lineCount = 0;
			}
		}
		FileLogger.getInstance().debug(sb.toString());
	}
	
    /**
     * Reads all the bytes from a file.
     * @param file
     * @return byte[]
     * @throws IOException
     */
    public static byte[] readBytes(final File file) throws IOException {
    	// The stream opened here is closed by readBytes(InputStream).
    	return readBytes(new FileInputStream(file));
    }
    
    /**
     * Reads all the bytes from a Closeable.
     * @param is InputStream
     * @return byte[]
     * @throws IOException
     */
    public static byte[] readBytes(final InputStream is) throws IOException {
        ByteArrayOutputStream bos = null;
            try {
            	final byte[] buffer = new byte[4096];
            	bos = new ByteArrayOutputStream();
	            int count;
	            while ((count = is.read(buffer)) != -1) {
	                bos.write(buffer, 0, count);
	            }
            }
            finally {
                if (bos != null) {
                    try {
                    	bos.close();
                    }
                    catch (IOException ex) {
                        FileLogger.getInstance().error(ex.toString());
                    }
                }
                // The caller's stream is always closed, even when reading fails, so it cannot be
                // reused afterwards.
                if (is != null) {
                    try {
                    	is.close();
                    }
                    catch (IOException ex) {
                        FileLogger.getInstance().error(ex.toString());
                    }
                }
            }
        
        // Closing a ByteArrayOutputStream has no effect, so its contents are still readable here.
        return bos.toByteArray();
    }
}
