/*
 * Writes timestamped log lines both to Android logcat and to a private app file, rotating the file
 * once it reaches a size cap, and can zip the log files for sharing by email. One shared instance
 * is held statically and is built or reopened by getOrCreate. configure closes any open writer and
 * opens the file. Each level method checks the level, then funnels into write, which appends and
 * rotates under the object's lock. When opening fails the writer stays null, so file output is
 * skipped while logcat output continues.
 */
package com.elvora.filelog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A very simple file logger.
 */
public class FileLogger {
    /**
     * Set only by getOrCreate; building a logger with the constructor does not publish it here, so
     * getInstance can still return null.
     */
    private static FileLogger instance = null;

    /**
     * 1024 * 1024 = 1,048,576 bytes; checked when opening an existing file and again after every
     * written line.
     */
    private static final long MAX_LOG_SIZE = 1024 * 1024; // bytes

    private static final String LOG_DIR_NAME = "log";

    private static final String DEFAULT_FILE_NAME = "app.log";

    /**
     * With a limit of 2, rotation keeps one backup, base-1 plus the extension, beside the live
     * file.
     */
    private static final int ROTATION_LIMIT = 2;

    /**
     * Path of the live file, or null when opening failed. Rotation renames the file on disk but
     * this keeps naming the original path, which write reopens as a fresh file.
     */
    private File logFile;

    /**
     * Null means no file output: before a successful open, after close, or after a failed reopen.
     */
    private PrintWriter writer;

    private LogLevel level = LogLevel.DEBUG;

    private String tag = "UEI.SmartControl";

    private String supportEmail;
    
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss z");

    /**
     * The singleton instance.
     * 
     * @return the logger, or null if not initialized.
     */
    public static FileLogger getInstance() {
        return instance;
    }

    /**
     * 
     * @param context
     * @return the logger, if one exists (reopened if it was closed), or a newly created one.
     */
    public static FileLogger getOrCreate(Context context) {
        // A closed logger is reopened with its stored tag and level but with DEFAULT_FILE_NAME, so
        // a file name given earlier to configure is not reused.
        if (instance == null)
            instance = new FileLogger(context);
        else if (instance.writer == null)
            instance.configure(context, instance.tag, DEFAULT_FILE_NAME, instance.level);

        return instance;
    }

    public FileLogger(Context context) {
        configure(context, "UEI.SmartControl", DEFAULT_FILE_NAME,
                LogLevel.DEBUG);
    }

    private File openLogFile(Context context, String fileName) {
    	try {
			File logDir = context.getDir(LOG_DIR_NAME, Context.MODE_PRIVATE);
			if (logDir != null) {
	            File file = new File(logDir, fileName);
	            // An oversized file left from an earlier run is rotated before appending, so the
	            // writer starts on an empty file.
	            if (file.exists() && file.length() >= MAX_LOG_SIZE) {
	                rotateFile(file);
	                file = new File(logDir, fileName);
	            }
	
	            // Append mode keeps earlier lines. Autoflush on println makes logFile.length() in
	            // write include each line as soon as it is written.
	            writer = new PrintWriter(new FileWriter(file, true), true);
	            return file;
			}
			else {
				Log.w(tag, "Could not create log file because Log folder does not exist!");
			}
		} 
    	catch (IOException ex) {
			Log.e(tag, "Failed while opening the log file.", ex);
    	}
		return null;
    }

    private File zipFiles(File[] files) throws IOException {
        // Each entry below uses only the file's name, so the archive is flat.
        File file = File.createTempFile("brewster", ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));

