/*
 * Concatenates byte chunks into one headerless file, logging an I/O failure rather than throwing
 * it, so the caller never sees the write fail.
 */
package com.melvovik.micarray.audio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Writes captured frames as raw PCM, with no header.
 */
public final class PcmWriter {

    /**
     * Writes every chunk, in order, into the file at path, replacing it. A failure is only logged.
     */
    public static void write(List<byte[]> chunks, String path) {
        // Opening truncates any existing file, and try-with-resources closes it even when a write
        // fails.
        try (FileOutputStream out = new FileOutputStream(path)) {
            for (byte[] chunk : chunks) {
                out.write(chunk);
            }
        } catch (IOException e) {
            Logger.error("PcmWriter", "写入失败 " + path + ": " + e.getMessage());
        }
    }
}
