/*
 * Appends formatted server events, one per line, to a local file, optionally rotating it by size
 * or at a daily clock time before each write. send holds a per-instance lock while it creates
 * missing parent directories, checks rotation, appends the batch and sets POSIX permissions on a
 * file it has just created. Rotation shifts numbered copies up, may gzip the newest copy, and
 * records the time that later time-based checks compare against. Permission failures are only
 * logged, while write and rename failures propagate to the caller.
 */
package com.dorreto.siem.server.sender;

import com.dorreto.siem.server.sender.formatter.EventFormatter;
import com.dorreto.siem.shared.enums.Compression;
import com.dorreto.siem.shared.enums.RotationSchedule;
import com.dorreto.siem.shared.model.config.FileConfig;
import com.mirth.connect.model.ServerEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileSiemSender implements SiemSender {

    private static final Logger logger = LogManager.getLogger(FileSiemSender.class);

    /**
     * Evaluated once when the class loads; without a posix attribute view, applyPermissions does
     * nothing.
     */
    private static final boolean POSIX_SUPPORTED =
            FileSystems.getDefault().supportedFileAttributeViews().contains("posix");

    private final FileConfig config;
    private final Object writeLock = new Object();
    /**
     * Set at construction and advanced only by doRotate. A time-based rotation therefore fires on
     * the first send that falls after the configured clock time while this value is still before
     * it.
     */
    private long lastRotationCheckMs = System.currentTimeMillis();

    public FileSiemSender(FileConfig config) {
        this.config = config;
    }

    @Override
    public String getTarget() {
        return "file\u2192" + config.getPath();
    }

    @Override
    public void send(List<ServerEvent> batch, EventFormatter formatter) throws Exception {
        // The lock covers rotation and writing together, so two sends on this instance cannot
        // rename the file while the other is appending to it.
        synchronized (writeLock) {
            File file = new File(config.getPath());
            ensureParentDirs(file);

            if (config.isRotationEnabled()) {
                rotateIfNeeded(file);
            }

            // Checked after rotation, so a file that was just renamed away counts as new. The
            // fresh file gets its permissions once, after its first write.
            boolean isNew = !file.exists();

            try (Writer writer = openWriter(file)) {
                for (ServerEvent event : batch) {
                    writer.write(formatter.format(event));
                    writer.write(System.lineSeparator());
                }
            }

            if (isNew && file.exists()) {
                applyPermissions(file);
            }
        }
    }

    private Writer openWriter(File file) throws IOException {
        // Opens in append mode using the configured charset name, and an unknown encoding fails
        // here with an IOException. Closing the writer in send flushes any buffer.
        OutputStreamWriter osw = new OutputStreamWriter(
                new FileOutputStream(file, true), config.getEncoding());
        return config.isBuffered() ? new BufferedWriter(osw, config.getBufferSize()) : osw;
    }

    // ── Rotation ──────────────────────────────────────────────────────────────

    private void rotateIfNeeded(File file) throws IOException {
        boolean rotate = false;

        if (config.getRotationSchedule() == RotationSchedule.SIZE) {
            // The long cast before multiplying avoids int overflow: 4096 MB is 4,294,967,296
            // bytes. With 10 MB the file rotates once it holds 10,485,760 bytes; the size is
            // checked before the batch is written.
            rotate = file.exists() && file.length() >= (long) config.getMaxSizeMb() * 1024 * 1024;
        } else if (config.getRotationSchedule() == RotationSchedule.TIME) {
            rotate = isTimeToRotate();
        }

        if (rotate) {
            doRotate(file);
        }
    }

    private boolean isTimeToRotate() {
        if (config.getRotationTime() == null) return false;
        try {
            // Expects "HH:mm". A null, missing or non-numeric part is caught below and simply
            // means no rotation.
            String[] parts = config.getRotationTime().split(":");
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);

            Calendar rotationPoint = Calendar.getInstance();
            rotationPoint.set(Calendar.HOUR_OF_DAY, hour);
            rotationPoint.set(Calendar.MINUTE, minute);
            rotationPoint.set(Calendar.SECOND, 0);
            rotationPoint.set(Calendar.MILLISECOND, 0);

            // Example with "02:00": the last rotation was at 02:05 yesterday and a send arrives at
            // 02:10. Now is after today's 02:00 and lastCheck is before it, so the file rotates. A
            // send at 02:20 then sees lastCheck at 02:10, which is already past 02:00, so it does
            // not rotate.
            Calendar lastCheck = Calendar.getInstance();
            lastCheck.setTimeInMillis(lastRotationCheckMs);
            Calendar now = Calendar.getInstance();

            // Rotate if current time just crossed the rotation point since last check
            return now.after(rotationPoint) && lastCheck.before(rotationPoint);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With maxFiles 3, .3 or .3.gz is deleted, .2 becomes .3 and .1 becomes .2. The live file then
     * becomes .1, or .1.gz with GZIP. Shifted copies keep their .gz suffix.
     */
    private void doRotate(File file) throws IOException {
        // Remove oldest file if it exists
        File oldest = rotatedFile(config.getMaxFiles());
        if (oldest.exists()) {
            oldest.delete();
        }

        // Shift existing files up: .N-1 → .N, ..., .1 → .2
        for (int i = config.getMaxFiles() - 1; i >= 1; i--) {
            File src = rotatedFile(i);
            if (src.exists()) {
                String ext = src.getName().endsWith(".gz") ? ".gz" : "";
                File dst = new File(config.getPath() + "." + (i + 1) + ext);
                // A failed rename stops rotation with an IOException, so nothing from this batch
                // is written.
                if (!src.renameTo(dst)) {
                    throw new IOException("Failed to rename " + src + " to " + dst);
                }
            }
        }

        // Rotate current file to .1
        if (file.exists()) {
            File rotated = new File(config.getPath() + ".1");
            if (!file.renameTo(rotated)) {
                throw new IOException("Failed to rotate log file: " + file + " \u2192 " + rotated);
            }
            if (config.getCompression() == Compression.GZIP) {
                compressGzip(rotated);
            }
        }

        // Recording this stops isTimeToRotate from firing again until the next day's rotation
        // point is crossed.
        lastRotationCheckMs = System.currentTimeMillis();
    }

    private File rotatedFile(int n) {
        File gz = new File(config.getPath() + "." + n + ".gz");
        // The compressed name is preferred when it exists, so callers see whichever form rotation
        // produced.
        return gz.exists() ? gz : new File(config.getPath() + "." + n);
    }

    private void compressGzip(File source) throws IOException {
        // The plain rotated copy is streamed into source.gz in 8 KB chunks, then deleted, and the
        // compressed file gets the configured permissions.
        File dest = new File(source.getPath() + ".gz");
        byte[] buf = new byte[8192];
        try (FileInputStream fis = new FileInputStream(source);
             GZIPOutputStream gos = new GZIPOutputStream(new FileOutputStream(dest))) {
            int n;
            while ((n = fis.read(buf)) != -1) {
                gos.write(buf, 0, n);
            }
        }
        source.delete();
        applyPermissions(dest);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void ensureParentDirs(File file) {
        File parent = file.getParentFile();
        // If the directories cannot be created, opening the output stream later throws instead.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    private void applyPermissions(File file) {
        if (!POSIX_SUPPORTED) return;
        try {
            // Any error, including an unparsable or null permissions string, is logged as a
            // warning, and the write still counts as successful.
            Files.setPosixFilePermissions(file.toPath(), parseOctalPermissions(config.getPermissions()));
        } catch (Exception e) {
            logger.warn("Could not set permissions on {}: {}", file, e.getMessage());
        }
    }

    private static Set<PosixFilePermission> parseOctalPermissions(String octal) {
        // Parsed as octal, so "640" becomes 0640 and yields OWNER_READ, OWNER_WRITE and
        // GROUP_READ. Each bit tested below maps to one PosixFilePermission.
        int mode = Integer.parseInt(octal, 8);
        Set<PosixFilePermission> perms = new HashSet<>();
        if ((mode & 0400) != 0) perms.add(PosixFilePermission.OWNER_READ);
        if ((mode & 0200) != 0) perms.add(PosixFilePermission.OWNER_WRITE);
        if ((mode & 0100) != 0) perms.add(PosixFilePermission.OWNER_EXECUTE);
        if ((mode & 0040) != 0) perms.add(PosixFilePermission.GROUP_READ);
        if ((mode & 0020) != 0) perms.add(PosixFilePermission.GROUP_WRITE);
        if ((mode & 0010) != 0) perms.add(PosixFilePermission.GROUP_EXECUTE);
        if ((mode & 0004) != 0) perms.add(PosixFilePermission.OTHERS_READ);
        if ((mode & 0002) != 0) perms.add(PosixFilePermission.OTHERS_WRITE);
        if ((mode & 0001) != 0) perms.add(PosixFilePermission.OTHERS_EXECUTE);
        return perms;
    }
}
