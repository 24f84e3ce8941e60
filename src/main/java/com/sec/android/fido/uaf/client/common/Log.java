/*
 * Mirrors log messages to Android's logcat and can also append timestamped lines to a text file
 * under external storage. The public level wrappers all go through log, which prints the message,
 * the throwable's cause message and the throwable's own message as separate logcat entries and
 * adds up the sizes that println returns. Before any file write, validate creates the directory
 * and file if they are missing, or rotates the file through backup once it reaches the size cap.
 * startLoggingFile then appends the formatted lines on a background thread, and every file step
 * reads the path fields set once in the static initializer.
 */
package com.sec.android.fido.uaf.client.common;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.concurrent.Executors;

public class Log
{
    private static final String TAG = Log.class.getSimpleName();
    /**
     * Directory under the external storage root, set once by the static initializer; validate
     * creates it with mkdirs when it is absent.
     */
    private static String sLogDirName = null;
    /**
     * Full path of the log file inside sLogDirName; backup forms the rotated name by appending
     * ".1".
     */
    private static String sLogName = null;
    private static String sTimeStampPrefix = "timestamp=";

    static {
        // One StringBuilder is extended in place, so the file path continues the directory path
        // already stored: for a storage root R the directory is R/com.sec.android.fido and the
        // file is R/com.sec.android.fido/uaf-client.log.
        StringBuilder sbLogPath = new StringBuilder();
        sbLogPath.append(Environment.getExternalStorageDirectory().getAbsolutePath());
        sbLogPath.append(File.separator);
        sbLogPath.append("com.sec.android.fido");
        sLogDirName = sbLogPath.toString();

        sbLogPath.append(File.separator);
        sbLogPath.append("uaf-client");
        sbLogPath.append('.');
        sbLogPath.append("log");
        sLogName = sbLogPath.toString();
    }
    
    /**
     * Rotation threshold of 524288 bytes; validate compares with >=, so a file of exactly this
     * size is rotated before the next write.
     */
    private static final int MAX_FILE_SIZE = 512 * 1024;
    
    public static int e(String tag, String msg)
    {
        return log(android.util.Log.ERROR, tag, msg, null);
    }
    
    public static int w(String tag, String msg)
    {
        return log(android.util.Log.WARN, tag, msg, null);
    }
    
    public static int w(String tag, String msg, Throwable throwable)
    {
        return log(android.util.Log.WARN, tag, msg, throwable);
    }
    
    public static int i(String tag, String msg)
    {
        return log(android.util.Log.INFO, tag, msg, null);
    }

    public static int v(String tag, String msg)
    {
        return log(android.util.Log.VERBOSE, tag, msg, null);
    }

    /**
     * Rotates the log: deletes any old ".1" file, renames the current file to ".1", then creates a
     * new empty file, returning true only if every step succeeds. An earlier failure returns false
     * and leaves the current file in place, so log skips the write; only one generation of history
     * is kept.
     */
    private static boolean backup(String logPath)
    {
        boolean result = false;
        String backupPath = new StringBuilder().append(logPath).append('.').append("1").toString();

        File logFile = new File(logPath);
        File backupFile = new File(backupPath);

        if (backupFile.exists())
        {
            if (backupFile.delete() == false)
            {
                return result;
            }
        }

        if (logFile.renameTo(backupFile) == false)
        {
            return result;
        }

        try
        {
            // createNewFile returns false when something already exists at the path, which also
            // counts as failure.
            if (logFile.createNewFile())
            {
                result = true;
            }
        }
        catch (IOException ex)
        {
            android.util.Log.w(TAG, ex.getMessage());
        }
        return result;
    }

    /**
     * Readies the file for appending: a missing file gets its parent directories and an empty
     * file, while an existing file at or over MAX_FILE_SIZE is rotated. Any failure returns false
     * after a logcat warning, and a present file under the cap returns true with nothing changed.
     */
    private static boolean validate(String dirName, String logName)
    {
        boolean rst = false;
        File logFile = new File(logName);
        if (logFile.exists() == false)
        {
            try
            {
                File logDir = new File(dirName);
                // An existing entry at dirName that is not a directory would block file creation,
                // so it is rejected instead of being passed to mkdirs.
                if (logDir.exists() == true)
                {
                    if (logDir.isDirectory() == false)
                    {
                        android.util.Log.w(TAG, dirName + "is not directory");
                        return false;
                    }
                }
                else if (logDir.mkdirs() == false)
                {
                    android.util.Log.w(TAG, dirName + " directory creation error");
                    return false;
                }
                if (logFile.createNewFile() == false)
                {
                    android.util.Log.w(TAG, logName + " creation error");
                    return false;
                }
            }
            catch (IOException ex)
            {
                android.util.Log.w(TAG, ex.getMessage());
                return false;
            }
        }
        else if (logFile.length() >= MAX_FILE_SIZE)
        {
            if (backup(logName) == false)
            {
                android.util.Log.w(TAG, logName + " backup error");
                return false;
            }
        }
        rst = true;
        return rst;
    }

