// Stand-in for the phone's runtime: RecordStore. Each store is a folder under the folder that the
// system property midp.records names (default ~/.midlet-records), each record a file named by its id.
package com.a.a.bp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class f {
    private final File dir;

    private f(File dir) {
        this.dir = dir;
    }

    /** openRecordStore */
    public static f f(String name, boolean create) throws IOException {
        File dir = new File(System.getProperty("midp.records", System.getProperty("user.home") + "/.midlet-records"), name);
        if (!dir.isDirectory() && !(create && dir.mkdirs())) {
            throw new IOException("no record store " + name);
        }
        return new f(dir);
    }

    /** getNextRecordID: 1 when the store is empty */
    public int lT() {
        int next = 1;
        for (String id : dir.list()) {
            next = Math.max(next, Integer.parseInt(id) + 1);
        }
        return next;
    }

    /** getRecord */
    public byte[] cr(int id) throws IOException {
        return Files.readAllBytes(new File(dir, String.valueOf(id)).toPath());
    }

    /** addRecord */
    public int f(byte[] data, int off, int len) throws IOException {
        int id = lT();
        write(id, data, off, len);
        return id;
    }

    /** setRecord */
    public void a(int id, byte[] data, int off, int len) throws IOException {
        if (!new File(dir, String.valueOf(id)).isFile()) {
            throw new IOException("no record " + id);
        }
        write(id, data, off, len);
    }

    /** closeRecordStore: records are written at once, nothing is held open */
    public void lQ() {
    }

    private void write(int id, byte[] data, int off, int len) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.valueOf(id)))) {
            out.write(data, off, len);
        }
    }
}
