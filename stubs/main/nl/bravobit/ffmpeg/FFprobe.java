/*
 * Stand-in for the ffprobe wrapper of the android-ffmpeg library (not served anywhere): it runs the
 * host's ffprobe binary with the given arguments and hands its output to the handler.
 */
package nl.bravobit.ffmpeg;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFprobe {
    private static final String BINARY = "ffprobe";
    private static final FFprobe sInstance = new FFprobe();

    private FFprobe() {
    }

    public static FFprobe getInstance(Context context) {
        return sInstance;
    }

    /** True when an ffprobe binary is on the PATH. */
    public boolean isSupported() {
        return findBinary() != null;
    }

    /** Runs ffprobe to its end; stdout goes to onSuccess, or stdout and stderr to onFailure. */
    public void execute(String[] cmd, ExecuteBinaryResponseHandler handler) {
        File binary = findBinary();
        if (binary == null) {
            handler.onFailure("ffprobe not found");
            return;
        }
        List<String> command = new ArrayList<>();
        command.add(binary.getAbsolutePath());
        command.addAll(Arrays.asList(cmd));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(false).start();
            process.getOutputStream().close();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
            errReader.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(process.getInputStream(), out);
            int exitCode = process.waitFor();
            errReader.join();
            if (exitCode == 0) {
                handler.onSuccess(out.toString("UTF-8"));
            } else {
                handler.onFailure(out.toString("UTF-8") + err.toString("UTF-8"));
            }
        } catch (IOException e) {
            handler.onFailure(e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            handler.onFailure(e.toString());
        }
    }

    private static File findBinary() {
        String path = System.getenv("PATH");
        for (String dir : (path == null ? "/usr/bin" : path).split(File.pathSeparator)) {
            File file = new File(dir, BINARY);
            if (file.isFile() && file.canExecute()) {
                return file;
            }
        }
        return null;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException ignored) {
            // the process went away; what was read is kept
        }
    }
}
