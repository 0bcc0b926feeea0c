package io.moderne.cli;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;

public class Links {

    private Links() {
    }

    /**
     * Creates the file and its missing parent directories; an existing file keeps its content.
     */
    @SneakyThrows
    public static Path touch(Path path) {
        Files.createDirectories(path.toAbsolutePath().getParent());
        if (!Files.exists(path)) {
            Files.createFile(path);
        }
        return path;
    }

    /**
     * The path as a terminal hyperlink (OSC 8) to the file.
     */
    public static String link(Path path) {
        return "\u001B]8;;" + path.toAbsolutePath().toUri() + "\u001B\\" + path + "\u001B]8;;\u001B\\";
    }
}