        try {
            for (File fileToZip : files) {
                out.putNextEntry(new ZipEntry(fileToZip.getName()));
                copyFile(out, fileToZip);
                out.closeEntry();
            }

            out.finish();
            return file;
        } 
        finally {
            // Closes the stream even when a copy throws; the exception still propagates to
            // sendLogs.
            out.close();
        }
    }

    private synchronized void write(LogLevel level, String message) {
        // writer is null when opening failed or after close(). Synchronized, so threads share the
        // date format and the rotation one at a time.
        if (writer == null || !isLoggable(level)) {
            return;
        }

        Date date = new Date();
        writer.print(dateFormat.format(date));
        writer.print(" ");
        writer.print(level.toString());
        writer.print(" ");
        writer.print(tag);
        writer.print(" ");
        writer.print(Thread.currentThread().getName());
        writer.print(" - ");
        writer.println(message);
        // The size is checked after the line is written, so the file can pass MAX_LOG_SIZE by up
        // to one line before it rotates.
        if (logFile.length() >= MAX_LOG_SIZE) {
            // The writer is closed before the rename. close is also synchronized, and re-entering
            // the lock this thread already holds is allowed.
            close();
            rotateFile(logFile);
            try {
                // No append flag, so a new file is created at the original path. If this throws,
                // writer stays null and file output stops until configure or getOrCreate reopens
                // it.
                writer = new PrintWriter(new FileWriter(logFile), true);
            } 
            catch (IOException ex) {
                Log.e(tag, "Exception: ", ex);
            }
        }
    }

    private void rotateFile(File file) {
        // Example for app.log: base app, extension .log, so app-1.log is deleted, the loop finds
        // nothing to shift, and app.log becomes app-1.log. A name with no dot gets an empty
        // extension.
        int dot = file.getName().lastIndexOf('.');
        try {
            if (dot < 0) {
                dot = file.getName().length();
            }
            String baseName = file.getName().substring(0, dot);
            String ext = file.getName().substring(dot);
            String lastName = baseName + "-" + (ROTATION_LIMIT - 1) + ext;
            File lastFile = new File(file.getParentFile(), lastName);
            if (lastFile.exists()) {
                lastFile.delete();
            }
            // Shifts backups up one number, from the highest down, so a rename never lands on a
            // name that has not yet moved; the top slot was freed just above.
            for (int i = ROTATION_LIMIT - 1; i >= 1; i--) {
                String currentName = baseName + "-" + (i) + ext;
                File currentFile = new File(file.getParentFile(), currentName);
                if (currentFile.exists()) {
                    currentFile.renameTo(new File(file.getParentFile(),
                            baseName + "-" + (i + 1) + ext));
                }
            }
            file.renameTo(new File(file.getParentFile(), baseName + "-" + 1
                    + ext));
        } catch (Exception ex) {
            Log.e(tag, "Failed while rotating the log file.", ex);
        }
    }

    private void copyFile(OutputStream out, File fileToZip) throws IOException {
        // read the file to zip
        InputStream in = new FileInputStream(fileToZip);
        try {
            byte[] buffer = new byte[8096];
            int length;
            // read returns -1 at end of file; each chunk is written with the length actually read.
            while ((length = in.read(buffer)) >= 0) {
                out.write(buffer, 0, length);
            }
        } 
        finally {
            in.close();
        }
    }

    public LogLevel getLevel() {
        return level;
    }

    /**
     * Flushes before closing so buffered lines reach the file; a second call does nothing because
     * writer is nulled.
     */
    public synchronized void close() {
        if (writer != null) {
            writer.flush();
            writer.close();
            writer = null;
        }
    }

    protected void sendLogs(Context context) throws IOException {
        LogFileFilter filter = new LogFileFilter(this);
        // The filter keeps every name ending in .log in the log folder, so the live file and
        // rotated backups such as app-1.log are zipped together.
        File[] files = logFile.getParentFile().listFiles(filter);
        File file = zipFiles(files);

        String[] recipients = new String[] { supportEmail };
        final Intent emailIntent = new Intent(
                android.content.Intent.ACTION_SEND);
        emailIntent.setType("application/zip");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, tag
                + ": Log File Attached");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                "A user has requested you look at some logs.");
        // The attachment is passed as a file URI pointing at the temporary zip.
        Uri uri = Uri.fromFile(file);
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        emailIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(emailIntent,
                "Send Logs To Support"));
    }

    public void configure(Context context, String tag, String fileName,
            LogLevel level) {
        // Closing first means reconfiguring never leaves an earlier writer open.
        if (writer != null) {
            writer.flush();
            writer.close();
            writer = null;
        }

        // The tag is set before opening, so warnings logged by openLogFile already use the new
        // tag.
        this.tag = tag;
        // A failed open leaves both logFile and writer null, which write treats as file output
        // turned off.
        this.logFile = openLogFile(context, fileName);
        this.level = level;
    }

    /**
     * Set the log level. Messages below this level are ignored.
     * 
     * @param newLevel
     */
    public void setLevel(LogLevel newLevel) {
        level = newLevel;
    }

    public void debug(String msg, Object... args) {
        if (isLoggable(LogLevel.DEBUG)) {
            // MessageFormat runs only when arguments are given, so a message without them is
            // logged literally, braces and quotes included; debug("x={0}", 5) logs x=5.
            if (args.length > 0) {
                msg = MessageFormat.format(msg, args);
            }
            Log.d(tag, msg);
            write(LogLevel.DEBUG, msg);
        }
    }

    public void logException(Throwable t) {
        String str = Log.getStackTraceString(t);
        Log.e(tag, str, t);
        // Not gated by isLoggable here, but ERROR is the highest level, so write accepts it at any
        // setting.
        write(LogLevel.ERROR, str);
    }

    public boolean isLoggable(LogLevel level) {
        // Compares enum ordinals from DEVELOPER, the lowest, up to ERROR; with the default DEBUG,
        // developer messages are dropped and all other levels pass.
        return level.ordinal() >= this.level.ordinal();
    }

    /**
     * A very high level of debugging for troublesome developer code.
     * 
     * @param msg
     * @param args
     */
    public void developer(String msg, Object... args) {
        if (isLoggable(LogLevel.DEVELOPER)) {
            if (args.length > 0) {
                msg = MessageFormat.format(msg, args);
            }
            Log.d(tag, msg);
            write(LogLevel.DEVELOPER, msg);
        }
    }

    public void info(String msg, Object... args) {
        if (isLoggable(LogLevel.INFO)) {
            if (args.length > 0) {
                msg = MessageFormat.format(msg, args);
            }
            Log.i(tag, msg);
            write(LogLevel.INFO, msg);
        }
    }

    public void warn(String msg, Object... args) {
        if (isLoggable(LogLevel.WARN)) {
            if (args.length > 0) {
                msg = MessageFormat.format(msg, args);
            }
            Log.w(tag, msg);
            write(LogLevel.WARN, msg);
        }
    }

    public void error(String msg, Object... args) {
        // Unlike the other levels there is no level check; ERROR always passes isLoggable inside
        // write anyway.
        if (args.length > 0) {
            msg = MessageFormat.format(msg, args);
        }
        Log.e(tag, msg);
        write(LogLevel.ERROR, msg);
    }
}
