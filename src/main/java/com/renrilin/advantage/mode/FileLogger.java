/*
 * Queues log requests on one single-thread executor and, whenever the request date changes, also
 * queues removal of older .txt files from an AALogs folder on external storage. log formats the
 * date and time on the caller's thread, so each task carries the moment it was requested, and then
 * hands a LogWriteTask to the executor. Every task runs on that one thread in submission order, so
 * the static last date in LogWriteTask is only read and written there. Access goes through the
 * lazily built singleton.
 */
package com.renrilin.advantage.mode;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@SuppressWarnings({"CharsetObjectCanBeUsed", "PointlessBooleanExpression"})
public class FileLogger {
    private static FileLogger sInstance = null;
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private FileLogger() {}

    // singleton
    public static FileLogger getInstance() {
        // Double-checked: the lock is taken only while no instance exists yet.
        if (sInstance == null) {
            synchronized (FileLogger.class) {
                if (sInstance == null)
                    sInstance = new FileLogger();
            }
        }
        return sInstance;
    }

    //remove old files
    private static class LogCleanupTask implements Runnable {
        @Override
        public void run() {
            Date queryDate = new Date();
            SimpleDateFormat fmt;
            File sdCard = Environment.getExternalStorageDirectory();
            String fpath = sdCard.toString() + "/AALogs/";
            List<String> filenames = listTextFiles(new File(fpath));
            fmt = new SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH);

            for (String filename : filenames) {
                Date fileDate;
                try {
                    // Splits the name into at most four parts at dots; only names with four parts
                    // are dated, their first three parts are parsed as yyyy.MM.dd, and a
                    // ParseException skips the file.
                    String[] segs = filename.split("\\.", 4);
                    if (segs.length == 4) {
                        String parsableStr = segs[0] + "." + segs[1] + "." + segs[2];
                        fileDate = fmt.parse(parsableStr);
                        int numDays = daysBetween(queryDate, fileDate);
                        Log.d("DumpStringToFile", "Calculated age as : " + numDays + " for " + filename);
                        // Any earlier day gives at least 1, so the file is deleted; today's file
                        // gives 0 and a future-dated one goes negative, so both stay.
                        if (numDays > 0) {
                            boolean deleted = new File(fpath + filename).delete();
                            if (!deleted) {
                                Log.d("DumpStringToFile", "Failed to delete file : " + filename);
                            } else {
                                Log.d("DumpStringToFile", "Deleted : " + filename + " for being " + numDays + " old.");
                            }
                        }
                    }
                } catch (ParseException e) {
                    //not a valid file, ignore
                }
            }
        }
    }

    // lists the .txt files in a directory
    private static List<String> listTextFiles(File parentDir) {
        ArrayList<String> inFiles = new ArrayList<>();
        String[] fileNames = parentDir.list();
        if (fileNames != null) {
            for (String file : fileNames) {
                if (file.toLowerCase().endsWith(".txt")) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

    private static int daysBetween(Date one, Date two) {
        // Counts whole days by integer division toward zero: 30 hours apart is 108000000 ms,
        // giving 1, and 23 hours gives 0. Parsed file dates fall at midnight, so the time elapsed
        // since then decides the result.
        long difference = (one.getTime() - two.getTime()) / 86400000L;
        return (int) difference;
    }

    public void log(String type, String message) {
        // Delete old files
        String dateString = new SimpleDateFormat("yyyy.MM.dd.", Locale.ENGLISH).format(new Date());
        // Both strings are taken now on the calling thread, not when the queued task runs.
        String currentDateTime = new SimpleDateFormat("HH:mm:ss:SSS ,", Locale.ENGLISH).format(new Date());
        executor.execute(new LogWriteTask(type, message, dateString, currentDateTime));
    }

    // schedules a cleanup whenever the date changes
    private static class LogWriteTask implements Runnable {
        private final String message;
        private final String tag;
        private final String date;
        private final String time;
        /**
         * Shared by all tasks and null at start, so the first task always queues a cleanup; later
         * tasks queue one only when their date string differs.
         */
        private static String lastMessage = null;

        LogWriteTask(String tag, String message, String date, String time) {
            this.tag = tag;
            this.message = message;
            this.date = date;
            this.time = time;
        }

        @Override
        public void run() {
            if (!date.equals(lastMessage)) {
                // Queued on the same executor, so the cleanup runs after the tasks already waiting
                // and never alongside this one.
                executor.execute(new LogCleanupTask());
                lastMessage = date;
            }
        }
    }
}
