// Stand-in for the platform's file service: files kept under a local folder, addressed by their path.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {

    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    /** Stores the stream under the path (for example "/hpdi/xxx.xlsx") and returns the path. */
    public String upload(String path, InputStream in) {
        try {
            Path file = locate(path);
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot store " + path, e);
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(locate(path));
        } catch (IOException e) {
            throw new UncheckedIOException("no file " + path, e);
        }
    }

    /** The local file behind a path. */
    private Path locate(String path) {
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("not a file service path: " + path);
        }
        return file;
    }
}