    /**
     * Appends data on a new single-thread executor so the caller does not wait on file I/O;
     * FileWriter opens in append mode, so earlier lines stay in the file.
     */
    private static void startLoggingFile(final String data)
    {
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                BufferedWriter bufferedWriter = null;
                try 
                {
                    bufferedWriter = new BufferedWriter(new FileWriter(sLogName, true));
                    bufferedWriter.write(data);
                } 
                catch (IOException e) 
                {
                    android.util.Log.w(TAG, e.getMessage());
                }
                
                // Close runs even after a failed write, flushing buffered text and releasing the
                // file; it is skipped only when opening the FileWriter threw.
                if (bufferedWriter != null) 
                {
                    try {
                        bufferedWriter.close();
                    } catch (IOException ex) {
                        android.util.Log.w(TAG, ex.getMessage());
                    }
                }
                
            }
        };
        Executors.newSingleThreadExecutor().execute(runnable);
    }

    /**
     * Maps a priority to a letter and slash prefix; priorities without a case, such as ASSERT,
     * give an empty string, so the tag starts the field directly.
     */
    private static String getLevel(int priority)
    {
        String logLevel = "";

        switch (priority)
        {
            case android.util.Log.ERROR:
                logLevel = "E/";
                break;
            case android.util.Log.WARN:
                logLevel = "W/";
                break;
            case android.util.Log.INFO:
                logLevel = "I/";
                break;
            case android.util.Log.DEBUG:
                logLevel = "D/";
                break;
            case android.util.Log.VERBOSE:
                logLevel = "V/";
                break;
            default:
                break;
        }

        return logLevel;
    }

    /**
     * Returns the total byte count that println reports across up to three logcat entries, or 0
     * when nothing is printed.
     */
    private static int log(int priority, String tag, String msg, Throwable throwable)
    {
        int logSize = 0;

        String cause = null;
        String exMessage = null;
        // Android priorities are VERBOSE 2, DEBUG 3, INFO 4, WARN 5, ERROR 6, so v() prints
        // nothing and returns 0. msg must be non-null because isEmpty is called on it.
        if (android.util.Log.INFO <= priority)
        {
            // An empty message skips its own entry, but the throwable's details are still printed.
            if (!msg.isEmpty())
            {
                logSize = android.util.Log.println(priority, tag, msg);
            }

            if (throwable != null)
            {
                // The cause message is printed before the throwable's own message, and the file
                // lines keep the same order.
                if (throwable.getCause() != null)
                {
                    cause = throwable.getCause().getMessage();
                    // println rejects a null message, so a message-less cause is not logged.
                    if (cause != null)
                    {
                        logSize += android.util.Log.println(priority, tag, cause);
                    }
                }

                exMessage = throwable.getMessage();
                if (exMessage != null)
                {
                    logSize += android.util.Log.println(priority, tag, exMessage);
                }
            }
            // File logging only for priorities above ASSERT
            if (8 <= priority)
            {
                if (validate(sLogDirName, sLogName) != true)
                {
                    return logSize;
                }

                StringBuilder logData = new StringBuilder();

                // Starts as the bare prefix, so if formatting throws, each line still begins with
                // "timestamp=".
                String currentTime = sTimeStampPrefix;
                try {
                    // In the pattern, "kk" gives hours 1 to 24, "S" milliseconds and "z" the time
                    // zone name.
                    currentTime = currentTime
                        + new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.S z").format(System.currentTimeMillis());
                }
                catch (NullPointerException | IllegalArgumentException e)
                {
                    android.util.Log.w(TAG, "Date format method occurred Exception.");
                }

                // Each entry becomes one line sharing a single timestamp, shaped like
                // "timestamp=..., E/MyTag, text", so one call can append up to three lines in a
                // single write.
                if (!msg.isEmpty())
                {
                    logData.append(currentTime);
                    logData.append(", ");
                    logData.append(getLevel(priority));
                    logData.append(tag);
                    logData.append(", ");
                    logData.append(msg);
                    logData.append("\n");
                }

                if (cause != null)
                {
                    logData.append(currentTime);
                    logData.append(", ");
                    logData.append(getLevel(priority));
                    logData.append(tag);
                    logData.append(", ");
                    logData.append(cause);
                    logData.append("\n");
                }
                if (exMessage != null)
                {
                    logData.append(currentTime);
                    logData.append(", ");
                    logData.append(getLevel(priority));
                    logData.append(tag);
                    logData.append(", ");
                    logData.append(exMessage);
                    logData.append("\n");
                }
                startLoggingFile(logData.toString());
            }
        }

        return logSize;
    }

    /**
     * The private constructor throws, so the class cannot be instantiated, even by reflection, and
     * is used only through its static methods.
     */
    private Log()
    {
        throw new AssertionError();
    }
}
